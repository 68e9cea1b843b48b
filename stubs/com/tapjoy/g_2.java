// Stand-in for the Tapjoy SDK's connect listener (obfuscated name): a() on success, b() on failure.
package com.tapjoy;

public interface g_2 {
    void a();

    void b();
}

// Stand-in for Flurry Analytics' session listener (obfuscated name): a() when the session starts.
package com.flurry.android;

public interface g_2 {
    void a();
}

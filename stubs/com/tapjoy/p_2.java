// Stand-in for a Tapjoy SDK placement listener (obfuscated name) with one method.
package com.tapjoy;

public interface p_2 {
    void i(TJPlacement placement, String message);
}

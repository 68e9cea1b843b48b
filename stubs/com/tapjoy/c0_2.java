// Stand-in for a Tapjoy SDK internal (obfuscated name) told the URL of shown content. No Tapjoy
// service here, so it keeps nothing.
package com.tapjoy;

public class c0_2 {
    public static void s0(String url) {
    }
}

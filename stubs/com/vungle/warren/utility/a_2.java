// Stand-in for a Vungle SDK utility (obfuscated name) and its "user left the app" listener f_2.
package com.vungle.warren.utility;

public class a_2 {
    public interface f_2 {
        void a();
    }
}

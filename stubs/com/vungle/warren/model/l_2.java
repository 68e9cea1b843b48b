// Stand-in for the Vungle SDK's ad model (com.vungle.warren.model.Advertisement, obfuscated).
package com.vungle.warren.model;

public class l_2 {
    private String id;

    /** the ad's id */
    public String d() {
        return id;
    }
}

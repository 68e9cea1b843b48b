// Stand-in for the Vungle SDK's ad report model (com.vungle.warren.model.Report, obfuscated): it
// holds how long the ad was viewed.
package com.vungle.warren.model;

public class n_2 {
    private long duration;

    /** viewed time in ms */
    public long a() {
        return duration;
    }

    public void i(long duration) {
        this.duration = duration;
    }
}

/*
 * Turns the ad library's leave-application callback into an "open"/"adLeftApplication" event for
 * the presenter listener, passing the ad's d() value.
 */
package app.ads;

import com.vungle.warren.model.l_2;

import presenter.AdPresenter;

public class AppLeaveListener implements com.vungle.warren.utility.a_2.f_2 {

    private final AdPresenter.EventListener callback;
    private final l_2 ad;

    public AppLeaveListener(AdPresenter.EventListener callback, l_2 ad) {
        this.callback = callback;
        this.ad = ad;
    }

    @Override
    public void a() {
        AdPresenter.EventListener listener = this.callback;
        if (listener != null) {
            // A null callback drops the event; a null ad still sends the event, with null as its
            // third argument.
            listener.onEvent("open", "adLeftApplication", this.ad == null ? null : this.ad.d());
        }
    }
}

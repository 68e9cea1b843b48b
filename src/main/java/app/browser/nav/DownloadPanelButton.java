package app.browser.nav;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.ViewFactory;
import app.util.ViewUtils;
import eddy.browser.lionpro.R;

/**
 * The title-bar button that opens the download panel. A badge on it shows how many found items
 * the panel offers for download, as the panel reports them; none shows no badge.
 */
public class DownloadPanelButton extends FrameLayout {

    private final TextView countText;

    public DownloadPanelButton(Context context) {
        super(context);
        addView(ViewFactory.createImageView(context, ViewUtils.frameParams(-2, -2, Gravity.CENTER),
                ViewUtils.pressedDrawable(context, R.mipmap.download_normal, R.mipmap.download_press), null));
        countText = ViewFactory.createTextView(context, ViewUtils.frameParamsWithMargins(-2, -2, Gravity.TOP | Gravity.RIGHT,
                0, ViewUtils.dp(2), ViewUtils.dp(4), 0), null, 0xFFFFFFFF, 10, null);
        countText.setBackgroundResource(R.drawable.red_point);
        countText.setGravity(Gravity.CENTER);
        countText.setMinWidth(ViewUtils.dp(16));
        countText.setVisibility(GONE);
        addView(countText);
    }

    public void onCountChanged(int count) {
        countText.setText(String.valueOf(count));
        countText.setVisibility(count > 0 ? VISIBLE : GONE);
    }
}

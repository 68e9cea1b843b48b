package gp;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.BillingClient;

import eddy.browser.lionpro.R;

/**
 * The remove-ads / VIP screen: shows what the subscription gives and starts buying it. Whether the
 * user has paid comes only from the billing view model; once it reports the subscription the
 * screen says so and returns RESULT_OK.
 */
public class BillingActivity extends ComponentActivity {
    /**
     * The main screen's model, shared with the views that watch the subscription. When it is not
     * set, this screen uses a model of its own.
     */
    public static BillingViewModel viewModel;
    TextView statusView;
    Button buyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final BillingViewModel model = viewModel != null ? viewModel : new ViewModelProvider(this).get(BillingViewModel.class);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(0xFFFFFFFF);
        layout.addView(createText(R.string.billing_title, 22, 0xFF222222));
        layout.addView(createText(R.string.billing_offer, 16, 0xFF444444));
        statusView = createText(R.string.billing_unpaid, 14, 0xFF888888);
        layout.addView(statusView);
        buyButton = new Button(this);
        buyButton.setText(R.string.billing_subscribe);
        buyButton.setOnClickListener(v -> {
            if (model.purchase(this) != BillingClient.BillingResponseCode.OK)
                statusView.setText(R.string.billing_unavailable);
        });
        layout.addView(buyButton);
        setContentView(layout);

        model.subscriptionSku.observe(this, sku -> {
            statusView.setText(R.string.billing_paid);
            buyButton.setEnabled(false);
            setResult(RESULT_OK);
        });
    }

    private TextView createText(int textId, int sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(textId);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setPadding(0, 0, 0, (int) (12 * getResources().getDisplayMetrics().density));
        return view;
    }
}

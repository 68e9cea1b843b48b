package com.garralia.lionpro.primary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import eddy.browser.lionpro.R;

import app.util.ConfirmCallback;

/**
 * The Wi-Fi share screen, opened from the left menu. It starts SerWifiShare; Start runs the share
 * with the typed password (none when empty) and shows the address another device on the same
 * Wi-Fi opens; Stop ends it. Leaving the screen ends the share and the service.
 */
public class AcyWifiShare extends Activity {

    private EditText passwordEdit;
    private Button startButton;
    private TextView addressView;
    private boolean running = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // SerWifiShare.startServer does nothing until the service has been created.
        startService(new Intent(this, SerWifiShare.class));
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(-1);
        setContentView(layout);
        TextView titleView = new TextView(this);
        titleView.setText(R.string.wifi_share_title);
        titleView.setTextColor(-14342875);
        titleView.setTextSize(20.0F);
        layout.addView(titleView);
        passwordEdit = new EditText(this);
        passwordEdit.setHint(R.string.wifi_share_password);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        layout.addView(passwordEdit);
        startButton = new Button(this);
        startButton.setText(R.string.wifi_share_start);
        startButton.setOnClickListener(v -> {
            if (running) {
                SerWifiShare.stopServer();
                showStopped(R.string.wifi_share_tip);
            } else {
                startShare();
            }
        });
        layout.addView(startButton);
        addressView = new TextView(this);
        addressView.setText(R.string.wifi_share_tip);
        addressView.setTextColor(-13406128);
        addressView.setTextSize(18.0F);
        layout.addView(addressView);
    }

    /** This device's IPv4 address on the Wi-Fi network, or null when it is on none. */
    private String wifiAddress() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        // The address comes as an int with its first byte lowest.
        return ip == 0 ? null : (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }

    private void startShare() {
        final String address = wifiAddress();
        if (address == null) {
            addressView.setText(R.string.wifi_share_no_wifi);
            return;
        }
        String password = passwordEdit.getText().toString();
        startButton.setEnabled(false);
        passwordEdit.setEnabled(false);
        // Both answers come from the share's own thread.
        SerWifiShare.startServer(password.isEmpty() ? null : password, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                runOnUiThread(() -> {
                    running = true;
                    startButton.setEnabled(true);
                    startButton.setText(R.string.wifi_share_stop);
                    addressView.setText(getString(R.string.wifi_share_open, "http://" + address + ":" + SerWifiShare.PORT));
                });
            }

            @Override
            public void onResult(int code, String message) {
                runOnUiThread(() -> showStopped(R.string.wifi_share_fail));
            }
        });
    }

    private void showStopped(int tip) {
        running = false;
        startButton.setEnabled(true);
        startButton.setText(R.string.wifi_share_start);
        passwordEdit.setEnabled(true);
        addressView.setText(tip);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service's onDestroy stops the server and releases its wake lock.
        stopService(new Intent(this, SerWifiShare.class));
    }
}

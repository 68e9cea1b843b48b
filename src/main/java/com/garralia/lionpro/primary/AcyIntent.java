/*
 * Forwards a VIEW intent's URI to AcyMain and then finishes at once. If AdManager has no main
 * activity, AcyMain is launched with the URI as its data. Otherwise the existing AcyMain is
 * brought forward with a launcher-style intent, and the URL is delivered through a "cl_open_url"
 * broadcast carrying it in the "url" extra.
 */
package com.garralia.lionpro.primary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.util.ViewUtils;

public class AcyIntent extends Activity {

    private void openUrl(Uri uri) {
        ViewUtils.log("open url:" + uri.toString());
        if (AdManager.mainActivity == null) {
            Intent launchIntent = new Intent(AcyIntent.this, AcyMain.class);
            launchIntent.setData(uri);
            AcyIntent.this.startActivity(launchIntent);
        } else {
            Intent mainIntent = new Intent(AcyIntent.this, AcyMain.class);
            mainIntent.setAction("android.intent.action.MAIN");
            mainIntent.addCategory("android.intent.category.LAUNCHER");
            mainIntent.addFlags(270663680);
            AcyIntent.this.startActivity(mainIntent);

            AcyIntent.this.startActivity(mainIntent);
            Intent broadcastIntent = new Intent("cl_open_url");
            // setPackage limits delivery to receivers inside this app.
            broadcastIntent.setPackage(AcyIntent.this.getPackageName());
            broadcastIntent.putExtra("url", uri.toString());
            AcyIntent.this.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        if (intent.getData() != null) {
            openUrl(intent.getData());
        }
        // Finishes whether or not there was data, so an intent without a URI just closes.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        ViewUtils.log("on new intent");
    }
}

package com.garralia.lionpro.primary;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.settings.AppSettings;

/**
 * Bound by AcyMain at each start. Opens the rating prompt AcyEvaluate when it is due and not
 * already open: the app was not rated yet and has been started EVALUATE_RUN_COUNT times or more.
 */
public class SerMain extends Service {
	private static final int EVALUATE_RUN_COUNT = 5;
	private static boolean dialogShown;

	/** AcyEvaluate reports here whenever it closes. */
	public static void onDialogClosed() {
		dialogShown = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		AppSettings settings = AppSettings.getInstance();
		if (!dialogShown && !settings.isEvaluate() && settings.getRunCount() >= EVALUATE_RUN_COUNT) {
			dialogShown = true;
			Intent prompt = new Intent(this, AcyEvaluate.class);
			prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(prompt);
		}
		return new Binder();
	}
}

package com.garralia.lionpro.views.KProgressHUD;

import android.app.Dialog;
import android.content.Context;

import app.util.DialogUtils;

/** The wait spinner over the screen while an ad loads or an export waits. */
public class KProgressHUD {
	public enum Style {
		SPIN_INDETERMINATE
	}

	private final Dialog dialog;

	private KProgressHUD(Context context) {
		dialog = DialogUtils.createLoading(context);
	}

	public static KProgressHUD create(Context context) {
		return new KProgressHUD(context);
	}

	/** The spinner is the only style. */
	public KProgressHUD setStyle(Style style) {
		return this;
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}

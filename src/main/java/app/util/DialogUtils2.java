/*
 * Builds a full-screen translucent Dialog that wraps the caller's view in a dimming frame and runs
 * the close callback through the dismiss listener, however the dialog ends.
 */
package app.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Shows a view (a one-time tip) over a dimmed full screen. A tap anywhere closes it, and the
 * callback runs when it closes.
 */
public class DialogUtils2 {
	public static Dialog create(View content, ViewGroup.LayoutParams params, final ActionCallback onClose) {
		final Dialog dialog = new Dialog(content.getContext(), android.R.style.Theme_Translucent_NoTitleBar);
		FrameLayout root = new FrameLayout(content.getContext());
		// An alpha of 0x99 over black dims what lies beneath while leaving it visible.
		root.setBackgroundColor(0x99000000);
		root.addView(content, params);
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(root);
		// The dismiss listener also fires after a back-key cancel, because a cancel ends in a
		// dismiss; onClose is called with no null check, so callers must pass one.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				onClose.onAction();
			}
		});
		return dialog;
	}

	public static Dialog createDialog(View content, ViewGroup.LayoutParams params, ActionCallback onClose) {
		return create(content, params, onClose);
	}

	public static Dialog showView(View content, ViewGroup.LayoutParams params, ActionCallback onClose) {
		return create(content, params, onClose);
	}
}

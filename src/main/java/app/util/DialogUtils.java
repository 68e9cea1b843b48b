package app.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The app's dialogs, each one a Dialog: a message with OK, a question with Cancel and OK, a message
 * that counts down on its OK button and then closes itself, a loading spinner, and a caller's view
 * shown in the middle or as a sheet at the bottom.
 */
public class DialogUtils extends Dialog {
	private TextView okButton;
	private CountDownTimer timer;
	private ActionCallback onClose;

	private DialogUtils(Context context, View content, int gravity) {
		super(context);
		frame(this, content, gravity);
	}

	/** Shows content without title or frame, at the given gravity; at the bottom it is full width. */
	public static void frame(Dialog dialog, View content, int gravity) {
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(content);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setGravity(gravity);
		if (gravity == Gravity.BOTTOM)
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	static int dp(Context context, float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
	}

	/** The rounded dark card the built-in dialogs are made of. */
	public static LinearLayout card(Context context) {
		LinearLayout card = new LinearLayout(context);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 8));
		card.setMinimumWidth(dp(context, 280));
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xFF2C2C2C);
		background.setCornerRadius(dp(context, 8));
		card.setBackground(background);
		return card;
	}

	public static TextView text(Context context, String text, float sp) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextColor(0xFFD0D0D0);
		view.setTextSize(sp);
		view.setPadding(0, dp(context, 6), 0, dp(context, 6));
		return view;
	}

	public static TextView button(Context context, String text, View.OnClickListener listener) {
		TextView button = text(context, text, 15);
		button.setTextColor(0xFF3FA9F5);
		button.setMinWidth(dp(context, 64));
		button.setGravity(Gravity.CENTER);
		button.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
		button.setOnClickListener(listener);
		return button;
	}

	/** A row for buttons, aligned right at the bottom of the card. */
	public static LinearLayout buttonRow(LinearLayout card) {
		LinearLayout row = new LinearLayout(card.getContext());
		row.setGravity(Gravity.END);
		card.addView(row, new LinearLayout.LayoutParams(-1, -2));
		return row;
	}

	/**
	 * A message with OK. With a callback there is also Cancel: OK calls onConfirm, and Cancel or the
	 * back key call onResult(BUTTON_NEGATIVE, null); a touch outside does not answer.
	 */
	private static DialogUtils message(Context context, String title, String msg, final ConfirmCallback callback) {
		LinearLayout card = card(context);
		if (title != null)
			card.addView(text(context, title, 18));
		card.addView(text(context, msg, 15));
		LinearLayout row = buttonRow(card);
		final DialogUtils dialog = new DialogUtils(context, card, Gravity.CENTER);
		if (callback != null) {
			dialog.setCanceledOnTouchOutside(false);
			row.addView(button(context, context.getString(android.R.string.cancel), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			}));
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					callback.onResult(DialogInterface.BUTTON_NEGATIVE, null);
				}
			});
		}
		dialog.okButton = button(context, context.getString(android.R.string.ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (callback != null)
					callback.onConfirm();
			}
		});
		row.addView(dialog.okButton);
		return dialog;
	}

	public static DialogUtils createMessage(Context context, String msg) {
		return message(context, null, msg, null);
	}

	public static DialogUtils alert(Context context, String msg) {
		return createMessage(context, msg);
	}

	public static DialogUtils create(Context context, String msg) {
		return createMessage(context, msg);
	}

	public static DialogUtils createDialog(Context context, String msg) {
		return createMessage(context, msg);
	}

	public static DialogUtils createMessageDialog(Context context, String msg) {
		return createMessage(context, msg);
	}

	public static DialogUtils confirm(Context context, String msg, ConfirmCallback callback) {
		return message(context, null, msg, callback);
	}

	public static DialogUtils createConfirmDialog(Context context, String msg, ConfirmCallback callback) {
		return message(context, null, msg, callback);
	}

	public static DialogUtils confirmReward(Context context, String title, String msg, ConfirmCallback callback) {
		return message(context, title, msg, callback);
	}

	/**
	 * A message whose OK button counts down the seconds left; after total ms it closes itself.
	 * The callback, if any, runs when the dialog closes, by OK or by the countdown.
	 */
	public static DialogUtils createTimedMessage(Context context, String msg, long total, long interval, ActionCallback callback) {
		final DialogUtils dialog = createMessage(context, msg);
		final CharSequence ok = dialog.okButton.getText();
		dialog.onClose = callback;
		dialog.timer = new CountDownTimer(total, interval) {
			@Override
			public void onTick(long left) {
				dialog.okButton.setText(ok + " (" + (left + 999) / 1000 + ")");
			}

			@Override
			public void onFinish() {
				dialog.dismiss();
			}
		};
		return dialog;
	}

	public static DialogUtils countdownDialog(Context context, String msg, int total, int interval, ActionCallback callback) {
		return createTimedMessage(context, msg, total, interval, callback);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (timer != null)
			timer.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (timer != null)
			timer.cancel();
		if (onClose != null)
			onClose.onAction();
	}

	/** A spinner that only the code can close. */
	public static DialogUtils createLoading(Context context) {
		LinearLayout card = card(context);
		card.setMinimumWidth(0);
		card.setPadding(dp(context, 20), dp(context, 20), dp(context, 20), dp(context, 20));
		card.addView(new ProgressBar(context));
		DialogUtils dialog = new DialogUtils(context, card, Gravity.CENTER);
		dialog.setCancelable(false);
		return dialog;
	}

	public static DialogUtils loadingDialog(Context context) {
		return createLoading(context);
	}

	/** A caller's view (a sheet of options with its own cancel row) at the bottom, full width. */
	public static DialogUtils create(Context context, View content) {
		return new DialogUtils(context, content, Gravity.BOTTOM);
	}

	public static DialogUtils createBottomDialog(Context context, View content) {
		return create(context, content);
	}

	/** A caller's view (a small popup menu) in the middle of the screen. */
	public static DialogUtils createFromView(Context context, View content) {
		return new DialogUtils(context, content, Gravity.CENTER);
	}

	public static DialogUtils popupDialog(Context context, View content) {
		return createFromView(context, content);
	}
}

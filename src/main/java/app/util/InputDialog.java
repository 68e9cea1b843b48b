/*
 * Builds a one-field text prompt on the shared card layout and reports through an InputCallback.
 * The tag given to showWithText is kept in a field, so that both the OK path and the cancel path
 * return it with their answer.
 */
package app.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks for one line of text. OK closes the dialog and hands the text and the tag to onInput;
 * Cancel, the back key or a touch outside call onError(BUTTON_NEGATIVE, tag).
 */
public class InputDialog extends Dialog {
	private final TextView title;
	private final EditText input;
	private final TextView okButton;
	private final TextView cancelButton;
	/**
	 * Replaced on every showWithText, so a reused dialog answers with the tag of its latest
	 * showing.
	 */
	private String tag;

	private InputDialog(Context context, final InputCallback<String> callback) {
		super(context);
		LinearLayout card = DialogUtils.card(context);
		title = DialogUtils.text(context, null, 18);
		card.addView(title);
		input = new EditText(context);
		input.setSingleLine(true);
		input.setTextColor(0xFFFFFFFF);
		card.addView(input, new LinearLayout.LayoutParams(-1, -2));
		LinearLayout row = DialogUtils.buttonRow(card);
		cancelButton = DialogUtils.button(context, context.getString(android.R.string.cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		row.addView(cancelButton);
		okButton = DialogUtils.button(context, context.getString(android.R.string.ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss, unlike cancel, does not fire the cancel listener, so OK reports only
				// through onInput; the boolean onInput returns is not read, and the dialog stays
				// closed either way.
				dismiss();
				callback.onInput(input.getText().toString(), tag);
			}
		});
		row.addView(okButton);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.onError(DialogInterface.BUTTON_NEGATIVE, tag);
			}
		});
		DialogUtils.frame(this, card, Gravity.CENTER);
		// Asks for the soft keyboard to open with the dialog, so typing can start at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	public static InputDialog create(Context context, InputCallback<String> callback) {
		return new InputDialog(context, callback);
	}

	public InputDialog setButtons(String ok, String cancel) {
		okButton.setText(ok);
		cancelButton.setText(cancel);
		return this;
	}

	/**
	 * Both two-argument forms show the dialog with a null tag.
	 */
	public void show(String titleText, String text) {
		showWithText(titleText, text, null);
	}

	public void showWithText(String titleText, String text) {
		showWithText(titleText, text, null);
	}

	/** Shows the title and the text to edit; the tag comes back with the answer. */
	public void showWithText(String titleText, String text, String tag) {
		this.tag = tag;
		title.setText(titleText);
		input.setText(text);
		// The cursor goes to the end of the preset text, so typing appends to it.
		input.setSelection(input.length());
		show();
	}
}

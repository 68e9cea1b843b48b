/*
 * Drives the app's dialogs the way a user would, by finding their buttons and fields in the
 * window's view tree, and checks which callback method each answer reaches and with what values.
 * The find helper walks the tree depth first. The click helper taps a view and then runs the main
 * looper, so posted dismissals and callbacks happen before the assertions. Callbacks append to the
 * calls list, and each test compares that list in order.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The answers the app's dialogs hand back to their callers. */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {
	/**
	 * setup() takes the activity through to resumed, so dialogs can attach their windows to it.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> calls = new ArrayList<>();

	/**
	 * Returns the first view of the type whose text starts with the prefix, or null if none
	 * matches. A null text matches any view of the type; otherwise the cast to TextView requires
	 * the type to be TextView or a subclass.
	 */
	private static <V extends View> V find(View v, Class<V> type, String text) {
		if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().startsWith(text)))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			V found = find(((ViewGroup) v).getChildAt(i), type, text);
			if (found != null)
				return found;
		}
		return null;
	}

	private static void click(Dialog dialog, String text) {
		// Throws a NullPointerException when no text view starts with the given text.
		find(dialog.getWindow().getDecorView(), TextView.class, text).performClick();
		ShadowLooper.idleMainLooper();
	}

	private final ConfirmCallback confirm = new ConfirmCallback() {
		public void onConfirm() { calls.add("confirm"); }
		public void onResult(int code, String msg) { calls.add("result " + code); }
	};

	private final InputCallback<String> input = new InputCallback<String>() {
		// onInput returns false here, and the test still expects the dialog to be closed after
		// Yes.
		public boolean onInput(String value, String extra) { calls.add("input " + value + " " + extra); return false; }
		public void onError(int code, String msg) { calls.add("error " + code + " " + msg); }
	};

	@Test
	public void confirmAnswersOkWithOnConfirmAndCancelWithOnResult() {
		DialogUtils dialog = DialogUtils.confirm(activity, "Delete?", confirm);
		dialog.show();
		click(dialog, "OK");
		assertFalse(dialog.isShowing());
		dialog = DialogUtils.createConfirmDialog(activity, "Open settings?", confirm);
		dialog.show();
		click(dialog, "Cancel");
		assertFalse(dialog.isShowing());
		// OK reaches onConfirm and Cancel reaches onResult with the negative button code, so each
		// dialog adds exactly one call.
		assertEquals("[confirm, result " + DialogInterface.BUTTON_NEGATIVE + "]", calls.toString());
	}

	@Test
	public void inputDialogHandsTheTypedTextAndTagToOnInputAndCancelToOnError() {
		InputDialog dialog = InputDialog.create(activity, input).setButtons("Yes", "No");
		// The third argument is the tag that comes back as the extra in onInput.
		dialog.showWithText("Rename", "old", "id7");
		// The field is found by its prefilled text old before it is replaced.
		find(dialog.getWindow().getDecorView(), EditText.class, "old").setText("new name");
		click(dialog, "Yes");
		assertFalse(dialog.isShowing());
		// This dialog is not kept in a variable, so the shadow's latest dialog is used to click
		// No. No reaches onError with the negative button code and a null message.
		InputDialog.create(activity, input).setButtons("Yes", "No").show("Size", "5");
		click(ShadowDialog.getLatestDialog(), "No");
		assertEquals("[input new name id7, error " + DialogInterface.BUTTON_NEGATIVE + " null]", calls.toString());
	}

	@Test
	public void timedMessageCountsDownOnItsButtonAndClosesItself() {
		// The label counts down one per second from 10: after 4 seconds it reads 6, and after 7
		// more seconds (11 in all) the dialog has closed and onAction has run once.
		DialogUtils dialog = DialogUtils.createTimedMessage(activity, "New folder set", 10000L, 1000L, new ActionCallback() {
			public void onAction() { calls.add("closed"); }
		});
		dialog.show();
		ShadowLooper.idleMainLooper();
		View root = dialog.getWindow().getDecorView();
		assertEquals("OK (10)", find(root, TextView.class, "OK").getText().toString());
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("OK (6)", find(root, TextView.class, "OK").getText().toString());
		ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
		assertFalse(dialog.isShowing());
		assertEquals("[closed]", calls.toString());
	}

	@Test
	public void filePickerWalksFromARootIntoAFolderAndChoosesIt() throws Exception {
		// The temporary folder holds one subfolder and one file, and the picker lists the folder
		// but not note.txt.
		File root = Files.createTempDirectory("picker").toFile();
		new File(root, "videos").mkdir();
		new File(root, "note.txt").createNewFile();
		new FilePicker(activity, true, new String[] { root.getPath() }, new ChoiceCallback<String>() {
			public void onChoice(String path) { calls.add(path); }
		}).show();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(null, find(dialog.getWindow().getDecorView(), TextView.class, "note.txt"));
		click(dialog, "videos");
		// After entering videos, OK chooses that folder and passes its absolute path.
		click(dialog, "OK");
		assertFalse(dialog.isShowing());
		assertEquals("[" + new File(root, "videos").getAbsolutePath() + "]", calls.toString());
	}

	@Test
	public void exportResultsReachRegisteredListenersByKind() {
		// register ties the callback to the activity, and the static report calls are delivered to
		// it. The main looper runs before the check so posted deliveries arrive. PICK_FOLDER
		// reaches onInput with the code as its value, and RETRY reaches onError.
		Codes codes = new Codes();
		codes.register(activity, new InputCallback<Integer>() {
			public boolean onInput(Integer value, String extra) { calls.add("input " + value); return true; }
			public void onError(int code, String msg) { calls.add("error " + code); }
		});
		Codes.report(Codes.PICK_FOLDER, null);
		Codes.report(Codes.RETRY, null);
		ShadowLooper.idleMainLooper();
		assertEquals("[input " + Codes.PICK_FOLDER + ", error " + Codes.RETRY + "]", calls.toString());
	}
}

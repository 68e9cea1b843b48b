package app.util;

import android.content.Context;
import android.widget.Toast;

/** One toast at a time: a new one replaces the one still showing. */
public class ToastUtils {
	private static Toast toast;

	/** longTime picks Toast.LENGTH_LONG, otherwise LENGTH_SHORT. */
	public static void show(Context context, String text, boolean longTime) {
		cancel();
		toast = Toast.makeText(context.getApplicationContext(), text, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void showToast(Context context, String text, boolean longTime) {
		show(context, text, longTime);
	}

	public static void cancel() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}
}

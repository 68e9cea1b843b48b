package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Status codes, and the listeners of export results.
 * The ad codes equal the codes AdManager reports where the two mean the same event; the others
 * fill the gaps between them.
 */
public class Codes {
	public static final int AD_CLOSED = 102;
	public static final int REWARD_GRANTED = 103;
	public static final int AD_LOAD_FAILED = 104;
	public static final int REWARD_DENIED = 105;
	public static final int REWARDED_AD_FINISHED = 106;
	public static final int REWARDED_INTERSTITIAL_FINISHED = 211;

	public static final int DONE = 1;
	public static final int CANCELED = 2;
	public static final int PICK_FOLDER = 3;
	public static final int RETRY = 4;
	public static final int FAILED = 5;

	private static final CopyOnWriteArrayList<InputCallback<Integer>> listeners = new CopyOnWriteArrayList<>();

	public void register(Context context, InputCallback<Integer> listener) {
		listeners.addIfAbsent(listener);
	}

	public void unregister(Context context, InputCallback<Integer> listener) {
		listeners.remove(listener);
	}

	/**
	 * Tells every registered listener an export result on the main thread: RETRY and FAILED
	 * through onError, DONE, CANCELED and PICK_FOLDER through onInput.
	 */
	public static void report(final int code, final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (InputCallback<Integer> listener : listeners) {
					if (code == RETRY || code == FAILED)
						listener.onError(code, msg);
					else
						listener.onInput(code, msg);
				}
			}
		});
	}
}

package app.util;

import android.graphics.Bitmap;

/** Holds the listener of a bitmap loaded in the background. */
public final class ResultCallback {
	private ResultCallback() {
	}

	public interface ResultListener {
		void onLoaded(String callId, String jobId, Bitmap result, Object tag);

		void onFailed(String callId, Object tag);
	}
}

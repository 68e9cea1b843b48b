package app.util;

/** The answer to a question: onConfirm for yes, onResult for every other outcome. */
public interface ConfirmCallback {
	void onConfirm();

	/** A cancel, or a failure, with its code and message (the message may be null). */
	void onResult(int code, String msg);
}

package app.util;

/** Receives an entered or reported value, and status codes that carry no value. */
public interface InputCallback<T> {
	/** A value with an extra string (the tag the value was asked with, or the message). */
	boolean onInput(T value, String extra);

	/** A status without a value: a cancel, a failure or an event code. */
	void onError(int code, String msg);
}

package app.util;

/** The Wi-Fi share's log; it writes to the same log as ViewUtils. */
public class Logger {
	public static void log(String msg) {
		ViewUtils.log(msg);
	}

	public static void logError(String msg, Throwable e) {
		ViewUtils.logError(msg, e);
	}
}

package app.util;

/** Told when a page asks to go back. */
public interface BackListener {
	void onBack();
}

package app.util;

/** A plain action: a back button pressed, a tip closed, an ad or a task finished. */
public interface ActionCallback {
	void onAction();
}

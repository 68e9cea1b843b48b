package app.util;

import android.view.View;

/** Slides a view sideways, e.g. the browser content along with the tab panel. */
public class ViewTranslator {
	public static void translate(View view, float x) {
		view.setTranslationX(x);
	}
}

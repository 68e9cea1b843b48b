/*
 * Builds views in code: each builder creates the view, passes it through setup for the optional
 * LayoutParams and click listener, then sets text, colours, image or background. Each alias only
 * forwards to one main builder with the same arguments, so changing a main builder changes every
 * name that forwards to it. Button backgrounds come from ViewUtils.stateDrawable, so they follow
 * that method's state rules.
 */
package app.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Builds plain views in code. Every builder takes the context and the view's LayoutParams (null
 * leaves them unset) and ends with a click listener (null leaves the view not clickable). Text
 * sizes are in sp. Several names are kept for one builder because the callers use them all.
 */
public class ViewFactory {

	/** A centred text button with press colours for its text and background. */
	public static class ButtonView extends TextView {
		/**
		 * The centre gravity is set here, so every builder that makes a ButtonView,
		 * createClickableText included, gets centred text.
		 */
		public ButtonView(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
		}

		/**
		 * Goes through ViewUtils.stateDrawable, which also shows the pressed colour while the view
		 * is selected, not only while it is pressed.
		 */
		public void setBackgroundColors(int normal, int pressed) {
			setBackground(ViewUtils.stateDrawable(new ColorDrawable(normal), new ColorDrawable(pressed)));
		}
		/**
		 * Forwards to setBackgroundColors, so it changes the background, not the text colour.
		 */
		public void setColors(int normal, int pressed) { setBackgroundColors(normal, pressed); }
	}

	/**
	 * Generic so that callers get the concrete type back without a cast. Null arguments are
	 * skipped, so the view keeps its defaults; setting a listener also makes the view clickable.
	 */
	private static <T extends View> T setup(T v, ViewGroup.LayoutParams lp, View.OnClickListener l) {
		if (lp != null) {
			v.setLayoutParams(lp);
		}
		if (l != null) {
			v.setOnClickListener(l);
		}
		return v;
	}

	// ===== text =====
	public static TextView createTextView(Context c, ViewGroup.LayoutParams lp, CharSequence text, int color, float size, View.OnClickListener l) {
		TextView t = setup(new TextView(c), lp, l);
		t.setText(text);
		t.setTextColor(color);
		t.setTextSize(size);
		return t;
	}
	/**
	 * These three names forward unchanged to createTextView.
	 */
	public static TextView createText(Context c, ViewGroup.LayoutParams lp, CharSequence text, int color, float size, View.OnClickListener l) { return createTextView(c, lp, text, color, size, l); }
	public static TextView createLabel(Context c, ViewGroup.LayoutParams lp, CharSequence text, int color, float size, View.OnClickListener l) { return createTextView(c, lp, text, color, size, l); }
	public static TextView textView(Context c, ViewGroup.LayoutParams lp, CharSequence text, int color, float size, View.OnClickListener l) { return createTextView(c, lp, text, color, size, l); }

	/**
	 * The listener and LayoutParams go through createTextView's setup; gravity is applied
	 * afterwards, e.g. Gravity.CENTER_VERTICAL | Gravity.START.
	 */
	public static TextView createClickText(Context c, ViewGroup.LayoutParams lp, int gravity, String text, int color, float size, View.OnClickListener l) {
		TextView t = createTextView(c, lp, text, color, size, l);
		t.setGravity(gravity);
		return t;
	}

	// ===== buttons =====
	/** Text colour {@code color}, {@code pressedColor} while pressed. */
	public static ButtonView createButton(Context c, ViewGroup.LayoutParams lp, String text, float size, int color, int pressedColor, View.OnClickListener l) {
		ButtonView b = setup(new ButtonView(c), lp, l);
		b.setText(text);
		b.setTextSize(size);
		// A ColorStateList takes the first entry whose states match, and the empty set matches
		// every state. The pressed entry must therefore come first; swapped, pressedColor would
		// never show.
		b.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{pressedColor, color}));
		return b;
	}
	/**
	 * Java tells the two createButton overloads apart by their types: (String, float, int, int)
	 * picks the press-coloured text above, and (String, int, float, Drawable) picks this one. A
	 * null background removes any background.
	 */
	public static ButtonView createButton(Context c, ViewGroup.LayoutParams lp, String text, int color, float size, Drawable background, View.OnClickListener l) {
		ButtonView b = setup(new ButtonView(c), lp, l);
		b.setText(text);
		b.setTextColor(color);
		b.setTextSize(size);
		b.setBackground(background);
		return b;
	}
	/**
	 * The ButtonView is returned as a TextView, and its centred gravity comes with it.
	 */
	public static TextView createClickableText(Context c, ViewGroup.LayoutParams lp, String text, int color, float size, Drawable background, View.OnClickListener l) { return createButton(c, lp, text, color, size, background, l); }

	// ===== images =====
	public static ImageView createImageView(Context c, ViewGroup.LayoutParams lp, Drawable image, View.OnClickListener l) {
		ImageView v = setup(new ImageView(c), lp, l);
		// A null drawable leaves the view without an image.
		v.setImageDrawable(image);
		return v;
	}
	public static ImageView createImage(Context c, ViewGroup.LayoutParams lp, Drawable image, View.OnClickListener l) { return createImageView(c, lp, image, l); }
	public static ImageView imageView(Context c, ViewGroup.LayoutParams lp, Drawable image, View.OnClickListener l) { return createImageView(c, lp, image, l); }
	public static ImageView createIcon(Context c, ViewGroup.LayoutParams lp, Drawable image, View.OnClickListener l) { return createImageView(c, lp, image, l); }
	/**
	 * Gives a plain ImageView, not a button; it is clickable only when a listener is passed.
	 */
	public static ImageView createImageButton(Context c, ViewGroup.LayoutParams lp, Drawable image, View.OnClickListener l) { return createImageView(c, lp, image, l); }

	// ===== layouts =====
	public static LinearLayout createLinearLayout(Context c, ViewGroup.LayoutParams lp, int orientation, View.OnClickListener l) {
		LinearLayout v = setup(new LinearLayout(c), lp, l);
		// orientation takes LinearLayout.HORIZONTAL or LinearLayout.VERTICAL.
		v.setOrientation(orientation);
		return v;
	}
	public static LinearLayout createLinear(Context c, ViewGroup.LayoutParams lp, int orientation, View.OnClickListener l) { return createLinearLayout(c, lp, orientation, l); }
	public static LinearLayout createRow(Context c, ViewGroup.LayoutParams lp, int orientation, View.OnClickListener l) { return createLinearLayout(c, lp, orientation, l); }
	public static LinearLayout row(Context c, ViewGroup.LayoutParams lp, int orientation, View.OnClickListener l) { return createLinearLayout(c, lp, orientation, l); }
	public static LinearLayout linearLayout(Context c, ViewGroup.LayoutParams lp, int orientation, View.OnClickListener l) { return createLinearLayout(c, lp, orientation, l); }

	/**
	 * Same as createLinearLayout plus a solid ARGB background; 0 makes the background transparent.
	 */
	public static LinearLayout linearLayout(Context c, ViewGroup.LayoutParams lp, int orientation, int bgColor, View.OnClickListener l) {
		LinearLayout v = createLinearLayout(c, lp, orientation, l);
		v.setBackgroundColor(bgColor);
		return v;
	}
	public static LinearLayout menuLayout(Context c, ViewGroup.LayoutParams lp, int orientation, int bgColor, View.OnClickListener l) { return linearLayout(c, lp, orientation, bgColor, l); }

	/**
	 * Unlike the LinearLayout builders, this one always sets a background colour.
	 */
	public static FrameLayout createFrameLayout(Context c, ViewGroup.LayoutParams lp, int bgColor, View.OnClickListener l) {
		FrameLayout v = setup(new FrameLayout(c), lp, l);
		v.setBackgroundColor(bgColor);
		return v;
	}
	public static FrameLayout createFrame(Context c, ViewGroup.LayoutParams lp, int bgColor, View.OnClickListener l) { return createFrameLayout(c, lp, bgColor, l); }
	public static FrameLayout frameLayout(Context c, ViewGroup.LayoutParams lp, int bgColor, View.OnClickListener l) { return createFrameLayout(c, lp, bgColor, l); }

	/**
	 * Unlike the others, this builder has no alias.
	 */
	public static RelativeLayout createRelativeLayout(Context c, ViewGroup.LayoutParams lp, int bgColor, View.OnClickListener l) {
		RelativeLayout v = setup(new RelativeLayout(c), lp, l);
		v.setBackgroundColor(bgColor);
		return v;
	}

	// ===== dividers =====
	public static TextView createDivider(Context c, ViewGroup.LayoutParams lp, int color) {
		TextView v = setup(new TextView(c), lp, null);
		v.setBackgroundColor(color);
		return v;
	}
	public static TextView divider(Context c, ViewGroup.LayoutParams lp, int color) { return createDivider(c, lp, color); }
	public static TextView createColorView(Context c, ViewGroup.LayoutParams lp, int color) { return createDivider(c, lp, color); }

	/** A strip shaded from top to bottom through the given colours. */
	public static TextView createDivider(Context c, ViewGroup.LayoutParams lp, int[] colors) {
		TextView v = setup(new TextView(c), lp, null);
		// The colours are spread evenly from top to bottom, so {black, transparent} fades from
		// black at the top to nothing at the bottom.
		v.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));
		return v;
	}
	/**
	 * Forwards to the int[] overload of createDivider.
	 */
	public static TextView createGradientView(Context c, ViewGroup.LayoutParams lp, int[] colors) { return createDivider(c, lp, colors); }
}

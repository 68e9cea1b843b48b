/*
 * Lets the user browse folders from a set of root paths in a bottom sheet and hands back the
 * absolute path of the chosen folder or file. current holds the folder shown, or null for the list
 * of roots; show builds the sheet once, and refresh rebuilds only the rows whenever current
 * changes, after a row tap or a new folder. choose closes the sheet before reporting, and
 * newFolder asks for the name through InputDialog.
 */
package app.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import eddy.browser.lionpro.R;

/**
 * A sheet for choosing a folder (or, when foldersOnly is false, also a file) under one of the
 * given roots. It opens in the first root; ".." goes up, and from a root back to the list of
 * roots. OK chooses the folder shown, the add button makes a new folder in it.
 */
public class FilePicker {
	private final Context context;
	private final boolean foldersOnly;
	private final String[] roots;
	private final ChoiceCallback<String> callback;
	private int style, folderIcon, addIcon, addIconPressed;
	/**
	 * The folder being listed; null means the rows are the roots themselves.
	 */
	private File current;
	private Dialog dialog;
	private TextView pathText;
	private LinearLayout list;

	public FilePicker(Context context, boolean foldersOnly, String[] roots, ChoiceCallback<String> callback) {
		this.context = context;
		this.foldersOnly = foldersOnly;
		this.roots = roots;
		this.callback = callback;
		// roots must hold at least one path, since the picker opens in the first.
		current = new File(roots[0]);
	}

	/** The window animation style and the icons of a folder and of the add button (normal, pressed). */
	public void setStyle(int style, int folderIcon, int addIcon, int addIconPressed) {
		// A zero in any of these leaves the default: no animation, or no icon.
		this.style = style;
		this.folderIcon = folderIcon;
		this.addIcon = addIcon;
		this.addIconPressed = addIconPressed;
	}

	public void show() {
		LinearLayout card = DialogUtils.card(context);
		LinearLayout header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER_VERTICAL);
		pathText = DialogUtils.text(context, null, 14);
		header.addView(pathText, new LinearLayout.LayoutParams(0, -2, 1));
		ImageView add = new ImageView(context);
		StateListDrawable icon = new StateListDrawable();
		// The pressed state is added before the empty state set because a StateListDrawable uses
		// the first state that matches, and the empty set matches every state.
		if (addIconPressed != 0)
			icon.addState(new int[] { android.R.attr.state_pressed }, context.getResources().getDrawable(addIconPressed));
		if (addIcon != 0)
			icon.addState(new int[0], context.getResources().getDrawable(addIcon));
		add.setImageDrawable(icon);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newFolder();
			}
		});
		header.addView(add);
		card.addView(header);
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(list);
		// The list scrolls inside a fixed 300dp height, so long folders do not stretch the sheet.
		card.addView(scroll, new LinearLayout.LayoutParams(-1, DialogUtils.dp(context, 300)));
		LinearLayout row = DialogUtils.buttonRow(card);
		row.addView(DialogUtils.button(context, context.getString(android.R.string.cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		}));
		row.addView(DialogUtils.button(context, context.getString(android.R.string.ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the list of roots there is no folder to choose, so OK does nothing there.
				if (current != null)
					choose(current);
			}
		}));
		dialog = DialogUtils.create(context, card);
		if (style != 0)
			dialog.getWindow().setWindowAnimations(style);
		refresh();
		dialog.show();
	}

	private void refresh() {
		list.removeAllViews();
		if (current == null) {
			pathText.setText("");
			for (String root : roots)
				addRow(root, new File(root));
			return;
		}
		pathText.setText(current.getAbsolutePath());
		boolean atRoot = false;
		// Example with roots {"/a", "/b"}: while current is "/a" the ".." row leads to null, the
		// list of roots; while it is "/a/x" it leads to "/a".
		for (String root : roots)
			atRoot |= new File(root).equals(current);
		addRow("..", atRoot ? null : current.getParentFile());
		File[] files = current.listFiles();
		// listFiles gives null when the path cannot be listed, which leaves only the ".." row.
		if (files == null)
			return;
		Arrays.sort(files);
		for (File file : files) {
			if (!file.isHidden() && (file.isDirectory() || !foldersOnly))
				addRow(file.getName(), file);
		}
	}

	/** A row that opens a folder (null: the list of roots) or chooses a file. */
	private void addRow(String name, final File target) {
		TextView row = DialogUtils.text(context, name, 15);
		row.setMinHeight(DialogUtils.dp(context, 44));
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setCompoundDrawablePadding(DialogUtils.dp(context, 8));
		// Only folders and the ".." row get the folder icon; files show their name alone.
		if (target == null || target.isDirectory())
			row.setCompoundDrawablesWithIntrinsicBounds(folderIcon, 0, 0, 0);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (target != null && target.isFile()) {
					choose(target);
				} else {
					current = target;
					refresh();
				}
			}
		});
		list.addView(row);
	}

	private void choose(File file) {
		dialog.dismiss();
		callback.onChoice(file.getAbsolutePath());
	}

	private void newFolder() {
		if (current == null)
			return;
		InputDialog.create(context, new InputCallback<String>() {
			@Override
			public boolean onInput(String name, String extra) {
				// mkdirs also creates missing parents, so a name such as "a/b" makes two levels;
				// the list is rebuilt only when creation succeeds.
				boolean made = new File(current, name).mkdirs();
				if (made)
					refresh();
				return made;
			}

			// A cancelled name dialog leaves the list as it is.
			@Override
			public void onError(int code, String msg) {
			}
		}).showWithText(context.getString(R.string.file_picker_new_folder), "");
	}
}

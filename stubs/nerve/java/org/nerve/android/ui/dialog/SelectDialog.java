/*
 * Stands in for the outside org.nerve.android library, which no registry serves: only what this app calls.
 */
package org.nerve.android.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A dialog showing a layout whose options are the children of the view tagged with setTag's
 * value. The dialog is built on the first show() and kept, so it can be shown again.
 */
public class SelectDialog {

	private static final int SELECT_COLOR = 0xFFBBDDFF;

	private Context context;
	private int layout;
	private int icon;
	private String tag;
	private DialogHelper.ConfirmListener listener;
	private int curSelect = -1;
	private AlertDialog dialog;
	private ViewGroup options;
	private Drawable[] backgrounds;

	public SelectDialog(Context context, int layout) {
		this.context = context;
		this.layout = layout;
	}

	/**
	 * Shown above the options; set it before the first show().
	 */
	public void setIcon(int icon) {
		this.icon = icon;
	}

	/**
	 * The android:tag of the view holding the options.
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setConfirmListener(DialogHelper.ConfirmListener listener) {
		this.listener = listener;
	}

	/**
	 * Marks the option at index as the current one.
	 */
	public void setCurSelect(int index) {
		curSelect = index;
		if (options != null)
			mark();
	}

	public void show() {
		if (dialog == null)
			build();
		mark();
		dialog.show();
		// The options are fill_parent and give the dialog no width of their own.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private void build() {
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackgroundColor(Color.WHITE); // the layouts' options are dark text
		if (icon != 0) {
			ImageView iv = new ImageView(context);
			iv.setImageResource(icon);
			int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
			iv.setPadding(pad, pad, pad, pad);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			box.addView(iv, lp);
		}
		View root = View.inflate(context, layout, null);
		box.addView(root);
		options = (ViewGroup) root.findViewWithTag(tag);
		backgrounds = new Drawable[options.getChildCount()];
		for (int i = 0; i < backgrounds.length; i++) {
			final int position = i;
			backgrounds[i] = options.getChildAt(i).getBackground();
			options.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onConfirmClick(position, v);
					dialog.dismiss();
				}
			});
		}
		dialog = new AlertDialog.Builder(context).setView(box).create();
	}

	/**
	 * Selects and colours the current option; the others get their own background back.
	 */
	@SuppressWarnings("deprecation")
	private void mark() {
		for (int i = 0; i < backgrounds.length; i++) {
			View v = options.getChildAt(i);
			v.setSelected(i == curSelect);
			if (i == curSelect)
				v.setBackgroundColor(SELECT_COLOR);
			else
				v.setBackgroundDrawable(backgrounds[i]);
		}
	}
}

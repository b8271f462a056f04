/*
 * Stands in for the outside org.nerve.android library, which no registry serves: only what this app calls.
 */
package org.nerve.android.ui.corner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A rounded white box with one clickable row per CornerCell, rows parted by thin lines.
 */
public class CornerRowLayout extends LinearLayout {

	private OnRowClickListener listener;

	public CornerRowLayout(Context context) {
		this(context, null);
	}

	@SuppressWarnings("deprecation")
	public CornerRowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		if (getBackground() == null) {
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(Color.WHITE);
			bg.setStroke(1, 0xFFCCCCCC);
			bg.setCornerRadius(dp(8));
			setBackgroundDrawable(bg);
		}
	}

	public void setOnRowClickListener(OnRowClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Replaces the rows; a tap on row i reports (row, i).
	 */
	public void setCellList(List<CornerCell> cells) {
		removeAllViews();
		int pad = dp(12);
		for (int i = 0; i < cells.size(); i++) {
			CornerCell cell = cells.get(i);
			if (i > 0) {
				View line = new View(getContext());
				line.setBackgroundColor(0xFFDDDDDD);
				addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
			}
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad, pad, pad);
			row.addView(text(cell.title, Color.BLACK), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			row.addView(text(cell.value, Color.GRAY));
			if (cell.arrow)
				row.addView(text("  >", Color.GRAY));
			final int index = i;
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onRowClick(v, index);
				}
			});
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	private TextView text(String s, int color) {
		TextView tv = new TextView(getContext());
		tv.setText(s);
		tv.setTextColor(color);
		tv.setTextSize(16);
		return tv;
	}

	private int dp(int v) {
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}
}

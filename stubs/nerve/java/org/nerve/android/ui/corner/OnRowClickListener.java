/*
 * Stands in for the outside org.nerve.android library, which no registry serves: only what this app calls.
 */
package org.nerve.android.ui.corner;

import android.view.View;

/**
 * Told which row of a CornerRowLayout was tapped.
 */
public interface OnRowClickListener {
	void onRowClick(View v, int index);
}

/*
 * Stands in for the outside org.nerve.android library, which no registry serves: only what this app calls.
 */
package org.nerve.android.ui.corner;

/**
 * One row of a CornerRowLayout: title on the left, value on the right, an arrow when arrow is true.
 */
public class CornerCell {
	public String title;
	public String value;
	public boolean arrow;

	public CornerCell(String title, String value, boolean arrow) {
		this.title = title;
		this.value = value;
		this.arrow = arrow;
	}
}

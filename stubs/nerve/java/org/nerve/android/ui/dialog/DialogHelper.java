/*
 * Stands in for the outside org.nerve.android library, which no registry serves: only what this app calls.
 */
package org.nerve.android.ui.dialog;

/**
 * Holds the listener interface the dialogs report to.
 */
public class DialogHelper {

	public interface ConfirmListener {
		/**
		 * @param position the chosen option, or what the dialog reports
		 * @param obj the clicked view or other data, may be null
		 */
		void onConfirmClick(int position, Object obj);
	}
}

package com.taltanex.bus.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.taltanex.bus.R;

import org.nerve.android.ui.dialog.DialogHelper;

/**
 * Asks whether to pay the submitted order now or go to the order list. A click on either button
 * reports the button's id as the position and closes the dialog.
 */
public class ToPayDialog implements View.OnClickListener {

	private Dialog dialog;
	private DialogHelper.ConfirmListener listener;

	public ToPayDialog(Context context) {
		dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_to_pay);
		dialog.findViewById(R.id.pay_now).setOnClickListener(this);
		dialog.findViewById(R.id.pay_list).setOnClickListener(this);
	}

	public void setConfirmListener(DialogHelper.ConfirmListener listener) {
		this.listener = listener;
	}

	public void setTitle(String title) {
		dialog.setTitle(title);
	}

	public void show() {
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onConfirmClick(v.getId(), null);
		}
		dialog.dismiss();
	}
}

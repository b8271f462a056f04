package com.taltanex.bus.view.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A message with a title and a single 确定 button that closes it.
 */
public class ConfirmDialog {

	private AlertDialog.Builder builder;

	public ConfirmDialog(Context context, String title, String message) {
		builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("确定", null);
	}

	public void show() {
		builder.show();
	}
}

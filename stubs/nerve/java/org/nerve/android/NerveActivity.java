/*
 * Stands in for the outside org.nerve.android library, which no registry serves: only what this app calls.
 */
package org.nerve.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.nerve.android.annotation.NerveAnnotation;

/**
 * Base activity: loads the @Acvitity layout through loadView, fills the @ViewOnId fields, then
 * calls initData() and, unless initData finished the activity, initUI().
 */
public class NerveActivity extends Activity {

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int layout = NerveAnnotation.getLayout(getClass());
		if (layout != 0)
			loadView(layout);
		NerveAnnotation.fillViews(this);
		initData();
		if (!isFinishing())
			initUI();
	}

	/**
	 * Shows the layout as the content view; subclasses may put it elsewhere.
	 */
	protected void loadView(int layoutId) {
		setContentView(View.inflate(this, layoutId, null));
	}

	protected void initData() {
	}

	protected void initUI() {
	}

	/**
	 * 显示提示消息
	 */
	protected void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows one spinner dialog per activity with the given title (may be null) and message.
	 */
	protected void showProgressDialog(String title, String message) {
		if (progressDialog == null)
			progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	protected void hideProgressDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * true when the field holds nothing but blanks.
	 */
	protected boolean isEmpty(TextView tv) {
		return tv.getText().toString().trim().length() == 0;
	}
}

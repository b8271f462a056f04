/*
 * Signs a member in with account and password, and opens registration, password reset or a
 * no-account path. loginDo rejects blank fields, then LoginWorker calls MemberService.login in the
 * background. On error it stores the server message; on success it stores the returned member. The
 * returned code goes through the handler, which saves the member and closes, or shows the message.
 * onActivityResult handles what the register and reset screens send back.
 */
package com.taltanex.bus.activity.member;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taltanex.bus.BusApplication;
import com.taltanex.bus.R;
import com.taltanex.bus.activity.NavigationActivity;
import com.taltanex.bus.domain.member.Member;
import com.taltanex.bus.domain.service.MemberService;

import org.nerve.android.annotation.Acvitity;
import org.nerve.android.annotation.ViewOnId;

@Acvitity(layout = R.layout.member_login)
public class LoginActivity extends NavigationActivity implements View.OnClickListener {

	/**
	 * Intent extra key. The no-account button stays visible only when the caller sets this to
	 * true; otherwise initUI hides it.
	 */
	public final static String NOUSER = "nouser_show";

	private Member member;
	/**
	 * Starts true and flips on each tap of the auto-login text. The ico_ok mark is shown only
	 * while it is true.
	 */
	private boolean isAutoLogin = true;
	/**
	 * Set by the worker only when login returns an error, and shown by the handler on WORKER_FAIL.
	 */
	private String message = null;
	private Drawable autoDrawable;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The screen closes on WORKER_OK even if member is null. Only a non-null member is stored
			// as "MEMBER" and marks the app as logged in.
			case WORKER_OK:
				if (member != null) {
					BusApplication.ISLOGIN = true;
					putData("MEMBER", member);
					toast("登录成功");
				}
				finish();
				break;
			case WORKER_FAIL:
				toast(message);
				break;
			}
		}
	};
	@ViewOnId(id = R.id.name)
	protected EditText nameET;
	@ViewOnId(id = R.id.password)
	protected EditText passwordET;
	@ViewOnId(id = R.id.okBtn, clickListener = "this")
	protected Button loginBtn;
	@ViewOnId(id = R.id.autoLogin, clickListener = "this")
	protected TextView autoTV;
	@ViewOnId(id = R.id.register, clickListener = "this")
	protected TextView registerTV;
	@ViewOnId(id = R.id.findPassword, clickListener = "this")
	protected TextView findTV;
	@ViewOnId(id = R.id.nouserBtn, clickListener = "this")
	protected Button nouserBtn;

	@Override
	protected void initUI() {
		customNavigateRightButton("会员登录", false);
		boolean show = getIntent().getBooleanExtra(NOUSER, false);
		if (!show) {
			nouserBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.okBtn:
			loginDo();
			break;
		case R.id.autoLogin:
			isAutoLogin = !isAutoLogin;
			System.out.println("autoLogin click！！！" + isAutoLogin);
			if (isAutoLogin) {
				// The drawable is loaded once and sized to its minimum bounds.
				// setCompoundDrawables draws using a drawable's existing bounds and does not set
				// them.
				if (autoDrawable == null) {
					autoDrawable = getResources().getDrawable(R.drawable.ico_ok);
					autoDrawable.setBounds(0, 0, autoDrawable.getMinimumWidth(), autoDrawable.getMinimumHeight());
				}
				autoTV.setCompoundDrawables(null, null, autoDrawable, null);
			} else {
				autoTV.setCompoundDrawables(null, null, null, null);
			}
			break;
		case R.id.register:
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivityForResult(intent, CODE_REGISTER);
			break;
		case R.id.findPassword:
			Intent intent2 = new Intent(this, FindPasswordActivity.class);
			startActivityForResult(intent2, CODE_FIND);
			break;
		case R.id.nouserBtn:
			nouserDo();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RegisterActivity sets BusApplication.ISLOGIN after a successful sign-up, so this screen
		// closes too and the user skips a second login.
		if (requestCode == CODE_REGISTER) {
			if (BusApplication.ISLOGIN) {
				finish();
			}
		}else if(requestCode == CODE_FIND && data != null){
			boolean isWork = data.getBooleanExtra("findPassword", false);
			if(isWork){
				toast("密码重置成功，请使用请的密码登录");
			}
		}
	}

	private void loginDo() {
		String name = nameET.getText().toString();
		String pass = passwordET.getText().toString();
		// Only the blank check trims. The untrimmed text is what gets sent.
		if (name.trim().length() == 0) {
			toast("帐号不能为空");
		} else if (pass.trim().length() == 0) {
			toast("密码不能为空");
		} else {
			new LoginWorker().execute(new String[] { name, pass });
		}
	}

	private void nouserDo() {
		Intent intent = getIntent().putExtra("nouser_buy", true);
		// Result code 1 with nouser_buy set to true tells the caller to go on without an account.
		setResult(1, intent);
		finish();
	}

	public class LoginWorker extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			// Expects exactly the name and the password, in that order.
			if (params.length != 2) {
				return WORKER_FAIL;
			}
			com.taltanex.bus.common.Result result = MemberService.login(params[0], params[1]);
			if (result.error) {
				message = result.message;
				return WORKER_FAIL;
			}
			member = (Member) result.data;
			// The password kept is the one that was sent, not the field's text at this moment.
			member.password = params[1];
			return WORKER_OK;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Runs on the main thread and forwards the worker's code as the message what.
			handler.sendEmptyMessage(result);
		}

	}
}

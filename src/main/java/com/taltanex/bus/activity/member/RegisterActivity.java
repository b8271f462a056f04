/*
 * Creates an account from name, password entered twice, phone and email. registerDo copies the
 * fields into instance fields and checks name length, password length and that both passwords
 * match. It then runs RegWorker, which calls MemberService.register in the background and keeps
 * the server message. The handler shows that message. On success it marks the app logged in,
 * stores a Member under "MEMBER" and closes. The two link views reopen the reset or login screen
 * instead.
 */
package com.taltanex.bus.activity.member;

import android.content.Intent;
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

/**
 * 用户注册
 */
@Acvitity(layout = R.layout.member_register)
public class RegisterActivity extends NavigationActivity implements View.OnClickListener {
	private String pass;
	private String name;
	private String email;
	private String phone;
	/**
	 * Holds the message from the last register call, whether it succeeded or failed.
	 */
	private String message;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WORKER_OK:
				toast(message);
				BusApplication.ISLOGIN = true;
				// The stored member is built locally from the submitted name and password, not
				// from server data.
				Member member = new Member();
				member.name = name;
				member.password = pass;
				putData("MEMBER", member);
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
	@ViewOnId(id = R.id.email)
	protected EditText emailET;
	@ViewOnId(id = R.id.password)
	protected EditText passET;
	@ViewOnId(id = R.id.password2)
	protected EditText passET2;
	@ViewOnId(id = R.id.phone)
	protected EditText phoneET;
	@ViewOnId(id = R.id.okBtn, clickListener = "this")
	protected Button okBtn;
	@ViewOnId(id = R.id.findPassword, clickListener = "this")
	protected TextView findTV;
	@ViewOnId(id = R.id.login, clickListener = "this")
	protected TextView loginTV;

	@Override
	protected void initUI() {
		customNavigateRightButton("会员注册", false);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.okBtn) {
			registerDo();
		} else {
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing copy of the target screen in this task to
			// the front and closes the screens above it.
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.findPassword:
				intent.setClass(this, FindPasswordActivity.class);
				break;
			case R.id.login:
				intent.setClass(this, LoginActivity.class);
				break;
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	private void registerDo() {
		// Kept in fields because RegWorker and the handler read them after this method returns.
		name = nameET.getText().toString();
		pass = passET.getText().toString();
		String pass2 = passET2.getText().toString();
		phone = phoneET.getText().toString();
		email = emailET.getText().toString();

		// Lengths are counted after trimming. For example, "  ab  " counts as 2 and is rejected,
		// though the untrimmed text is what would be sent.
		int nameLen = name.trim().length();
		if (nameLen == 0) {
			toast("帐号不能为空");
		} else if (nameLen < 3 || nameLen > 20) {
			toast("会员名应该是3-20位数字或中英文字母");
		} else {
			int passLen = pass.trim().length();
			if (passLen == 0) {
				toast("密码不能为空");
			} else if (passLen < 6 || passLen > 20) {
				toast("密码长度应在 6到20个字符");
			} else {
				// Matching uses the untrimmed text, and phone and email are not checked before
				// sending.
				if (!pass2.equals(pass)) {
					toast("两次输入的密码不一致");
				} else {
					new RegWorker().execute();
				}
			}
		}
	}

	public class RegWorker extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			handler.sendEmptyMessage(result);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			com.taltanex.bus.common.Result regResult = MemberService.register(name, pass, phone, email);
			if (regResult.error) {
				message = regResult.message;
				return WORKER_FAIL;
			}
			message = regResult.message;
			return WORKER_OK;
		}

	}
}

/*
 * Lets a user start a password reset through one of three forms: account with email, account with
 * phone, or account with security question and answer. A click checks the chosen form, records it
 * in type and runs FindPasswordWorker with ACTION_CONFIRM. The worker builds a FindPassword from
 * that form's fields, calls MemberService.findPassword in the background, stores the reply in
 * result and posts WORKER_OK to the handler. The handler decides the next step. For the email form
 * an "OK" reply ends the flow. For the phone and question forms it starts a second run with
 * ACTION_RESET, whose reply can close the screen with a success flag.
 */
package com.taltanex.bus.activity.member;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.taltanex.bus.R;
import com.taltanex.bus.activity.NavigationActivity;
import com.taltanex.bus.domain.member.FindPassword;
import com.taltanex.bus.domain.service.MemberService;

import org.nerve.android.annotation.Acvitity;
import org.nerve.android.annotation.ViewOnId;

/**
 * 重置密码
 */
@Acvitity(layout = R.layout.member_findpassword)
public class FindPasswordActivity extends NavigationActivity implements View.OnClickListener {
	/**
	 * Copied into FindPassword.action. Confirm is always the first request; reset follows only for
	 * the phone and question forms.
	 */
	private static final int ACTION_CONFIRM = 1;
	private static final int ACTION_RESET = 2;

	/**
	 * Runs on the main thread. Only code WORKER_OK is handled; it reads result and type, which the
	 * worker set before posting.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WORKER_OK:
				hideProgressDialog();
				if (result.error) {
					toast(result.message);
				} else {
					System.out.println("得到消息了！" + result.message);
					// A reply starting with "OK" answers the confirm step. Any other non-error
					// reply is treated as the answer to the reset step.
					if (result.message.startsWith("OK")) {
						if (type == 0) {
							if (result.message.contains("已发送")) {
								toast("密码重置邮件已发送到绑定的邮箱，请登录邮箱完成重置密码");
								// Disabling the email button after a sent mail keeps the same
								// request from being sent again from this screen.
								okBtn.setEnabled(false);
							} else {
								toast("无法发送密码重置邮件到绑定的邮箱,请确认邮箱是否正确并重试");
							}
						} else {
							showProgressDialog(null, "信息验证成功，现在重置您的密码...");
							// type is unchanged, so the second run reads the same form's fields as
							// the confirm run did.
							new FindPasswordWorker().execute(new Integer[] { ACTION_RESET });
						}
					} else {
						if (result.message.contains("恭喜")) {
							toast(result.message);
							// LoginActivity.onActivityResult reads this extra under CODE_FIND to
							// show its reset-success toast.
							getIntent().putExtra("findPassword", true);
							setResult(1, getIntent());
							finish();
						} else {
							toast(result.message);
						}
					}
				}
				break;
			}
		}
	};
	@ViewOnId(id = R.id.name)
	protected EditText nameET;
	@ViewOnId(id = R.id.email)
	protected EditText emailET;
	@ViewOnId(id = R.id.okBtn, clickListener = "this")
	protected Button okBtn;
	@ViewOnId(id = R.id.name_phone)
	protected EditText name2ET;
	@ViewOnId(id = R.id.phone)
	protected EditText phoneET;
	@ViewOnId(id = R.id.okBtn_phone, clickListener = "this")
	protected Button okPhoneBtn;
	@ViewOnId(id = R.id.name_question)
	protected EditText name3ET;
	@ViewOnId(id = R.id.question)
	protected EditText questionET;
	@ViewOnId(id = R.id.answer)
	protected EditText answerET;
	@ViewOnId(id = R.id.okBtn_question, clickListener = "this")
	protected Button okQuestionBtn;

	/**
	 * 0 is the email form, 1 the phone form and 2 the question form. It is set on the click before
	 * the worker starts, and both the worker and the handler read it.
	 */
	private int type;
	/**
	 * Written on the worker's background thread and read by the handler only after WORKER_OK has
	 * been posted.
	 */
	private com.taltanex.bus.common.Result result;

	@Override
	public void onClick(View v) {
		String error = checkInput(v.getId());
		if (error != null) {
			toast(error);
		} else {
			switch (v.getId()) {
			case R.id.okBtn:
				type = 0;
				break;
			case R.id.okBtn_phone:
				type = 1;
				break;
			case R.id.okBtn_question:
				type = 2;
				break;
			}
			showProgressDialog(null, "正在验证信息...");
			new FindPasswordWorker().execute(new Integer[] { ACTION_CONFIRM });
		}
	}

	/**
	 * Returns the first blank-field message for the clicked form, checked in screen order, or null
	 * when all of its fields are filled. An unknown id also gives null.
	 */
	private String checkInput(int v) {
		if (v == R.id.okBtn) {
			if (isEmpty(nameET)) {
				return "帐号不能为空";
			}
			if (isEmpty(emailET)) {
				return "邮箱地址不能为空";
			}
		} else if (v == R.id.okBtn_phone) {
			if (isEmpty(name2ET)) {
				return "帐号不能为空";
			}
			if (isEmpty(phoneET)) {
				return "手机号码不能为空";
			}
		} else if (v == R.id.okBtn_question) {
			if (isEmpty(name3ET)) {
				return "帐号不能为空";
			}
			if (isEmpty(questionET)) {
				return "密保问题不能为空";
			}
			if (isEmpty(answerET)) {
				return "密保答案不能为空";
			}
		}
		return null;
	}

	public class FindPasswordWorker extends AsyncTask<Integer, Void, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			// With no action there is nothing to send, so it returns before result is touched.
			if (params.length < 1) {
				return WORKER_FAIL;
			}
			FindPassword find = new FindPassword();
			switch (type) {
			case 1:
				find.name = name2ET.getText().toString();
				find.phone = phoneET.getText().toString();
				break;
			case 2:
				find.name = name3ET.getText().toString();
				find.question = questionET.getText().toString();
				find.answer = answerET.getText().toString();
				break;
			// Covers type 0, the email form.
			default:
				find.name = nameET.getText().toString();
				find.email = emailET.getText().toString();
			}

			find.action = params[0];
			result = MemberService.findPassword(find);
			return WORKER_OK;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// onPostExecute runs on the main thread, and the returned code becomes the message's
			// what.
			handler.sendEmptyMessage(result);
		}

	}
}

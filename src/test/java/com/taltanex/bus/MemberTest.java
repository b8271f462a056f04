/*
 * Robolectric tests of the login, register and find-password screens against the server's member
 * data, in which the tester account with password 123456 exists. The login screen is always opened
 * from the home screen's member tile, its links are followed with their request codes, and results
 * are handed back with receiveResult because the finished screens do not deliver them. Each test
 * checks the messages a screen gives for each empty or wrong field in turn, then the state that
 * success leaves: ISLOGIN, the MEMBER stored in the application and the password on the server.
 */
package com.taltanex.bus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.taltanex.bus.activity.MainActivity;
import com.taltanex.bus.activity.member.FindPasswordActivity;
import com.taltanex.bus.activity.member.LoginActivity;
import com.taltanex.bus.activity.member.RegisterActivity;
import com.taltanex.bus.domain.member.Member;
import com.taltanex.bus.domain.service.MemberService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Log in, register and find password. */
public class MemberTest extends AppTestCase {

	static Member member() {
		// The logged-in member is read from application data under "MEMBER", or null when nobody
		// is logged in.
		return (Member) app().getData("MEMBER", false);
	}

	/** The login screen as the home screen's member tile opens it. */
	static LoginActivity openLogin() {
		MainActivity home = launchHome();
		click(home, R.id.menuMember);
		return startNext(home, LoginActivity.class);
	}

	/** Taps a link of the login screen and opens the screen it starts with its request code. */
	static <T extends Activity> T follow(LoginActivity login, int link, Class<T> cls, int code) {
		click(login, link);
		// Only peeked, so startNext can still take the same intent and build the screen.
		assertEquals(code, shadowOf(login).peekNextStartedActivityForResult().requestCode);
		return startNext(login, cls);
	}

	/** Hands the finished screen's result back to the login screen, as the system would. */
	static void back(LoginActivity login, Activity from) {
		assertTrue(from.isFinishing());
		ShadowActivity s = shadowOf(from);
		// The finished screen's own intent identifies the request, so the login screen receives
		// the result under the request code it used.
		shadowOf(login).receiveResult(from.getIntent(), s.getResultCode(), s.getResultIntent());
	}

	@Test
	public void logInChecksFieldsThenLogsIn() {
		LoginActivity login = openLogin();
		// Checks run in order, account then password then the server answer, and each failure
		// leaves the screen open and nobody logged in.
		assertEquals("帐号不能为空", tap(login, R.id.okBtn));
		type(login, R.id.name, "tester");
		assertEquals("密码不能为空", tap(login, R.id.okBtn));
		type(login, R.id.password, "654321");
		assertEquals("密码错误", tap(login, R.id.okBtn));
		assertFalse(BusApplication.ISLOGIN);
		assertFalse(login.isFinishing());

		TextView auto = login.findViewById(R.id.autoLogin);
		// Index 2 is the right-hand drawable: the check mark starts on, one tap removes it and a
		// second puts ico_ok back.
		assertNotNull(auto.getCompoundDrawables()[2]);
		click(login, R.id.autoLogin);
		assertNull(auto.getCompoundDrawables()[2]);
		click(login, R.id.autoLogin);
		assertEquals(R.drawable.ico_ok, shadowOf(auto.getCompoundDrawables()[2]).getCreatedFromResId());

		follow(login, R.id.register, RegisterActivity.class, 102);
		follow(login, R.id.findPassword, FindPasswordActivity.class, 103);

		type(login, R.id.password, "123456");
		// Success finishes the screen, sets ISLOGIN and stores the server's member record,
		// including its real name.
		assertEquals("登录成功", tap(login, R.id.okBtn));
		assertTrue(login.isFinishing());
		assertTrue(BusApplication.ISLOGIN);
		Member m = member();
		assertEquals("tester", m.name);
		assertEquals("123456", m.password);
		assertEquals("张三", m.realName);
	}

	@Test
	public void register() {
		LoginActivity login = openLogin();
		RegisterActivity reg = follow(login, R.id.register, RegisterActivity.class, 102);
		assertEquals("帐号不能为空", tap(reg, R.id.okBtn));
		type(reg, R.id.name, "tester");
		assertEquals("密码不能为空", tap(reg, R.id.okBtn));
		type(reg, R.id.password, "abc123");
		type(reg, R.id.password2, "abc124");
		assertEquals("两次输入的密码不一致", tap(reg, R.id.okBtn));
		type(reg, R.id.password2, "abc123");
		// An account name that already exists is refused only after the two password fields match.
		assertEquals("用户名已存在", tap(reg, R.id.okBtn));
		assertFalse(BusApplication.ISLOGIN);
		assertFalse(reg.isFinishing());

		type(reg, R.id.name, "newbie");
		type(reg, R.id.phone, "13900139000");
		// Registering also logs the new member in, and handing its result back finishes the login
		// screen too.
		assertEquals("恭喜您，注册成功！", tap(reg, R.id.okBtn));
		assertTrue(BusApplication.ISLOGIN);
		assertEquals("newbie", member().name);
		assertEquals("abc123", member().password);
		back(login, reg);
		assertTrue(login.isFinishing());
		// The phone given at registration is kept on the server, as a fresh login shows.
		assertEquals("13900139000", ((Member) MemberService.login("newbie", "abc123").data).phone);
	}

	@Test
	public void findPasswordByEmail() {
		FindPasswordActivity find = follow(openLogin(), R.id.findPassword, FindPasswordActivity.class, 103);
		// Each row: button to tap, message expected, field to fill before the next row (null when
		// the next check is on another field); every button checks its account field first.
		Object[][] empty = { { R.id.okBtn, "帐号不能为空", R.id.name }, { R.id.okBtn, "邮箱地址不能为空", null },
				{ R.id.okBtn_phone, "帐号不能为空", R.id.name_phone }, { R.id.okBtn_phone, "手机号码不能为空", null },
				{ R.id.okBtn_question, "帐号不能为空", R.id.name_question },
				{ R.id.okBtn_question, "密保问题不能为空", R.id.question },
				{ R.id.okBtn_question, "密保答案不能为空", null } };
		for (Object[] e : empty) {
			assertEquals(e[1], tap(find, (Integer) e[0]));
			if (e[2] != null)
				type(find, (Integer) e[2], "tester");
		}
		type(find, R.id.email, "other@mail.example");
		assertEquals("帐号与填写的信息不符", tap(find, R.id.okBtn));
		// A mismatch leaves the button enabled for another try; success disables it and keeps the
		// screen open.
		assertTrue(find.findViewById(R.id.okBtn).isEnabled());
		type(find, R.id.email, "tester@mail.example");
		assertEquals("密码重置邮件已发送到绑定的邮箱，请登录邮箱完成重置密码", tap(find, R.id.okBtn));
		assertFalse(find.findViewById(R.id.okBtn).isEnabled());
		assertFalse(find.isFinishing());
		// Sending the reset mail does not change the password yet: the old one still logs in.
		assertFalse(MemberService.login("tester", "123456").error);
	}

	@Test
	public void findPasswordByPhone() {
		LoginActivity login = openLogin();
		FindPasswordActivity find = follow(login, R.id.findPassword, FindPasswordActivity.class, 103);
		type(find, R.id.name_phone, "tester");
		type(find, R.id.phone, "13800138000");
		resetAndLogIn(login, find, R.id.okBtn_phone);
	}

	@Test
	public void findPasswordByQuestion() {
		LoginActivity login = openLogin();
		FindPasswordActivity find = follow(login, R.id.findPassword, FindPasswordActivity.class, 103);
		type(find, R.id.name_question, "tester");
		type(find, R.id.question, "我的小学");
		type(find, R.id.answer, "别的小学");
		assertEquals("帐号与填写的信息不符", tap(find, R.id.okBtn_question));
		assertFalse(find.isFinishing());
		type(find, R.id.answer, "实验小学");
		resetAndLogIn(login, find, R.id.okBtn_question);
	}

	/**
	 * Resets the password with the filled form, hands the result to the login screen and logs in
	 * there with the new password.
	 */
	static void resetAndLogIn(LoginActivity login, FindPasswordActivity find, int button) {
		String done = tap(find, button);
		assertTrue(done, done.matches("恭喜，您的密码已重置为 \\d{6}"));
		// The message ends with the six-digit new password, which is cut from its end.
		String pass = done.substring(done.length() - 6);
		// The screen returns result code 1 with findPassword set, which makes the login screen
		// show its reset toast.
		assertEquals(1, shadowOf(find).getResultCode());
		Intent result = shadowOf(find).getResultIntent();
		assertTrue(result.getBooleanExtra("findPassword", false));

		back(login, find);
		assertEquals("密码重置成功，请使用请的密码登录", ShadowToast.getTextOfLatestToast());
		type(login, R.id.name, "tester");
		// The wrong password must differ from the new one, so 000000 is used on the chance that
		// the new one is 123456.
		type(login, R.id.password, pass.equals("123456") ? "000000" : "123456");
		assertEquals("密码错误", tap(login, R.id.okBtn));
		type(login, R.id.password, pass);
		assertEquals("登录成功", tap(login, R.id.okBtn));
		assertEquals(pass, member().password);
	}
}

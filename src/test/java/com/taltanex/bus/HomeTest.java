/*
 * Robolectric tests of the home screen and the older MainActivity_bk: the ad pager and its dots,
 * the station list loaded from the server, the dialog shown with no network, the tiles that start
 * the bus group or login, the two side menus, logging in and out from the left menu, the update
 * check and the old grid home. Several tests set static flags (BusActivity.MENU,
 * BusApplication.ISLOGIN, MainActivity.ISFIRST) that the screens read to pick their behaviour.
 */
package com.taltanex.bus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taltanex.bus.activity.MainActivity;
import com.taltanex.bus.activity.MainActivity_bk;
import com.taltanex.bus.activity.bus.BusActivity;
import com.taltanex.bus.activity.bus.OrderActivity;
import com.taltanex.bus.activity.bus.SearchBusActivity;
import com.taltanex.bus.activity.member.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class HomeTest extends AppTestCase {

	@Test
	public void launchShowsAdsAndLoadsStations() {
		MainActivity home = launchHome();
		// The ads load in the background, so the test waits until their three dots exist.
		waitFor(() -> ((LinearLayout) home.findViewById(R.id.point_div)).getChildCount() == 3);
		ViewPager pager = (ViewPager) home.findViewById(R.id.image_slide_page);
		assertEquals(3, pager.getAdapter().getCount());
		LinearLayout dots = (LinearLayout) home.findViewById(R.id.point_div);
		for (int i = 0; i < 3; i++)
			assertEquals(i == 0 ? R.drawable.index_page_focus : R.drawable.index_page,
					shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
		for (int id : new int[] { R.id.navLeftBtn, R.id.navRightBtn, R.id.menuBus, R.id.menuHotel,
				R.id.menuTravel, R.id.menuMember })
			assertTrue(home.findViewById(id).isShown());
		// The static station list holds eleven entries from the server, in the server's order.
		assertEquals(11, MainActivity.arrStationList.size());
		assertEquals("埌东站", MainActivity.arrStationList.get(0).get("station_name"));
	}

	@Test
	public void noNetworkShowsDialogAndLoadsNothing() {
		// Only create() runs here, so the network state can be set before start and resume.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
		ConnectivityManager cm = (ConnectivityManager) c.get().getSystemService(ConnectivityManager.class);
		// a wifi-only device: no mobile radio, wifi down
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// The dialog appears only after resume and an idle looper, so the network check runs no
		// earlier than start.
		MainActivity home = c.start().resume().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("网络未连接"));
		// With no network nothing is loaded: the station list stays null, ISFIRST stays 0 and no
		// dots are added.
		assertNull(MainActivity.arrStationList);
		assertEquals(0, MainActivity.ISFIRST);
		assertEquals(0, ((LinearLayout) home.findViewById(R.id.point_div)).getChildCount());
	}

	private static String next(MainActivity a) {
		// getNextStartedActivity consumes the intent, so each call sees the next start only.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void tiles() {
		MainActivity home = launchHome();
		click(home, R.id.menuBus);
		assertEquals(BusActivity.class.getName(), next(home));
		// Bus and hotel tiles start the same group and differ only in the MENU value they set, 0
		// or 1.
		assertEquals(0, BusActivity.MENU);
		click(home, R.id.menuHotel);
		assertEquals(BusActivity.class.getName(), next(home));
		assertEquals(1, BusActivity.MENU);
		click(home, R.id.menuTravel);
		assertEquals("评论暂未开通", waitForToast());
		click(home, R.id.menuMember);
		assertEquals(LoginActivity.class.getName(), next(home));
		// ISLOGIN is static; once set, the member tile only toasts and starts nothing.
		BusApplication.ISLOGIN = true;
		click(home, R.id.menuMember);
		assertEquals("您已经登录！", waitForToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void menusFlingAndBack() {
		MainActivity home = launchHome();
		View left = home.findViewById(R.id.menu_welcome), right = home.findViewById(R.id.menu_checkupdate);
		click(home, R.id.navLeftBtn);
		assertTrue(left.isShown());
		click(home, R.id.navLeftBtn);
		assertFalse(left.isShown());
		click(home, R.id.navRightBtn);
		assertTrue(right.isShown());
		click(home, R.id.navRightBtn);
		assertFalse(right.isShown());
		// swipe left closes the left menu, swipe right the right one
		click(home, R.id.navLeftBtn);
		// A fling from x 300 to 100 (leftward) closes the left menu, and one from 100 to 300
		// closes the right menu.
		fling(home, 300, 100);
		assertFalse(left.isShown() || right.isShown());
		click(home, R.id.navRightBtn);
		fling(home, 100, 300);
		assertFalse(left.isShown() || right.isShown());
		click(home, R.id.navLeftBtn);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With a menu open the back key is consumed to close it, and no exit dialog shows.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(left.isShown());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With both menus closed, back asks for confirmation in a dialog and does not finish the
		// screen.
		home.dispatchKeyEvent(back);
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("确定要退出吗?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(home.isFinishing());
	}

	private static void fling(MainActivity home, float from, float to) {
		// Down and up events at the same height, 50 ms apart, with zero velocity, passed to a new
		// listener bound to this screen.
		home.new MenuTouchListener().onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 100, 0),
				MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, to, 100, 0), 0, 0);
	}

	@Test
	public void logInThenLogOut() {
		MainActivity home = launchHome();
		assertEquals("HI,欢迎来到BusGo", text(home, R.id.menu_welcome));
		click(home, R.id.navLeftBtn);
		click(home, R.id.menu_login);
		// The request is only peeked, so it can be replayed to receiveResult once the login screen
		// has finished.
		Intent request = shadowOf(home).peekNextStartedActivity();
		LoginActivity login = startNext(home, LoginActivity.class);
		((EditText) login.findViewById(R.id.name)).setText("tester");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		click(login, R.id.okBtn);
		waitFor(login::isFinishing);
		// Result code 0 with no data still makes the screen refresh the menu from the login state.
		shadowOf(home).receiveResult(request, 0, null);
		assertTrue(home.findViewById(R.id.menu_returns).getVisibility() == View.VISIBLE);
		assertTrue(text(home, R.id.menu_welcome).contains("tester"));

		click(home, R.id.navLeftBtn);
		// Logging out clears ISLOGIN and the stored MEMBER and brings back the login and register
		// buttons.
		click(home, R.id.menu_returns);
		assertEquals("成功退出", waitForToast());
		assertFalse(BusApplication.ISLOGIN);
		assertNull(((BusApplication) home.getApplication()).getData("MEMBER", false));
		assertEquals(View.VISIBLE, home.findViewById(R.id.menu_login).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.menu_register).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.menu_returns).getVisibility());
		assertEquals("HI,欢迎来到BusGo", text(home, R.id.menu_welcome));
	}

	@Test
	public void checkUpdateFromMenuAndFirstResume() {
		MainActivity home = launchHome();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		click(home, R.id.menu_checkupdate);
		assertEquals("您的版本已经为最新", waitForToast());
		// Raising the server's newest version to 2 turns the toast into an update dialog, whose
		// positive button opens the download URL.
		server.setNewestVersion(2);
		click(home, R.id.menu_checkupdate);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件版本更新", shadowOf(d).getTitle());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(server.getUrl() + "/download/BusGo.apk", view.getDataString());

		ShadowAlertDialog.reset();
		// With dialogs cleared and ISFIRST back to 0, a new launch checks for updates by itself on
		// its first resume.
		MainActivity.ISFIRST = 0;
		launchHome();
		assertEquals("软件版本更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void oldHomeScreen() {
		MainActivity_bk bk = Robolectric.buildActivity(MainActivity_bk.class,
				new Intent(BusApplication.context, MainActivity_bk.class)).setup().get();
		GridView grid = (GridView) bk.findViewById(R.id.menu_grid);
		// The old grid has five items; item 2 opens the group on the search step even though MENU
		// was set to TICKET first.
		assertEquals(5, grid.getAdapter().getCount());
		BusActivity.setMenu(BusActivity.TICKET);
		grid.performItemClick(null, 2, 2);
		BusActivity search = startNext(bk, BusActivity.class);
		assertTrue(search.getLocalActivityManager().getCurrentActivity() instanceof SearchBusActivity);
		click(bk, R.id.bus_ticket_btn);
		assertEquals(OrderActivity.class.getName(), shadowOf(bk).getNextStartedActivity().getComponent().getClassName());

		click(bk, R.id.discount_btn);
		Dialog d = ShadowDialog.getLatestDialog();
		// pay_now closes the dialog, stores a fixed order id under "order_id" and opens the order
		// list.
		d.findViewById(R.id.pay_now).performClick();
		assertFalse(d.isShowing());
		assertEquals("20130328161036782277", ((BusApplication) bk.getApplication()).getData("order_id", false));
		assertEquals(OrderActivity.class.getName(), shadowOf(bk).getNextStartedActivity().getComponent().getClassName());

		click(bk, R.id.discount_btn);
		// pay_list only logs a failure message under the "---->" tag, starts nothing and leaves
		// the screen running.
		ShadowDialog.getLatestDialog().findViewById(R.id.pay_list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("---->").get(0).msg.contains("分润失败"));
		assertNull(shadowOf(bk).getNextStartedActivity());
		assertFalse(bk.isFinishing());
	}
}

package com.taltanex.bus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alipay.standin.BillingStandIn;
import com.taltanex.bus.activity.MainActivity;
import com.taltanex.bus.activity.bus.BusActivity;
import com.taltanex.bus.activity.bus.select.RegionDataSource;
import com.taltanex.bus.activity.bus.select.SelectTargetActivity.Card;
import com.taltanex.bus.domain.member.Member;
import com.taltanex.bus.domain.service.BusService;
import com.taltanex.bus.domain.service.MemberService;
import com.taltanex.bus.server.BusServer;
import com.taltanex.bus.storage.DBManager;

import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each test against a fresh replacement server on 127.0.0.1, with the app's static state
 * back where a new process starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected BusServer server;

	@Before
	public void startServer() throws Exception {
		server = BusServer.start(0);
		System.setProperty("bus.server", server.getUrl());
		BusApplication.ISLOGIN = false;
		MainActivity.ISFIRST = 0;
		MainActivity.arrStationList = null;
		BusActivity.MENU = 0;
		ReflectionHelpers.setStaticField(BusActivity.class, "INDEX", new int[2]);
		BusService.orderDao = null;
		SQLiteDatabase db = ReflectionHelpers.getStaticField(DBManager.class, "database");
		if (db != null)
			db.close();
		ReflectionHelpers.setStaticField(DBManager.class, "database", null);
		BillingStandIn.setPaidForTest(false);
		ReflectionHelpers.setStaticField(RegionDataSource.class, "cityMap", new HashMap<Integer, List<Card>>());
		ReflectionHelpers.setStaticField(RegionDataSource.class, "countyMap", new HashMap<Integer, List<Card>>());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds; background threads go on meanwhile. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for a toast and returns its text; the next call waits for a new one. */
	public static String waitForToast() {
		waitFor(() -> ShadowToast.getLatestToast() != null);
		String text = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return text;
	}

	/** Taps the view and returns the toast it leads to. */
	public static String tap(Activity activity, int id) {
		ShadowToast.reset();
		click(activity, id);
		return waitForToast();
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static BusApplication app() {
		return (BusApplication) RuntimeEnvironment.getApplication();
	}

	/** Logs tester in on the server and keeps the member as LoginActivity does. */
	public static Member logIn() {
		Member m = (Member) MemberService.login("tester", "123456").data;
		m.password = "123456";
		app().putData("MEMBER", m);
		BusApplication.ISLOGIN = true;
		return m;
	}

	/** Launches the activity that the last one started, as the system would. */
	public static <T extends Activity> T startNext(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(cls.getName()))
			fail("expected " + cls.getSimpleName() + " to start, got " + intent);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Launches the home screen and waits until its first loads are done. */
	public static MainActivity launchHome() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getSimpleName().equals("UpdateNewsThread"))
				waitFor(() -> !t.isAlive());
		}
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		v.performClick();
	}
}

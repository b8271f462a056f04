/*
 * Robolectric tests that drive the bus booking screens inside a BusActivity group, which hosts
 * each step as a child in its LocalActivityManager; child() always reads the step on screen, and
 * the helpers chain search, bus list, passenger form, confirm and done so each test starts where
 * it needs to. The app is pointed at the local BusServer through the bus.server system property,
 * and tests stop it, restart it or aim the property at a socket that never answers to reach the
 * failure paths. Picker screens finish on their own, so deliver() hands their result back to the
 * group by hand. Payment succeeds or fails depending on BillingStandIn.setPaidForTest.
 */
package com.taltanex.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ComponentCaller;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.standin.BillingStandIn;
import com.taltanex.bus.activity.MainActivity;
import com.taltanex.bus.activity.bus.BusActivity;
import com.taltanex.bus.activity.bus.BusListActivity;
import com.taltanex.bus.activity.bus.OKActivity;
import com.taltanex.bus.activity.bus.OrderActivity;
import com.taltanex.bus.activity.bus.PersonalActivity;
import com.taltanex.bus.activity.bus.SearchBusActivity;
import com.taltanex.bus.activity.bus.TicketConfirmActivity;
import com.taltanex.bus.activity.bus.select.SelectTargetActivity;
import com.taltanex.bus.activity.bus.select.SelectTimeActivity;
import com.taltanex.bus.activity.member.LoginActivity;
import com.taltanex.bus.common.Const;
import com.taltanex.bus.common.FormatUtil;
import com.taltanex.bus.domain.Bus;
import com.taltanex.bus.domain.Order;
import com.taltanex.bus.domain.impl.TicketInfoSimp;
import com.taltanex.bus.domain.member.Member;
import com.taltanex.bus.domain.member.MemberTicket;
import com.taltanex.bus.domain.service.BusService;
import com.taltanex.bus.domain.service.MemberService;
import com.taltanex.bus.net.NetService;
import com.taltanex.bus.server.BusServer;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The booking group: search, list, passenger, confirm, pay and done, and the time list. */
public class BookingTest extends AppTestCase {

	/**
	 * The destination text typed into place_to; the destination picker test expects the same
	 * three-part text after choosing province, city and county.
	 */
	private static final String BEILIU = "广西 玉林市 北流市";
	/**
	 * Rebuilt by every open(), and child() and content() always read the group built last.
	 */
	private BusActivity group;

	@Test
	public void groupStepsThroughTabsAndSteps() {
		open();
		assertTrue(child() instanceof SearchBusActivity);
		// The nav tabs swap the current child between the search step and the order list without a
		// slide.
		click(group, R.id.nav_myticket);
		assertTrue(child() instanceof OrderActivity);
		click(group, R.id.nav_searchbus);
		assertTrue(child() instanceof SearchBusActivity);
		View old = content();
		// next() pushes the list step: the old view leaves to the left (0 to -1 parent widths)
		// while the new one comes in from the right (1 to 0).
		group.next();
		assertTrue(child() instanceof BusListActivity);
		assertEquals("0.0>-1.0", slide(old));
		assertEquals("1.0>0.0", slide(content()));
		old = content();
		// back() mirrors next(): the old view leaves to the right and the previous step comes in
		// from the left.
		group.back();
		assertTrue(child() instanceof SearchBusActivity);
		assertEquals("0.0>1.0", slide(old));
		assertEquals("-1.0>0.0", slide(content()));
		group.next();
		// top() jumps back to the first step from any depth, entering from the left as back()
		// does.
		group.top();
		assertTrue(child() instanceof SearchBusActivity);
		assertEquals("-1.0>0.0", slide(content()));
		group.next();
		// The back key one step deep only pops to the search step; the group keeps running until
		// the home tab finishes it.
		group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(child() instanceof SearchBusActivity);
		assertFalse(group.isFinishing());
		click(group, R.id.nav_home);
		assertTrue(group.isFinishing());
		open();
		// back() on the first step has nowhere to go, so it finishes the group.
		group.back();
		assertTrue(group.isFinishing());
		// MENU is static, so every group built afterwards opens on the ticket tab; the search tab
		// still reaches the search step.
		BusActivity.setMenu(BusActivity.TICKET);
		open();
		click(group, R.id.nav_searchbus);
		assertTrue(child() instanceof SearchBusActivity);
	}

	@Test
	public void departurePickerReturnsStation() {
		open();
		// The departure field opens SelectTargetActivity for a result; a region is picked first,
		// then one of its stations.
		click(child(), R.id.place_from);
		SelectTargetActivity pick = startNext(group, SelectTargetActivity.class);
		pick(pick, "玉林");
		pick(pick, "玉林总站");
		click(pick, R.id.okBtn);
		deliver(pick);
		assertEquals("广西 玉林 玉林总站", text(child(), R.id.place_from));
		// Besides the display text, the chosen station's code is kept in the search step's private
		// stationCode field.
		assertEquals(27, (int) ReflectionHelpers.getField(child(), "stationCode"));
	}

	@Test
	public void destinationPickerLoadsRegions() throws Exception {
		open();
		click(child(), R.id.place_to);
		SelectTargetActivity pick = startNext(group, SelectTargetActivity.class);
		GridView grid = (GridView) pick.findViewById(R.id.dialog_grid);
		// The top level of the grid loads in the background, so the test polls until all 35
		// entries are there.
		waitFor(() -> grid.getAdapter().getCount() == 35);
		// a city list that fails to load loads when the province is chosen again
		server.stop();
		pick(pick, "广西");
		// The picker's loader thread is read by reflection and allowed to end, so the failed load
		// is over before a new server starts.
		Thread load = ReflectionHelpers.getField(ReflectionHelpers.getField(pick, "source"), "thread");
		waitFor(() -> !load.isAlive());
		// start(0) takes a free port, so the property has to be set again to the new server's URL.
		server = BusServer.start(0);
		System.setProperty("bus.server", server.getUrl());
		// province_btn goes back to the province level, and choosing the same province again
		// reloads its cities.
		click(pick, R.id.province_btn);
		pick(pick, "广西");
		waitFor(() -> grid.getAdapter().getCount() == 3);
		pick(pick, "玉林市");
		waitFor(() -> grid.getAdapter().getCount() == 3);
		pick(pick, "北流市");
		click(pick, R.id.okBtn);
		deliver(pick);
		assertEquals(BEILIU, text(child(), R.id.place_to));
	}

	@Test
	public void dateAndTimeDialogsFillTheForm() {
		open();
		click(child(), R.id.go_date);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month, so month 0 shows as 1, and the field writes neither
		// month nor day with a leading zero.
		date.updateDate(2030, 0, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's listener runs through the main looper, so posted work has to run before the
		// field is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2030-1-5", text(child(), R.id.go_date));
		click(child(), R.id.go_time);
		shadowOf(Looper.getMainLooper()).idle();
		// The time options dialog is laid out wider than half of the screen.
		assertTrue(options().getWidth() > group.getResources().getDisplayMetrics().widthPixels / 2);
		options().getChildAt(2).performClick();
		assertEquals(Const.GO_TIME[2], text(child(), R.id.go_time));
	}

	@Test
	public void searchListsBusesOrSaysWhy() throws Exception {
		open();
		click(child(), R.id.search_btn);
		// With no destination the search stops at once with a toast and starts no request.
		assertEquals("请选择目的地", waitForToast());
		type(child(), R.id.place_to, BEILIU);
		// a search the service has not answered yet when it is cancelled
		Thread cancelled;
		// A loopback socket with a backlog of one accepts the connection but never replies, so the
		// search hangs until its progress dialog is cancelled; the socket closes when the block
		// ends and the test then waits for the cancelled thread to end.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("bus.server", "http://127.0.0.1:" + silent.getLocalPort());
			click(child(), R.id.search_btn);
			cancelled = ReflectionHelpers.getField(child(), "thread");
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.setProperty("bus.server", server.getUrl());
		waitFor(() -> !cancelled.isAlive());
		BusListActivity list = list();
		// The server answers three buses for this search; row 1 is sold out, so its buy image is
		// disabled and shows ico_buy_die.
		assertEquals(3, rows(list).getChildCount());
		assertEquals("08:30 有 85.0元 310.0", row(list, 0));
		assertEquals("14:00 满座 85.0元 310.0", row(list, 1));
		ImageView soldOut = buyBtn(list, 1);
		assertFalse(soldOut.isEnabled());
		assertEquals(R.drawable.ico_buy_die, shadowOf(soldOut.getDrawable()).getCreatedFromResId());
		group.top();
		// With the server down the same search gives the no-network string instead of a list.
		server.stop();
		click(child(), R.id.search_btn);
		assertEquals(group.getString(R.string.on_no_net), waitForToast());
		click(child(), R.id.place_from);
		SelectTargetActivity pick = startNext(group, SelectTargetActivity.class);
		// Confirming the picker without choosing anything leaves no departure station, so the next
		// search asks for one.
		click(pick, R.id.okBtn);
		deliver(pick);
		click(child(), R.id.search_btn);
		assertEquals("请选择车站", waitForToast());
	}

	@Test
	public void buyAsksForLoginUnlessLoggedIn() {
		open();
		// Not logged in, buying opens LoginActivity with nouserBtn showing; delivering its result
		// goes on to the passenger step anyway.
		buyBtn(list(), 0).performClick();
		LoginActivity login = startNext(group, LoginActivity.class);
		assertEquals(View.VISIBLE, login.findViewById(R.id.nouserBtn).getVisibility());
		click(login, R.id.nouserBtn);
		deliver(login);
		assertTrue(child() instanceof PersonalActivity);
		group.top();
		// Once logged in, the buy button goes straight to the passenger step without the login
		// screen.
		logIn();
		buyBtn(list(), 2).performClick();
		assertTrue(child() instanceof PersonalActivity);
	}

	@Test
	public void passengerIsCheckedBeforeTheOrder() {
		open();
		logIn();
		buyBtn(list(), 0).performClick();
		// A ticket count with no digit in it fails at OK, leaves no dialog showing and reads back
		// as 1.
		type(child(), R.id.number, "张");
		click(child(), R.id.okBtn);
		waitForToast();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("1", text(child(), R.id.number));
		click(child(), R.id.number);
		// The count dialog offers five options; index 2 sets three tickets, shown with the unit
		// character.
		assertEquals(5, options().getChildCount());
		options().getChildAt(2).performClick();
		assertEquals("3张", text(child(), R.id.number));
		// A ten-digit phone is rejected first; then an 18-digit ID whose last character does not
		// match its check digit is rejected.
		passenger("1380013800", "11010519491231002X");
		assertEquals("请填写正确的手机号", waitForToast());
		passenger("13800138000", "110105194912310021");
		assertEquals("您输入的身份证号码不正确，请重新输入", waitForToast());
		passenger("13800138000", "11010519491231002X");
		// A valid form moves to the confirm step asynchronously, and the Order stored under
		// "order" carries the count and the ID.
		waitFor(() -> child() instanceof TicketConfirmActivity);
		Order order = order();
		assertEquals(3, order.getPerson().number);
		assertEquals("11010519491231002X", order.getPerson().idCode);
	}

	/** Two tickets of the 08:30 bus for a logged-in member. */
	@Test
	public void confirmLocksSubmitsSavesAndPays() {
		launchHome();
		open();
		Member member = toConfirm();
		Bus bus = order().getBus();
		int seats = seats(bus);
		// 174.0 is 2 × 87.0, two units more per ticket than the 85.0 the list row shows, the same
		// step the total price check in CheckRulesTest expects.
		assertEquals("￥174.0 元", text(child(), R.id.total));
		click(child(), R.id.okBtn);
		// paused and resumed while the locking dialog shows: it still closes
		group.getLocalActivityManager().dispatchPause(false);
		group.getLocalActivityManager().dispatchResume();
		// Payment fails because the paid flag is not set, yet the seats were already locked and
		// the order saved, as the next asserts show.
		assertEquals("此次支付未成功！", waitForToast());
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing());
		assertEquals(seats - 2, seats(bus));
		String id = order().getId();
		// The order list returns the newest order first, and the member's ticket list holds a
		// ticket whose orerId is the new order's id.
		assertEquals(id, BusService.getOrderList().get(0).getId());
		boolean bound = false;
		for (MemberTicket t : MemberService.getMemberOrder(member))
			bound |= id.equals(t.orerId);
		assertTrue(bound);
		// back to the list of the last search, and a second order from the lock step on
		group.back();
		// Two backs from the confirm step reach the list of the last search, where bus 2 starts a
		// second order.
		group.back();
		buyBtn(child(), 2).performClick();
		passenger("13800138000", "11010519491231002X");
		waitFor(() -> child() instanceof TicketConfirmActivity);
		click(child(), R.id.okBtn);
		assertEquals("此次支付未成功！", waitForToast());
		assertEquals(order().getId(), BusService.getOrderList().get(0).getId());
		// The second order is added in front of the first, so the list holds both with the newer
		// at index 0.
		assertEquals(2, BusService.getOrderList().size());
	}

	@Test
	public void paidOrderIsSoldAndDone() {
		launchHome();
		open();
		toConfirm();
		click(child(), R.id.okBtn);
		assertEquals("此次支付未成功！", waitForToast());
		// The same confirm step can retry: with the paid flag set, a second tap pays, shows the
		// done step and sets the stored order's state to 1.
		BillingStandIn.setPaidForTest(true);
		click(child(), R.id.okBtn);
		waitFor(() -> child() instanceof OKActivity);
		assertEquals(1, BusService.getOrderList().get(0).getState());
		// back to the search step and a second paid order: the reused done step shows it
		click(child(), R.id.navLeftBtn);
		buyBtn(list(), 0).performClick();
		passenger("王五", "13800138000", "11010519491231002X");
		waitFor(() -> child() instanceof TicketConfirmActivity);
		click(child(), R.id.okBtn);
		waitFor(() -> child() instanceof OKActivity);
		// The done step is reused for the second order, and its text starting with the new
		// passenger's name shows it was filled again.
		assertTrue(text(child(), R.id.information).startsWith("王五"));
	}

	@Test
	public void doneScreenLeadsHomeOrToTickets() {
		launchHome();
		open();
		BillingStandIn.setPaidForTest(true);
		toConfirm();
		Bus bus = order().getBus();
		click(child(), R.id.okBtn);
		waitFor(() -> child() instanceof OKActivity);
		// The done text is the bus_result string formatted with the passenger name, the bus date,
		// the departure station and the destination.
		assertEquals(group.getString(R.string.bus_result, "张三", bus.date, "金桥站", "北流"),
				text(child(), R.id.information));
		// menu_btn starts MainActivity for a fresh home screen.
		click(child(), R.id.menu_btn);
		assertEquals(MainActivity.class.getName(),
				shadowOf(group).getNextStartedActivity().getComponent().getClassName());
		// The back key on the done step sets the static MENU to TICKET before starting a new
		// group, which therefore opens on OrderActivity.
		group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(BusActivity.TICKET, BusActivity.MENU);
		BusActivity tickets = startNext(group, BusActivity.class);
		assertTrue(tickets.getLocalActivityManager().getCurrentActivity() instanceof OrderActivity);
		// MENU is reset so the assert after list_btn shows that the button itself sets TICKET
		// again.
		BusActivity.MENU = BusActivity.BUS;
		click(child(), R.id.list_btn);
		assertEquals(BusActivity.TICKET, BusActivity.MENU);
		startNext(group, BusActivity.class);
	}

	@Test
	public void timeListReturnsTheTappedRow() {
		SelectTimeActivity times = Robolectric.buildActivity(SelectTimeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SelectTimeActivity.class)).setup().get();
		ViewGroup rows = (ViewGroup) times.findViewById(R.id.myCornerLayout);
		for (int i = 0; i < Const.TIME_TITLE.length; i++) {
			// Rows sit at even child indices (0, 2, 4 …), so row i is child 2 × i with its title
			// in cell 0 and its time range in cell 1.
			ViewGroup row = (ViewGroup) rows.getChildAt(2 * i);
			assertEquals(Const.TIME_TITLE[i], ((TextView) row.getChildAt(0)).getText().toString());
			assertEquals(Const.GO_TIME[i], ((TextView) row.getChildAt(1)).getText().toString());
		}
		// Child 4 is the third row, so the screen finishes with result code 1 and a time extra of
		// 2.
		rows.getChildAt(4).performClick();
		assertEquals(1, shadowOf(times).getResultCode());
		assertEquals(2, shadowOf(times).getResultIntent().getIntExtra("time", -1));
	}

	private void open() {
		// setup() runs the whole create, start and resume cycle, so the first child is already in
		// place when this returns.
		group = Robolectric.buildActivity(BusActivity.class).setup().get();
	}

	private Activity child() {
		return group.getLocalActivityManager().getCurrentActivity();
	}

	private View content() {
		// The first child of the CONTENT container is the view of the current step, the one the
		// step slides animate.
		return ((ViewGroup) group.findViewById(R.id.CONTENT)).getChildAt(0);
	}

	/** Where the view's translate animation starts and ends, in parent widths: "from>to". */
	private static String slide(View v) {
		Object a = v.getAnimation();
		return ReflectionHelpers.getField(a, "mFromXValue") + ">" + ReflectionHelpers.getField(a, "mToXValue");
	}

	/**
	 * Hands a finished screen's result to the group, which routes it by embedded id to the child
	 * that asked. On SDK 35 ActivityGroup overrides the form with a ComponentCaller; Robolectric's
	 * receiveResult passes no embedded id, so the result would stop at the group.
	 */
	private void deliver(Activity screen) {
		// Arguments: the asking child's embedded id, the request code of the last
		// start-for-result, and the finished screen's result code and data.
		ReflectionHelpers.callInstanceMethod(group, "dispatchActivityResult",
				ClassParameter.from(String.class, ReflectionHelpers.getField(child(), "mEmbeddedID")),
				ClassParameter.from(int.class, shadowOf(group).getNextStartedActivityForResult().requestCode),
				ClassParameter.from(int.class, shadowOf(screen).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(screen).getResultIntent()),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "result"));
		// The result handlers post UI work, so the looper runs before the caller reads any field.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the option in the picker's grid and taps it. */
	private static void pick(Activity picker, String name) {
		GridView grid = (GridView) picker.findViewById(R.id.dialog_grid);
		// The grid fills from a background load, so the test polls until the option appears before
		// tapping it.
		waitFor(() -> find(grid, name) >= 0);
		// A fresh item view is built from the adapter and clicked, which reaches the click
		// listener the adapter sets on each item.
		grid.getAdapter().getView(find(grid, name), null, grid).performClick();
	}

	private static int find(GridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (name.equals(((SelectTargetActivity.Card) grid.getAdapter().getItem(i)).name))
				return i;
		}
		// -1 means not there yet, which is what pick() keeps polling on.
		return -1;
	}

	/** The options of the SelectDialog on screen. */
	private static ViewGroup options() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The options are found by the "select" tag in the dialog's decor view, not by an id.
		return (ViewGroup) d.getWindow().getDecorView().findViewWithTag("select");
	}

	/** Searches 16 → 北流 for the whole day from the search step. */
	private BusListActivity list() {
		((TextView) child().findViewById(R.id.place_to)).setText(BEILIU);
		// The search runs in the background, so the method returns only once the group has moved
		// to the list step.
		click(child(), R.id.search_btn);
		waitFor(() -> child() instanceof BusListActivity);
		return (BusListActivity) child();
	}

	private static ViewGroup rows(Activity list) {
		return (ViewGroup) list.findViewById(R.id.tableLayout);
	}

	private static String row(Activity list, int i) {
		ViewGroup row = (ViewGroup) rows(list).getChildAt(i);
		// Cells 0 to 3 are trimmed and joined with single spaces; cell 4 is the buy image that
		// buyBtn() returns.
		StringBuilder s = new StringBuilder();
		for (int c = 0; c < 4; c++)
			s.append(' ').append(((TextView) row.getChildAt(c)).getText().toString().trim());
		return s.toString().trim();
	}

	private static ImageView buyBtn(Activity list, int i) {
		return (ImageView) ((ViewGroup) rows(list).getChildAt(i)).getChildAt(4);
	}

	private void passenger(String phone, String id) {
		// Every passenger gets the same default name unless the three-argument form is used.
		passenger("张三", phone, id);
	}

	private void passenger(String name, String phone, String id) {
		Activity p = child();
		((TextView) p.findViewById(R.id.name)).setText(name);
		((TextView) p.findViewById(R.id.phone)).setText(phone);
		((TextView) p.findViewById(R.id.idCode)).setText(id);
		// Fields are filled and OK tapped on the step that was current at entry, even if the tap
		// moves the group on.
		click(p, R.id.okBtn);
	}

	private Order order() {
		return (Order) app().getData("order", false);
	}

	/** Logs in, picks the 08:30 bus and two passengers' tickets: the confirm step. */
	private Member toConfirm() {
		Member m = logIn();
		buyBtn(list(), 0).performClick();
		click(child(), R.id.number);
		// Option index 1 sets two tickets, which the confirm tests count on for the total and the
		// seat drop.
		options().getChildAt(1).performClick();
		passenger("13800138000", "11010519491231002X");
		waitFor(() -> child() instanceof TicketConfirmActivity);
		return m;
	}

	/** Seats left on the bus, asked from the server as a search does. */
	private static int seats(Bus bus) {
		// The same query as a search over the whole day, GO_TIME[0], so the count read here
		// matches what the list shows.
		String xml = NetService.getTicketInfoOfSimp(new TicketInfoSimp(bus.stationId, "北流", bus.date,
				Const.GO_TIME[0], "test"));
		for (Bus b : BusService.parseBus(FormatUtil.fixXML(xml), "", ""))
			if (b.busNumber.equals(bus.busNumber))
				return b.canCellTicket;
		// -1 when the bus number is missing from the answer, which no seat count can equal.
		return -1;
	}
}

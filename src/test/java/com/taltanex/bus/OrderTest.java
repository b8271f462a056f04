/*
 * Drives the "my tickets" list, the confirm screen and the pay screen under Robolectric, against
 * the test server and BillingStandIn. order() builds a two-passenger order back-dated by a given
 * age. The tests then save it locally, submit or lock it on the server, or hand it to a screen
 * through the app's data map. They check the list rows, the toasts and dialogs, and the order
 * state left in BusService. Background work is waited out with waitFor or waitForTasks, and the
 * main looper is run by hand.
 */
package com.taltanex.bus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.standin.BillingStandIn;
import com.taltanex.bus.activity.bus.BusActivity;
import com.taltanex.bus.activity.bus.OKActivity;
import com.taltanex.bus.activity.bus.OrderActivity;
import com.taltanex.bus.activity.bus.PayActivity;
import com.taltanex.bus.activity.bus.TicketConfirmActivity;
import com.taltanex.bus.domain.Bus;
import com.taltanex.bus.domain.Order;
import com.taltanex.bus.domain.Person;
import com.taltanex.bus.domain.member.Member;
import com.taltanex.bus.domain.service.BusService;
import com.taltanex.bus.domain.service.MemberService;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My tickets and the pay screen. */
public class OrderTest extends AppTestCase {

	/**
	 * One minute in milliseconds, for back-dating orders by their age.
	 */
	static final long MINUTE = 60 * 1000;

	/** Two passengers on bus B1601 (南宁 金桥站 to 北流, 85 元) at the time given, made `age` ms ago. */
	static Order order(String time, long age) {
		Bus bus = new Bus(time, 40, "310.0", "85.0");
		bus.date = "2030-5-1";
		bus.stationId = 16;
		bus.sendStation = "金桥站";
		bus.endStation = "北流";
		bus.busNumber = "B1601";
		bus.stationCode = "S16";
		bus.lineCode = "L1601";
		Person p = new Person();
		p.number = 2;
		p.name = "张三";
		p.phone = "13800138000";
		p.idCode = "450102199001011234";
		// Each call takes a fresh id from createOrderId, so orders built one after another do not
		// collide in the store.
		Order o = new Order(BusService.createOrderId(), bus, p);
		// The age moves the order's date into the past. The pay screen treats 29 minutes as still
		// payable and 30 minutes as timed out.
		o.setDate(System.currentTimeMillis() - age);
		return o;
	}

	static String row(ListView list, int i) {
		// The row is built from the adapter with no view to recycle, so it does not depend on what
		// the ListView has laid out.
		View v = list.getAdapter().getView(i, null, list);
		return text(v, R.id.title) + " / " + text(v, R.id.title2);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String emptyText(ListView list) {
		// The empty view must be visible before its text means anything.
		assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
		return text(list.getEmptyView(), R.id.textView1);
	}

	/** Checks that the order list opened the confirm screen for the order, in pay mode. */
	static void confirmFrom(Activity list, Order o) {
		TicketConfirmActivity confirm = startNext(list, TicketConfirmActivity.class);
		// In pay mode the OK button shows the order_toPay label. For these two passengers the
		// total shown is ￥174.0.
		assertEquals(app().getString(R.string.order_toPay), text(confirm, R.id.okBtn));
		assertEquals("￥174.0 元", text(confirm, R.id.total));
		assertEquals(o.getId(), ((Order) app().getData("order", false)).getId());
		// Payments are not set to paid here, so tapping OK gives the not-paid toast.
		assertEquals("此次支付未成功！", tap(confirm, R.id.okBtn));
	}

	@Test
	public void myTicketsListsLocalOrdersNewestFirst() {
		// The menu is set before the group is built, so the group opens on the ticket tab.
		BusActivity.setMenu(BusActivity.TICKET);
		ActivityController<BusActivity> group = Robolectric.buildActivity(BusActivity.class).setup();
		// The list screen is the child activity that the group's LocalActivityManager hosts, not
		// the group itself.
		Activity list = group.get().getLocalActivityManager().getCurrentActivity();
		assertTrue(list instanceof OrderActivity);
		ListView local = list.findViewById(R.id.gridView1);
		assertEquals(app().getString(R.string.order_empty_public), emptyText(local));
		ListView member = list.findViewById(R.id.gridView2);
		assertEquals(app().getString(R.string.order_empty_login), text(member.getEmptyView(), R.id.textView1));

		// The orders are made 90, 5 and 40 minutes ago, so newest first gives the rows 19:30,
		// 14:00 and 08:30.
		Order old = order("08:30", 90 * MINUTE), newer = order("19:30", 5 * MINUTE);
		BusService.addOrder(old);
		BusService.addOrder(newer);
		BusService.addOrder(order("14:00", 40 * MINUTE));
		// The test relies on resume reloading the local list from the store.
		group.pause().resume();
		assertEquals(3, local.getAdapter().getCount());
		assertEquals(View.GONE, local.getEmptyView().getVisibility());
		assertTrue(row(local, 0), row(local, 0).startsWith("2030-5-1 19:30 金桥站-北流 / 2张,一共￥174.0元"));
		assertTrue(row(local, 1).contains("14:00"));
		assertTrue(row(local, 2).contains("08:30"));

		// A click on row 0 must open the confirm screen for the 19:30 order.
		local.performItemClick(null, 0, 0);
		confirmFrom(list, newer);
	}

	@Test
	public void myTicketsShowsTheMembersTicketsFromTheServer() {
		Order earlier = order("19:30", 0), o = order("08:30", 0);
		// Both orders go to the server, but at first only o is linked to the member.
		assertFalse(BusService.parseOrderResult(BusService.submitOrder(earlier)).error);
		assertFalse(BusService.parseOrderResult(BusService.submitOrder(o)).error);
		Member m = logIn();
		MemberService.contantOrder(m, o.getId());

		ActivityController<OrderActivity> c = Robolectric.buildActivity(OrderActivity.class).setup();
		OrderActivity list = c.get();
		ListView member = list.findViewById(R.id.gridView2);
		// The member list loads in the background, so the test waits for its single row.
		waitFor(() -> member.getAdapter().getCount() == 1);
		assertEquals(app().getString(R.string.order_empty_private), text(member.getEmptyView(), R.id.textView1));
		assertEquals(app().getString(R.string.order_empty_public), emptyText(list.findViewById(R.id.gridView1)));
		click(list, R.id.privateOrder);
		// Runs the tab switch that was posted to the main looper before the visibility is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, member.getVisibility());
		assertTrue(row(member, 0), row(member, 0).matches("2030-5-1 08:30 金桥站 - 北流 / 2张,一共￥174.0元,下单时间 .*"));
		// reloaded while the local tab shows: the member's tab shows the new list
		click(list, R.id.publicOrder);
		MemberService.contantOrder(m, earlier.getId());
		c.pause().resume();
		waitFor(() -> member.getAdapter().getCount() == 2);
		click(list, R.id.privateOrder);
		shadowOf(Looper.getMainLooper()).idle();
		// After the reload, child 0 holds the 19:30 order, so the earlier-linked order now comes
		// first.
		assertTrue(text(member.getChildAt(0), R.id.title).contains("19:30"));
	}

	@Test
	public void anOrderIdHandedInOpensThatOrder() {
		Order o = order("08:30", MINUTE);
		BusService.addOrder(o);
		// An id handed in through "order_id" must be used up on open (checked next) and must open
		// the confirm screen for that order.
		app().putData("order_id", o.getId());
		OrderActivity list = Robolectric.buildActivity(OrderActivity.class).setup().get();
		assertNull(app().getData("order_id", false));
		confirmFrom(list, o);
	}

	/** An order locked, submitted and kept, as the confirm step leaves it. */
	static Order lockedOrder() {
		Order o = order("08:30", 0);
		// The lock fills the seats and remark that submitOrder and the later sale need, so the
		// lock comes before the submit.
		assertFalse(BusService.parseLockResult(BusService.lockTicket(o), o).error);
		assertFalse(BusService.parseOrderResult(BusService.submitOrder(o)).error);
		BusService.addOrder(o);
		return o;
	}

	@Test
	public void paidOrderFromMyTicketsClosesTheConfirmScreen() {
		launchHome();
		Order o = lockedOrder();
		app().putData("order_id", o.getId());
		OrderActivity list = Robolectric.buildActivity(OrderActivity.class).setup().get();
		TicketConfirmActivity confirm = startNext(list, TicketConfirmActivity.class);
		// Set after the confirm screen opens but before OK, so this payment is answered as paid.
		BillingStandIn.setPaidForTest(true);
		click(confirm, R.id.okBtn);
		// The confirm screen finishes itself once the payment succeeds; the stored order must then
		// be in state 1.
		waitFor(confirm::isFinishing);
		assertEquals(1, BusService.getOrder(o.getId()).getState());
	}

	PayActivity pay(Order o) {
		app().putData("order", o);
		PayActivity pay = Robolectric.buildActivity(PayActivity.class, new Intent()).setup().get();
		// The pay screen must read the order from the "order" entry of the app's data.
		assertEquals(o.getId(), text(pay, R.id.orderId));
		assertEquals("2030-5-1 08:30 金桥站到北流 的快巴车票", text(pay, R.id.subject));
		assertEquals("174.0 元", text(pay, R.id.price));
		// Clears earlier toasts so that a caller's check sees only what this tap caused.
		ShadowToast.reset();
		click(pay, R.id.payNow);
		return pay;
	}

	@Test
	public void screensOpenedWithoutAnOrderGoToMyTickets() {
		// No order is in the app's data, so each screen shows its own toast and finishes.
		// PayActivity and OKActivity then open the order list.
		PayActivity pay = Robolectric.buildActivity(PayActivity.class, new Intent()).setup().get();
		assertEquals("请先选择订单", waitForToast());
		assertTrue(pay.isFinishing());
		startNext(pay, OrderActivity.class);
		OKActivity ok = Robolectric.buildActivity(OKActivity.class, new Intent()).setup().get();
		assertEquals("没有订单信息", waitForToast());
		assertTrue(ok.isFinishing());
		startNext(ok, OrderActivity.class);
		TicketConfirmActivity confirm = Robolectric.buildActivity(TicketConfirmActivity.class, new Intent()).setup().get();
		assertEquals("请先选择班次", waitForToast());
		assertTrue(confirm.isFinishing());
	}

	@Test
	public void payScreenRefusesPaidAndTimedOutOrders() {
		// At 29 minutes the order still goes to payment and gets the not-paid toast. At 30 minutes
		// it is refused as timed out.
		pay(order("08:30", 29 * MINUTE));
		assertEquals("此次支付未成功！", waitForToast());
		pay(order("08:30", 30 * MINUTE));
		assertEquals("此订单已经超时了，下次请及时付款", waitForToast());
		Order paid = order("08:30", MINUTE);
		paid.setState(1);
		// A paid order is refused with a dialog, and no toast is shown.
		pay(paid);
		assertEquals("此订单已经支付成功，无需再次支付",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void payScreenPaysLockedOrder() throws Exception {
		launchHome();
		Order o = lockedOrder();
		BillingStandIn.setPaidForTest(true);
		PayActivity pay = pay(o);
		// Runs one main-looper task every 10 ms until the pay screen starts the next activity. It
		// fails after 1500 rounds, about 15 seconds.
		for (int i = 0; shadowOf(pay).peekNextStartedActivity() == null; i++) {
			assertTrue(i < 1500);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertTrue(ShadowToast.showedToast("恭喜！支付成功！"));
		assertEquals(1, BusService.getOrder(o.getId()).getState());
		// A second sale of the same order is refused as already sold, which shows the sale
		// happened during payment.
		assertEquals("该票已售出", BusService.parseOnlineSaleTicketResult(BusService.OnLineSaleTickets(o)).message);
		// the profit share's status update fails: not a failed payment
		server.stop();
		// Lets the status update run to its end with the server down, before checking that no
		// failure toast appeared.
		waitForTasks();
		assertFalse(ShadowToast.showedToast("此次支付未成功！"));
		OKActivity ok = startNext(pay, OKActivity.class);
		click(ok, R.id.navLeftBtn);
		assertTrue(ok.isFinishing());
	}

	/** Runs the main looper until the background tasks started so far have posted their results. */
	static void waitForTasks() {
		// The latch task is queued on the serial executor behind every task already started, so it
		// counts down only after they have run.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		waitFor(() -> done.getCount() == 0);
		// Idling the main looper then delivers the results that those tasks posted.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

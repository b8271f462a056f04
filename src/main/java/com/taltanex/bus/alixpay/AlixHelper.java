package com.taltanex.bus.alixpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.standin.BillingStandIn;
import com.taltanex.bus.activity.MainActivity;
import com.taltanex.bus.domain.Order;
import com.taltanex.bus.domain.Station;

/**
 * Hands an order to the billing service and shares a completed payment with the account of
 * the order's station.
 */
public class AlixHelper {

	/** Message what for the payment answer; obj is the answer text. */
	public static final int PAY_RESULT = 1;
	public static final int FENRUN_OK = 100;
	public static final int FENRUN_FAIL = 101;

	/**
	 * What is paid: the order (for its station), its id, a subject, a description and the price in 元.
	 */
	public static class AlixCell {
		public Order order;
		public String orderId;
		public String subject;
		public String body;
		public float price;
	}

	private AlixCell cell;

	/**
	 * The stand-in needs no screen of its own, so the activity is not kept.
	 */
	public AlixHelper(Activity activity) {
	}

	public void setCell(AlixCell cell) {
		this.cell = cell;
	}

	/**
	 * Pays the cell off the UI thread, then sends what 1 with the answer text to the handler.
	 */
	public void pay(final AlixCell cell, final Handler handler) {
		this.cell = cell;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String answer = BillingStandIn.pay(cell.orderId, cell.subject, cell.body, cell.price);
				handler.sendMessage(handler.obtainMessage(PAY_RESULT, answer));
			}
		}).start();
	}

	/**
	 * True only when the answer says the payment of the remembered cell completed.
	 */
	public boolean parseResult(String result) {
		if (result == null || cell == null
				|| !result.startsWith("resultStatus={" + BillingStandIn.STATUS_PAID + "}")) {
			return false;
		}
		return result.contains("result={orderId=" + cell.orderId + "&price="
				+ BillingStandIn.formatPrice(cell.price) + "}");
	}

	/**
	 * Shares the last cell's payment with the account of the order's station: what 100 on
	 * success, 101 when there is no cell, order, station or account, or the share is refused.
	 */
	public void fenrun_go(Handler handler) {
		boolean ok = false;
		if (cell != null && cell.order != null && cell.order.getBus() != null
				&& MainActivity.arrStationList != null) {
			Station station = Station.getById(cell.order.getBus().stationId);
			if (station != null && station.alixpay != null && station.alixpay.length() > 0) {
				ok = BillingStandIn.share(cell.orderId, station.alixpay, cell.price);
			}
		}
		handler.sendEmptyMessage(ok ? FENRUN_OK : FENRUN_FAIL);
	}
}

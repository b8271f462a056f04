package com.alipay.standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the Alipay payment service, which is an outside billing service and is not
 * rebuilt here. No money moves: every payment is answered as not paid and every share as
 * refused. Only a test's own call to setPaidForTest(true) makes payments answer as paid; a share
 * is then accepted once for an order paid that way, with a payee account and no more than the paid
 * price.
 *
 * Answers: not paid  resultStatus={6001};memo={未支付}
 *          paid      resultStatus={9000};memo={支付成功};result={orderId=ID&price=0.06}
 */
public class BillingStandIn {

	public static final String STATUS_PAID = "9000";
	public static final String STATUS_UNPAID = "6001";

	private static volatile boolean paidForTest;
	/** Order id → price of the payments answered as paid and not yet shared. */
	private static final Map<String, Float> paid = new HashMap<String, Float>();

	/**
	 * For tests only: nothing in the app, its start or its settings calls this.
	 */
	public static void setPaidForTest(boolean value) {
		paidForTest = value;
	}

	public static String pay(String orderId, String subject, String body, float price) {
		if (!paidForTest || orderId == null || orderId.length() == 0) {
			return "resultStatus={" + STATUS_UNPAID + "};memo={未支付}";
		}
		synchronized (paid) {
			paid.put(orderId, price);
		}
		return "resultStatus={" + STATUS_PAID + "};memo={支付成功};result={orderId=" + orderId
				+ "&price=" + formatPrice(price) + "}";
	}

	public static boolean share(String orderId, String account, float price) {
		if (orderId == null || account == null || account.trim().length() == 0) {
			return false;
		}
		synchronized (paid) {
			Float p = paid.get(orderId);
			if (p == null || price <= 0 || price > p) {
				return false;
			}
			paid.remove(orderId);
			return true;
		}
	}

	/** The price as the answers write it: two decimals, a point. */
	public static String formatPrice(float price) {
		return String.format(Locale.US, "%.2f", price);
	}
}

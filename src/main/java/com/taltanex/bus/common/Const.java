package com.taltanex.bus.common;

public class Const {
	/**
	 * When true, PersonalActivity skips the passenger check and payments charge 0.03 per ticket.
	 */
	public static final boolean debug = false;

	/**
	 * Departure time ranges, parallel to TIME_TITLE. The first splits on a space, since
	 * TicketInfoSimp.setTime falls back to it; the others split on "-".
	 */
	public static final String[] GO_TIME = { "00:00 23:59", "06:00-12:00", "12:00-18:00", "18:00-23:59" };
	public static final String[] TIME_TITLE = { "全天", "上午", "下午", "晚上" };
}

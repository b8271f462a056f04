package com.taltanex.bus.common;

import com.taltanex.bus.domain.ServiceEntity;

/**
 * Helpers for reading service replies.
 */
public class BusHelper {

	/**
	 * The text of the entity's &lt;action&gt;Result element in a reply already passed through
	 * FormatUtil.fixXML. An empty self-closing element gives "", a missing one null.
	 */
	public static String getServerResponse(ServiceEntity e, String reply) {
		String tag = e.getActionName() + "Result";
		int p = reply.indexOf("<" + tag + ">");
		if (p >= 0) {
			p += tag.length() + 2;
			int end = reply.indexOf("</" + tag + ">", p);
			return end < 0 ? null : reply.substring(p, end);
		}
		if (reply.indexOf("<" + tag + "/>") >= 0 || reply.indexOf("<" + tag + " />") >= 0) {
			return "";
		}
		return null;
	}
}

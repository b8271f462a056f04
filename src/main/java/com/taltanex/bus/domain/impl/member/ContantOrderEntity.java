/*
 * Builds the SOAP request that binds an order id to a member given by name and password. The name
 * and password pass through xmlEscape before they go into the envelope.
 */
package com.taltanex.bus.domain.impl.member;

import com.taltanex.bus.domain.ServiceEntity;

/**
 * Binds a stored order to a member.
 */
public class ContantOrderEntity implements ServiceEntity {
	private String orderId;
	private String name;
	private String password;

	public ContantOrderEntity(String orderId, String name, String password) {
		this.orderId = orderId;
		this.name = name;
		this.password = password;
	}

	@Override
	public String getPostXML() {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ContantOrderToUser xmlns=\"http://tempuri.org/\"><OrderSn>%1$s</OrderSn><UsersName>%2$s</UsersName><PassWord>%3$s</PassWord></ContantOrderToUser></soap:Body></soap:Envelope>";
		// Example: the password a<b&c goes out as a&lt;b&amp;c. The & is replaced first, then the
		// <.
		return String.format(xml, orderId, xmlEscape(name), xmlEscape(password));
	}

	@Override
	public String getActionName() {
		// Also sent as the SOAP action and used by BusHelper.getServerResponse to find
		// ContantOrderToUserResult, so it must equal the body element's name.
		return "ContantOrderToUser";
	}

	/**
	 * "&" is replaced first so the entities added after it are not escaped twice. A null stays null.
	 */
	private static String xmlEscape(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}

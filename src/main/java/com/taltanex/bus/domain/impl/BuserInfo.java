/*
 * Builds the BuyerInfo SOAP request, sending the order's station id and order id with the buyer's
 * name, sex, card type, ID card and phone. Name, ID card and phone pass through xmlEscape before
 * formatting, while sex, card type and access source are inserted as given.
 */
package com.taltanex.bus.domain.impl;

import com.taltanex.bus.domain.Order;
import com.taltanex.bus.domain.ServiceEntity;

public class BuserInfo implements ServiceEntity {
	private Order order;

	public String accessSource;
	private String sex;

	private String cardtype;

	public BuserInfo(Order order, String accessSource, String sex,
			String cardtype) {
		super();
		this.order = order;
		this.accessSource = accessSource;
		this.sex = sex;
		this.cardtype = cardtype;
	}

	@Override
	public String getActionName() {
		return "BuyerInfo";
	}

	@Override
	public String getPostXML() {
		String buserinfo_xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><BuyerInfo xmlns=\"http://tempuri.org/\"><StationID>%1$d</StationID><DealCode>%2$s</DealCode><UserName>%3$s</UserName><Sex>%4$s</Sex><CardType>%5$s</CardType><IDCard>%6$s</IDCard><Phone>%7$s</Phone><AccessSource>%8$s</AccessSource></BuyerInfo></soap:Body></soap:Envelope>";
		return String.format(buserinfo_xml, order.getBus().stationId,
				order.getId(), xmlEscape(order.getPerson().name), sex, cardtype,
				xmlEscape(order.getPerson().idCode), xmlEscape(order.getPerson().phone),
				accessSource);

	}

	/**
	 * Escapes the five XML special characters, replacing & first so the entities added later are
	 * not escaped again; for example a<b becomes a&lt;b. Null stays null, which String.format
	 * writes as the text null.
	 */
	private static String xmlEscape(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

}

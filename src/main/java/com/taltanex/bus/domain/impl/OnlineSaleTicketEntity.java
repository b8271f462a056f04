/*
 * Builds the OnLineSaleTickets SOAP request that completes a sale for an order. It resolves the
 * bus's station through Station.getById to get the operator and company codes. It then sends the
 * order id as DealCode1 and the order's remark as LockIDs.
 */
package com.taltanex.bus.domain.impl;

import android.util.Log;

import com.taltanex.bus.domain.Order;
import com.taltanex.bus.domain.ServiceEntity;
import com.taltanex.bus.domain.Station;

public class OnlineSaleTicketEntity implements ServiceEntity {
	private Order order;
	
	public String accessSource;
	
	public OnlineSaleTicketEntity(Order order, String accessSource) {
		this.order = order;
		this.accessSource = accessSource;
	}
	
	
	
	@Override
	public String getPostXML() {
		// order must be non-null here because getBus is called at once. An unknown station still
		// returns an empty string.
		Station station = Station.getById(order.getBus().stationId);
		if (station == null) {
			Log.d(TAG, "没有相应的车站信息，order.getBus().stationId=" + order.getBus().stationId);
			return "";
		}
		
		String lock = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><OnLineSaleTickets xmlns=\"http://tempuri.org/\"><StationID>%1$d</StationID><DealCode1>%2$s</DealCode1><LockIDs>%3$s</LockIDs><Tickets>%4$s</Tickets><IdCard>%5$s</IdCard><OperatorCode>%6$s</OperatorCode><CompanyCode>%7$s</CompanyCode><AccessSource>%8$s</AccessSource></OnLineSaleTickets></soap:Body></soap:Envelope>";
		// Tickets is filled through %4$s, so the int passenger count is printed as text. Only the
		// ID card is escaped.
		return String.format(lock,
				order.getBus().stationId,
				order.getId(),
				order.getRemark(),
				order.getPerson().number,
				xmlEscape(order.getPerson().idCode),
				station.operatorCode,
				station.companyCode,
				accessSource);
	}
	
	
	
	
	@Override
	public String getActionName() {
		return "OnLineSaleTickets";
	}

	private static String xmlEscape(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}

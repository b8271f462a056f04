/*
 * Builds the OnLineLockTickets SOAP request that asks the station to hold seats for an order.
 * getPostXML looks up the bus's station through Station.getById and logs it. It then fills the
 * envelope with the bus's date, line, time and bus number, the passenger count as Tickets, the
 * order id as DealCode and the station's operator and company codes.
 */
package com.taltanex.bus.domain.impl;

import android.util.Log;

import com.taltanex.bus.domain.Order;
import com.taltanex.bus.domain.ServiceEntity;
import com.taltanex.bus.domain.Station;

public class LockEntity implements ServiceEntity {
	public Order order;
	
	public String accessSource;
	
	public LockEntity(Order order, String accessSource) {
		this.order = order;
		this.accessSource = accessSource;
	}
	
	@Override
	public String getPostXML() {
		// A null order or an unknown station yields an empty string instead of an envelope.
		if (order == null) {
			return "";
		}
		
		Station station = Station.getById(order.getBus().stationId);
		if (station == null) {
			Log.d(TAG, "没有相应的车站信息，order.getBus().stationId=" + order.getBus().stationId);
			return "";
		}
		
		Log.d(TAG, station.toString());
		
		// SendStationGradeCode is fixed at 0 in the template, and Tickets uses %6$d, so
		// Person.number must be an int.
		String lock = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><OnLineLockTickets xmlns=\"http://tempuri.org/\"><StationID>%1$d</StationID><ClassDate>%2$s</ClassDate><LineCode>%3$s</LineCode><StationCode>%4$s</StationCode><SendStationGradeCode>0</SendStationGradeCode><ClassTime>%5$s</ClassTime><Tickets>%6$d</Tickets><DealCode>%7$s</DealCode><OperatorCode>%8$s</OperatorCode><IdCard>%9$s</IdCard><CompanyCode>%10$s</CompanyCode><BanCiHao>%11$s</BanCiHao><AccessSource>%12$s</AccessSource></OnLineLockTickets></soap:Body></soap:Envelope>";
		return String.format(lock,
				order.getBus().stationId,
				order.getBus().date,
				order.getBus().lineCode,
				order.getBus().stationCode,
				order.getBus().time,
				order.getPerson().number,
				order.getId(),
				station.operatorCode,
				xmlEscape(order.getPerson().idCode),
				station.companyCode,
				order.getBus().busNumber,
				accessSource);
	}
	
	
	
	
	@Override
	public String getActionName() {
		return "OnLineLockTickets";
	}

	/**
	 * Uses the same escaping as the other builders: & is replaced first, and null is returned as
	 * null.
	 */
	private static String xmlEscape(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}

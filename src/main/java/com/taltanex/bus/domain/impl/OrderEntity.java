/*
 * Builds the InsertOrdersInfo SOAP request that records a full order. Price, date, time, route,
 * line, bus type and station come from the order's bus, and count, name, ID card and phone come
 * from its passenger. GoodsType is fixed at 1 and CheckTicketWin is sent empty.
 */
package com.taltanex.bus.domain.impl;

import com.taltanex.bus.domain.Order;
import com.taltanex.bus.domain.ServiceEntity;

public class OrderEntity implements ServiceEntity {
	private Order order;
	public String accessSource;
	public OrderEntity(Order order, String accessSource) {
		this.order = order;
		this.accessSource = accessSource;
	}
	
	@Override
	public String getPostXML() {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><InsertOrdersInfo xmlns=\"http://tempuri.org/\"><OrderSn>%1$s</OrderSn><GoodsType>1</GoodsType><Supplier>%2$s</Supplier><UnitPrice>%3$s</UnitPrice><Number>%4$d</Number><RealAmount>%5$s</RealAmount><RealName>%6$s</RealName><IdCard>%7$s</IdCard><Mobile>%8$s</Mobile><Remark>%9$s</Remark><SeatString>%10$s</SeatString><SendDate>%11$s</SendDate><SendTime>%12$s</SendTime><StartPoint>%13$s</StartPoint><EndPoint>%14$s</EndPoint><Mileage>%15$s</Mileage><LineCode>%16$s</LineCode><LineName>%17$s</LineName><BusType>%18$s</BusType><Shift>%19$s</Shift><StationCode>%20$s</StationCode><StationId>%21$d</StationId><CheckTicketWin></CheckTicketWin><AccessSource>%22$s</AccessSource><SendStation>%23$s</SendStation></InsertOrdersInfo></soap:Body></soap:Envelope>";
		// Placeholder indexes map one to one onto this argument list. %4$d and %21$d need ints
		// (the passenger number and station id), and the total price is turned into a string
		// first. StartPoint at %13$ takes bus.sendStation, while SendStation at %23$ takes
		// bus.startpoint. Only name, ID card and phone are escaped.
		return String.format(xml,
				order.getId(),
				order.getBus().supplier,
				order.getBus().price,
				order.getPerson().number,
				order.getTotalPrice()+"",
				xmlEscape(order.getPerson().name),
				xmlEscape(order.getPerson().idCode),
				xmlEscape(order.getPerson().phone),
				order.getRemark(),
				order.getSeatList(),
				order.getBus().date,
				order.getBus().time,
				order.getBus().sendStation,
				order.getBus().endStation,
				order.getBus().liCheng,
				order.getBus().lineCode,
				order.getBus().lineName,
				order.getBus().types,
				order.getBus().busNumber,
				order.getBus().stationCode,
				order.getBus().stationId,
				accessSource,
				order.getBus().startpoint);
				
	}

	@Override
	public String getActionName() {
		return "InsertOrdersInfo";
	}

	/**
	 * Null stays null, and & is replaced first so the entities added later stay intact.
	 */
	private static String xmlEscape(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
}

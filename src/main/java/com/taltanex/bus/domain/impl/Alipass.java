/*
 * Builds the AlipassGenerate SOAP request from an order and a start date string. getPostXML fills
 * the envelope's eleven positional placeholders from the order's bus, its passenger count and its
 * id.
 */
package com.taltanex.bus.domain.impl;

import com.taltanex.bus.domain.Order;
import com.taltanex.bus.domain.ServiceEntity;

public class Alipass implements ServiceEntity {
	private Order order;
	private String startdate;
	
	public Alipass(Order order, String startdate) {
		this.order = order;
		this.startdate = startdate;
	}
	
	@Override
	public String getPostXML() {
		String alipass_xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><AlipassGenerate xmlns=\"http://tempuri.org/\"><Startdate>%1$s</Startdate><Enddate>%2$s</Enddate><Valueto>%3$s</Valueto><Fromvalue>%4$s</Fromvalue><Busnovalue>%5$s</Busnovalue><Depdatevalue>%6$s</Depdatevalue><Deptimevalue>%7$s</Deptimevalue><Pricevalue>%8$s</Pricevalue><Busnumbervalue>%9$d</Busnumbervalue><Zhongdianvalue>%10$s</Zhongdianvalue><Serialnumber>%11$s</Serialnumber></AlipassGenerate></soap:Body></soap:Envelope>";
		// Arguments follow the %n$ indexes. Enddate joins the bus date and time and appends
		// seconds, so a time of 08:30 ends in 08:30:00. Busnumbervalue takes the passenger number
		// through %9$d, so it must be an int, and Serialnumber takes the order id.
		return String.format(alipass_xml,
				startdate,
				order.getBus().date + " " + order.getBus().time + ":00",
				order.getBus().endStation,
				order.getBus().startpoint,
				order.getBus().busNumber,
				order.getBus().date,
				order.getBus().time,
				order.getBus().price,
				order.getPerson().number,
				order.getBus().liCheng,
				order.getId());
	}

	@Override
	public String getActionName() {
		return "AlipassGenerate";
	}

}

/*
 * Builds the SOAP request that marks an order as paid, sending its id and the access source.
 */
package com.taltanex.bus.domain.impl;

import com.taltanex.bus.domain.Order;
import com.taltanex.bus.domain.ServiceEntity;

/**
 * Tells the ticket service that the order has been paid.
 */
public class ConfirmOrderEntity implements ServiceEntity {
	private Order order;
	public String accessSource;

	public ConfirmOrderEntity(Order order, String accessSource) {
		this.order = order;
		this.accessSource = accessSource;
	}

	@Override
	public String getPostXML() {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ConfirmOrdersInfo xmlns=\"http://tempuri.org/\"><OrderSn>%1$s</OrderSn><AccessSource>%2$s</AccessSource></ConfirmOrdersInfo></soap:Body></soap:Envelope>";
		// The id is read from the order each time the XML is built, so a setId after construction
		// changes what is sent.
		return String.format(xml, order.getId(), accessSource);
	}

	@Override
	public String getActionName() {
		// This name goes into the SOAPAction header, and BusHelper.getServerResponse looks for
		// ConfirmOrdersInfoResult, so it must match the body element.
		return "ConfirmOrdersInfo";
	}
}

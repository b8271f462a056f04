/*
 * Builds the SOAP request that sets a status on an order by its id, with the access source. The
 * status and source are sent as the text they hold.
 */
package com.taltanex.bus.domain.impl;

import com.taltanex.bus.domain.Order;
import com.taltanex.bus.domain.ServiceEntity;

/**
 * Records a ticket status on the order: "10" sold online, "11" profit shared.
 */
public class UpdateTicketEntity implements ServiceEntity {
	private Order order;
	private String status;
	public String accessSource;

	public UpdateTicketEntity(Order order, String status, String accessSource) {
		this.order = order;
		this.status = status;
		this.accessSource = accessSource;
	}

	@Override
	public String getPostXML() {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><UpdateTicketsInfo xmlns=\"http://tempuri.org/\"><OrderSn>%1$s</OrderSn><Status>%2$s</Status><AccessSource>%3$s</AccessSource></UpdateTicketsInfo></soap:Body></soap:Envelope>";
		// The values fill the %n$ slots in the order OrderSn, Status, AccessSource. The order's id
		// is read when the XML is built, not when the entity is made.
		return String.format(xml, order.getId(), status, accessSource);
	}

	@Override
	public String getActionName() {
		// Must match the body element, since it is sent as the SOAP action and names the
		// UpdateTicketsInfoResult element read from the reply.
		return "UpdateTicketsInfo";
	}
}

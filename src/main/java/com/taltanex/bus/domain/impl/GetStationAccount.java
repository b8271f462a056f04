/*
 * Builds the SOAP request for one station's account, sending the station id and the access source.
 */
package com.taltanex.bus.domain.impl;

import com.taltanex.bus.domain.ServiceEntity;

/**
 * Asks for a station's name and payee account.
 */
public class GetStationAccount implements ServiceEntity {
	private int stationId;
	public String accessSource;

	public GetStationAccount(int stationId, String accessSource) {
		this.stationId = stationId;
		this.accessSource = accessSource;
	}

	@Override
	public String getPostXML() {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><GetStationAccount xmlns=\"http://tempuri.org/\"><StationID>%1$d</StationID><AccessSource>%2$s</AccessSource></GetStationAccount></soap:Body></soap:Envelope>";
		// %1$d takes the int station id as digits: 12 gives <StationID>12</StationID>, and the
		// source fills %2$s.
		return String.format(xml, stationId, accessSource);
	}

	@Override
	public String getActionName() {
		// BusHelper.getServerResponse finds the answer in GetStationAccountResult, which is built
		// from this name.
		return "GetStationAccount";
	}
}

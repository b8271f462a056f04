/*
 * Builds the SOAP request for the ad file names, with the access source as its only value.
 */
package com.taltanex.bus.domain.impl;

import com.taltanex.bus.domain.ServiceEntity;

/**
 * Asks for the home screen ad file names, joined with "^".
 */
public class GetMobileAdImgFileName implements ServiceEntity {
	public String accessSource;

	public GetMobileAdImgFileName(String accessSource) {
		this.accessSource = accessSource;
	}

	@Override
	public String getPostXML() {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><GetMobileAdImgFileName xmlns=\"http://tempuri.org/\"><AccessSource>%1$s</AccessSource></GetMobileAdImgFileName></soap:Body></soap:Envelope>";
		// The public field is read at each call, so a change after construction shows up in the
		// next request.
		return String.format(xml, accessSource);
	}

	@Override
	public String getActionName() {
		// The SOAPAction header uses this name, and BusHelper.getServerResponse searches for
		// GetMobileAdImgFileNameResult.
		return "GetMobileAdImgFileName";
	}
}

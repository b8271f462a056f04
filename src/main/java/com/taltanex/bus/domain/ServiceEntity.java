/*
 * Contract for a SOAP request, giving its envelope XML and action name.
 */
package com.taltanex.bus.domain;

public interface ServiceEntity {
	public String TAG = "ServiceEntity";
	
	/**
	 * post的xml
	 */
	public String getPostXML();

	public String getActionName();
}

/*
 * Passenger record whose number field the requests send as ticket count.
 */
package com.taltanex.bus.domain;

public class Person {
	public int number;
	public String name;
	public String idCode;
	public String phone;
}

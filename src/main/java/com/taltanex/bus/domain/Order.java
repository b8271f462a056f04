package com.taltanex.bus.domain;

import java.io.Serializable;
import java.util.Date;

public class Order implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Service fee per passenger, in 元, added to the ticket price.
	 */
	private static final float FEE = 2;

	private String id;
	private Bus bus;
	private Person person;
	/**
	 * 1 means paid.
	 */
	private int state;
	private Date date = new Date();
	private String seatList;
	private String remark;

	public Order(String id, Bus bus, Person person) {
		this.id = id;
		this.bus = bus;
		this.person = person;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Bus getBus() {
		return bus;
	}

	public Person getPerson() {
		return person;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * When the order was made.
	 */
	public Date getDate() {
		return date;
	}

	public void setDate(long time) {
		date = new Date(time);
	}

	public String getSeatList() {
		return seatList;
	}

	public void setSeatList(String seatList) {
		this.seatList = seatList;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * The tickets' price and the fee, for every passenger.
	 */
	public float getTotalPrice() {
		return person.number * (Float.parseFloat(bus.price) + FEE);
	}
}

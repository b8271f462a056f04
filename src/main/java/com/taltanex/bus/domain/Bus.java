/*
 * Holds one bus departure as a mutable record. It carries route, station, line, price, mileage,
 * time and date strings, plus the count of tickets still for sale, which haveTicket tests.
 */
package com.taltanex.bus.domain;

public class Bus {
	public String sendStation;
	public String endStation;
	public int stationId;
	public String stationCode;
	public String price;
	public String liCheng;
	public String lineCode;
	public String lineName;
	public String busNumber;
	public String time;
	public String date;
	public String supplier;
	public String types;
    public String startpoint;

	/**
	 * 可预售多少票
	 */
	public int canCellTicket;
	
	public Bus() {
		
	}
	
	public Bus(String time, int canCellTicket, String liCheng, String price) {
		super();
		this.time = time;
		this.canCellTicket = canCellTicket;
		this.liCheng = liCheng;
		this.price = price;
	}
	
	/**
	 * True only when canCellTicket is positive, so a count of zero or below both mean sold out.
	 */
	public boolean haveTicket() {
		return canCellTicket > 0;
	}
	
	@Override
	public String toString() {
		return String.format("[bus: 时间=%1$s, 有票=" + canCellTicket + 
				",里程=%2$s，全价:%3$s，区间：%4$s -- %5$s，车站id=%6$d,车站代码=%7$s,班次号=%8$s,"
				+ "线路代码=%9$s,线路名称=%10$s]",
				time, liCheng, price, sendStation, endStation, stationId, stationCode, busNumber,
				lineCode, lineName);
	}
	
}

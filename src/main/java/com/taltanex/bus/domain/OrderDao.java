/*
 * Maps Order objects to and from a local SQLite table named order_, flattening the order's bus and
 * passenger into prefixed columns. getCreateSQL defines the table and getColumns lists the
 * projection. bind rebuilds an Order, Bus and Person from a cursor row by position, so all three
 * must keep the same column order. getDefaultOrderBy supplies a default sort.
 */
package com.taltanex.bus.domain;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.taltanex.bus.storage.Entity;

public class OrderDao extends Entity<Order> {

	@Override
	public String getDBName() {
		return "order_";
	}

	@Override
	public String getCreateSQL() {
		String sql = "";
		
		sql += "create table " + getDBName();
		sql += " (" + BaseColumns._ID + " integer primary key autoincrement,";
		sql += "orderId text,";
		sql += "state integer,";
		
		sql += "bus_sendStation text,";
		sql += "bus_endStation text,";
		sql += "bus_stationId integer,";
		sql += "bus_stationCode text,";
		sql += "bus_price text,";
		sql += "bus_liCheng text,";
		sql += "bus_lineCode text,";
		sql += "bus_busNumber text,";
		sql += "bus_time text,";
		sql += "bus_date text,";
		
		sql += "p_number integer,";
		sql += "p_name text,";
		sql += "p_phone text,";
		sql += "p_idCode text,";
		
		sql += "seatList text,";
		sql += "totalPrice integer,";
		sql += "addDate integer);";

		return sql;
	}

	/**
	 * Reads by index and assumes the cursor's columns follow getColumns: 1 is orderId, 2 is state,
	 * 3 to 12 are the bus fields, 13 to 16 are the passenger, 17 is seatList and 19 is addDate.
	 * Adding or moving a column shifts every later index.
	 */
	@Override
	public Order bind(Cursor cursor) {
		Bus bus = new Bus();
		bus.sendStation = cursor.getString(3);
		bus.endStation = cursor.getString(4);
		bus.stationId = cursor.getInt(5);
		bus.stationCode = cursor.getString(6);
		bus.price = cursor.getString(7);
		bus.liCheng = cursor.getString(8);
		bus.lineCode = cursor.getString(9);
		bus.busNumber = cursor.getString(10);
		bus.time = cursor.getString(11);
		bus.date = cursor.getString(12);
		
		Person psr = new Person();
		psr.number = cursor.getInt(13);
		psr.name = cursor.getString(14);
		psr.phone = cursor.getString(15);
		psr.idCode = cursor.getString(16);
		
		Order order = new Order(cursor.getString(1), bus, psr);
		order.setState(cursor.getInt(2));
		order.setDate(cursor.getLong(19));
		order.setSeatList(cursor.getString(17));
		return order;
	}

	@Override
	public String[] getColumns() {
		return new String[] { BaseColumns._ID, 
				"orderId", "state", 
				
				"bus_sendStation", 
				"bus_endStation", 
				"bus_stationId", 
				"bus_stationCode", 
				"bus_price", 
				"bus_liCheng", 
				"bus_lineCode", 
				"bus_busNumber", 
				"bus_time", 
				"bus_date", 
				
				"p_number", "p_name", "p_phone", "p_idCode", 
				
				"seatList", "totalPrice", 
				"addDate" };
	}
	
	@Override
	public String getDefaultOrderBy() {
		// Sorts newest addDate first, then state ascending, then orderId descending as the last
		// tie-break.
		return "addDate desc," + 
				"state," + 
				"orderId desc";
	}

	public OrderDao(Context context) {
		super(context);
	}
}

/*
 * Plain holder of one ticket order's fields, each kept as a string.
 */
package com.taltanex.bus.domain.member;

public class MemberTicket {

	public String orerId;
	public String range;
	public String price;
	//车票数
	public String number;
	//发车时间
	public String date;
	//下单时间
	public String addDate;
}

/*
 * Builds the GetTicketsInfoParamSimp SOAP query for the departures of one station on one date
 * within a time window. The constructor normalises the date through getFormatDateStr and splits
 * the time range through setTime. getPostXML then places the stored fields into the envelope.
 */
package com.taltanex.bus.domain.impl;

import com.taltanex.bus.common.Const;
import com.taltanex.bus.common.FormatUtil;
import com.taltanex.bus.domain.ServiceEntity;

public class TicketInfoSimp implements ServiceEntity {
	public int stationId;
	public String stationName;
	public String classDate;
	public String beginTime;
	public String endTime;
	public String accessSource;

	public TicketInfoSimp(int stationId, String stationName, String classDate,
			String classTime, String accessSource) {
		super();
		this.stationId = stationId;
		this.stationName = stationName;
		this.classDate = getFormatDateStr(classDate);
		this.setTime(classTime);
		this.accessSource = accessSource;
	}

	@Override
	public String getPostXML() {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><GetTicketsInfoParamSimp xmlns=\"http://tempuri.org/\"><StationID>%1$d</StationID><StationName>%2$s</StationName><ClassDate>%3$s</ClassDate><BClassTime>%4$s</BClassTime><EClassTime>%5$s</EClassTime><AccessSource>%6$s</AccessSource></GetTicketsInfoParamSimp></soap:Body></soap:Envelope>";
		return String.format(xml, stationId, stationName, classDate,
				beginTime, endTime, accessSource);
	}

	@Override
	public String getActionName() {
		return "GetTicketsInfoParamSimp";
	}
	
	/**
	 * Splits on a dash when one is present, otherwise on a space, so 08:00-12:00 and 08:00 12:00
	 * both give a begin of 08:00 and an end of 12:00. Any other part count falls back to
	 * Const.GO_TIME[0] split on a space. classTime must not be null.
	 */
	public void setTime(String classTime) {
		String split = " ";
		if (classTime.indexOf("-") >= 0) {
			split = "-";
		}
		String[] t = classTime.split(split);
		if (t.length != 2) {
			t = Const.GO_TIME[0].split(" ");
		}
		
		this.beginTime = t[0];
		this.endTime = t[1];
	}

	/**
	 * Zero-pads month and day below 10, so parts 3 and 7 become 03 and 07 while 12 stays 12. The
	 * year is kept as given, and a non-numeric part parses to 0. The input needs at least three
	 * dash-separated parts.
	 */
	public String getFormatDateStr(String DateStr) {
		String[] arrStr = DateStr.split("-");
		int month = FormatUtil.strToInt(arrStr[1], 0);
		int day = FormatUtil.strToInt(arrStr[2], 0);

		String yearStr = arrStr[0];
		String monthStr = "";
		String dayStr = "";

		if (month != 0 && month < 10) {
			monthStr = "0" + month;
		} else
			monthStr = month + "";

		if (day != 0 && day < 10) {
			dayStr = "0" + day;
		} else
			dayStr = day + "";

		return yearStr + "-" + monthStr + "-" + dayStr;
	}
}

/*
 * Describes a bus station and looks one up by id in the shared station list held by MainActivity.
 */
package com.taltanex.bus.domain;

import com.taltanex.bus.activity.MainActivity;
import com.taltanex.bus.common.FormatUtil;

public class Station {
	public int id;
	public String name;
	public String operatorCode;
	public String companyCode;
	public String gradeCode;
	
	public String alixpay;
	
	public Station() {
		
	}

	@Override
	public String toString() {
		return String.format("[Station id=%1$d, name=%2$s, companyCode=%3$s]", id, name, companyCode);
	}
	
	
	
	/**
	 * Scans MainActivity.arrStationList for a map whose station_id parses to id, filling only id,
	 * name and alixpay. A non-numeric station_id parses to 0. Returns null when nothing matches,
	 * and also for id 0, because a match then leaves station.id at 0.
	 */
	public static Station getById(int id) {
		Station station = new Station();
		for(int i=0; i<MainActivity.arrStationList.size(); i++) {
			int station_id = FormatUtil.strToInt(MainActivity.arrStationList.get(i).get("station_id"), 0);
			if (station_id == id) {
				station.id = station_id;
				station.name = MainActivity.arrStationList.get(i).get("station_name");
				station.alixpay = MainActivity.arrStationList.get(i).get("station_alixpay");
				break;
			}
		}
		if (station.id == 0) {
			station = null;
		}
		return station;
	}
}

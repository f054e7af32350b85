/*
 * Serializable rental record with start and end coordinates, order number, bike serial and name,
 * start site and time, end site, a password, a list of sites and a bike type.
 */
package com.welrotec.bms.model;

import java.io.Serializable;
import java.util.ArrayList;

public class RentInfo implements Serializable  {
	/**
	 * All coordinates default to 0, so a caller cannot tell an unset position from a real 0, 0
	 * point.
	 */
	public double lat = 0;
	public double lon = 0;
	public double lat_end = 0;
	public double lon_end = 0;
	public String out_trade_no = null;
	public String ble_serial;
	public String ble_name = null;
	public String start_site_name = null;
	public String start_time = null;
	public String end_site_name = null;
	public String pwd = null;
	/**
	 * Stays null until a caller supplies the list.
	 */
	public ArrayList<BikeSite> bikesiteList = null;
	public int ble_type = 0;

	/**
	 * Bike type is the only field with a getter and setter; the others are read and written
	 * directly.
	 */
	public int getBle_type() {
		return ble_type;
	}

	public void setBle_type(int ble_type) {
		this.ble_type = ble_type;
	}

}

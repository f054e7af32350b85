/*
 * Plain holder for a beacon's name, site id, GPS text, transmit power, battery and id, with empty
 * or zero defaults.
 */
package com.welrotec.bms.model;

public class Beacons {
    public String name = "";
    public int bikesite_id = 0;
    public String gps_point = "";
    public int tx_power = 0;
    public int battery = 0;
    public int id = 0;
}

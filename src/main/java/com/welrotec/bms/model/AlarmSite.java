/*
 * Serializable holder for a site alarm's time, site name, GPS text and coordinates, with empty or
 * zero defaults.
 */
package com.welrotec.bms.model;

import java.io.Serializable;

public class AlarmSite implements Serializable {
    public String alarmtime = "";
    public String sitename = "";
    public String gps_point = "";
    public double lat = 0;
    public double lon = 0;
}

package com.welrotec.bms.model;

import java.io.Serializable;

/**
 * A bike site as the server lists it (near a point, or of a school). gps_point is
 * "longitude,latitude"; type 1 is an ordinary site, 2 a security point, 3 a drop-off point.
 */
public class BikeSite implements Serializable {
    public String name = "";
    public String gps_point = "";
    public int type = 0;
    public int bike_count = 0;
    public int available_count = 0;
}

package com.welrotec.bms.model;

import java.io.Serializable;

/**
 * A school (campus) area. gps_point is "longitude,latitude"; it travels as the "school_info"
 * intent extra.
 */
public class SchoolInfo implements Serializable {
    public int id = 0;
    public String name = "";
    public String gps_point = "";
    public int site_count = 0;
    public int bike_count = 0;

    @Override
    public String toString() {
        return "SchoolInfo{id=" + id + ", name=" + name + ", gps_point=" + gps_point
                + ", site_count=" + site_count + ", bike_count=" + bike_count + "}";
    }
}

/*
 * Plain holder for a map search result's name, address, city and coordinates; the coordinates
 * default to 0 and the text fields to null.
 */
package com.welrotec.bms.model;

public class MapSearchPointInfo {
    public String name;
    public String address;
    public String city;
    public double latitude = 0;
    public double longitude = 0;

    public MapSearchPointInfo() {
    }

    /**
     * Gives name, address, city, latitude and longitude as name = value pairs joined by |, for
     * logging.
     */
    @Override
    public String toString() {
        return "MapSearchPointInfo->|"
                + "name = " + this.name + "|"
                + "address = " + this.address + "|"
                + "city = " + this.city + "|"
                + "latitude = " + this.latitude + "|"
                + "longitude = " + this.longitude;
    }
}

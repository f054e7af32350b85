/*
 * Plain holder for a bike's name, GPS text and distance; with no initializers, the strings start
 * null and distance starts at 0.0.
 */
package com.welrotec.bms.model;

public class BleBike {
    public String ble_name;
    public String gps;
    public double distance;
}

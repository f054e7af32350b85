package com.welrotec.bms.model;

import java.io.Serializable;

/**
 * The lock bound to the account, as the bind reply returns it and the store keeps it.
 */
public class Bike implements Serializable {
    public String ble_serial = "";
    public String ble_name = "";
    public int battery = 0;
}

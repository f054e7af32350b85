/*
 * Serializable holder for a bound bike's serial, name, type, lock and bike states, battery, owner,
 * site and image, with empty or zero defaults.
 */
package com.welrotec.bms.model;

import java.io.Serializable;

public class BoundBikeInfo implements Serializable {
    public String ble_serial = "";
    public String ble_name = "";
    /**
     * The integer state codes below are stored as received and are not checked or mapped here.
     */
    public int ble_type = 0;
    public int lock_status = 0;
    public int bike_status = 0;
    public int vlock_status = 0;
    public int battery = 0;
    public int user_id = 0;
    public int bikesite_id = 0;
    public int insite_status = 0;
    public String bikesite_name = "";
    public int id = 0;
    public String bike_img = "";
}

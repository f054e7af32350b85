package com.welrotec.bms.model;

import java.io.Serializable;

/**
 * The body of the requests on one's own lock (bind, unbind, lock, unlock, alarms): who asks,
 * with which token, about which lock. ble_name holds the lock's name or serial as the caller has
 * it; bike_img is the uploaded bike photo sent with a bind, null otherwise.
 */
public class BindInfo implements Serializable {
    public String user_id;
    public String ble_name;
    public String remember_token;
    public String bike_img = null;

    public BindInfo(String userId, String bleName, String rememberToken) {
        this.user_id = userId;
        this.ble_name = bleName;
        this.remember_token = rememberToken;
    }
}

/*
 * Serializable holder for a rental request and its reply: station, lock and virtual ids, time,
 * captcha, trade id, beacon key, request id and a result code.
 */
package com.welrotec.bms.model;

import java.io.Serializable;

public class RentBikeInfoNB implements Serializable {

    public String stationCode = null;
    public String lockId = null;
    public String virtualId = null;
    public String time = null;
    public String captcha = null;
    public String tradeId = null;
    /**
     * Defaults to -1, not 0, so a result that was never filled in stands apart from one set to 0.
     */
    public int result = -1;

    public String beaconKey = null;
    public String requestId = null;

    public RentBikeInfoNB() {
    }

    /**
     * Joins the fields as name = value pairs separated by |, starting with RentBikeInfoNB->|, for
     * logging.
     */
    @Override
    public String toString() {
        return "RentBikeInfoNB->|"
                + "stationCode = " + this.stationCode + "|"
                + "lockId = " + this.lockId + "|"
                + "virtualId = " + this.virtualId + "|"
                + "time = " + this.time + "|"
                + "captcha = " + this.captcha + "|"
                + "beaconKey = " + this.beaconKey + "|"
                + "requestId = " + this.requestId + "|"
                + "result = " + this.result + "|"
                + "result = " + this.result;
    }
}

/*
 * Serializable holder for a return request and its reply: station, lock, virtual and bike ids,
 * time, return type, trade id, overnight and rental intervals, sum, payment id, result and a
 * leTime value.
 */
package com.welrotec.bms.model;

import java.io.Serializable;

public class SendBackInfoNB implements Serializable {
    public String stationCode = null;
    public String lockId = null;
    public String virtualId = null;
    public String time = null;
    public int returnType = 0;
    public String tradeId = null;
    /**
     * Intervals and the trade sum are kept as strings, so a caller must parse them to compute with
     * them.
     */
    public String overnightInterval = null;
    public String rentInterval = null;
    public String tradeSum = null;
    public String bikeId = null;
    public String paymentId = null;
    /**
     * Both returnType and result default to 0, unlike the rental record, whose result defaults to
     * -1.
     */
    public int result = 0;
    public String leTime = null;

    public SendBackInfoNB() {
    }

    /**
     * Joins the fields as name = value pairs separated by | after SendBackInfoNB->|, for logging.
     */
    @Override
    public String toString() {
        return "SendBackInfoNB->|"
                + "stationCode = " + this.stationCode + "|"
                + "lockId = " + this.lockId + "|"
                + "virtualId = " + this.virtualId + "|"
                + "time = " + this.time + "|"
                + "returnType = " + this.returnType + "|"
                + "tradeId = " + this.tradeId + "|"
                + "bikeId = " + this.bikeId + "|"
                + "overnightInterval = " + this.overnightInterval + "|"
                + "rentInterval = " + this.rentInterval + "|"
                + "tradeSum = " + this.tradeSum + "|"
                + "bikeId = " + this.bikeId + "|"
                + "paymentId = " + this.paymentId + "|"
                + "result = " + this.result + "|"
                + "leTime = " + this.leTime;
    }
}

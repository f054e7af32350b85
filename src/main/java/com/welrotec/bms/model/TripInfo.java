package com.welrotec.bms.model;

import java.io.Serializable;

/**
 * One entry of the trip list. start_time is "yyyy/MM/dd HH:mm..."; pay_status 1 is riding, 2 to
 * pay, 3 paid; remarkstatus 1 when the trip has a comment. The amounts are numeric strings.
 */
public class TripInfo implements Serializable {
    public String out_trade_no = "";
    public String start_time = "";
    public String start_site_name = "";
    public String end_site_name = "";
    public int pay_status = 0;
    public int remarkstatus = 0;
    public String should_pay = "";
    public String payment = "";
}

/*
 * Serializable payment record for a rental: bike name, start and end times and sites, rental time,
 * order number, amounts as strings, pay method, school and an optional coupon.
 */
package com.welrotec.bms.model;

import java.io.Serializable;

public class PaymentInfo implements Serializable {
    private static final long serialVersionUID = -1069107808500445408L;

    public String ble_name = "";

    public String start_time = "";

    public String end_time = "";

    public String start_site_name = "";

    public String end_site_name = "";

    public float rental_time = 0.0f;

    public String out_trade_no = "";

    /**
     * Subject and body come with fixed default text, so a caller that never sets them still sends
     * non-empty values.
     */
    public String subject = "租车费";

    public String body = "租车服务的费用";

    /**
     * Amounts are kept as text, so a caller must parse them before doing arithmetic.
     */
    public String allpay = "";

    public String remark = "";

    public String shouldpay = "";

    // 付款来源
    public String pay_method = "";

    // 学校名称
    public String school_name = "";

    public String recharge_count = null;

    public String pay_time = null;

    public String discountamount = null;

    /**
     * Stays null unless a coupon is attached to this payment.
     */
    public Coupon coupon = null;

}

/*
 * Serializable coupon record: an owner id, a type and a float value, display and time strings, a
 * custom name, a status, and a UI checkbox flag.
 */
package com.welrotec.bms.model;

import java.io.Serializable;

public class Coupon implements Serializable {
    /**
     * A fixed serialVersionUID keeps older serialized coupons readable after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = -4834323312623677488L;

    public int couponUserid = 0;

    public int type = 0;

    public float value = 0;

    public String display = null;

    public String startTime = null;

    public String endTime = null;

    public String usedTime = null;

    // 优惠券自定义名称
    public String couponpkgname = null;

    /**
     * This flag only controls whether a checkbox is shown; toString leaves it out, along with
     * status.
     */
    public boolean showCheckBox = false;

    public int status = 0;

    public Coupon() {

    }

    /**
     * Sets only the id, so every other field keeps its default of 0, false or null.
     */
    public Coupon(int couponUserid) {
        this.couponUserid = couponUserid;
    }

    @Override
    public String toString() {
        return "Coupon->|"
                + "couponUserid = " + this.couponUserid + "|"
                + "type = " + this.type + "|"
                + "value = " + this.value + "|"
                + "display = " + this.display + "|"
                + "startTime = " + this.startTime + "|"
                + "endTime = " + this.endTime + "|"
                + "usedTime = " + this.usedTime + "|"
                + "couponpkgname = " + this.couponpkgname;
    }
}

/*
 * Serializable user profile holding identity, contact, school, type, certification, deposit and
 * refund state, bound-bike flag and name, images, credits, recharge count and coupon count.
 */
package com.welrotec.bms.model;

import java.io.Serializable;

public class User implements Serializable {
	/**
	 * A fixed serialVersionUID keeps stored user objects readable after compatible class changes.
	 */
	private static final long serialVersionUID = 4866746529089985689L;
	
	public int refound_status = 0;
	public String deposit = null;
	/**
	 * Phone, name and nickname start empty rather than null, so they can be concatenated or
	 * compared without a null check; most other strings start null.
	 */
	public String phone = "";
	public String name = "";
	public String nickname = "";
	public String weixacc = null;
	public String email = null;
	public int certification = 0;
	public String remember_token = null;
	public int school_id = 0;
	public String school_name = null;
	public int user_type = 0;
	public String user_type_name = null;
	public String id_no = null;
	public String id = null;
	/**
	 * This flag is only stored here; whether a bike is really bound is set by whoever fills this
	 * object.
	 */
	public boolean isBindBike = false;
	public String ble_name = null;
	public int payed = 0;
	public String img = null;
	public String headimg = null;
	public String credits = null;
	public String recharge_count = null;
	public int coupons = 0;
	
	public User(){
		
	}
	/**
	 * Produces User->| followed by name = value pairs joined by |, and prints null for unset
	 * strings.
	 */
	@Override
	public String toString(){
		return "User->|" + 
				"userId = " + this.id + "|" +
				"name = " + this.name + "|" +
				"nickname = " + this.nickname + "|" + 
				"weixacc = " + this.weixacc + "|" + 
				"phone = " + this.phone + "|" +
				"certification = " + this.certification + "|" +
				"email = " + this.email + "|" +
				"remember_token = " + this.remember_token + "|" +
				"credits = " + this.credits + "|" +
				"school_id = " + this.school_id + "|"+
				"img = " + this.img + "|"+
				"headimg = " + this.headimg + "|"+
				"isBindBike = " + this.isBindBike + "|"+
				"ble_name = " + this.ble_name + "|"+
				"refound_status = " + this.refound_status + "|"+
				"deposit = " + this.deposit + "|"+
				"credits = " + this.credits + "|" +
				"recharge_count = " + this.recharge_count + "|" +
				"coupons = " + this.coupons;
	}
}

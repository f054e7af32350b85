/*
 * Bean with getters and setters for a count and a used time, both kept as strings and null until
 * set.
 */
package com.welrotec.bms.model;

public class BleUse {
	private String count = null;
	private String usedtime = null;

	public BleUse() {
	}

	public String getCount() {
		return count;
	}

	public String getUsedtime() {
		return usedtime;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public void setUsedtime(String usedtime) {
		this.usedtime = usedtime;
	}
}

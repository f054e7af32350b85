/*
 * Plain holder for one bill's type name, pay method, document number, payment and pay time, all
 * kept as strings.
 */
package com.welrotec.bms.model;

public class Bill {
	public String typeName = null;
	public String payMethod = null;
	public String docno = null;
    public String payment = null;
	public String payTime = null;
	public Bill(){
		
	}
	
	/**
	 * Produces one line such as Bill->|typeName = a|payMethod = b|docno = c|payment = d|payTime =
	 * e, and prints null for unset fields.
	 */
	@Override
	public String toString(){
		return "Bill->|" +
				"typeName = " + this.typeName + "|" +
				"payMethod = " + this.payMethod + "|" +
				"docno = " + this.docno + "|" +
				"payment = " + this.payment + "|" +
				"payTime = " + this.payTime;
	}
}

/*
 * Serializable holder for three integer status codes, all defaulting to 0, and a deposit string
 * that is null until set.
 */
package com.welrotec.bms.model;

import java.io.Serializable;

public class AuthenticationStatus implements Serializable {
	public int deposit_status = 0;
	public int identity_status = 0;
	public int success_status = 0;
    public String deposit = null;
}

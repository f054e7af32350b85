/*
 * Serializable pair of a display name and a URL for one FAQ entry, both null until set.
 */
package com.welrotec.bms.model;

import java.io.Serializable;

public class FaqInfo implements Serializable {
    private static final long serialVersionUID = 6180151264830338803L;

    public String name = null;

    public String url = null;
}

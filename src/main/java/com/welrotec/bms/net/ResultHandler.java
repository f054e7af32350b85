/*
 * Subtype of ResultCallback that adds no methods of its own.
 */
package com.welrotec.bms.net;

public interface ResultHandler extends ResultCallback{
}

/*
 * Callback type that receives a result as any number of untyped values.
 */
package com.welrotec.bms.net;

public interface ResultCallback {
    void onResult(Object... params);
}

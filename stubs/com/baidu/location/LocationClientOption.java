// Stand-in for the Baidu Location SDK's LocationClientOption, not the real SDK: written from this
// app's calls only. Only the scan span changes what the stand-in client does.
package com.baidu.location;

public final class LocationClientOption {

    String coorType = "bd09ll";
    int scanSpan;
    boolean openGps;
    String prodName;
    private int timeOut = 12000;

    public LocationClientOption() {
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** Milliseconds between fixes; under 1000 means a single fix per start or request. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }
}

// Stand-in for the Baidu Location SDK's BDLocation, not the real SDK: written from this app's
// calls only. One position fix (degrees; direction in degrees clockwise from north).
package com.baidu.location;

public class BDLocation {

    private final double latitude;
    private final double longitude;
    private final float direction;

    BDLocation(double latitude, double longitude, float direction) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.direction = direction;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getDirection() {
        return direction;
    }

    @Override
    public String toString() {
        return "BDLocation{" + latitude + "," + longitude + "}";
    }
}

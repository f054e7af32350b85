package com.welrotec.bms.util;

/**
 * 地理距离计算.
 */
public class GeoUtils {

    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS = 6371008.8;

    /**
     * Great-circle distance in metres between two points given in degrees, longitude first
     * (haversine formula, accurate to about 0.5% on the real ellipsoid).
     */
    public static double distance(double lon1, double lat1, double lon2, double lat2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dPhi = phi2 - phi1;
        double dLambda = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        // min() keeps rounding from pushing h past 1 for antipodal points.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}

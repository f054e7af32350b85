// Stand-in for the Baidu Location SDK's LocationClient, not the real SDK: written from this app's
// calls only. It reports the rider's position from the system property `bms.location`
// ("lat,lon" in degrees, read at every fix; default "31.2685,120.7312", a point near the
// backend stand-in's seed schools). Fixes go to the registered listeners on the main looper: one
// right after start() or requestLocation(), then one every scan span (when it is 1000 ms or
// more) until stop(). The direction is the bearing of the last move, 0 before any move.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocationClient {

    static final String LOCATION_PROPERTY = "bms.location";
    static final String DEFAULT_LOCATION = "31.2685,120.7312";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private BDLocation last;

    private final Runnable periodicFix = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            deliver();
            if (option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("LocationClient: context is null");
        }
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option != null ? option : new LocationClientOption();
    }

    public void start() {
        if (started) {
            return;
        }
        readSetting();
        started = true;
        handler.post(periodicFix);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(periodicFix);
    }

    public boolean isStarted() {
        return started;
    }

    public void requestLocation() {
        if (started) {
            handler.post(this::deliver);
        }
    }

    private void deliver() {
        if (!started) {
            return;
        }
        double[] latLon = readSetting();
        float direction = last != null ? last.getDirection() : 0f;
        if (last != null && (last.getLatitude() != latLon[0] || last.getLongitude() != latLon[1])) {
            direction = bearing(last.getLatitude(), last.getLongitude(), latLon[0], latLon[1]);
        }
        BDLocation fix = new BDLocation(latLon[0], latLon[1], direction);
        last = fix;
        for (BDLocationListener l : new ArrayList<>(listeners)) {
            l.onReceiveLocation(fix);
        }
    }

    private static double[] readSetting() {
        String value = System.getProperty(LOCATION_PROPERTY, DEFAULT_LOCATION);
        String[] parts = value.split(",");
        try {
            if (parts.length == 2) {
                double lat = Double.parseDouble(parts[0].trim());
                double lon = Double.parseDouble(parts[1].trim());
                if (Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
                    return new double[] {lat, lon};
                }
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new IllegalArgumentException(LOCATION_PROPERTY + " must be \"lat,lon\" in degrees, not \""
                + value + "\"");
    }

    private static float bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0);
    }
}

package com.welrotec.bms.scan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the scanner when nothing has been scanned for five minutes while it is in front, so a
 * forgotten scanner does not keep the camera and the screen on.
 */
final class InactivityTimer {

    private static final long inactivityDelayMillis = 5 * 60 * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            activity.finish();
        }
    };

    InactivityTimer(Activity activity) {
        this.activity = activity;
    }

    /** Something happened: the five minutes start again. */
    void onActivity() {
        handler.removeCallbacks(finishTask);
        handler.postDelayed(finishTask, inactivityDelayMillis);
    }

    void onResume() {
        onActivity();
    }

    /** Out of sight the scanner is not idling, so the count stops. */
    void onPause() {
        handler.removeCallbacks(finishTask);
    }

    void shutdown() {
        handler.removeCallbacks(finishTask);
    }
}

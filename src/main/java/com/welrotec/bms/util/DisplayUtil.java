package com.welrotec.bms.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸与密度. The fields hold the screen's density and size in pixels. They are filled from
 * the system display metrics when the class is first used, so a screen started directly (without
 * the splash calling init) still reads real values; init refreshes them from an activity.
 */
public class DisplayUtil {

    public static float density;
    public static int screenWidth;
    public static int screenHeight;

    static {
        update(Resources.getSystem().getDisplayMetrics());
    }

    public static void init(Activity activity) {
        update(activity.getResources().getDisplayMetrics());
    }

    /** Rounds to the nearest pixel, e.g. 46dp at density 2.75 gives 127px. */
    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private static void update(DisplayMetrics metrics) {
        density = metrics.density;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }
}

/*
 * Each show call starts a new thread only to post its work to the main looper, so callers may be
 * on any thread. On the main thread, under lock, the shared toast is reused or created, given its
 * text, duration and gravity, and shown. The fixed-length methods all go through showToast and
 * differ only in length, centering and the bottom offset, which defaults to 40. showToastTimed
 * instead keeps a short toast up for a given number of milliseconds by re-showing it from a timer.
 */
package com.welrotec.bms.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One Toast is shared by all calls, so a new message replaces the one showing instead of queuing
 * behind it. It is made with the application context of the first call, so no Activity is kept.
 */
public class ToastUtils {
    
    private static final String TAG = ToastUtils.class.getSimpleName();

    /**
     * Handler on the main looper; every Toast creation and show is posted through it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Toast toast = null;
    private static Object lock = new Object();

    public static void showShort(final Context context, final String text) {
        showToast(context, text, Toast.LENGTH_SHORT, false, 40);
    }

	/**
	 * centered puts the toast at the screen center with no offset; otherwise it sits at the
	 * bottom, with offSetDp passed as given to setGravity, whose y offset is in pixels.
	 */
	private static void showToast(final Context context, final String text,
			final int duration, final boolean centered, final int offSetDp) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						synchronized (lock) {
							if (toast != null) {
								toast.setText(text);
								toast.setDuration(duration);
								if (centered) {
									toast.setGravity(Gravity.CENTER, 0, 0);
								} else {
									toast.setGravity(Gravity.BOTTOM, 0, offSetDp);
								}
							} else {
								toast = Toast.makeText(context.getApplicationContext(), text, duration);
								if (centered) {
									toast.setGravity(Gravity.CENTER, 0, 0);
								} else {
									toast.setGravity(Gravity.BOTTOM, 0, offSetDp);
								}
							}
							toast.show();
						}
					}
				});
			}
		}).start();
	}
    
	/**
	 * duration here is milliseconds for the stop timer, not a Toast length; the toast itself is
	 * always LENGTH_SHORT.
	 */
	public static void showToastTimed(final Context context, final String text,
			final long duration, final boolean centered, final int offsetDp) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						synchronized (lock) {
							if (toast != null) {
								// Cancelled first so the previous message is taken down before the
								// new text is shown.
								toast.cancel();
								toast.setText(text);
							    toast.setDuration(Toast.LENGTH_SHORT);
							    if (centered) {
							    	toast.setGravity(Gravity.CENTER, 0, 0);
								} else {
									toast.setGravity(Gravity.BOTTOM, 0, offsetDp);
								}
							}else {
								toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
								if (centered) {
									toast.setGravity(Gravity.CENTER, 0, 0);
								}else {
									toast.setGravity(Gravity.BOTTOM, 0, offsetDp);
								}
							}
							toast.show();
							final Timer timer = new Timer();
							// Re-shows the toast at once and then every 1000 ms, e.g. at 0, 1000,
							// 2000 and 3000 ms for a duration of 3500, when stopTimer cancels it.
							timer.schedule(new TimerTask() {
								
								@Override
								public void run() {
									synchronized (lock) {
										toast.show();
									}
								}
							}, 0, 1000);
							final Timer stopTimer = new Timer();
							stopTimer.schedule(new TimerTask() {
								
								@Override
								public void run() {
									// Stops the visible toast, the repeating timer and this
									// timer's own thread. Otherwise the timer would keep re-showing it.
									synchronized (lock) {
										toast.cancel();
									}
									timer.cancel();
									stopTimer.cancel();
								}
							}, duration);
						}
					}
				});
			}
		}).start();
	}

	public static void showShortWithGravity(final Context context, final String text, final boolean centered) {
		showToast(context, text, Toast.LENGTH_SHORT, centered, 40);
	}
	
	public static void showLongWithGravity(final Context context, final String text, final boolean centered, final int offsetDp) {
        showToast(context, text, Toast.LENGTH_LONG, centered, offsetDp);
    }

    public static void showLong(final Context context, final String text) {
        showToast(context, text, Toast.LENGTH_LONG, false, 40);
    }

    public static void showLongCentered(final Context context, final String text) {
        showToast(context, text, Toast.LENGTH_LONG, true, 40);
    }

    public static void showLongCentered(final Context context, final String text, final boolean centered) {
        showToast(context, text, Toast.LENGTH_LONG, centered, 40);
    }
}

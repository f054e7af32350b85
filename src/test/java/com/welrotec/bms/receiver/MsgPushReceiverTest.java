package com.welrotec.bms.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.welrotec.bms.activity.LogoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A pushed alarm reaches the rider as a notification, once per alarm type and site. */
@RunWith(RobolectricTestRunner.class)
public class MsgPushReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void push(String type, String site) {
        Intent message = new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").setPackage(app.getPackageName())
                .putExtra("title", "Alarm").putExtra("content", "Your bike moved")
                .putExtra("custom_content", "{\"type\":\"" + type + "\",\"site\":\"" + site
                        + "\",\"date\":\"2025-03-01 08:00\",\"serial_id\":\"42\"}");
        app.sendBroadcast(message);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void alarmNotifiesOncePerTypeAndSite() {
        push("2", "Library");
        Notification shown = shadowOf(notifications).getNotification(100001);
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(LogoActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("2", opens.getStringExtra("push_type"));
        assertEquals("Library", opens.getStringExtra("position"));
        assertEquals("42", opens.getStringExtra("serial_ID"));

        notifications.cancelAll();
        push("2", "Library");
        assertNull(shadowOf(notifications).getNotification(100001));

        push("2", "North Gate");
        assertEquals("North Gate", shadowOf(shadowOf(notifications).getNotification(100001).contentIntent)
                .getSavedIntent().getStringExtra("position"));
    }
}

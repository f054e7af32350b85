/*
 * Drives the push receiver through push(JSONObject), which sends the XG push broadcast and idles
 * the main looper; push(type, site) builds that alarm JSON from a type and a site. Notifications
 * are read back from Robolectric's shadow NotificationManager under id 100001, and the intents
 * they hold are replayed into the screens. riderWithBoundLock stores a logged-in rider and a lock
 * bound in the test backend, and it changes where the notification leads: to the running map
 * instead of the splash.
 */
package com.welrotec.bms.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welrotec.bms.R;
import com.welrotec.bms.activity.AlarmRouteActivity;
import com.welrotec.bms.activity.LogoActivity;
import com.welrotec.bms.activity.MapViewActivity;
import com.welrotec.bms.activity.PushMsgActivity;
import com.welrotec.bms.activity.RouteMapViewActivity;
import com.welrotec.bms.model.Bike;
import com.welrotec.bms.model.User;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.util.OrderApi;
import com.welrotec.bms.widget.PushAlarmDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

/**
 * A pushed alarm reaches the rider as a notification, once per alarm type and site, then as
 * the alarm dialog and the alarm route.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgPushReceiverTest {
    /**
     * The rider's lock is bound as this prefix plus "456"; the pushed alarms name it and the
     * message screen shows it.
     */
    private static final String LOCK = "AB123";

    @Rule
    public final BackendRule backend = new BackendRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void alarmNotifiesOncePerTypeAndSite() {
        // No rider is stored here, so the notification's tap opens the splash. It carries the
        // alarm's type, site and serial_id as the extras push_type, position and serial_ID.
        push("2", "Library");
        Notification shown = shadowOf(notifications).getNotification(100001);
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(LogoActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("2", opens.getStringExtra("push_type"));
        assertEquals("Library", opens.getStringExtra("position"));
        assertEquals("42", opens.getStringExtra("serial_ID"));

        // Clears the shown notification first, so the assertNull below proves no new one was
        // posted, rather than finding the old one.
        notifications.cancelAll();
        push("2", "Library");
        assertNull(shadowOf(notifications).getNotification(100001));

        // Same type at a different site counts as a new alarm and is notified again.
        push("2", "North Gate");
        assertEquals("North Gate", shadowOf(shadowOf(notifications).getNotification(100001).contentIntent)
                .getSavedIntent().getStringExtra("position"));
    }

    @Test
    public void alarmAfterAPushWithoutSiteIsNotified() {
        // A push with no site must not hide a later alarm of the same type that does have one.
        push(JSONObject.parseObject("{\"type\":\"2\"}"));
        notifications.cancelAll();
        push("2", "Library");
        assertEquals("Library", shadowOf(shadowOf(notifications).getNotification(100001).contentIntent)
                .getSavedIntent().getStringExtra("position"));
    }

    @Test
    public void alarmPushIsNotifiedStoredAndOpensItsDialogOnTheRunningMap() throws IOException {
        riderWithBoundLock();
        ActivityController<MapViewActivity> map = Robolectric.buildActivity(MapViewActivity.class).setup();
        // The backend returns the alarm it stored; the dialog is expected to show its site, "North
        // Gate".
        JSONObject alarm = backend.state().raiseAlarm(LOCK, 1, 31.2687, 120.7314);

        push(alarm);
        Notification shown = shadowOf(notifications).getNotification(100001);
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        assertEquals("Bike alarm", shadowOf(shown).getContentTitle().toString());
        // The raw custom content is kept under latest_push_msg; clearing the alarm later empties
        // it.
        assertEquals(alarm.toJSONString(), new OrderApi(app).getString("latest_push_msg"));

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MapViewActivity.class.getName(), tap.getComponent().getClassName());
        // Hands the tap's intent to the map that is already running, as a tap would with the map
        // on top, so the map's new-intent handling opens the alarm dialog.
        map.newIntent(tap);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PushAlarmDialog);
        assertEquals("North Gate", text(dialog.getWindow().getDecorView(), R.id.push_alarm_position));
        TextView clear = dialog.findViewById(R.id.left_alarm_btn);
        assertEquals(View.VISIBLE, clear.getVisibility());
        assertEquals(app.getString(R.string.str_dialog_btn_remove_abnormal), clear.getText().toString());
        clear.performClick();
        // The dialog closes only after the clear request is answered, so the wait runs the looper
        // until then.
        BackendRule.await(() -> !dialog.isShowing());
        // The clear reached the backend: the bound bike's vlock_status reads 1.
        assertEquals(1, backend.call("bike/bound", "user_id", "1").getJSONObject("bike").getIntValue("vlock_status"));
        assertEquals("", new OrderApi(app).getString("latest_push_msg"));
        // Ends the map's lifecycle so it does not outlive this test.
        map.pause().stop().destroy();
    }

    @Test
    public void alarmOnTheOlderMapOpensTheMessageScreenAndItsRoute() throws IOException {
        riderWithBoundLock();
        // An earlier alarm for the same lock, so the route has two points; the list must show both
        // in the order raised.
        backend.state().raiseAlarm(LOCK, 2, 31.2672, 120.7330);
        JSONObject alarm = backend.state().raiseAlarm(LOCK, 2, 31.2687, 120.7314);
        // The extras match the ones the notification intent carries, so the older map is opened as
        // a tap on that notification would open it.
        Intent open = new Intent(app, RouteMapViewActivity.class).putExtra("push_type", alarm.getString("type"))
                .putExtra("position", alarm.getString("site")).putExtra("time", alarm.getString("date"))
                .putExtra("serial_ID", alarm.getString("serial_id"));
        RouteMapViewActivity older = Robolectric.buildActivity(RouteMapViewActivity.class, open).setup().get();

        // The older map starts the message screen at once; this test builds it from that intent.
        Intent message = shadowOf(older).getNextStartedActivity();
        PushMsgActivity messages = Robolectric.buildActivity(PushMsgActivity.class, message).setup().get();
        assertEquals(LOCK, text(messages.getWindow().getDecorView(), R.id.push_alarm_number));
        messages.findViewById(R.id.right_alarm_btn).performClick();
        BackendRule.await(() -> shadowOf(messages).peekNextStartedActivity() != null);
        AlarmRouteActivity route = Robolectric.buildActivity(AlarmRouteActivity.class,
                shadowOf(messages).getNextStartedActivity()).setup().get();
        // Opening the route also finishes the message screen.
        assertTrue(messages.isFinishing());
        ListView list = route.findViewById(R.id.alarm_route_listview);
        assertEquals(2, list.getAdapter().getCount());
        // Runs posted work so the list's rows exist as children before getChildAt reads them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Library", text(list.getChildAt(0), R.id.alarm_route_list_item_time_name_tv));
        assertEquals("North Gate", text(list.getChildAt(1), R.id.alarm_route_list_item_time_name_tv));
    }

    /**
     * Leaves the app as after login and binding: the backend knows the rider and the bound lock,
     * the app stores both, and location is granted for the map.
     */
    private void riderWithBoundLock() throws IOException {
        JSONObject rider = backend.storeLoggedInRider("13800000032");
        Bike bike = new Bike();
        bike.ble_name = backend.call("bike/bind", "user_id", rider.getString("id"), "remember_token",
                rider.getString("remember_token"), "ble_name", LOCK + "456").getString("ble_name");
        // As BindBikeLockActivity leaves it: the lock stored, and the rider's session holding it.
        new OrderApi(app).saveBike(bike);
        new OrderApi(app).saveUser(JSON.parseObject(rider.toJSONString(), User.class));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The JSON is built by concatenation with nothing escaped, so type and site must not hold
     * quotes or backslashes.
     */
    private void push(String type, String site) {
        push(JSONObject.parseObject("{\"type\":\"" + type + "\",\"site\":\"" + site
                + "\",\"date\":\"2025-03-01 08:00\",\"serial_id\":\"42\"}"));
    }

    /** The XG push service delivers a text message with the alarm as its custom content. */
    private void push(JSONObject alarm) {
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").setPackage(app.getPackageName())
                .putExtra("title", "Bike alarm").putExtra("content", "Your bike " + LOCK + " raised an alarm")
                .putExtra("custom_content", alarm.toJSONString()));
        // The broadcast is only queued; idling the main looper runs the receiver before the caller
        // reads notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws if the id is missing or the view is not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

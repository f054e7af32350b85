/*
 * Drives locking and unlocking of the rider's bound bike from MapViewActivity, and the status
 * dialog an alarm brings up. riderWithLock registers and logs in a rider on the backend, binds a
 * lock, saves the rider locally and opens the map. lockPage then clicks the map's lock button and
 * opens the LockBikeActivity the map asked for, and slide drags the SlideButtonView across. Every
 * screen opened through open is kept so closeScreens can pause, stop and destroy it after the
 * test. Lock state is read back from the backend's bike/bound reply.
 */
package com.welrotec.bms.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welrotec.bms.R;
import com.welrotec.bms.model.User;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.util.OrderApi;
import com.welrotec.bms.widget.BikeStatusDialog;
import com.welrotec.bms.widget.SlideButtonView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The rider's own bound bike, from the map's lock button. */
@RunWith(RobolectricTestRunner.class)
public class LockBikeActivityTest {
    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * Controllers in the order their screens were opened.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private JSONObject rider;
    private MapViewActivity map;

    @After
    public void closeScreens() {
        // Walks backwards so the last screen opened is torn down first, as on a back stack.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
    }

    /** A rider who bound this lock (name and check code); the map is open. */
    private void riderWithLock(String lockAndCheck) throws Exception {
        // The rider is created on the backend with certification 3 and logged in there, giving the
        // token the bind call needs.
        rider = backend.state().addUser("13800000006");
        rider.put("certification", 3);
        String token = backend.state().login(rider);
        // lockAndCheck goes to bike/bind whole as ble_name, e.g. "AB123456".
        backend.call("bike/bind", "user_id", rider.getString("id"), "ble_name", lockAndCheck, "remember_token", token);
        // A JSON round trip turns the backend record into a User, so the app starts logged in as
        // this rider.
        new OrderApi(RuntimeEnvironment.getApplication()).saveUser(JSON.parseObject(rider.toJSONString(), User.class));
        // Location permissions are granted before the map opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        map = open(MapViewActivity.class, null);
        // The map ignores taps while its first request shows the progress dialog.
        BackendRule.awaitEarlierCalls();
    }

    /**
     * The controller is registered before the screen is returned, so cleanup covers it even if the
     * test fails later.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private int lockStatus() throws Exception {
        // The tests expect vlock_status 0 after unlocking and 1 after locking.
        return backend.call("bike/bound", "user_id", rider.getString("id")).getJSONObject("bike").getIntValue("vlock_status");
    }

    /** The map's lock button opens the lock page for the lock's state. */
    private LockBikeActivity lockPage(int pageType) {
        View button = map.findViewById(R.id.btn_map_lock_bike);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The button's handler may wait on a request, so the test waits until the map has started
        // an activity.
        BackendRule.await(() -> shadowOf(map).peekNextStartedActivity() != null);
        Intent page = shadowOf(map).getNextStartedActivity();
        // The tests expect 2 for the unlock page and 1 for the lock page; 0 means the extra is
        // missing.
        assertEquals(pageType, page.getIntExtra("lockPageType", 0));
        return open(LockBikeActivity.class, page);
    }

    /** The rider drags the knob from the left end onto the target. */
    private static void slide(LockBikeActivity page) {
        SlideButtonView slide = page.findViewById(R.id.slide_btn);
        // Running 100 ms of queued work gives the view its laid-out size before touch coordinates
        // are computed from it.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        float y = slide.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The press starts at x equal to the view's height and the move and release end at its
        // full width, all at half height, so the knob travels the whole track.
        slide.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, slide.getHeight(), y, 0));
        slide.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, slide.getWidth(), y, 0));
        slide.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, slide.getWidth(), y, 0));
    }

    @Test
    public void slideUnlocksAndLocksMyBike() throws Exception {
        riderWithLock("AB123456");
        LockBikeActivity unlock = lockPage(2);
        slide(unlock);
        BackendRule.await(unlock::isFinishing);
        // The unlock page finishes and the toast reads "Unlocked" once the backend has changed the
        // status to 0.
        BackendRule.await(() -> "Unlocked".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, lockStatus());

        LockBikeActivity lock = lockPage(1);
        slide(lock);
        BackendRule.await(lock::isFinishing);
        assertEquals(1, lockStatus());
    }

    @Test
    public void statusDialogShowsTheRouteAndReleasesTheAlarmOfMyBike() throws Exception {
        riderWithLock("CD789012");
        // The alarm is raised for "CD789", the lock name within "CD789012" without its check code.
        backend.state().raiseAlarm("CD789", 2, 31.2690, 120.7330);
        map.findViewById(R.id.btn_map_lock_bike).performClick();
        BackendRule.await(() -> ShadowDialog.getLatestDialog() instanceof BikeStatusDialog);
        // The dialog's right button starts AlarmRouteActivity from the map.
        ShadowDialog.getLatestDialog().findViewById(R.id.abnormal_btn_right).performClick();
        BackendRule.await(() -> shadowOf(map).peekNextStartedActivity() != null);
        assertEquals(AlarmRouteActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

        map.findViewById(R.id.btn_map_lock_bike).performClick();
        // A dialog from the first click may still be the latest, so the wait also requires it to
        // be showing.
        BackendRule.await(() -> ShadowDialog.getLatestDialog() instanceof BikeStatusDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog status = ShadowDialog.getLatestDialog();

        // The left button clears the alarm: the dialog closes, a toast confirms it and the lock
        // status is 1.
        status.findViewById(R.id.abnormal_btn_left).performClick();
        BackendRule.await(() -> !status.isShowing());
        BackendRule.await(() -> "Alarm cleared".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, lockStatus());
    }
}

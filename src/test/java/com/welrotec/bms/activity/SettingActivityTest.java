/*
 * Checks the settings screen for a logged-in rider whose lock was bound through the backend rule.
 * The test covers four things: the lock's serial, the message switch written to local storage,
 * unbinding clearing both the stored bike and the backend's flag, and logout clearing the stored
 * user and token before opening login. Several steps open a fresh screen so that it reads the
 * stored state again.
 */
package com.welrotec.bms.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welrotec.bms.R;
import com.welrotec.bms.model.Bike;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.util.OrderApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;

/** The settings screen, started directly, for a rider with a bound lock. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private static final String PHONE = "13600000006";

    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * Holds the app's local copies of user and bike; the test seeds the bike here and then
     * inspects what the screen writes back.
     */
    private final OrderApi store = new OrderApi(RuntimeEnvironment.getApplication());

    private static SettingActivity open() {
        // setup runs the screen from create through resume, so each call yields a new screen that
        // reads current storage.
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static int switchIcon(SettingActivity settings) {
        // Reads which drawable resource the switch icon was created from; that is how the on or
        // off state is observed.
        return shadowOf(((ImageView) settings.findViewById(R.id.msg_switchButton)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the button and confirms the question it asks; waits until the screen closes. */
    private static void confirm(SettingActivity settings, int button) {
        // Runs any main-thread work due within the next second before the tap.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        settings.findViewById(button).performClick();
        // The confirm button sits in the dialog the tap raised, found as the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Polls because the screen closes only after the confirmed action has finished, not at the
        // moment of the click.
        BackendRule.await(settings::isFinishing);
    }

    @Test
    public void messageSwitchIsStoredUnbindRemovesTheLockLogoutEndsTheSession() throws IOException {
        JSONObject rider = backend.storeLoggedInRider(PHONE);
        JSONObject lock = backend.call("bike/bind", "user_id", rider.getString("id"), "ble_name", "AB123456",
                "remember_token", rider.getString("remember_token"));
        // Round-trips the backend's lock record through JSON so that it is stored as a Bike, as
        // the screen expects.
        store.saveBike(JSON.parseObject(lock.toJSONString(), Bike.class));

        SettingActivity settings = open();
        // The serial shown is the MAC address from the bind response, not the ble_name that was
        // sent.
        assertEquals("C8:FD:19:10:00:01", ((TextView) settings.findViewById(R.id.my_lock_serial_tv)).getText());
        assertEquals(R.drawable.bg_btn_msg_open, switchIcon(settings));
        settings.findViewById(R.id.msg_switchButton).performClick();
        // The default is true, so reading false proves the click wrote the value.
        assertFalse(store.getBoolean("msg_status", true));
        assertEquals(R.drawable.bg_btn_msg_close, switchIcon(open()));

        confirm(settings, R.id.setting_btn_removeBind_lock);
        assertNull(store.getBike());
        // rider is the backend's live record, so this checks the unbind call reached the backend.
        assertFalse(rider.getBooleanValue("isBindBike"));

        SettingActivity again = open();
        // After unbinding, a newly opened screen hides the whole lock section.
        assertEquals(View.GONE, again.findViewById(R.id.setting_mylock_content).getVisibility());
        confirm(again, R.id.setting_btn_logout);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertNull(store.getUser());
        // The token is left empty rather than removed from the record.
        assertTrue(rider.getString("remember_token").isEmpty());
    }
}

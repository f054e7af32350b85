/*
 * Checks the splash LogoActivity: what it opens after its timers, the auto-login that refreshes
 * the stored rider, optional and forced update dialogs, and going on when the backend is
 * unreachable or its reply lacks a result. launch grants READ_PHONE_STATE and builds the splash.
 * onlyStart waits for the first started activity, then idles three more seconds and asserts
 * nothing else started and the splash finished, so a second navigation from a late timer or reply
 * fails the test. guideSeen writes the guide flag so the splash skips the guide.
 */
package com.welrotec.bms.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.welrotec.bms.R;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.util.OrderApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The splash checks the version, logs the stored rider in again and goes on. */
@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {
    private static final String PHONE = "13800000002";

    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * The store works on the application context, the same storage the splash reads.
     */
    private final OrderApi store = new OrderApi(RuntimeEnvironment.getApplication());

    private static LogoActivity launch(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return Robolectric.buildActivity(LogoActivity.class, intent).setup().get();
    }

    private static void idle(long millis) {
        // Robolectric's main looper only runs delayed tasks when its clock is moved, so this is
        // how the splash's timers advance.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The one screen the splash opens, once its timers have run out. */
    private static Intent onlyStart(LogoActivity logo) {
        BackendRule.await(() -> shadowOf(logo).peekNextStartedActivity() != null);
        Intent next = shadowOf(logo).getNextStartedActivity();
        // Three more seconds lets any later timer or reply fire; a second start would then be
        // found below.
        idle(3000);
        assertNull(shadowOf(logo).getNextStartedActivity());
        assertTrue(logo.isFinishing());
        return next;
    }

    private static Intent pushAlarm() {
        // The alarm extras lack serial_ID: the first test adds one, while the unreachable-backend
        // test shows the map intent then carries no position.
        return new Intent().putExtra("push_type", "2").putExtra("time", "2025/12/16 10:00:00")
                .putExtra("position", "North Gate");
    }

    private void guideSeen() {
        // Stores "1.0" under the guide key, which makes the splash skip ViewPagerActivity.
        store.putString("had_showed_guide_views_current_version", "1.0");
    }

    @Test
    public void autoLoginRefreshesTheRiderAndOpensTheMapOnceWithThePushAlarm() {
        JSONObject rider = backend.storeLoggedInRider(PHONE);
        // Only the backend record gets the new nickname, so the last assert shows the re-login
        // copied it into the stored user.
        rider.put("nickname", "Fresh");

        // The first run of this version shows the guide alone, even when the login answers first.
        LogoActivity logo = launch(new Intent());
        // Without the guide flag the first launch opens the guide and nothing else.
        assertEquals(ViewPagerActivity.class.getName(), onlyStart(logo).getComponent().getClassName());

        // The first run left the guide marked as seen, so this launch opens the map, carrying the
        // alarm extras and serial_ID.
        LogoActivity again = launch(pushAlarm().putExtra("serial_ID", "AB123"));
        idle(1500);
        Intent map = onlyStart(again);
        assertEquals(MapViewActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("North Gate", map.getStringExtra("position"));
        assertEquals("AB123", map.getStringExtra("serial_ID"));
        assertEquals("Fresh", store.getUser().nickname);
    }

    @Test
    public void optionalUpdateCanBeDeclinedForcedUpdateExitsWhenDeclined() {
        guideSeen();
        // A last argument of 2 gives an optional update dialog and 3, used below, a forced one.
        backend.state().offerVersion(2, "2.0", 2);
        LogoActivity logo = launch(new Intent());
        idle(1500);
        BackendRule.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog optional = ShadowDialog.getLatestDialog();
        // Cancel declines the optional update and the splash goes on to login, as no rider is
        // logged in.
        optional.findViewById(R.id.cancel).performClick();
        assertEquals(LoginActivity.class.getName(), onlyStart(logo).getComponent().getClassName());

        // Off Wi-Fi, Update asks about mobile data; declining it goes on as declining the update.
        LogoActivity again = launch(new Intent());
        idle(1500);
        // Waits for a dialog from the new splash, one that differs from the first.
        BackendRule.await(() -> ShadowDialog.getLatestDialog() != optional);
        updateOnMobileDataThenCancel();
        assertEquals(LoginActivity.class.getName(), onlyStart(again).getComponent().getClassName());

        backend.state().offerVersion(2, "2.0", 3);
        // Both ways of declining are tried on a forced update: Cancel, and Update followed by
        // refusing mobile data.
        forcedUpdateDeclinedExits(() -> ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick());
        forcedUpdateDeclinedExits(LogoActivityTest::updateOnMobileDataThenCancel);
    }

    /** The splash offers the forced update; declined this way, the app exits and opens nothing. */
    private static void forcedUpdateDeclinedExits(Runnable decline) {
        // The dialog already latest is kept so the wait can tell when the new splash shows its
        // own.
        Dialog before = ShadowDialog.getLatestDialog();
        LogoActivity forced = launch(new Intent());
        BackendRule.await(() -> ShadowDialog.getLatestDialog() != before);
        decline.run();
        // Idling lets any timer that would navigate run before the asserts.
        idle(3000);
        assertTrue(forced.isFinishing());
        assertNull(shadowOf(forced).getNextStartedActivity());
    }

    /** Robolectric's network is mobile data: the update dialog's Update asks first, and is declined. */
    private static void updateOnMobileDataThenCancel() {
        // Update first raises an AlertDialog about mobile data, whose negative button declines.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void unreachableBackendEntersTheMapAndDropsIncompletePushExtras() throws IOException {
        guideSeen();
        // With the network down the version and login requests fail, yet the splash still opens
        // the map.
        BackendRule.networkDown();
        LogoActivity logo = launch(pushAlarm());
        // Each attempt idles 100 ms so the splash's timers move on while its requests fail.
        BackendRule.await(() -> {
            idle(100);
            return shadowOf(logo).peekNextStartedActivity() != null;
        });
        Intent map = onlyStart(logo);
        assertEquals(MapViewActivity.class.getName(), map.getComponent().getClassName());
        // The map intent carries no position extra from the push alarm.
        assertFalse(map.hasExtra("position"));
    }

    @Test
    public void versionReplyWithoutResultGoesOnToLogin() throws IOException {
        guideSeen();
        // A JDK HttpServer on a free local port answers every path with success true and no result
        // field.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> {
            byte[] reply = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        bare.start();
        try {
            // The property points ApiClient at this server and is set before launch, so the
            // splash's version request goes here.
            System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + bare.getAddress().getPort() + "/");
            LogoActivity logo = launch(new Intent());
            idle(1500);
            assertEquals(LoginActivity.class.getName(), onlyStart(logo).getComponent().getClassName());
        } finally {
            // stop(0) closes the server at once, even after a failed assert.
            bare.stop(0);
        }
    }
}

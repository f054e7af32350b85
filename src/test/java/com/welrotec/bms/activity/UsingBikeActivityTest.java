/*
 * Follows a ride from the map through return to settlement. Each ride test starts a rent with
 * backend calls and moves the simulated clock. It then opens the map, which starts the ride
 * screen. Confirmed returns are checked through the PaymentInfo in the settlement intent.
 * Bluetooth tests place a simulated lock and drive BluetoothLeService, counting its 1031
 * broadcasts to see how many returns began. Screens, the service and the location property are all
 * torn down after each test.
 */
package com.welrotec.bms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welrotec.bms.R;
import com.welrotec.bms.model.PaymentInfo;
import com.welrotec.bms.model.RentInfo;
import com.welrotec.bms.service.BluetoothLeService;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.testing.LockRadio;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lock.BluetoothLock;

/** The ride screen shows the trade from the backend; returning it opens the settlement. */
@RunWith(RobolectricTestRunner.class)
public class UsingBikeActivityTest {
    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * Controllers in the order they were opened, so the teardown can close the newest screen
     * first.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private JSONObject rider;
    private String tradeNo;
    private ServiceController<BluetoothLeService> service;

    @After
    public void closeScreens() {
        // Walks backwards so each screen closes before the one that opened it.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        // Clears the location override one test sets, so it cannot leak into the next test.
        System.clearProperty("bms.location");
    }

    /** A rider who rented password bike 200001 at North Gate some minutes ago; the map is open. */
    private MapViewActivity rideStartedMinutesAgo(double minutes) throws Exception {
        return rideStartedMinutesAgo(minutes, "200001");
    }

    /** The same with this bike. */
    private MapViewActivity rideStartedMinutesAgo(double minutes, String bike) throws Exception {
        rider = backend.storeLoggedInRider("13800000007");
        // Certification and a deposit let the rent start; "ll" is North Gate's position as
        // "longitude,latitude".
        rider.put("certification", 3);
        rider.put("deposit", "99");
        tradeNo = backend.call("rent/start", "user_id", rider.getString("id"), "code", bike,
                "ll", "120.7314,31.2687").getString("out_trade_no");
        // The lock opened: a Bluetooth bike's ride starts (a password bike's has already).
        backend.call("rent/confirm", "user_id", rider.getString("id"), "code", bike);
        backend.state().advanceMinutes(minutes);
        // Granting location permission lets the map get a fix and pick up the running ride.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return open(MapViewActivity.class, null);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs the full start lifecycle; the controller is kept so the teardown can close
        // the screen.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static Intent started(Activity from) {
        // Polls for a started activity, then takes it; getNextStartedActivity consumes it, so a
        // later call sees the next one.
        BackendRule.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The view with this id that shows, once the screen has laid out the trade's rows. */
    private static View row(Activity ride, int id) {
        BackendRule.await(() -> {
            // Idles 100 ms of main-thread time on each poll so that the posted trade loading and
            // layout can run.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shown(ride.getWindow().getDecorView(), id) != null;
        });
        return shown(ride.getWindow().getDecorView(), id);
    }

    /**
     * Searches depth first and returns the first view in child order with the id that is shown,
     * meaning it and all its ancestors are visible; hidden views with the same id are skipped, and
     * null means none matched.
     */
    private static View shown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** How many times the Bluetooth service has begun a return (its broadcast 1031). */
    private static long returnsBegun() {
        // Counts every broadcast sent so far with action "1031", including those from earlier
        // steps of the same test.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(sent -> "1031".equals(sent.getAction())).count();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        // Waits until the dialog is both showing and holds a confirm button, since it appears only
        // after background work.
        BackendRule.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.confirm) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
    }

    /** Confirms the prompt to pay and returns the settlement the ride screen opens. */
    private static PaymentInfo confirmAndSettle(UsingBikeActivity ride) {
        confirm();
        Intent settlement = started(ride);
        assertEquals(RouteSettlementActivity.class.getName(), settlement.getComponent().getClassName());
        assertTrue(ride.isFinishing());
        // The settlement's payment details travel in the intent as a serialized PaymentInfo.
        return (PaymentInfo) settlement.getSerializableExtra("paymentInfo");
    }

    @Test
    public void rideTakenUpFromTheMapShowsTheTradeAndIsReturnedAtTheSite() throws Exception {
        MapViewActivity map = rideStartedMinutesAgo(45);
        UsingBikeActivity ride = open(UsingBikeActivity.class, started(map));

        View returnButton = row(ride, R.id.send_back_btn);
        assertEquals("200001", text(ride, R.id.rent_bike_number_tv));
        assertEquals(backend.call("rent/info", "key", tradeNo).getString("start_time"),
                ((TextView) row(ride, R.id.using_bike_start_time)).getText().toString());
        assertEquals("North Gate", ((TextView) row(ride, R.id.using_bike_start_name)).getText().toString());
        assertEquals("North Gate", ((TextView) row(ride, R.id.using_bike_stop)).getText().toString());
        ride.findViewById(R.id.rent_bike_pwd_tv).performClick();
        // The password dialog shows the password bike's code.
        assertEquals("3827", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.prompt_str_part)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        returnButton.performClick();
        PaymentInfo payment = confirmAndSettle(ride);
        assertEquals(tradeNo, payment.out_trade_no);
        // A 45-minute ride returned at its start site is charged 2.00.
        assertEquals("2.00", payment.shouldpay);
        assertEquals("North Gate", payment.end_site_name);
    }

    @Test
    public void rideOpenedFromTheTripListAwayFromAnySiteIsForcedBack() throws Exception {
        // Written latitude first, unlike the backend's "ll", this places the rider away from every
        // site.
        System.setProperty("bms.location", "31.2720,120.7360");
        MapViewActivity map = rideStartedMinutesAgo(10);
        BackendRule.await(() -> map.getCurrentLocation() != null);
        // Discards the ride screen the map started by itself, because this test opens the ride
        // from trip-list extras instead.
        shadowOf(map).getNextStartedActivity();
        // My trips opens a ride by its trade number.
        UsingBikeActivity ride = open(UsingBikeActivity.class, new Intent(map, UsingBikeActivity.class)
                .putExtra("clickItemStatus", 2).putExtra("out_trade_no", tradeNo));

        row(ride, R.id.force_send_back_btn).performClick();
        // A forced return asks twice; this confirms the first question and confirmAndSettle
        // confirms the second.
        confirm();
        PaymentInfo payment = confirmAndSettle(ride);
        // One started half hour and the forced-return fee.
        assertEquals("6.00", payment.shouldpay);
        // No site is named as the end because the rider was not at one.
        assertEquals("", payment.end_site_name);
    }

    @Test
    public void bluetoothRideIsReturnedByHandOnceTheLockIsShut() throws Exception {
        LockRadio.place(new BluetoothLock("C8:FD:19:00:00:01", "4A21C9", 88));
        MapViewActivity map = rideStartedMinutesAgo(20, "100001");
        UsingBikeActivity ride = open(UsingBikeActivity.class, started(map));

        // The lock is shut; the return button, once the lock's use count has come, scans for it
        // through the service it starts.
        View returnButton = row(ride, R.id.send_back_btn);
        // Waits for the progress dialog to close, which happens once the lock's use count has
        // arrived, before tapping return.
        BackendRule.await(() -> !ride.progressDialog.isShowing());
        returnButton.performClick();
        // Builds the service from the intent the screen started and delivers one start command to
        // it.
        service = Robolectric.buildService(BluetoothLeService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Its first scan hears the shut lock; the ride screen returns the bike before the service's
        // own loop looks again.
        Intent settlement = started(ride);
        assertEquals(RouteSettlementActivity.class.getName(), settlement.getComponent().getClassName());
        assertEquals(tradeNo, ((PaymentInfo) settlement.getSerializableExtra("paymentInfo")).out_trade_no);
        // The screen hears the shut lock once, so it does not also say the network is missing.
        assertFalse(ShadowToast.showedToast("当前没有网络不能还车,请打开网络后，重新点击确定还车，进行还车"));
    }

    @Test
    public void lockShutWhileTheMapIsClosedSendsNoReturnAndLeavesALaterOneFree() {
        LockRadio.place(new BluetoothLock("C8:FD:19:00:00:01", "4A21C9", 88));
        service = Robolectric.buildService(BluetoothLeService.class).create();
        // Two returns started with no map open each begin, so the first does not block the second.
        service.get().handleReturnBike();
        service.get().handleReturnBike();
        assertEquals(2, returnsBegun());
    }

    @Test
    public void returnTheNetworkDropsLeavesALaterOneFree() throws Exception {
        LockRadio.place(new BluetoothLock("C8:FD:19:00:00:01", "4A21C9", 88));
        MapViewActivity map = rideStartedMinutesAgo(20, "100001");
        BackendRule.await(() -> map.getCurrentLocation() != null);
        service = Robolectric.buildService(BluetoothLeService.class).create();
        // The first return runs with the network down; awaitEarlierCalls lets its failing call
        // finish before the second one starts.
        BackendRule.networkDown();
        service.get().handleReturnBike();
        BackendRule.awaitEarlierCalls();
        service.get().handleReturnBike();
        assertEquals(2, returnsBegun());
    }

    @Test
    public void rideOpenedBeforeTheFirstFixClosesByItsBackButton() {
        backend.storeLoggedInRider("13800000007");
        // Without the location permission the map has no fix.
        MapViewActivity map = open(MapViewActivity.class, null);
        assertNull(map.getCurrentLocation());
        RentInfo rent = new RentInfo();
        rent.ble_type = 4;
        rent.lat = 31.2687;
        rent.lon = 120.7314;
        UsingBikeActivity ride = open(UsingBikeActivity.class,
                new Intent(map, UsingBikeActivity.class).putExtra("rentInfo", rent));
        // The back button closes the ride screen even though the map never had a location.
        ride.findViewById(R.id.using_bike_back_btn).performClick();
        assertTrue(ride.isFinishing());
    }
}

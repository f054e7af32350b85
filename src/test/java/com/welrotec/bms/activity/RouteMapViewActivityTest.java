/*
 * Runs RouteMapViewActivity using place constants and helpers shared with MapViewActivityTest.
 * openOlderMap grants location, opens the screen and waits until the SPORTS_HALL marker is drawn.
 * MapProbe reads and taps markers on the MapView. Taps go through tap(), which lets a second pass
 * on the main looper first. The tests cover marker pairing, the lock prompt for a rider approved
 * since login, restarting location after the settings screen, and the sites, schools, zoom and
 * drawer. closeScreens shuts what MapViewActivityTest.open launched.
 */
package com.welrotec.bms.activity;

import static com.welrotec.bms.activity.MapViewActivityTest.DORMITORY;
import static com.welrotec.bms.activity.MapViewActivityTest.JINJI_COLLEGE;
import static com.welrotec.bms.activity.MapViewActivityTest.LIBRARY;
import static com.welrotec.bms.activity.MapViewActivityTest.MAIN_GATE;
import static com.welrotec.bms.activity.MapViewActivityTest.NORTH_GATE;
import static com.welrotec.bms.activity.MapViewActivityTest.RIDER;
import static com.welrotec.bms.activity.MapViewActivityTest.SPORTS_HALL;
import static com.welrotec.bms.activity.MapViewActivityTest.assertStarted;
import static com.welrotec.bms.activity.MapViewActivityTest.awaitStarted;
import static com.welrotec.bms.activity.MapViewActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.LocationManager;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.mapapi.map.MapProbe;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapView;
import com.welrotec.bms.R;
import com.welrotec.bms.testing.BackendRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import java.time.Duration;
import java.util.Arrays;

/** The older map screen, started directly, shows the sites and schools and has its drawer. */
@RunWith(RobolectricTestRunner.class)
public class RouteMapViewActivityTest {
    @Rule
    public final BackendRule backend = new BackendRule();

    @After
    public void closeScreens() {
        MapViewActivityTest.closeAll();
    }

    /** A rider's next tap, a moment after the last (the screen ignores quick repeats). */
    private static void tap(View button) {
        // idleFor moves the main looper's clock on a second and runs what falls due, so each tap
        // comes at least that long after the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        button.performClick();
    }

    /**
     * Bounds in screen coordinates, so views in different parents can be compared; a 40 by 20 view
     * at (10, 30) gives Rect(10, 30, 50, 50).
     */
    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private RouteMapViewActivity openOlderMap() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        RouteMapViewActivity map = MapViewActivityTest.open(RouteMapViewActivity.class, null);
        MapView view = MapViewActivityTest.mapOf(map);
        // The SPORTS_HALL marker is taken as the sign the sites have loaded.
        BackendRule.await(() -> MapProbe.markers(view).contains(SPORTS_HALL));
        return map;
    }

    @Test
    public void siteAndSchoolWithoutAPositionLeaveTheOthersPaired() {
        MapViewActivityTest.storeRider(backend);
        RouteMapViewActivity map = openOlderMap();
        MapView view = MapViewActivityTest.mapOf(map);
        // The older map shows schools at any zoom.
        MapViewActivityTest.tapsStayPairedPastAnEntryWithoutAPlace(map, view, () -> { });
    }

    @Test
    public void riderApprovedSinceLoginReachesTheLockPillsBindPrompt() {
        JSONObject rider = MapViewActivityTest.storeRider(backend);
        // Stored on the phone unauthenticated; the backend has approved the rider since.
        rider.put("certification", 3);
        RouteMapViewActivity map = openOlderMap();
        ViewGroup other = map.findViewById(R.id.other_part);
        // The lock pill is the last child of other_part.
        tap(other.getChildAt(other.getChildCount() - 1));
        // A progress dialog shows first; the wait ends when a different dialog has replaced it as
        // the latest.
        BackendRule.await(() -> ShadowDialog.getLatestDialog() != map.progressDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertStarted(BindBikeLockActivity.class, shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void locatingAgainAfterTheSettingsStopsTheEarlierLocationClient() throws ReflectiveOperationException {
        RouteMapViewActivity map = openOlderMap();
        // The first LocationClient is kept to check that it is stopped after locating starts
        // again.
        LocationClient first = MapViewActivityTest.locationClientOf(map);
        // With location off, the locate tap offers the settings screen, which confirm starts for a
        // result.
        LocationManager location = MapViewActivityTest.locationOff();
        tap(map.findViewById(R.id.btn_location));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(map).getNextStartedActivityForResult();

        shadowOf(location).setLocationEnabled(true);
        // Settings returns RESULT_CANCELED, yet with location now enabled a new client runs and
        // the first is stopped.
        shadowOf(map).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(MapViewActivityTest.locationClientOf(map).isStarted());
        assertFalse(first.isStarted());
    }

    @Test
    public void olderMapShowsSitesSchoolsAndItsDrawer() {
        MapViewActivityTest.storeRider(backend);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        RouteMapViewActivity map = MapViewActivityTest.open(RouteMapViewActivity.class, null);
        MapView view = MapViewActivityTest.mapOf(map);

        // Waits for all five site markers, in any order.
        BackendRule.await(() -> MapProbe.markers(view).containsAll(Arrays.asList(NORTH_GATE, LIBRARY, DORMITORY,
                MAIN_GATE, SPORTS_HALL)));
        // The map starts centred on the rider's position.
        assertEquals(RIDER, view.getMap().getMapStatus().target);
        // The my-lock pill, added last, carries its word and lies clear of the rent button.
        ViewGroup other = map.findViewById(R.id.other_part);
        ImageView myLock = (ImageView) other.getChildAt(other.getChildCount() - 1);
        assertNotNull(myLock.getDrawable());
        // The pill's and the rent button's rectangles on screen must not overlap.
        assertFalse(Rect.intersects(onScreen(myLock), onScreen(map.findViewById(R.id.btn_rent_bike))));
        MapProbe.tap(view, SPORTS_HALL);
        assertEquals("Sports Hall", text(view, R.id.bike_site_name));
        assertEquals("1", text(view, R.id.can_rent_bike_count));

        // Below zoom 16 the schools show.
        tap(map.findViewById(R.id.btn_zoom_out));
        tap(map.findViewById(R.id.btn_zoom_out));
        // List equality checks order too: exactly RIDER, then JINJI_COLLEGE.
        BackendRule.await(() -> MapProbe.markers(view).equals(Arrays.asList(RIDER, JINJI_COLLEGE)));
        MapProbe.tap(view, JINJI_COLLEGE);
        // The school panel shows its site count through the formatted string, 2 here.
        assertEquals(map.getString(R.string.str_panel_bike_site_number, 2), text(view, R.id.bike_site_number));
        // Switching back to site mode shows the sites again, centred on the chosen school.
        tap(view.findViewById(R.id.to_bike_site_mode));
        BackendRule.await(() -> MapProbe.markers(view).contains(SPORTS_HALL));
        assertEquals(JINJI_COLLEGE, view.getMap().getMapStatus().target);

        tap(map.findViewById(R.id.btn_menu));
        MapViewActivityTest.drawFrames(map);
        assertTrue(((DrawerLayout) map.findViewById(R.id.drawer_layout)).isDrawerOpen(map.findViewById(R.id.nav_view)));
        tap(map.findViewById(R.id.menu_my_information));
        // For the rider storeRider saved, my information leads to AuthenticationActivity.
        assertStarted(AuthenticationActivity.class, awaitStarted(map));
        tap(map.findViewById(R.id.menu_lock));
        // The lock menu goes through the same progress dialog and confirm as the lock pill.
        BackendRule.await(() -> ShadowDialog.getLatestDialog() != map.progressDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertStarted(BindBikeLockActivity.class, shadowOf(map).getNextStartedActivity());
    }
}

/*
 * Robolectric tests for the main map screen, plus static helpers that other screen tests in this
 * package reuse. The helpers store a logged-in rider through BackendRule and OrderApi, and open
 * screens with Robolectric controllers kept in the static OPEN list. They also route started
 * intents back to open screens, and read markers and texts through MapProbe and the view tree.
 * Tests seed backend state, such as an open ride, an unpaid trip or an uploaded portrait, by
 * posting to BackendRule's url before the map opens. They then poll with BackendRule.await for the
 * asynchronous replies. closeAll must run after every test, because OPEN is static and would
 * otherwise keep one test's screens alive into the next.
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
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapProbe;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.welrotec.bms.R;
import com.welrotec.bms.model.PaymentInfo;
import com.welrotec.bms.model.SchoolInfo;
import com.welrotec.bms.model.User;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.util.BluetoothUtil;
import com.welrotec.bms.util.OrderApi;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main map, and an unfinished trade taken up when the map opens. */
@RunWith(RobolectricTestRunner.class)
public class MapViewActivityTest {
    /** The rider's position (bms.location's default) and seed places around it. */
    static final LatLng RIDER = new LatLng(31.2685, 120.7312);
    /**
     * LatLng takes latitude first. The backend's gps_point strings below put longitude first.
     */
    static final LatLng NORTH_GATE = new LatLng(31.2687, 120.7314);
    static final LatLng LIBRARY = new LatLng(31.2672, 120.7330);
    static final LatLng DORMITORY = new LatLng(31.2700, 120.7295);
    static final LatLng MAIN_GATE = new LatLng(31.2760, 120.7418);
    static final LatLng SPORTS_HALL = new LatLng(31.2772, 120.7435);
    static final LatLng JINJI_COLLEGE = new LatLng(31.2765, 120.7420);
    /** Bluetooth bikes parked a few metres from North Gate, Library and Main Gate. */
    static final LatLng NORTH_GATE_BIKE = new LatLng(31.2688, 120.7315);
    static final LatLng LIBRARY_BIKE = new LatLng(31.2673, 120.7331);
    static final LatLng MAIN_GATE_BIKE = new LatLng(31.2760, 120.7416);

    /**
     * Holds the controllers of every screen built through open, in opening order. deliver searches
     * it front to back, and closeAll destroys it back to front and then empties it.
     */
    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    /**
     * Each test gets a fresh backend from this rule, and the static helpers take it as a parameter
     * because they have no instance of their own.
     */
    @Rule
    public final BackendRule backend = new BackendRule();

    /** A logged-in rider stored on the phone, as after login. */
    static JSONObject storeRider(BackendRule backend) {
        // The backend creates the rider record, and login issues the token that is saved below as
        // remember_token, so the app's requests go out as this rider. The returned JSONObject lets
        // tests change the rider's record, as rentPasswordBike does.
        JSONObject rider = backend.state().addUser("13800000009");
        User user = new User();
        user.id = rider.getString("id");
        user.phone = rider.getString("phone");
        user.deposit = rider.getString("deposit");
        user.certification = rider.getIntValue("certification");
        user.remember_token = backend.state().login(rider);
        // Writes the user into the app's own storage, the same place the app later reads through
        // OrderApi.getUser.
        new OrderApi(RuntimeEnvironment.getApplication()).saveUser(user);
        return rider;
    }

    /** The map screen with location allowed, as the system starts it. */
    /** Location is switched off on the phone; returns its manager, to switch it on again. */
    static LocationManager locationOff() {
        // The manager is returned so a test can switch location back on through its shadow before
        // delivering a settings result.
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        return location;
    }

    /** The location client a map screen is running now. */
    static LocationClient locationClientOf(Activity map) throws ReflectiveOperationException {
        // getDeclaredField searches only the runtime class, not its superclasses, and throws
        // NoSuchFieldException if the field is renamed. The reflective read is the only way to
        // reach the client the screen holds privately.
        Field field = map.getClass().getDeclaredField("locationClient");
        field.setAccessible(true);
        return (LocationClient) field.get(map);
    }

    static MapViewActivity openMap() {
        // Both location permissions are granted before the screen is created, so its startup
        // locates instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // A null intent starts the map the way the launcher would, with no extras.
        MapViewActivity map = open(MapViewActivity.class, null);
        // The map ignores taps while its first request shows the progress dialog.
        BackendRule.awaitEarlierCalls();
        // Returned once the earlier backend calls have settled, so taps in the test are not
        // swallowed.
        return map;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup drives the screen through create, start and resume until it is visible, so views
        // can be found and clicked right away.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Registering the controller lets deliver find this screen and lets closeAll destroy it
        // after the test.
        OPEN.add(controller);
        return controller.get();
    }

    /** An intent the app starts, handed to the open screen it names (as FLAG_ACTIVITY_CLEAR_TOP does). */
    static void deliver(Intent intent) {
        // Screens are matched by class name only, so the first one opened of that class receives
        // the intent. The intent must carry an explicit component.
        for (ActivityController<?> c : OPEN) {
            if (c.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                // newIntent calls onNewIntent on the existing instance, as a cleared-top start
                // would reach the screen already in the stack.
                c.newIntent(intent);
                return;
            }
        }
        // Fails the test when no open screen matches, rather than silently dropping the intent.
        throw new AssertionError("not open: " + intent);
    }

    /** The shown list rows' texts of one view, top down. */
    static List<String> rows(ListView list, int id) {
        // Running the main looper applies pending adapter and layout work, so the children read
        // below are current.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        // Only children that are laid out are read, not the whole adapter. Rows without a view of
        // the given id are skipped, which is why four entries can yield two names.
        for (int i = 0; i < list.getChildCount(); i++) {
            View text = list.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.add(((TextView) text).getText().toString());
            }
        }
        return texts;
    }

    /** Ends the screens a test opened, so none outlives it (the map keeps a static handle). */
    @After
    public void closeScreens() {
        closeAll();
    }

    static void closeAll() {
        // Screens are closed newest first, each through pause, stop and destroy. For example, a
        // search screen opened over the map ends before the map does.
        for (int i = OPEN.size() - 1; i >= 0; i--) {
            OPEN.get(i).pause().stop().destroy();
        }
        // Clearing the list keeps the next test from touching controllers that are already
        // destroyed.
        OPEN.clear();
    }

    static MapView mapOf(Activity screen) {
        // MapProbe digs the MapView out of the frame the screen keeps in main_part.
        return MapProbe.mapIn((FrameLayout) screen.findViewById(R.id.main_part));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static Intent awaitStarted(Activity screen) {
        // peek waits without consuming the start, and get then consumes it, so a second call waits
        // for the following start.
        BackendRule.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    static void assertStarted(Class<?> expected, Intent started) {
        assertEquals(expected.getName(), started.getComponent().getClassName());
    }

    /** Frames drawn while the looper runs, as the screen refreshes (the drawer slides in them). */
    static void drawFrames(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // The bitmap matches the decor view's size, so each draw covers the whole window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Thirty rounds of 20 ms give 600 ms of looper time, with every frame drawn so the
        // drawer's slide animation advances.
        for (int i = 0; i < 30; i++) {
            root.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void mapShowsSitesSchoolsAndBluetoothBikesAroundTheRider() {
        storeRider(backend);
        MapViewActivity map = openMap();
        MapView view = mapOf(map);

        // Sites near the rider, and Bluetooth bikes by North Gate, Library and Main Gate.
        BackendRule.await(() -> MapProbe.markers(view).size() == 8);
        assertTrue(MapProbe.markers(view).containsAll(Arrays.asList(NORTH_GATE, LIBRARY, DORMITORY, MAIN_GATE,
                SPORTS_HALL)));
        // The first fix centres the map on the rider at zoom 17.
        assertEquals(RIDER, view.getMap().getMapStatus().target);
        assertEquals(17f, view.getMap().getMapStatus().zoom, 0f);
        // A tap on a site marker fills the shared site panel, and the next tap replaces its name.
        MapProbe.tap(view, DORMITORY);
        assertEquals("Dormitory 3", text(view, R.id.bike_site_name));
        MapProbe.tap(view, NORTH_GATE);
        assertEquals("North Gate", text(view, R.id.bike_site_name));

        // Zoomed out, the schools replace the sites; the Bluetooth bikes stay.
        map.findViewById(R.id.btn_zoom_out).performClick();
        // One zoom-out step takes 17 to 16, the level at which schools replace sites.
        assertEquals(16f, view.getMap().getMapStatus().zoom, 0f);
        // At 16 the markers are exactly the three bikes, the rider's own position and the one
        // school, compared in this order.
        assertEquals(Arrays.asList(NORTH_GATE_BIKE, RIDER, LIBRARY_BIKE, JINJI_COLLEGE, MAIN_GATE_BIKE),
                MapProbe.markers(view));
        MapProbe.tap(view, JINJI_COLLEGE);
        assertEquals("Jinji Lake College", text(view, R.id.school_area_name));
        // The panel formats the school's site count, here 2, into the string resource.
        assertEquals(map.getString(R.string.str_panel_bike_site_number, 2), text(view, R.id.bike_site_number));
        view.findViewById(R.id.to_school_detail_view).performClick();
        Intent detail = shadowOf(map).getNextStartedActivity();
        assertStarted(SchoolDetailActivity.class, detail);
        // The detail screen receives the tapped school as a serialized SchoolInfo with id 2.
        assertEquals(2, ((SchoolInfo) detail.getSerializableExtra("school_info")).id);

        MapProbe.tap(view, JINJI_COLLEGE);
        // Switching to site mode centres the map on the school and reloads sites. The await holds
        // until the school marker has gone.
        view.findViewById(R.id.to_bike_site_mode).performClick();
        BackendRule.await(() -> !MapProbe.markers(view).contains(JINJI_COLLEGE));
        assertEquals(JINJI_COLLEGE, view.getMap().getMapStatus().target);
        assertTrue(MapProbe.markers(view).containsAll(Arrays.asList(MAIN_GATE, SPORTS_HALL)));

        // Zoom in, then the locate button brings the map back to the rider at that zoom.
        map.findViewById(R.id.btn_zoom_in).performClick();
        // Locating moves the target back to the rider but keeps the zoom reached by zooming in,
        // here 18.
        map.findViewById(R.id.btn_location).performClick();
        assertEquals(RIDER, view.getMap().getMapStatus().target);
        assertEquals(18f, view.getMap().getMapStatus().zoom, 0f);
    }

    @Test
    public void withLocationOffTheSettingsOpenOnceAndTheMapLocatesOnReturn() {
        storeRider(backend);
        LocationManager location = locationOff();
        MapViewActivity map = openMap();
        // Confirming the location-off dialog sends the rider to the system location settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();

        ShadowActivity.IntentForResult settings = shadowOf(map).getNextStartedActivityForResult();
        // The settings screen is started for result with request code 2, so returning from it
        // reaches onActivityResult.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(2, settings.requestCode);
        // A new-task start would answer the request at once, cancelled, while the settings show.
        assertEquals(0, settings.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // startActivityForResult also records a plain start. Consuming that record leaves none
        // behind, which shows the settings were started only once.
        shadowOf(map).getNextStartedActivity();
        assertNull(shadowOf(map).getNextStartedActivity());

        // Location is re-enabled before the cancelled result arrives. The map still locates,
        // because the settings screen answers with RESULT_CANCELED and the map is expected to
        // locate on return anyway.
        shadowOf(location).setLocationEnabled(true);
        shadowOf(map).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        MapView view = mapOf(map);
        // Eight markers show that the fix arrived and the nearby sites loaded after the return.
        BackendRule.await(() -> MapProbe.markers(view).size() == 8);
        assertEquals(RIDER, view.getMap().getMapStatus().target);
    }

    @Test
    public void returningFromTheLocationSettingsOpensAnUnpaidTripsSettlementOnce() throws IOException {
        JSONObject rider = storeRider(backend);
        String tradeNo = returnedUnpaidTrip(rider);
        LocationManager location = locationOff();
        MapViewActivity map = openMap();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(map).getNextStartedActivityForResult();
        // Drops the plain start record of the settings intent, so only starts made after the
        // return remain.
        shadowOf(map).getNextStartedActivity();

        shadowOf(location).setLocationEnabled(true);
        shadowOf(map).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // The unpaid trip seeded above opens its settlement once location is back.
        assertStarted(RouteSettlementActivity.class, awaitStarted(map));
        // Any second settlement would have been asked for by now.
        BackendRule.awaitEarlierCalls();
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void locationButtonBeforeAnyFixLeavesTheMapAsItIs() {
        // Location not yet allowed: no fix has come in.
        MapViewActivity map = open(MapViewActivity.class, null);
        // Opened without openMap, so no permission is granted and no fix ever arrives.
        MapView view = mapOf(map);
        LatLng before = view.getMap().getMapStatus().target;
        map.findViewById(R.id.btn_location).performClick();
        assertEquals(before, view.getMap().getMapStatus().target);
        // The locate click neither moves the map nor finishes the screen.
        assertFalse(map.isFinishing());
    }

    @Test
    public void locatingAgainStopsTheEarlierLocationClient() throws ReflectiveOperationException {
        storeRider(backend);
        MapViewActivity map = openMap();
        LocationClient first = locationClientOf(map);
        // Simulates a second grant of both permissions, with 0 being
        // PackageManager.PERMISSION_GRANTED. The screen then creates a new client, and the old one
        // must be stopped rather than left running beside it.
        map.onRequestPermissionsResult(10001, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0, 0});
        assertTrue(locationClientOf(map).isStarted());
        assertFalse(first.isStarted());
    }

    @Test
    public void siteAndSchoolWithoutAPositionLeaveTheOthersPaired() {
        storeRider(backend);
        MapViewActivity map = openMap();
        MapView view = mapOf(map);
        BackendRule.await(() -> MapProbe.markers(view).size() == 8);
        // The schools only show at zoom 16, so the runnable zooms out one step.
        tapsStayPairedPastAnEntryWithoutAPlace(map, view, () -> map.findViewById(R.id.btn_zoom_out).performClick());
    }

    /**
     * A site list and then a school list whose first entry has no place: a tap on the second
     * entry's marker shows that entry. showSchools brings the schools into view.
     */
    static void tapsStayPairedPastAnEntryWithoutAPlace(BaseActivity map, MapView view, Runnable showSchools) {
        // The same point as the gps_point string "120.73,31.268", which gives longitude before
        // latitude.
        LatLng here = new LatLng(31.268, 120.73);
        // The site list is fed straight into onResult, bypassing the network. Its first entry has
        // an empty gps_point and so cannot be placed.
        map.onResult("{\"success\":true,\"result\":[{\"name\":\"Nowhere\",\"gps_point\":\"\"},"
                + "{\"name\":\"Here\",\"type\":1,\"gps_point\":\"120.73,31.268\"}]}", 10014);
        MapProbe.tap(view, here);
        // The tapped marker must show the second entry, "Here", not the placeless "Nowhere" listed
        // before it.
        assertEquals("Here", text(view, R.id.bike_site_name));

        // Here the first school's gps_point is "x", which does not parse as a position.
        map.onResult("{\"success\":true,\"result\":[{\"id\":8,\"name\":\"Nowhere\",\"gps_point\":\"x\"},"
                + "{\"id\":9,\"name\":\"Here College\",\"gps_point\":\"120.73,31.268\"}]}", 10013);
        showSchools.run();
        MapProbe.tap(view, here);
        assertEquals("Here College", text(view, R.id.school_area_name));
    }

    @Test
    public void drawerOpensEachOfTheRidersScreens() throws IOException {
        // The rider's portrait is a picture on the backend.
        storeRider(backend);
        // The portrait is uploaded straight to the backend, and the returned imgUrl is saved on
        // the stored user. The drawer then has a remote picture to fetch.
        OrderApi store = new OrderApi(RuntimeEnvironment.getApplication());
        User user = store.getUser();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 48 by 48 PNG. The quality argument of 100 has no effect on lossless PNG.
        Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpURLConnection upload = (HttpURLConnection) new URL(backend.url() + "upload?name=me.png&owner=" + user.id)
                .openConnection();
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "image/png");
        upload.getOutputStream().write(png.toByteArray());
        user.headimg = JSONObject.parseObject(new String(upload.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONObject("result").getString("imgUrl");
        store.saveUser(user);

        MapViewActivity map = openMap();
        map.findViewById(R.id.btn_menu).performClick();
        // Frames are drawn so the drawer's opening slide finishes before its state is checked.
        drawFrames(map);
        ImageView head = map.findViewById(R.id.head_iv);
        // Waits until the portrait has been fetched and shown as a rounded drawable.
        BackendRule.await(() -> head.getDrawable() instanceof RoundedBitmapDrawable);
        // The fetched portrait is also cached to a local file, whose path the app keeps in its
        // storage.
        assertTrue(new File(store.getString("user_head_portrait_pic_local_file_path")).length() > 0);
        assertTrue(((DrawerLayout) map.findViewById(R.id.drawer_layout)).isDrawerOpen(map.findViewById(R.id.nav_view)));
        assertEquals("13800000009", text(map.findViewById(R.id.nav_view), R.id.nav_top_mobile_phone));

        // awaitStarted consumes each start, so every menu click below is checked against its own
        // screen.
        map.findViewById(R.id.menu_my_information).performClick();
        assertStarted(MyInformationActivity.class, awaitStarted(map));
        map.findViewById(R.id.menu_wallet).performClick();
        assertStarted(MyWalletActivity.class, awaitStarted(map));
        map.findViewById(R.id.menu_trips).performClick();
        assertStarted(MyTripsActivity.class, awaitStarted(map));
        map.findViewById(R.id.menu_guide).performClick();
        Intent guide = awaitStarted(map);
        assertStarted(GuideActivity.class, guide);
        // The guide screen receives the FAQ text as an extra, which includes this question.
        assertTrue(guide.getStringExtra("faqInfo").contains("How do I rent a bike?"));
        map.findViewById(R.id.menu_about_us).performClick();
        assertStarted(AboutUsActivity.class, awaitStarted(map));

        // No lock is bound to this rider: the bind prompt leads to binding one.
        map.findViewById(R.id.menu_lock).performClick();
        // The latest dialog is first the progress dialog of the lock query. Waiting until it is
        // replaced yields the bind prompt.
        BackendRule.await(() -> ShadowDialog.getLatestDialog() != map.progressDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertStarted(BindBikeLockActivity.class, shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void withoutAStoredRiderTheDrawerLeadsToLoginAndBackTwiceExits() {
        // No rider is stored here, so the drawer entries lead to login.
        MapViewActivity map = openMap();
        map.findViewById(R.id.menu_wallet).performClick();
        assertStarted(LoginActivity.class, shadowOf(map).getNextStartedActivity());

        // The first back press only shows the exit hint and leaves the screen running, and a
        // second press finishes it.
        map.onBackPressed();
        String exitHint = map.getString(R.string.str_prompt_back_key_exit);
        BackendRule.await(() -> exitHint.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(map.isFinishing());
        map.onBackPressed();
        assertTrue(map.isFinishing());

        MapViewActivity again = openMap();
        assertEquals(again.getString(R.string.str_click_to_login), text(again.findViewById(R.id.nav_view), R.id.nav_top_account));
        again.findViewById(R.id.nav_top_account).performClick();
        assertStarted(LoginActivity.class, shadowOf(again).getNextStartedActivity());
        // Opening login from the drawer header also finishes the map.
        assertTrue(again.isFinishing());
    }

    @Test
    public void rideLeftOpenIsTakenUpWhenTheMapOpens() throws IOException {
        // The ride is opened on the backend before the map starts, so the map finds it already
        // running.
        String tradeNo = rentPasswordBike(storeRider(backend));
        MapViewActivity map = openMap();

        Intent ride = awaitStarted(map);
        assertStarted(UsingBikeActivity.class, ride);
        // The riding screen is told status 5 and the trade number of the open ride.
        assertEquals(5, ride.getIntExtra("clickItemStatus", 0));
        assertEquals(tradeNo, ride.getStringExtra("out_trade_no"));
        // Once: later fixes do not open it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void unpaidTripOpensItsSettlementWhenTheMapOpens() throws IOException {
        JSONObject rider = storeRider(backend);
        String tradeNo = returnedUnpaidTrip(rider);
        MapViewActivity map = openMap();

        Intent settlement = awaitStarted(map);
        assertStarted(RouteSettlementActivity.class, settlement);
        assertEquals(tradeNo, ((PaymentInfo) settlement.getSerializableExtra("paymentInfo")).out_trade_no);
    }

    @Test
    public void bluetoothTradeStoredWhileOfflineIsNoticed() {
        storeRider(backend);
        // A Bluetooth trade number is left in storage, as if a trade had been made offline.
        new OrderApi(RuntimeEnvironment.getApplication()).putString(BluetoothUtil.bikeTradeNumKey, "T1");
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself as offline when the map opens.
        shadowOf(network).setActiveNetworkInfo(null);
        openMap();

        // The notice is the latest dialog, and its prompt text includes the unfinished Bluetooth
        // trade message.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertTrue(text(notice.getWindow().getDecorView(), R.id.prompt_str_part).contains(
                RuntimeEnvironment.getApplication().getString(R.string.str_notfinish_bletrade)));
    }

    /** A password-lock bike rented by the rider through the backend: the ride starts at once. */
    private String rentPasswordBike(JSONObject rider) throws IOException {
        // Certification 3 and a deposit of "99" are set on the rider record before rent/start, so
        // the rent call succeeds and the ride starts at once.
        rider.put("certification", 3);
        rider.put("deposit", "99");
        JSONObject rent = post("rent/start", "user_id=" + rider.getString("id") + "&code=200001");
        return rent.getJSONObject("result").getString("out_trade_no");
    }

    /** A password bike rented and returned near its site, its trip left unpaid; gives its trade number. */
    private String returnedUnpaidTrip(JSONObject rider) throws IOException {
        String tradeNo = rentPasswordBike(rider);
        // The bike is returned at longitude 120.7314, latitude 31.2687, which is North Gate, so
        // the trip ends near its site but stays unpaid.
        post("rent/return", "user_id=" + rider.getString("id") + "&out_trade_no=" + tradeNo + "&ll=120.7314,31.2687");
        return tradeNo;
    }

    private JSONObject post(String path, String form) throws IOException {
        // The form is posted over a plain HttpURLConnection, and setDoOutput turns the request
        // into a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        JSONObject reply = JSONObject.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // A reply without success fails the test, with the whole reply as the message.
        assertTrue(reply.toString(), reply.getBooleanValue("success"));
        return reply;
    }
}

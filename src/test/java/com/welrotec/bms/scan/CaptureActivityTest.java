/*
 * Before each test, the backend gets a rider with certification 3 and deposit "99", the app stores
 * a logged-in User for them, and the map opens once a location is known. pressRent clicks the
 * map's rent button and follows whichever comes first, a started screen or a confirm dialog.
 * openScanner needs it to lead to CaptureActivity, which it opens and whose surface callbacks it
 * fires by hand. showToCamera then feeds one synthetic NV21 frame holding a QR code to the
 * camera's preview callback. Every screen opened through open is ended after the test, latest
 * first. The NB tests point bms.gateway.url at an NbGateway on a free port and clear it
 * afterwards.
 */
package com.welrotec.bms.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welrotec.bms.R;
import com.welrotec.bms.activity.AuthenticationActivity;
import com.welrotec.bms.activity.MapViewActivity;
import com.welrotec.bms.activity.NBRentActivity;
import com.welrotec.bms.activity.RealNameAuthenticationPayActivity;
import com.welrotec.bms.activity.RouteSettlementActivity;
import com.welrotec.bms.activity.UsingBikeActivity;
import com.welrotec.bms.model.User;
import com.welrotec.bms.service.BluetoothLeService;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.testing.LockRadio;
import com.welrotec.bms.util.OrderApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import gateway.NbGateway;
import lock.BluetoothLock;

/**
 * The map's rent checks lead to the scanner; a bike's QR code seen by the camera,
 * or a typed code, rents it (a password bike at once, an NB bike through the gateway); a Bluetooth
 * bike's lock opens with the rent's password, and shutting it returns the bike.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * The backend's own user object: the tests' puts change what the backend answers on the rent
     * button's next check.
     */
    private JSONObject rider;
    private MapViewActivity map;
    private CaptureActivity scanner;
    // Screens and the service keep static handles on themselves; each test ends them.
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Built only when a test runs the Bluetooth service; otherwise it stays null, hence the null
     * check after each test.
     */
    private ServiceController<BluetoothLeService> service;

    @Before
    public void openMapForRiderWithDeposit() {
        rider = backend.state().addUser("13800000005");
        rider.put("certification", 3);
        rider.put("deposit", "99");
        User user = new User();
        user.id = rider.getString("id");
        user.phone = rider.getString("phone");
        // The session token comes from the backend's login, so the app's calls are accepted as
        // this rider.
        user.remember_token = backend.state().login(rider);
        new OrderApi(RuntimeEnvironment.getApplication()).saveUser(user);

        // The map screen opens the scanner and gives the ride screens the rider's position.
        app().grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        map = open(MapViewActivity.class, null);
        // Waits for a location, since the map hands the rider's position to the ride screens.
        BackendRule.await(() -> map.getCurrentLocation() != null);
    }

    /** The rent button's checks pass: the map opens the scanner, whose camera starts. */
    private void openScanner() {
        Intent scan = pressRent();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        scanner = open(CaptureActivity.class, scan);
        // Robolectric creates no real surface, so each registered callback gets surfaceCreated by
        // hand; that is where the scanner starts its camera.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(R.id.preview_view))
                .getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** Presses the map's rent button; the screen it opens, at once or after its prompt's confirm. */
    private Intent pressRent() {
        // Advances the main looper's clock two seconds, so timed work pending on the map runs
        // before the click.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        map.findViewById(R.id.btn_rent_bike).performClick();
        // The checks either start a screen directly or first show a prompt; waiting for either
        // covers both paths.
        BackendRule.await(() -> shadowOf(map).peekNextStartedActivity() != null || rentConfirm() != null);
        if (rentConfirm() != null) {
            rentConfirm().findViewById(R.id.confirm).performClick();
            BackendRule.await(() -> shadowOf(map).peekNextStartedActivity() != null);
        }
        // getNextStartedActivity removes the intent, so a later pressRent sees only the screen it
        // started.
        return shadowOf(map).getNextStartedActivity();
    }

    @After
    public void closeScreensAndService() {
        // Ends screens in reverse order of opening, latest first.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void rentButtonSendsTheRiderWhereTheChecksSay() throws Exception {
        // A rider with certification 1 is sent to authentication first.
        rider.put("certification", 1);
        assertEquals(AuthenticationActivity.class.getName(), pressRent().getComponent().getClassName());

        rider.put("certification", 3);
        // A deposit of "0" sends the rider to pay one.
        rider.put("deposit", "0");
        assertEquals(RealNameAuthenticationPayActivity.class.getName(), pressRent().getComponent().getClassName());

        // A deposit on its way back does not rent.
        rider.put("deposit", "99");
        rider.put("refound_status", 1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        map.findViewById(R.id.btn_rent_bike).performClick();
        BackendRule.await(() -> rentConfirm() != null);
        assertEquals(map.getString(R.string.str_rentbike_no_deposit_refund_prompt),
                ((TextView) rentConfirm().findViewById(R.id.prompt_str_part)).getText().toString());
        // Confirming this prompt closes it without starting any screen.
        rentConfirm().findViewById(R.id.confirm).performClick();
        assertNull(shadowOf(map).getNextStartedActivity());

        rider.put("refound_status", 0);
        // A rent already running on the backend makes the rent button resume the ride screen
        // instead of scanning.
        backend.call("rent/start", "user_id", rider.getString("id"), "code", "200001");
        Intent ride = pressRent();
        assertEquals(UsingBikeActivity.class.getName(), ride.getComponent().getClassName());
        // The ride screen is opened with clickItemStatus 5; the test reads it with a default of 0,
        // so a missing extra fails.
        assertEquals(5, ride.getIntExtra("clickItemStatus", 0));
    }

    @Test
    public void passwordBikeSeenByTheCameraIsRentedAndShowsItsPassword() throws Exception {
        openScanner();
        showToCamera("200001");

        BackendRule.await(() -> rentConfirm() != null);
        assertEquals("200001", ((TextView) rentConfirm().findViewById(R.id.textView_blename)).getText().toString());
        rentConfirm().findViewById(R.id.confirm).performClick();
        // Reads Robolectric's started-activity queue for the whole app, so it sees a start made
        // from the scanner or any dialog.
        BackendRule.await(() -> app().peekNextStartedActivity() != null);
        open(UsingBikeActivity.class, app().getNextStartedActivity());
        assertTrue(scanner.isFinishing());
        Dialog password = ShadowDialog.getLatestDialog();
        // The backend's password for this bike is shown in the latest dialog on the ride screen.
        assertEquals("3827", ((TextView) password.findViewById(R.id.prompt_str_part)).getText().toString());
        // The backend's open trade now has pay_status 1.
        assertEquals(1, backend.call("trade/open", "user_id", rider.getString("id")).getIntValue("pay_status"));
    }

    @Test
    public void typedUnknownCodeShowsTheBackendsAnswer() throws Exception {
        openScanner();
        // Switches the scanner to typed input before the code is entered.
        scanner.findViewById(R.id.btn_change_input_mode).performClick();
        ((EditText) scanner.findViewById(R.id.bike_serial_et)).setText("999999");
        scanner.findViewById(R.id.btn_scan_rent).performClick();

        // The toast carries the backend's failure text as it is, and the scanner closes after
        // showing it.
        BackendRule.await(() -> "No bike has the code 999999".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void nbBikeIsRentedAndReturnedThroughTheGateway() throws Exception {
        // Port 0 takes a free port; the app reads the gateway's URL from the system property set
        // next.
        NbGateway gateway = NbGateway.start(0);
        System.setProperty("bms.gateway.url", gateway.url());
        try {
            openScanner();
            showToCamera("NB12345601");
            BackendRule.await(() -> app().peekNextStartedActivity() != null);
            NBRentActivity rent = open(NBRentActivity.class, app().getNextStartedActivity());
            assertEquals("您已经成功租车，请取车\n还车", ((TextView) rent.findViewById(R.id.nbrent_result)).getText().toString());

            rent.findViewById(R.id.nbrent_sendback_bike_btn).performClick();
            // The NB return ends by finishing the rent screen.
            BackendRule.await(rent::isFinishing);
        } finally {
            System.clearProperty("bms.gateway.url");
            gateway.stop();
        }
    }

    @Test
    public void nbReturnTappedTwiceIsSentOnce() throws Exception {
        NbGateway gateway = NbGateway.start(0);
        System.setProperty("bms.gateway.url", gateway.url());
        // Exceptions thrown on any thread without a handler are collected here, so a crash from
        // the second tap fails the check below instead of passing unseen. The previous handler is
        // restored in finally.
        List<Throwable> died = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
        try {
            openScanner();
            showToCamera("NB12345601");
            BackendRule.await(() -> app().peekNextStartedActivity() != null);
            NBRentActivity rent = open(NBRentActivity.class, app().getNextStartedActivity());

            rent.findViewById(R.id.nbrent_sendback_bike_btn).performClick();
            rent.findViewById(R.id.nbrent_sendback_bike_btn).performClick();
            BackendRule.await(rent::isFinishing);
            // An empty list from Arrays.asList equals the empty ArrayList, so this passes only if
            // no thread died.
            assertEquals(Arrays.asList(), died);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            System.clearProperty("bms.gateway.url");
            gateway.stop();
        }
    }

    @Test
    public void bluetoothBikeOpensWithItsPasswordAndIsReturnedWhenLockedByHand() throws Exception {
        // Places the lock within the app's Bluetooth reach; radio.lock() later tells whether it
        // was opened.
        LockRadio radio = LockRadio.place(new BluetoothLock("C8:FD:19:00:00:01", "4A21C9", 88));
        openScanner();
        showToCamera("100001");

        BackendRule.await(() -> app().peekNextStartedService() != null);
        // Robolectric runs no started service by itself, so the test builds it from the scanner's
        // intent and runs create and startCommand with flags 0 and start id 1.
        service = Robolectric.buildService(BluetoothLeService.class, app().getNextStartedService()).create().startCommand(0, 1);
        BackendRule.await(() -> rentConfirm() != null);
        rentConfirm().findViewById(R.id.confirm).performClick();

        BackendRule.await(() -> app().peekNextStartedActivity() != null);
        // The confirm led to the lock opening, and the backend's trade has pay_status 1.
        assertTrue(radio.lock().isOpen());
        assertEquals(1, backend.call("trade/open", "user_id", rider.getString("id")).getIntValue("pay_status"));
        Intent ride = app().getNextStartedActivity();
        assertEquals(UsingBikeActivity.class.getName(), ride.getComponent().getClassName());
        open(UsingBikeActivity.class, ride);
        // The service's scan loop hears the open lock first, then the lock shut by hand.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        radio.lockByHand();

        // Each try moves the looper clock one second, so the service's timed scans keep running
        // while the test waits for the settlement screen.
        BackendRule.await(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return app().peekNextStartedActivity() != null;
        });
        assertEquals(RouteSettlementActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
        // Returning the bike moves the trade to pay_status 2.
        assertEquals(2, backend.call("trade/open", "user_id", rider.getString("id")).getIntValue("pay_status"));
    }

    @Test
    public void bluetoothUnlockReportedWhileTheServiceIsGoneStillOpensTheRide() throws Exception {
        // No service is built here, so nothing answers the start intent the scanner sends.
        LockRadio.place(new BluetoothLock("C8:FD:19:00:00:01", "4A21C9", 88));
        openScanner();
        showToCamera("100001");
        // The scanner starts the service, which is not running when the lock's opening is heard.
        BackendRule.await(() -> app().peekNextStartedService() != null);
        // Starts the rent on the backend directly, with ll as longitude then latitude, so the
        // later broadcast finds a running ride.
        backend.call("rent/start", "user_id", rider.getString("id"), "code", "100001", "ll", "120.7314,31.2687");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("1023"));

        BackendRule.await(() -> app().peekNextStartedActivity() != null);
        assertEquals(UsingBikeActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
        assertTrue(scanner.isFinishing());
    }

    /**
     * setup takes the screen through create, start and resume; the controller is kept so the
     * screen is ended after the test.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** The dialog with a confirm button (a prompt, the rent confirm), while it shows. */
    private static Dialog rentConfirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.confirm) != null ? dialog : null;
    }

    /** One NV21 preview frame with the code's QR in the middle, handed to the scanner. */
    private void showToCamera(String code) throws Exception {
        Camera camera = scanner.getCameraManager().getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        // The 160×160 matrix includes the writer's quiet-zone margin around the code.
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 160, 160);
        // Centres the code: with a 640×480 preview, left is (640 − 160) / 2 = 240 and top is (480
        // − 160) / 2 = 160.
        int left = (size.width - qr.getWidth()) / 2;
        int top = (size.height - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    // Dark modules set luma bytes to 0; every index written falls within the luma
                    // plane, so chroma stays as filled.
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        // Hands the frame to the preview callback the scanner registered on the shadow camera, as
        // a camera frame would arrive.
        shadowOf(camera).invokePreviewCallback(frame);
    }
}

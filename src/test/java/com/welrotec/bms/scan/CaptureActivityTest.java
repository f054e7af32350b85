package com.welrotec.bms.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welrotec.bms.R;
import com.welrotec.bms.activity.UsingBikeActivity;
import com.welrotec.bms.model.User;
import com.welrotec.bms.service.BluetoothLeService;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.testing.LockRadio;
import com.welrotec.bms.util.OrderApi;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

import lock.BluetoothLock;

/** Job 14-15: a bike's QR code seen by the camera rents it; a Bluetooth bike's lock opens. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private CaptureActivity scanner;

    @Before
    public void openScannerForRiderWithDeposit() {
        JSONObject rider = backend.state().addUser("13800000005");
        rider.put("certification", 3);
        rider.put("deposit", "99");
        User user = new User();
        user.id = rider.getString("id");
        user.phone = rider.getString("phone");
        user.remember_token = backend.state().login(rider);
        new OrderApi(RuntimeEnvironment.getApplication()).saveUser(user);

        scanner = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(R.id.preview_view))
                .getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @Test
    public void qrCodeInThePreviewBringsUpTheRentOfThatBike() throws Exception {
        showToCamera("200001");

        BackendRule.await(() -> rentConfirm() != null);
        assertEquals("200001", ((TextView) rentConfirm().findViewById(R.id.textView_blename)).getText().toString());
    }

    @Test
    public void bluetoothBikeIsRentedByOpeningItsLock() throws Exception {
        LockRadio radio = LockRadio.place(new BluetoothLock("C8:FD:19:00:00:01", "4A21C9", 88));
        showToCamera("100001");

        BackendRule.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(BluetoothLeService.class, started).create().startCommand(0, 1);

        BackendRule.await(() -> rentConfirm() != null);
        rentConfirm().findViewById(R.id.confirm).performClick();

        BackendRule.await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        assertTrue(radio.lock().isOpen());
        assertEquals(UsingBikeActivity.class.getName(),
                shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
    }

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
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 160, 160);
        int left = (size.width - qr.getWidth()) / 2;
        int top = (size.height - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }
}

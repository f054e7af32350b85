/*
 * Covers binding a lock with a photo from the in-app camera, and the camera's choice of preview
 * size. The first test runs form, example screen and CameraActivity in turn, feeding each result
 * back. Robolectric gives the preview no real surface, so surfaceCreated is driven by hand. It
 * then confirms and checks the backend's lock record, compares the served image bytes with the
 * saved file, and reads the locally stored bike. The second test offers the camera a single
 * preview size and checks a photo is still taken with it.
 */
package com.welrotec.bms.activity;

import static com.welrotec.bms.activity.AuthenticationActivityTest.answerExample;
import static com.welrotec.bms.activity.AuthenticationActivityTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.welrotec.bms.R;
import com.welrotec.bms.camera.activity.CameraActivity;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

/** A lock bound with its number, check code and a photo from the app's camera. */
@RunWith(RobolectricTestRunner.class)
public class BindBikeLockActivityTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void cameraPhotoIsSavedUploadedAndBoundWithTheLock() throws Exception {
        // Grants the shared permission array and reports external storage as mounted before the
        // form opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConstants.storageCameraPermissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JSONObject rider = backend.storeLoggedInRider("13800000031");
        BindBikeLockActivity bind = Robolectric.buildActivity(BindBikeLockActivity.class).setup().get();
        ((EditText) bind.findViewById(R.id.edit_lock_device_number_part)).setText("ab123");
        ((EditText) bind.findViewById(R.id.edit_lock_validate_number_part)).setText("456");

        // tap and answerExample come from AuthenticationActivityTest; here the example screen is
        // answered with its camera button.
        tap(bind.findViewById(R.id.bind_bike_add_btn));
        answerExample(bind, R.id.example_pic_camera_btn);
        Intent shoot = shadowOf(bind).getNextStartedActivityForResult().intent;
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shoot).setup().get();
        SurfaceView preview = camera.findViewById(R.id.camera_preview);
        SurfaceHolder holder = preview.getHolder();
        // Each registered callback gets surfaceCreated, as the platform would call it once the
        // surface exists, so the camera starts its preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The shutter must take the picture and finish the camera, whose result is then handed
        // back to the bind form.
        camera.findViewById(R.id.camera_shutter).performClick();
        assertTrue(camera.isFinishing());
        shadowOf(bind).receiveResult(shoot, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        View photo = bind.findViewById(R.id.bind_bike_image);
        BackendRule.await(() -> photo.getVisibility() == View.VISIBLE);

        tap(bind.findViewById(R.id.bind_bike_lock_btn_confirm));
        BackendRule.await(bind::isFinishing);
        // The lock is looked up as "AB123", the uppercase of the typed "ab123".
        JSONObject lock = backend.state().lock("AB123");
        assertEquals(rider.getString("id"), lock.getString("user_id"));
        // The URL the backend stored is fetched and must serve exactly the bytes of the file at
        // tempDir plus ".jpg", tying the upload to the camera's saved photo.
        try (InputStream served = new URL(lock.getString("bike_img")).openStream()) {
            assertArrayEquals(Files.readAllBytes(Paths.get(AppConstants.tempDir + ".jpg")), served.readAllBytes());
        }
        // The bike saved locally after binding carries the same uppercase name.
        assertEquals("AB123", new com.welrotec.bms.util.OrderApi(bind).getBike().ble_name);
    }

    @Test
    public void aCameraWithOnePreviewSizeTakesThePhoto() {
        // A probe camera limits the offered preview sizes to the single 640x480 entry before the
        // activity opens its camera; the last assert reads the preview size back from this same
        // Parameters object.
        Camera probe = Camera.open();
        Camera.Parameters offered = probe.getParameters();
        offered.set("preview-size-values", "640x480");
        probe.release();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        SurfaceView preview = camera.findViewById(R.id.camera_preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        camera.findViewById(R.id.camera_shutter).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // With only one size on offer, the chosen preview width is 640.
        assertEquals(640, offered.getPreviewSize().width);
    }
}

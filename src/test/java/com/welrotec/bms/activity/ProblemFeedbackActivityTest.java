/*
 * Exercises ProblemFeedbackActivity with a logged-in rider. Ticking category items turns the send
 * button on, and a photo from the album or camera is attached through an activity result the test
 * delivers by hand with receiveResult. Tapping the thumbnail opens PreviewActivity, built from the
 * intent the feedback screen started. Sending finishes the screen, and the test then reads the
 * entry from backend.state().feedback. Each step's intent is taken from the screen before its
 * reply is sent, so steps must run in this order.
 */
package com.welrotec.bms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.welrotec.bms.R;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.util.BitmapUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Problem feedback with categories, a description and a photo reaches the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProblemFeedbackActivityTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    /** Runs in the graphics mode the start command uses, where decoding the photo needs java.io opened. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void feedbackWithCategoryTextAndPhotoIsStoredAndTheScreenCloses() {
        backend.storeLoggedInRider("13800000011");
        ProblemFeedbackActivity feedback = Robolectric.buildActivity(ProblemFeedbackActivity.class).setup().get();
        View send = feedback.findViewById(R.id.str_btn_ti_jiao);
        // Send stays off until a category item is ticked.
        assertFalse(send.isEnabled());

        // Ticking and then unticking the same item turns send on and off again, so send follows
        // the current selection rather than any earlier tap.
        feedback.findViewById(R.id.image_damage).performClick();
        feedback.findViewById(R.id.sv_damage2).performClick();
        assertTrue(send.isEnabled());
        feedback.findViewById(R.id.sv_damage2).performClick();
        assertFalse(send.isEnabled());
        // These taps, made after the damage item was unticked, decide the stored categories
        // checked at the end, where damage is empty.
        feedback.findViewById(R.id.image_infraction4).performClick();
        feedback.findViewById(R.id.sv_damage9).performClick();
        feedback.findViewById(R.id.sv_damage11).performClick();
        ((EditText) feedback.findViewById(R.id.mEditTextMsg)).setText("Bell missing");

        feedback.findViewById(R.id.imaage_xiang).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.select_pic_from_album).performClick();
        Intent pick = shadowOf(feedback).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A blank 40 by 30 bitmap saved in the cache directory serves as the picked picture; its
        // file Uri is returned as the pick result.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bike.jpg");
        BitmapUtil.saveBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), picture);
        shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        View preview = feedback.findViewById(R.id.imaage_xiang2);
        // The thumbnail is not visible at once after the result, so the test waits for it.
        BackendRule.await(() -> preview.getVisibility() == View.VISIBLE);

        preview.performClick();
        Intent look = shadowOf(feedback).getNextStartedActivityForResult().intent;
        PreviewActivity previewScreen = Robolectric.buildActivity(PreviewActivity.class, look).setup().get();
        // The preview's back button finishes that screen without touching the attached photo.
        previewScreen.findViewById(R.id.gallery_back2).performClick();
        assertTrue(previewScreen.isFinishing());

        send.performClick();
        // The screen finishing is the sign that sending completed; index 0 is this test's only
        // entry.
        BackendRule.await(feedback::isFinishing);
        JSONObject stored = backend.state().feedback.get(0);
        assertEquals("举报违停, 不锁车", stored.getString("infraction"));
        assertEquals("", stored.getString("damage"));
        assertEquals("Bell missing", stored.getString("text"));
        // An img address under the backend's files/ path shows the photo was uploaded and its
        // address sent with the text.
        assertTrue(stored.getString("img").startsWith(backend.url() + "files/"));
    }

    @Test
    public void cameraPhotoDeletedInThePreviewIsNotSent() {
        backend.storeLoggedInRider("13800000012");
        // Granting camera and storage permissions up front lets the camera choice go straight to
        // the capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProblemFeedbackActivity feedback = Robolectric.buildActivity(ProblemFeedbackActivity.class).setup().get();

        feedback.findViewById(R.id.imaage_xiang).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.select_pic_from_camera).performClick();
        Intent camera = shadowOf(feedback).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test writes the picture to the EXTRA_OUTPUT location the screen chose, as a camera
        // app would, and replies with null data because the file already holds the result.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        BitmapUtil.saveBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), new File(output.getPath()));
        shadowOf(feedback).receiveResult(camera, Activity.RESULT_OK, null);
        View preview = feedback.findViewById(R.id.imaage_xiang2);
        BackendRule.await(() -> preview.getVisibility() == View.VISIBLE);
        View send = feedback.findViewById(R.id.str_btn_ti_jiao);
        assertTrue(send.isEnabled());

        preview.performClick();
        Intent look = shadowOf(feedback).getNextStartedActivityForResult().intent;
        PreviewActivity previewScreen = Robolectric.buildActivity(PreviewActivity.class, look).setup().get();
        previewScreen.findViewById(R.id.gallery_del).performClick();
        // The result code set by the preview's delete is forwarded to the feedback screen, which
        // then hides the thumbnail and, with no category ticked, disables send.
        shadowOf(feedback).receiveResult(look, shadowOf(previewScreen).getResultCode(), null);
        assertEquals(View.GONE, preview.getVisibility());
        assertFalse(send.isEnabled());
    }
}

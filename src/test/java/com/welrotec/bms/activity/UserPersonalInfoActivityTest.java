/*
 * Checks the personal-info screen in two tests. The first follows a camera portrait through crop
 * and upload to the shown image and the stored user. It then renames the rider in
 * ModifyNicknameActivity, where an empty name is refused and long input is cut. The second test
 * shows a certified rider's one-digit deposit. The tap, crop, text and portraitWidth helpers come
 * from the other activity tests.
 */
package com.welrotec.bms.activity;

import static com.welrotec.bms.activity.AuthenticationActivityTest.tap;
import static com.welrotec.bms.activity.MyInformationActivityTest.crop;
import static com.welrotec.bms.activity.MyInformationActivityTest.portraitWidth;
import static com.welrotec.bms.activity.MyInformationActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.welrotec.bms.R;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.model.User;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.util.BitmapUtil;
import com.welrotec.bms.util.OrderApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The older personal-info screen, started directly: a camera portrait and a new nickname. */
@RunWith(RobolectricTestRunner.class)
public class UserPersonalInfoActivityTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void cameraPortraitIsCroppedUploadedAndShownAndTheNicknameIsSaved() {
        // Camera and storage permissions and mounted storage let the camera path create and write
        // the photo file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConstants.storageCameraPermissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JSONObject rider = backend.storeLoggedInRider("13800000051");
        ActivityController<UserPersonalInfoActivity> controller = Robolectric.buildActivity(UserPersonalInfoActivity.class).setup();
        UserPersonalInfoActivity info = controller.get();
        assertEquals("13800000051", text(info, R.id.user_personal_mobile_phone));

        tap(info.findViewById(R.id.user_personal_1));
        ShadowDialog.getLatestDialog().findViewById(R.id.select_pic_from_camera).performClick();
        // Takes the camera intent instead of a real camera running, so the test itself must fill
        // the output file.
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes an 800 by 600 bitmap to the path the screen asked the camera to fill, so that a
        // photo is there when the result arrives.
        BitmapUtil.saveBitmap(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888), new File(photo.getPath()));
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        crop(info);
        // Waiting for width 600 rather than 800 shows that the cropped image, not the raw photo,
        // reached the view.
        BackendRule.await(() -> portraitWidth(info, R.id.user_personal_head_portrait) == 600);
        // The locally stored portrait matches the backend's, so the upload result was saved.
        assertEquals(rider.getString("headimg"), new OrderApi(info).getUser().headimg);

        tap(info.findViewById(R.id.user_personal_2));
        ModifyNicknameActivity rename = Robolectric.buildActivity(ModifyNicknameActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        EditText name = rename.findViewById(R.id.modify_nickname_editText);
        tap(rename.findViewById(R.id.modify_nickname_clear_btn));
        // Saving with the field cleared only shows the nickname prompt and leaves the screen open.
        tap(rename.findViewById(R.id.modify_nickname_save_btn));
        String empty = rename.getString(R.string.str_authentication_info_nickname_prompt);
        BackendRule.await(() -> empty.equals(ShadowToast.getTextOfLatestToast()));
        name.setText("Lightning Rider 7");
        // "Lightning Rider 7" has 17 characters and the field keeps the first 16, so the final "7"
        // is dropped.
        assertEquals("Lightning Rider ", name.getText().toString());
        name.setText("Lightning");
        tap(rename.findViewById(R.id.modify_nickname_save_btn));
        BackendRule.await(rename::isFinishing);
        assertEquals("Lightning", rider.getString("nickname"));

        // Pausing and resuming makes the info screen read the stored user again and show the new
        // name.
        controller.pause().resume();
        assertEquals("Lightning", text(info, R.id.user_personal_nickname));
    }

    @Test
    public void certifiedRiderWithAOneDigitDepositSeesIt() {
        // The screen reads the locally stored user, so certification and deposit are set both on
        // the backend and in local storage.
        backend.storeLoggedInRider("13800000052").put("deposit", "5");
        OrderApi store = new OrderApi(RuntimeEnvironment.getApplication());
        User saved = store.getUser();
        saved.certification = 3;
        saved.deposit = "5";
        store.saveUser(saved);
        UserPersonalInfoActivity info = Robolectric.buildActivity(UserPersonalInfoActivity.class).setup().get();
        // The one-digit deposit is expected through the same formatted string resource that the
        // screen uses.
        assertEquals(info.getString(R.string.str_deposit_money, "5"), text(info, R.id.user_personal_authentication_deposit_textview));
    }
}

/*
 * Robolectric tests for the lock card screen and the bind flow that comes before it, run against
 * BackendRule's state. newPhoto walks a screen through its example picture screen and gallery
 * result, returning a picture of the chosen width. It then waits for the upload toast and clears
 * the toast and started-screen records. bikePictureWidth reads the picture the app saved at
 * AppConstants.bikePicPath, so the chosen width tells which photo the app currently stores. The
 * second test binds a lock and finds it on the account and information screens. It then replaces
 * the photo and unbinds, checking the backend lock, the rider record and the stored user.
 */
package com.welrotec.bms.activity;

import static com.welrotec.bms.activity.AuthenticationActivityTest.answerExample;
import static com.welrotec.bms.activity.AuthenticationActivityTest.pickedPicture;
import static com.welrotec.bms.activity.AuthenticationActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welrotec.bms.R;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.util.BitmapUtil;
import com.welrotec.bms.util.OrderApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The bound lock on the account screen and its number card: a new photo, then unbinding. */
@RunWith(RobolectricTestRunner.class)
public class MyBikeNumberCardActivityTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    /** A bike photo from the gallery, through the example screen, uploaded by the screen. */
    private static void newPhoto(Activity screen, int button, int width) {
        // tap and answerExample come from the authentication tests. The example screen's album
        // button leads to the gallery request consumed below.
        tap(screen.findViewById(button));
        answerExample(screen, R.id.example_pic_album_btn);
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picked picture is width by width times 3/5 in integer division, so 40 gives 24 and
        // 60 gives 36.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, pickedPicture(width, width * 3 / 5));
        String uploaded = screen.getString(R.string.str_upload_bike_pic_success);
        BackendRule.await(() -> uploaded.equals(ShadowToast.getTextOfLatestToast()));
        // Resetting the toast and the started-screen records keeps later waits from matching this
        // upload's toast or intents.
        ShadowToast.reset();
        shadowOf(screen).clearNextStartedActivities();
    }

    /**
     * Gives 0 while no picture is saved or it cannot be read, so the awaits keep polling.
     */
    private static int bikePictureWidth() {
        Bitmap saved = BitmapUtil.loadBitmap(new File(AppConstants.bikePicPath));
        return saved == null ? 0 : saved.getWidth();
    }

    @Test
    public void cardOpenedWithoutABikeRefusesAPicture() {
        // The rider is logged in but has no lock bound, so the card has no bike to attach a
        // picture to.
        backend.storeLoggedInRider("13800000032");
        MyBikeNumberCardActivity card = Robolectric.buildActivity(MyBikeNumberCardActivity.class).setup().get();
        tap(card.findViewById(R.id.my_bike_add_btn));
        String prompt = card.getString(R.string.str_upload_bike_pic_bike_number_prompt);
        BackendRule.await(() -> prompt.equals(ShadowToast.getTextOfLatestToast()));
        // The refusal starts no screen, neither the example screen nor the gallery.
        assertNull(shadowOf(card).getNextStartedActivity());
    }

    @Test
    public void boundLockShowsOnItsScreensTakesANewPhotoAndIsUnbound() {
        // Storage and camera permissions are granted up front so the picture flow does not stop to
        // ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConstants.storageCameraPermissions);
        JSONObject rider = backend.storeLoggedInRider("13800000032");
        BindBikeLockActivity bind = Robolectric.buildActivity(BindBikeLockActivity.class).setup().get();
        ((EditText) bind.findViewById(R.id.edit_lock_device_number_part)).setText("CD789");
        ((EditText) bind.findViewById(R.id.edit_lock_validate_number_part)).setText("999");
        // The check code "999" is refused with this toast. The correct code "012" is entered next.
        tap(bind.findViewById(R.id.bind_bike_lock_btn_confirm));
        BackendRule.await(() -> "Wrong lock number or check code".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) bind.findViewById(R.id.edit_lock_validate_number_part)).setText("012");
        // A 40-wide photo is uploaded before confirming, so the bound lock has a picture to show
        // later.
        newPhoto(bind, R.id.bind_bike_add_btn, 40);
        tap(bind.findViewById(R.id.bind_bike_lock_btn_confirm));
        // Binding succeeds once the screen finishes itself.
        BackendRule.await(bind::isFinishing);

        AccountBindInfoActivity info = Robolectric.buildActivity(AccountBindInfoActivity.class).setup().get();
        TextView lockNumber = info.findViewById(R.id.account_lock_device_number_part);
        // The lock number is filled from a backend reply, so the test waits for it.
        BackendRule.await(() -> "CD789".equals(lockNumber.getText().toString()));
        assertTrue(((TextView) info.findViewById(R.id.account_bind_prompt_str_part)).getText().toString().contains("13800000032"));

        MyInformationActivity me = Robolectric.buildActivity(MyInformationActivity.class).setup().get();
        tap(me.findViewById(R.id.my_information_bike_card_part));
        // The card is built from the intent the information screen started, so it gets the same
        // extras the app passes.
        BackendRule.await(() -> shadowOf(me).peekNextStartedActivity() != null);
        MyBikeNumberCardActivity card = Robolectric.buildActivity(MyBikeNumberCardActivity.class,
                shadowOf(me).getNextStartedActivity()).setup().get();
        assertEquals("CD789", ((TextView) card.findViewById(R.id.card_numberTV)).getText().toString());
        // Width 40 shows the card saved the photo taken during binding.
        BackendRule.await(() -> bikePictureWidth() == 40);
        assertEquals(View.VISIBLE, card.findViewById(R.id.my_bike_image).getVisibility());

        // The backend's photo name is kept so the change after the re-upload can be detected.
        String boundPhoto = backend.state().lock("CD789").getString("bike_img");
        newPhoto(card, R.id.my_bike_reupload_pic_btn, 60);
        // The update button sends the new 60-wide photo to the lock record, and the saved picture
        // follows.
        tap(card.findViewById(R.id.my_lock_card_lock_update_btn));
        BackendRule.await(() -> bikePictureWidth() == 60);
        assertNotEquals(boundPhoto, backend.state().lock("CD789").getString("bike_img"));

        tap(card.findViewById(R.id.my_bike_btn_removeBind_lock));
        // The confirm-unbind label is on the dialog's cancel view, as the next assertion checks.
        TextView unbind = ShadowDialog.getLatestDialog().findViewById(R.id.cancel);
        assertEquals(card.getString(R.string.str_dialog_btn_confirm_removeBind), unbind.getText().toString());
        unbind.performClick();
        BackendRule.await(card::isFinishing);
        // Unbinding clears the lock's owner on the backend, the rider record's isBindBike, and the
        // stored user's flag.
        assertNull(backend.state().lock("CD789").getString("user_id"));
        assertFalse(rider.getBooleanValue("isBindBike"));
        assertFalse(new OrderApi(card).getUser().isBindBike);
    }
}

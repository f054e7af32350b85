/*
 * Drives the real-name authentication form under Robolectric, with BackendRule answering its
 * requests and holding the rider records the asserts read back. The static helpers are reused by
 * other screen tests: tap waits out the click pause before clicking, choose picks a row in a
 * spinner dialog, pickedPicture writes a bitmap to return from a gallery pick, and answerExample
 * completes the example-picture screen a form starts for result. Each test stores a logged-in
 * rider, builds the form, fills it and confirms. It then waits with BackendRule.await until the
 * form finishes and checks the rider JSON the backend changed, sometimes also building
 * AuthenticationResultActivity to read what it shows.
 */
package com.welrotec.bms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welrotec.bms.R;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.model.User;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.util.BitmapUtil;
import com.welrotec.bms.util.IdCardValidator;
import com.welrotec.bms.util.OrderApi;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** Real-name authentication through AuthenticationActivity and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    /** The app as installed with its storage and camera permissions granted. */
    @Before
    public void grantPhotoPermissions() {
        // Runs before every test, so the photo flows start with the shared storage and camera
        // permission array already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConstants.storageCameraPermissions);
    }

    /** A rider's tap, after the screen's fast-click pause. */
    static void tap(View view) {
        // Robolectric's main looper only runs delayed work when its clock moves, so idling one
        // second carries the screen past its fast-click pause and the click below is handled
        // rather than dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
    }

    /** Opens a SpinnerDialog by its anchor and taps the row showing item. */
    static void choose(TextView anchor, String item) {
        // open retries until the dialog's list has rows, so the loop below never runs over a list
        // that is still empty.
        ListView list = open(anchor);
        // Every visible row is checked and each row whose content text equals item is clicked; if
        // none matches, the assert below fails unless the anchor already showed item.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.my_spinner_listView_content)).getText().toString().equals(item)) {
                list.getChildAt(i).performClick();
            }
        }
        // Handling the row click writes the row's text into the anchor, which is how the selection
        // is confirmed.
        assertEquals(item, anchor.getText().toString());
    }

    /** Opens the SpinnerDialog of an anchor once its list has rows (the campus list comes from the stand-in). */
    private static ListView open(TextView anchor) {
        // A one-element array lets the lambda hand the list out, since a lambda can only capture
        // effectively final locals.
        ListView[] list = new ListView[1];
        // Each attempt taps the anchor, runs queued main-thread work and reads the list in the
        // latest dialog; the attempt succeeds only once that list has rows.
        BackendRule.await(() -> {
            tap(anchor);
            ShadowLooper.idleMainLooper();
            list[0] = ShadowDialog.getLatestDialog().findViewById(R.id.my_spinner_listView);
            if (list[0].getChildCount() == 0) {
                // An empty list means the rows have not arrived, so this dialog is cancelled and
                // the next attempt's tap opens a fresh one.
                ShadowDialog.getLatestDialog().cancel();
            }
            return list[0].getChildCount() > 0;
        });
        return list[0];
    }

    /** The picture a rider picks from the gallery. */
    static Intent pickedPicture(int width, int height) {
        // Every call writes to the same gallery.jpg name in the app's cache dir.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        // A blank ARGB_8888 bitmap of the given size; the width is what later asserts read back,
        // e.g. 50 after pickedPicture(50, 30).
        BitmapUtil.saveBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), picture);
        // Only the data Uri is set, which is all this gallery result carries back to the form.
        return new Intent().setData(Uri.fromFile(picture));
    }

    /** The example picture screen a form opened, answered by tapping the camera or album button. */
    static void answerExample(Activity form, int button) {
        // Takes the next activity the form started for result, which must be the example screen;
        // once taken, the next call returns the activity started after it, such as the gallery or
        // camera.
        ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        // The example screen is built from the intent the form sent, so it sees the same extras.
        ExamplePicActivity example = Robolectric.buildActivity(ExamplePicActivity.class, asked.intent).setup().get();
        example.findViewById(button).performClick();
        // Clicking the camera or album button must finish the example screen, so its result code
        // and intent are final when read below.
        assertTrue(example.isFinishing());
        // Delivers the example screen's result to the form as onActivityResult, matched to the
        // original request by its intent.
        shadowOf(form).receiveResult(asked.intent, shadowOf(example).getResultCode(), shadowOf(example).getResultIntent());
    }

    @Test
    public void campusAndGalleryPhotoAreSentAndThePhotoComesBackFromTheStandIn() {
        // The returned JSONObject is the record the backend keeps, so the backend's later changes
        // can be read straight from it.
        JSONObject rider = backend.storeLoggedInRider("13800000022");
        AuthenticationActivity form = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        View confirm = form.findViewById(R.id.authentication_info_lock_btn_confirm);
        ((EditText) form.findViewById(R.id.authentication_info_real_name_edittext)).setText("Han Meimei");
        // A name alone is not enough: with no photo yet, confirm stays disabled.
        assertFalse(confirm.isEnabled());

        // Add photo leads to the example screen, the album button to a gallery request, and that
        // request is answered with a 50x30 picture.
        tap(form.findViewById(R.id.authentication_info_add_btn));
        answerExample(form, R.id.example_pic_album_btn);
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, pickedPicture(50, 30));
        View photo = form.findViewById(R.id.authentication_info_image);
        // The picked picture is handled asynchronously, so the test waits until the image view
        // shows and confirm is enabled.
        BackendRule.await(() -> photo.getVisibility() == View.VISIBLE && confirm.isEnabled());
        // The form has saved the picture under AppConstants.tempDir plus ".jpg" before any upload.
        assertTrue(new File(AppConstants.tempDir + ".jpg").length() > 0);
        tap(confirm);
        // With no campus chosen, confirming shows this string as a toast instead of submitting.
        String noCampus = form.getString(R.string.str_please_select_campus_id);
        BackendRule.await(() -> noCampus.equals(ShadowToast.getTextOfLatestToast()));

        // The campus rows come from the backend, so choose keeps reopening the dialog until they
        // arrive.
        choose(form.findViewById(R.id.textView_campus_select), "Jinji Lake College");
        tap(confirm);
        BackendRule.await(form::isFinishing);
        // School name, user type "Student" and an image URL under the backend's files path show
        // the form submitted and the photo was uploaded.
        assertEquals("Jinji Lake College", rider.getString("school_name"));
        assertEquals("Student", rider.getString("user_type_name"));
        assertTrue(rider.getString("img").startsWith(backend.url() + "files/"));

        // Deleting the local copy means the file can only reappear if the result screen downloads
        // the picture again.
        assertTrue(new File(AppConstants.authPicPath).delete());
        AuthenticationResultActivity result = Robolectric.buildActivity(AuthenticationResultActivity.class).setup().get();
        BackendRule.await(() -> new File(AppConstants.authPicPath).length() > 0);
        // Width 50 matches the picture picked earlier, so the downloaded file is that upload.
        assertEquals(50, BitmapUtil.loadBitmap(new File(AppConstants.authPicPath)).getWidth());
        assertEquals("Jinji Lake College", ((TextView) result.findViewById(R.id.authentication_result_campus)).getText().toString());
    }

    @Test
    public void idNumberIsCheckedThenSentAndTheResultScreenShowsIt() throws Exception {
        JSONObject rider = backend.storeLoggedInRider("13800000021");
        AuthenticationActivity form = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        // Picks the user type that needs no campus, so the campus check never stops this
        // submission.
        choose(form.findViewById(R.id.textView_identity_select), form.getString(R.string.str_select_user_type_no_campus));
        ((EditText) form.findViewById(R.id.authentication_info_real_name_edittext)).setText("Li Lei");
        EditText idNumber = form.findViewById(R.id.authentication_info_eidtText_identity_id);
        View confirm = form.findViewById(R.id.authentication_info_lock_btn_confirm);

        // This number fails IdCardValidator; the expected toast is taken from the validator
        // itself, so the test does not depend on the message wording.
        idNumber.setText("110105194912310021");
        tap(confirm);
        String refusal = IdCardValidator.validateIdCard("110105194912310021");
        BackendRule.await(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the rider's certification reads 1, as before any submission.
        assertEquals(1, rider.getIntValue("certification"));

        // The same digits ending in a lowercase x pass the check; the asserts below show it is
        // stored uppercased.
        idNumber.setText("11010519491231002x");
        tap(confirm);
        // A successful submission finishes the form, raises certification to 3 and starts the
        // payment screen.
        BackendRule.await(form::isFinishing);
        assertEquals(3, rider.getIntValue("certification"));
        assertEquals("11010519491231002X", rider.getString("id_no"));
        assertEquals(RealNameAuthenticationPayActivity.class.getName(),
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        // The result screen shows the stored name and number; for the no-campus type it hides the
        // campus part and its bottom button reads the back string.
        AuthenticationResultActivity result = Robolectric.buildActivity(AuthenticationResultActivity.class).setup().get();
        assertEquals("Li Lei", ((TextView) result.findViewById(R.id.authentication_result_realname)).getText().toString());
        assertEquals("11010519491231002X",
                ((TextView) result.findViewById(R.id.authentication_result_certificate_of_identification_id)).getText().toString());
        assertEquals(result.getString(R.string.str_btn_back),
                ((TextView) result.findViewById(R.id.authentication_result_bottom_btn)).getText().toString());
        assertTrue(result.findViewById(R.id.authentication_result_campus_part).getVisibility() == View.GONE);
    }

    @Test
    public void savedCampusIsSentWhenTheSchoolListFailedToLoad() throws IOException {
        JSONObject rider = backend.storeLoggedInRider("13800000023");
        // OrderApi is the app's local user store; giving the saved user school_id 2 and a school
        // name stands for a campus chosen earlier.
        OrderApi store = new OrderApi(RuntimeEnvironment.getApplication());
        User saved = store.getUser();
        saved.school_id = 2;
        saved.school_name = "Jinji Lake College";
        store.saveUser(saved);
        // With the network down the school list request fails and the form shows a toast, which
        // the next line waits for.
        BackendRule.networkDown();
        AuthenticationActivity form = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        BackendRule.await(() -> ShadowToast.shownToastCount() > 0);
        // The network is restored before confirming so the submission reaches the backend.
        backend.networkBack();

        ((EditText) form.findViewById(R.id.authentication_info_real_name_edittext)).setText("Han Meimei");
        tap(form.findViewById(R.id.authentication_info_add_btn));
        answerExample(form, R.id.example_pic_album_btn);
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, pickedPicture(50, 30));
        View confirm = form.findViewById(R.id.authentication_info_lock_btn_confirm);
        // No campus is picked here, yet confirm goes through, and the backend receives the saved
        // school_id 2 and its name.
        BackendRule.await(confirm::isEnabled);
        tap(confirm);
        BackendRule.await(form::isFinishing);
        assertEquals(2, rider.getIntValue("school_id"));
        assertEquals("Jinji Lake College", rider.getString("school_name"));
    }
}

/*
 * Robolectric tests for MyInformationActivity, run against the backend held by BackendRule. Each
 * test stores a logged-in rider, builds the screen and waits for asynchronous loads before it
 * asserts anything. The portrait flow always runs in the same order: tap the portrait, choose the
 * album in the dialog, then answer the gallery intent with a picked picture. The first test also
 * answers the crop intent through crop(); the second sets cropFlag to "0" and answers without a
 * crop. Success is judged by portraitWidth, which reads the width of the bitmap the portrait view
 * shows. Photos is a content provider that answers only a display name, so a pick given as a
 * content Uri must be read through the resolver's registered stream.
 */
package com.welrotec.bms.activity;

import static com.welrotec.bms.activity.AuthenticationActivityTest.pickedPicture;
import static com.welrotec.bms.activity.AuthenticationActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welrotec.bms.R;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.util.BitmapUtil;
import com.welrotec.bms.util.OrderApi;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** My information from the stand-in, and a gallery portrait cropped, uploaded and shown. */
@RunWith(RobolectricTestRunner.class)
public class MyInformationActivityTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    /** The app as installed (storage and camera granted) on a phone with its storage mounted. */
    @Before
    public void phoneWithStorage() {
        // Runs before every test, so each screen built afterwards sees these permissions granted
        // and external storage mounted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConstants.storageCameraPermissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The system's crop screen a portrait screen opened: it writes a square over its output. */
    static void crop(Activity screen) {
        // This takes the next activity the screen started for a result, so crop() must be called
        // right after the gallery result has been delivered and before anything else is started.
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Uri output = crop.getParcelableExtra("output");
        // The 600x600 square is written to the path from the intent's "output" extra, and 600 is
        // the width the tests later wait for; a picked picture is 80 or 70 wide, so it can't be
        // mistaken for the crop.
        BitmapUtil.saveBitmap(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888), new File(output.getPath()));
        // The result carries an empty Intent, so the screen has to read the cropped picture from
        // the output file rather than from the result data.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    static String text(Activity screen, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStandInsRiderAndAGalleryPortraitIsCroppedUploadedAndShown() {
        // The returned object is read again after the upload (headimg), so the puts below change
        // what the backend answers for this rider.
        JSONObject rider = backend.storeLoggedInRider("13800000041");
        rider.put("nickname", "Swift");
        rider.put("certification", 4);
        rider.put("deposit", "99.00");
        MyInformationActivity me = Robolectric.buildActivity(MyInformationActivity.class).setup().get();
        // The screen fills its fields asynchronously, so the test waits for the nickname before it
        // checks the other fields.
        BackendRule.await(() -> "Swift".equals(text(me, R.id.my_information_nickname)));
        assertEquals("13800000041", text(me, R.id.my_information_textView_mobile));
        assertEquals(me.getString(R.string.str_authentication_not_through),
                text(me, R.id.my_information_textView_authentication_status));

        // Tapping the authentication part starts AuthenticationResultActivity; that screen is
        // built from the started intent so it gets the same extras.
        tap(me.findViewById(R.id.my_information_authentication_part));
        AuthenticationResultActivity result = Robolectric.buildActivity(AuthenticationResultActivity.class,
                shadowOf(me).getNextStartedActivity()).setup().get();
        tap(result.findViewById(R.id.authentication_result_bottom_btn));
        assertEquals(AuthenticationActivity.class.getName(),
                shadowOf(result).getNextStartedActivity().getComponent().getClassName());

        // Order matters: the album option only exists once the portrait tap has shown the dialog,
        // and the gallery intent is only started after that option is clicked.
        tap(me.findViewById(R.id.my_information_head_portrait));
        ShadowDialog.getLatestDialog().findViewById(R.id.select_pic_from_album).performClick();
        Intent gallery = shadowOf(me).getNextStartedActivityForResult().intent;
        shadowOf(me).receiveResult(gallery, Activity.RESULT_OK, pickedPicture(80, 50));
        crop(me);
        // Waiting for 600 rather than 80 shows that the cropped output replaced the picked
        // picture.
        BackendRule.await(() -> portraitWidth(me, R.id.my_information_head_portrait) == 600);
        // The headimg the backend stored after the upload matches the user that OrderApi keeps on
        // the phone.
        assertEquals(rider.getString("headimg"), new OrderApi(me).getUser().headimg);

        // A fresh screen shows the 600-wide portrait again, and the saved portrait file is not
        // empty.
        MyInformationActivity again = Robolectric.buildActivity(MyInformationActivity.class).setup().get();
        BackendRule.await(() -> portraitWidth(again, R.id.my_information_head_portrait) == 600);
        assertTrue(new File(AppConstants.headPortraitPicPath).length() > 0);

        // onResult is called directly with a success body and request code 10060. Afterwards the
        // stored user has refound_status 1 and still has deposit "99.00".
        again.onResult("{\"success\":true}", 10060, null);
        assertEquals(1, new OrderApi(me).getUser().refound_status);
        assertEquals("99.00", new OrderApi(me).getUser().deposit);
    }

    /** The width of the picture a portrait view shows, 0 for its placeholder. */
    static int portraitWidth(Activity screen, int id) {
        // Any drawable other than a RoundedBitmapDrawable, including null, counts as 0, so a wait
        // for 600 or 80 passes only once a loaded picture has replaced the placeholder.
        Drawable shown = ((ImageView) screen.findViewById(id)).getDrawable();
        return shown instanceof RoundedBitmapDrawable ? ((RoundedBitmapDrawable) shown).getBitmap().getWidth() : 0;
    }

    /** A photos app's provider as it answers a pick: a name per picture and its bytes, no file path. */
    public static class Photos extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The same single row comes back for any uri, projection or selection; no data or path
            // column is offered.
            MatrixCursor names = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            names.addRow(new Object[] {"portrait.jpg"});
            return names;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Picks a portrait from the album, answering the gallery with picked. */
    private static void pickFromAlbum(MyInformationActivity me, Intent picked) {
        tap(me.findViewById(R.id.my_information_head_portrait));
        ShadowDialog.getLatestDialog().findViewById(R.id.select_pic_from_album).performClick();
        shadowOf(me).receiveResult(shadowOf(me).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
    }

    @Test
    public void withoutCropTheGalleryPortraitIsUploadedAndShownAsPicked() throws IOException {
        backend.storeLoggedInRider("13800000042");
        MyInformationActivity me = Robolectric.buildActivity(MyInformationActivity.class).setup().get();
        // With cropFlag "0", waiting for width 80 (the picked picture's own width) shows the pick
        // is uploaded and shown without cropping.
        me.cropFlag = "0";
        pickFromAlbum(me, pickedPicture(80, 50));
        BackendRule.await(() -> portraitWidth(me, R.id.my_information_head_portrait) == 80);

        // Registered under the "photos.example" authority, so queries on the content Uri below
        // reach Photos.
        Robolectric.buildContentProvider(Photos.class).create("photos.example");
        Uri picked = Uri.parse("content://photos.example/media/7");
        // The bytes come from a 70x50 picture, and the wait for 70 tells this pick apart from the
        // earlier 80-wide one.
        File picture = new File(pickedPicture(70, 50).getData().getPath());
        // Registering the stream makes opening this Uri yield the picture's bytes, even though
        // Photos reports no file path.
        shadowOf(me.getContentResolver()).registerInputStream(picked, new FileInputStream(picture));
        pickFromAlbum(me, new Intent().setData(picked));
        BackendRule.await(() -> portraitWidth(me, R.id.my_information_head_portrait) == 70);
    }
}

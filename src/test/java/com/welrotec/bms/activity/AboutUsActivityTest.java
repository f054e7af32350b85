package com.welrotec.bms.activity;

import static android.os.Looper.getMainLooper;
import static com.welrotec.bms.activity.MapViewActivityTest.assertStarted;
import static com.welrotec.bms.activity.MapViewActivityTest.awaitStarted;
import static com.welrotec.bms.activity.MapViewActivityTest.open;
import static com.welrotec.bms.activity.MapViewActivityTest.openMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welrotec.bms.R;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.model.User;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.util.OrderApi;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipFile;

/** Logging out from About us and My information, and About us's version row. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {
    private static final String PHONE = "13500000007";

    @Rule
    public final BackendRule backend = new BackendRule();

    @After
    public void closeScreens() {
        MapViewActivityTest.closeAll();
    }

    /** From the map's drawer, opens the screen, logs out there and checks the session ended. */
    private void logOut(JSONObject rider, int menu, Class<? extends Activity> type, int logout) {
        // The backend session and the stored user must agree, so the same rider JSON is converted
        // to a User and saved locally, and the app starts as that logged-in rider.
        backend.state().login(rider);
        OrderApi store = new OrderApi(RuntimeEnvironment.getApplication());
        store.saveUser(JSON.parseObject(rider.toJSONString(), User.class));
        MapViewActivity map = openMap();
        map.findViewById(menu).performClick();
        Activity screen = open(type, awaitStarted(map));
        // One second of looper time lets the screen finish its startup work before logout is
        // tapped.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();

        assertStarted(LoginActivity.class, awaitStarted(screen));
        // The backend changes this same rider object, so an empty token here shows that the server
        // side of the session was ended.
        assertTrue(rider.getString("remember_token").isEmpty());
        assertNull(store.getUser());
        assertTrue(screen.isFinishing());
        assertTrue(map.isFinishing());
    }

    @Test
    public void logoutFromAboutUsAndMyInformationEndsTheSessionAndOpensLogin() {
        JSONObject rider = backend.state().addUser(PHONE);
        logOut(rider, R.id.menu_about_us, AboutUsActivity.class, R.id.about_us_logout);
        // Reusing the rider is fine because logOut logs it in again first, replacing the token
        // cleared by the previous logout.
        logOut(rider, R.id.menu_my_information, MyInformationActivity.class, R.id.my_information_logout_part);
    }

    @Test
    public void versionRowSaysThereIsNoUpdateElseDownloadsAndInstallsTheOfferedOne() throws IOException {
        AboutUsActivity about = open(AboutUsActivity.class, null);
        about.findViewById(R.id.about_us_version_update).performClick();
        // The version check waits for the backend's reply, so the toast is polled for rather than
        // asserted at once.
        BackendRule.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(about.getString(R.string.str_about_us_item_no_version_update_prompt),
                ShadowToast.getTextOfLatestToast());

        // The first argument is the versionCode later looked for inside the downloaded package.
        backend.state().offerVersion(2, "2.0", 3);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        about.findViewById(R.id.about_us_version_update).performClick();
        BackendRule.await(() -> ShadowDialog.getLatestDialog() != null);
        // The first dialog offers the update, and confirming it starts the download path.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Off Wi-Fi the rider agrees to download over mobile data.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The next started activity must be the system installer, pointed at the file saved under
        // the app's directory.
        Intent install = awaitStarted(about);
        File apk = new File(AppConstants.isrBmsDir, "isr_bms.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        // Reading version.properties from the saved file shows that the download wrote the offered
        // package itself, not just a file with the right name.
        try (ZipFile zip = new ZipFile(apk)) {
            String version = new String(zip.getInputStream(zip.getEntry("version.properties")).readAllBytes(),
                    StandardCharsets.UTF_8);
            assertTrue(version.contains("versionCode=2"));
        }
    }
}

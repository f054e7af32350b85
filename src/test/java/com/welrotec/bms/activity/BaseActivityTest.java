/*
 * Checks behaviour screens share, through ModifyNicknameActivity: the user saved in OrderApi
 * before launch fills the form, onResult turns a failed reply into a toast, and a reply with error
 * code 401 logs out and opens login. Every test starts from openScreenForStoredUser, which saves a
 * user and builds the screen; no backend is used, since replies are handed to onResult directly.
 */
package com.welrotec.bms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.welrotec.bms.R;
import com.welrotec.bms.model.User;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.util.OrderApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The base layer as a screen (ModifyNicknameActivity) uses it: the stored user, the error
 * display of a failed reply and the session check.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private OrderApi store;

    private ModifyNicknameActivity screen;

    @Before
    public void openScreenForStoredUser() {
        // The store works on the application context, so it reads and writes the same saved user
        // the screen loads.
        store = new OrderApi(RuntimeEnvironment.getApplication());
        User user = new User();
        user.id = "7";
        user.nickname = "rider";
        user.remember_token = "t7";
        store.saveUser(user);
        // The screen is built after saveUser, so it finds this user when it is created.
        screen = Robolectric.buildActivity(ModifyNicknameActivity.class).setup().get();
    }

    @Test
    public void screenShowsTheStoredUser() {
        // The edit text is filled with the saved nickname, and getToken returns the saved
        // remember_token.
        assertEquals("rider", ((EditText) screen.findViewById(R.id.modify_nickname_editText)).getText().toString());
        assertEquals("t7", store.getToken());
    }

    @Test
    public void failedReplyShowsItsMessageOrTheFallback() {
        // Here error is a string that itself holds JSON; its message is parsed out and shown.
        screen.onResult("{\"success\":false,\"error\":\"{\\\"message\\\":\\\"Name taken\\\"}\"}", 10048, null);
        BackendRule.await(() -> "Name taken".equals(ShadowToast.getTextOfLatestToast()));
        // An error object with no message falls back to str_net_request_fail.
        screen.onResult("{\"success\":false,\"error\":{}}", 10048, null);
        String fallback = screen.getString(R.string.str_net_request_fail);
        BackendRule.await(() -> fallback.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void expiredSessionLogsOutAndOpensLogin() {
        // Error code 401 ends the session: the screen finishes, the stored user is cleared and
        // LoginActivity is started.
        screen.onResult("{\"success\":false,\"error\":{\"code\":401,\"message\":\"Log in again\"}}", 10048, null);
        assertTrue(screen.isFinishing());
        assertNull(store.getUser());
        assertEquals(LoginActivity.class.getName(),
            shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}

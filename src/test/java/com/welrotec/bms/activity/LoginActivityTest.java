/*
 * Tests login by phone and SMS code against the backend served by BackendRule. A known phone gets
 * a code the form fills in itself, the get-code button counts down, and logging in stores the user
 * and opens the map. A wrong code shows the backend's message and opens nothing. Invalid phone
 * numbers are refused before any request, guest mode opens the map with no stored user, and back
 * must be pressed twice to exit the login screen.
 */
package com.welrotec.bms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.welrotec.bms.R;
import com.welrotec.bms.model.User;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.util.OrderApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Log in by phone and SMS code, through ApiClient and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String PHONE = "13800000001";

    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void smsCodeArrivesInTheFormAndLogsTheRiderIn() {
        // The phone is registered on the backend so the code request and login succeed.
        backend.state().addUser(PHONE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText code = login.findViewById(R.id.login_validate_code_edit);
        ((EditText) login.findViewById(R.id.login_mobile_edit)).setText(PHONE);

        Button getCode = login.findViewById(R.id.login_btn_get_verify_code);
        getCode.performClick();
        // The app puts the four-character code into the field once the backend answers.
        BackendRule.await(() -> code.length() == 4);
        assertFalse(getCode.isEnabled());

        // One second on, the label reads "Resend in 59s", so the countdown started from 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Resend in 59s", getCode.getText().toString());
        login.findViewById(R.id.login_btn_login).performClick();
        BackendRule.await(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), next.getComponent().getClassName());
        User user = new OrderApi(login).getUser();
        assertEquals(PHONE, user.phone);
        // A logged-in user carries a non-empty remember_token.
        assertFalse(user.remember_token.isEmpty());
        assertTrue(login.isFinishing());
    }

    @Test
    public void aWrongCodeIsRefusedWithTheBackendsMessage() {
        // No user is added and the code is "0000", which the backend refuses.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_mobile_edit)).setText(PHONE);
        ((EditText) login.findViewById(R.id.login_validate_code_edit)).setText("0000");

        login.findViewById(R.id.login_btn_login).performClick();
        BackendRule.await(() -> ShadowToast.getLatestToast() != null);

        // The toast shows the backend's message unchanged.
        assertEquals("Wrong or expired verification code", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void phoneIsCheckedBeforeAnyRequestGuestGoesToTheMapBackTwiceExits() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.login_mobile_edit);
        Button getCode = login.findViewById(R.id.login_btn_get_verify_code);
        // An empty number, one not starting with 1 and one of ten digits each get the same prompt,
        // and the button stays enabled because no countdown starts.
        for (String bad : new String[] {"", "23800000001", "1380000000"}) {
            phone.setText(bad);
            // Clearing toasts first makes the wait below see only this round's toast.
            ShadowToast.reset();
            // Moves past the click pause so every click is handled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            getCode.performClick();
            BackendRule.await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(login.getString(R.string.str_prompt_phone_number_check), ShadowToast.getTextOfLatestToast());
            assertTrue(getCode.isEnabled());
        }

        // Moves past the click pause again before the guest button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        login.findViewById(R.id.login_view_guest_btn).performClick();
        assertEquals(MapViewActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // Guest mode leaves no user in the store.
        assertNull(new OrderApi(login).getUser());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The first back press does not finish the screen; a second one right after does.
        again.onBackPressed();
        assertFalse(again.isFinishing());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }
}

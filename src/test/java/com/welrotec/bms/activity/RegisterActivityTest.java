/*
 * Checks RegisterActivity started on its own. After a code is requested for a new number, the
 * register tap is refused with the agreement prompt while the box is unticked. Once it is ticked,
 * the rider is registered, saved where OrderApi reads users, and sent to MapViewActivity.
 */
package com.welrotec.bms.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;

import com.welrotec.bms.R;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.util.OrderApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The register form, started directly, with its own code and agreement. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private static final String PHONE = "13700000004";

    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void registersOnlyWithTheAgreementTicked() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText code = register.findViewById(R.id.register_validate_edit);
        ((EditText) register.findViewById(R.id.register_phone_edit)).setText(PHONE);
        register.findViewById(R.id.register_btn_get_verify_code).performClick();
        // The code request fills a four-character code into the field; the test waits until it is
        // present.
        BackendRule.await(() -> code.length() == 4);

        CheckBox agreement = register.findViewById(R.id.register_checkbox);
        // Unticked explicitly so the refusal does not rest on the checkbox's default state.
        agreement.setChecked(false);
        // A second passes on the main looper before each register tap, so the two taps are spaced
        // apart.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        register.findViewById(R.id.register_btn).performClick();
        BackendRule.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(register.getString(R.string.str_register_agree_sth_prompt), ShadowToast.getTextOfLatestToast());
        // Null here means the refused tap started no screen.
        assertNull(shadowOf(register).getNextStartedActivity());

        agreement.setChecked(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        register.findViewById(R.id.register_btn).performClick();
        BackendRule.await(() -> shadowOf(register).peekNextStartedActivity() != null);
        assertEquals(MapViewActivity.class.getName(),
                shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        // The user is read back through OrderApi, the same store the app reads the logged-in rider
        // from.
        assertEquals(PHONE, new OrderApi(register).getUser().phone);
    }
}

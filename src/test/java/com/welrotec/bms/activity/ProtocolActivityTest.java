/*
 * Covers ProtocolActivity in three roles: the agreement a new phone number must accept after
 * login, plain document pages chosen by a "type" extra, and FAQ pages opened from GuideActivity.
 * follow() waits for the next started intent, checks its target class and builds that screen from
 * it, so the tests chain screens by hand. awaitPage waits until the WebView's shadow reports the
 * expected backend address as last loaded.
 */
package com.welrotec.bms.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrotec.bms.R;
import com.welrotec.bms.model.User;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.util.OrderApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;

/** The protocol a new rider accepts to register, the document pages, the FAQ guide. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolActivityTest {
    /**
     * A number the backend does not yet know, so logging in leads to the protocol instead of the
     * map.
     */
    private static final String PHONE = "13900000003";

    @Rule
    public final BackendRule backend = new BackendRule();

    /** The screen the activity started next, opened from its intent. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        BackendRule.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        // Comparing class names makes a wrong target fail here with both names in the message.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private void awaitPage(ProtocolActivity page, String url) {
        WebView web = page.findViewById(R.id.protocol_webview);
        // A page counts as loaded once the screen asked the WebView for that address.
        BackendRule.await(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void unknownPhoneAcceptsTheProtocolAndIsRegisteredAndLoggedIn() throws IOException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText code = login.findViewById(R.id.login_validate_code_edit);
        ((EditText) login.findViewById(R.id.login_mobile_edit)).setText(PHONE);
        login.findViewById(R.id.login_btn_get_verify_code).performClick();
        // The code request fills a four-character code into the field; the wait ends when it is
        // there.
        BackendRule.await(() -> code.length() == 4);
        // A second passes on the main looper before the login tap, the same pause tap() in
        // RouteMapViewActivityTest takes.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        login.findViewById(R.id.login_btn_login).performClick();

        ProtocolActivity protocol = follow(login, ProtocolActivity.class);
        awaitPage(protocol, backend.url() + "pages/protocol");
        TextView agree = protocol.findViewById(R.id.protocol_bottom_btn);
        // In this flow the bottom button carries the agree label rather than closing the page.
        assertEquals(protocol.getString(R.string.str_btn_peruse_agree), agree.getText().toString());
        agree.performClick();
        BackendRule.await(() -> shadowOf(protocol).peekNextStartedActivity() != null);

        assertEquals(MapViewActivity.class.getName(),
                shadowOf(protocol).getNextStartedActivity().getComponent().getClassName());
        // Registration saved the new user on the device; its remember_token must match the backend
        // account's.
        User user = new OrderApi(protocol).getUser();
        assertEquals(PHONE, user.phone);
        assertEquals(backend.call("account/user", "phone", PHONE).getJSONObject("userDto").getString("remember_token"),
                user.remember_token);
        // Both the login and protocol screens finish, leaving the map.
        assertTrue(login.isFinishing());
        assertTrue(protocol.isFinishing());
    }

    @Test
    public void documentPagesLoadTheStandInsPages() {
        // Each pair is a "type" extra and the name of the string resource expected as its title;
        // getIdentifier turns that name into an id at run time.
        String[][] pages = {{"protocol", "str_title_protocol"}, {"about", "str_title_about_welrotec"},
            {"deposit_protocol", "str_title_deposit_protocol"}, {"recharge_protocol", "str_title_recharge_protocol"}};
        for (String[] page : pages) {
            ProtocolActivity screen = Robolectric.buildActivity(ProtocolActivity.class,
                    new Intent().putExtra("type", page[0])).setup().get();
            awaitPage(screen, backend.url() + "pages/" + page[0]);
            int title = screen.getResources().getIdentifier(page[1], "string", screen.getPackageName());
            assertEquals(screen.getString(title), ((TextView) screen.findViewById(R.id.title_tv)).getText().toString());
            // For document pages the bottom button only closes the screen.
            screen.findViewById(R.id.protocol_bottom_btn).performClick();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void faqGuideFromTheMapMenuOpensEachQuestion() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MapViewActivity> open = Robolectric.buildActivity(MapViewActivity.class).setup();
        MapViewActivity map = open.get();
        map.findViewById(R.id.menu_guide).performClick();
        GuideActivity guide = follow(map, GuideActivity.class);
        ListView list = guide.findViewById(R.id.guide_faq_listview);
        // Three FAQ rows; each opens pages/faq followed by its index, titled with the row's text.
        assertEquals(3, list.getAdapter().getCount());

        for (int i = 0; i < 3; i++) {
            // Each row is built fresh from the adapter and tapped directly, without laying out the
            // list.
            list.getAdapter().getView(i, null, list).performClick();
            ProtocolActivity page = follow(guide, ProtocolActivity.class);
            awaitPage(page, backend.url() + "pages/faq" + i);
            assertEquals(((TextView) list.getAdapter().getView(i, null, list)).getText().toString(),
                    ((TextView) page.findViewById(R.id.title_tv)).getText().toString());
        }
        // No @After cleanup exists here, so the map is torn down by hand.
        open.pause().stop().destroy();
    }
}

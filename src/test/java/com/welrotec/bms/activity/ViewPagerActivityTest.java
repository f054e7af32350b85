/*
 * Checks the first-run path through the splash: it opens the guide pager, the guide's enter button
 * appears only on the last page and starts the login screen, and a second splash in the same test
 * then goes straight to login. Both splash runs share one app, so whatever the first run leaves
 * stored decides where the second one goes.
 */
package com.welrotec.bms.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.welrotec.bms.R;
import com.welrotec.bms.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerActivityTest {

    /**
     * Starts the test backend once per JVM, points the app's API base URL at it and resets its
     * data before this test.
     */
    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * Starts the splash, with the phone permission granted at install, lets its minimum time pass
     * and returns the screen it opens.
     */
    private static String splashGoesTo() {
        // Granted before the activity is built, so the permission is already held when the splash
        // starts, as it would be after install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // Moves the paused main looper's clock 1.5 seconds ahead, so the splash's delayed work
        // becomes due without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // A one-element array lets the lambda keep the intent, since a lambda can only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null one must be
        // kept here. await runs the main looper between tries and fails after thirty seconds of
        // real time.
        BackendRule.await(() -> (next[0] = shadowOf(logo).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    @Test
    public void guideShowsOncePerVersionAndEndsAtLogin() {
        assertEquals(ViewPagerActivity.class.getName(), splashGoesTo());

        ViewPagerActivity guide = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.guide_view_pager);
        View enter = guide.findViewById(R.id.guide_enter_btn);
        assertEquals(View.GONE, enter.getVisibility());
        // The last page is the adapter's count minus one; the enter button only shows once the
        // pager is on that page.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        assertEquals(View.VISIBLE, enter.getVisibility());
        enter.performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

        assertEquals(LoginActivity.class.getName(), splashGoesTo());
    }
}

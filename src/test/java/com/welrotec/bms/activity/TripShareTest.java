/*
 * Pays for a finished trip from the trip list and checks the share that follows, then WeChat's
 * entry screen. The rider is made certified with a deposit and a 10.00 balance. A rent is started
 * and returned at the same site 100 simulated minutes apart. The path then runs trip list,
 * settlement, pay, and share dialog; ShareSDK's OnekeyShare records the share, which the test
 * reads back. Finally WXEntryActivity is built with two command types to check where each one
 * leads.
 */
package com.welrotec.bms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrotec.bms.R;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.wxapi.WXEntryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import cn.sharesdk.onekeyshare.OnekeyShare;

/** A trip paid from the trip list is shared through ShareSDK; WeChat's callback comes back. */
@RunWith(RobolectricTestRunner.class)
public class TripShareTest {
    /**
     * Written as "longitude,latitude"; the same value is used for start and return, so the trip
     * begins and ends at one site.
     */
    private static final String SITE = "120.7314,31.2687";

    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void paidTripIsSharedAndWeChatsMessagesReachTheApp() throws IOException {
        JSONObject rider = backend.storeLoggedInRider("13800000034");
        // Certification 3, a deposit and a balance let the rent start and let payment come from
        // the balance.
        rider.put("certification", 3);
        rider.put("deposit", "99");
        rider.put("recharge_count", "10.00");
        String trade = backend.call("rent/start", "user_id", "1", "code", "200001", "ll", SITE).getString("out_trade_no");
        // Moves only the backend's simulated clock, so the trip's length is exactly 100 minutes.
        backend.state().advanceMinutes(100);
        backend.call("rent/return", "user_id", "1", "out_trade_no", trade, "ll", SITE);

        MyTripsActivity trips = Robolectric.buildActivity(MyTripsActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) trips.findViewById(R.id.my_trips_list_view)).getRefreshableView();
        BackendRule.await(() -> {
            // Idles the main looper on each poll so that list loading posted to the main thread
            // can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return list.getAdapter() != null;
        });
        // Position 1 is the first trip, since the pull-to-refresh header takes position 0.
        list.performItemClick(null, 1, 1);
        BackendRule.await(() -> shadowOf(trips).peekNextStartedActivity() != null);
        RouteSettlementActivity settlement = Robolectric.buildActivity(RouteSettlementActivity.class,
                shadowOf(trips).getNextStartedActivity()).setup().get();
        settlement.findViewById(R.id.settlement_pay_btn).performClick();
        BackendRule.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_confirm) != null);
        Dialog share = ShadowDialog.getLatestDialog();
        // The balance falls from 10.00 to 8.00, so paying charged 2.00 before the share dialog
        // appeared.
        assertEquals("8.00", rider.getString("recharge_count"));

        share.findViewById(R.id.dialog_share_confirm).performClick();
        Map<String, String> shared = OnekeyShare.lastShare();
        // The shared link carries the trade number as its paydocno parameter.
        assertTrue(shared.get("url").endsWith("paydocno=" + trade));
        assertTrue(settlement.isFinishing());
        // Lets the work posted while the settlement screen finished run before WeChat's screens
        // are built.
        shadowOf(Looper.getMainLooper()).idle();

        // Command type 4 carries the trade number as extInfo; the screen shows it in a toast and
        // closes.
        WXEntryActivity shown = Robolectric.buildActivity(WXEntryActivity.class, new Intent()
                .putExtra("_wxapi_command_type", 4).putExtra("_wxappextendobject_extInfo", trade)).setup().get();
        assertEquals(trade, ShadowToast.getTextOfLatestToast());
        assertTrue(shown.isFinishing());
        // Command type 3 has no extras and leads to the logo screen instead.
        WXEntryActivity asked = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().putExtra("_wxapi_command_type", 3)).setup().get();
        assertEquals(LogoActivity.class.getName(), shadowOf(asked).getNextStartedActivity().getComponent().getClassName());
    }
}

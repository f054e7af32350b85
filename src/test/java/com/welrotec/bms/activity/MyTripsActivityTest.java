/*
 * Robolectric tests for MyTripsActivity, the rider's list of trips, with data built through
 * backend.call. rider() must run first because it sets riderId. endRide() starts and returns a
 * ride; a following pay/free call pays for it. open() builds the screen and polls, advancing the
 * main looper, until the list has an adapter or the empty view shows. pullUpAtTheEnd() scrolls to
 * the last trip and drags upwards, which makes the pull-to-refresh list ask for the next page. The
 * adapter holds two rows besides the trips, so trip counts are taken as count - 2, and the tests
 * click position 1 for the first trip.
 */
package com.welrotec.bms.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrotec.bms.R;
import com.welrotec.bms.model.PaymentInfo;
import com.welrotec.bms.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

/** The rider's trips from the stand-in, paged on pull-up, each opening its screen. */
@RunWith(RobolectricTestRunner.class)
public class MyTripsActivityTest {
    /**
     * The same value is sent as "ll" when a ride starts and when it is returned.
     */
    private static final String SITE = "120.7314,31.2687";

    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * Set by rider(); endRide() and the pay/free calls depend on it.
     */
    private String riderId;

    @Test
    public void tripsPageOnPullUpAndTheRideInProgressOpensTheRideScreen() throws IOException {
        // Eleven paid trips plus the ride still in progress make 12 trips, of which the first page
        // shows 10.
        rider();
        for (int i = 0; i < 11; i++) {
            String trade = endRide();
            backend.call("pay/free", "out_trade_no", trade, "user_id", riderId);
        }
        // Started last; clicking position 1 opens this ride, so it is expected at the top of the
        // list.
        String riding = backend.call("rent/start", "user_id", riderId, "code", "200001", "ll", SITE).getString("out_trade_no");
        MyTripsActivity trips = open();
        ListView list = ((PullToRefreshListView) trips.findViewById(R.id.my_trips_list_view)).getRefreshableView();
        assertEquals(10, list.getAdapter().getCount() - 2);

        // An unfinished ride opens UsingBikeActivity directly, carrying its trade number.
        list.performItemClick(null, 1, 1);
        Intent ride = shadowOf(trips).getNextStartedActivity();
        assertEquals(UsingBikeActivity.class.getName(), ride.getComponent().getClassName());
        assertEquals(riding, ride.getStringExtra("out_trade_no"));

        pullUpAtTheEnd(trips, list);
        // One pull fetches the remaining 2 trips: 10 + 2 = 12.
        BackendRule.await(() -> list.getAdapter().getCount() - 2 == 12);
        pullUpAtTheEnd(trips, list);
        // The second pull brings nothing more. The last trip's row is the child at its position
        // (count - 2) minus getFirstVisiblePosition(); for example, with 14 rows and the first
        // visible at 5, that is child 7. The looper is advanced 20 ms per poll so the row can be
        // laid out.
        BackendRule.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            View lastTrip = list.getChildAt(list.getAdapter().getCount() - 2 - list.getFirstVisiblePosition());
            return lastTrip != null && lastTrip.findViewById(R.id.trip_no_more).getVisibility() == View.VISIBLE;
        });
    }

    @Test
    public void noTripsShowsTheEmptyStateAndAnUnpaidTripOpensItsSettlement() throws IOException {
        rider();
        MyTripsActivity empty = open();
        // With no trips, open() returns once the empty view is visible rather than once an adapter
        // exists.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.my_trips_empty).getVisibility());

        // Returned but not paid, so clicking it goes to settlement instead of to the ride screen.
        String unpaid = endRide();
        MyTripsActivity trips = open();
        ((PullToRefreshListView) trips.findViewById(R.id.my_trips_list_view)).getRefreshableView().performItemClick(null, 1, 1);
        // The start comes after an asynchronous answer, hence the wait.
        BackendRule.await(() -> shadowOf(trips).peekNextStartedActivity() != null);
        Intent settlement = shadowOf(trips).getNextStartedActivity();
        assertEquals(RouteSettlementActivity.class.getName(), settlement.getComponent().getClassName());
        assertEquals(unpaid, ((PaymentInfo) settlement.getSerializableExtra("paymentInfo")).out_trade_no);
        // clickItemStatus is expected to be 0 for this unpaid trip.
        assertEquals(0, settlement.getIntExtra("clickItemStatus", -1));
    }

    @Test
    public void aFailedPageIsPulledAgainAndAReloadAfterTheLastPagePullsAgain() throws IOException {
        rider();
        for (int i = 0; i < 11; i++) {
            backend.call("pay/free", "out_trade_no", endRide(), "user_id", riderId);
        }
        MyTripsActivity trips = open();
        ListView list = ((PullToRefreshListView) trips.findViewById(R.id.my_trips_list_view)).getRefreshableView();
        // While the network is down the pull fails and shows a toast; the next pull after
        // networkBack() must fetch the same page again and reach 11 trips.
        BackendRule.networkDown();
        pullUpAtTheEnd(trips, list);
        BackendRule.await(() -> ShadowToast.getLatestToast() != null);
        backend.networkBack();
        pullUpAtTheEnd(trips, list);
        BackendRule.await(() -> list.getAdapter().getCount() - 2 == 11);
        pullUpAtTheEnd(trips, list); // the empty page after the last

        // This time the settlement screen is started for a result, which is what lets
        // receiveResult below reach the trips screen.
        list.performItemClick(null, 1, 1);
        BackendRule.await(() -> shadowOf(trips).peekNextStartedActivityForResult() != null);
        Intent settlement = shadowOf(trips).getNextStartedActivityForResult().intent;
        ListAdapter before = list.getAdapter();
        // Set before the result is delivered so that the result handling reloads the list; the
        // reload is detected by the adapter object being replaced.
        MyTripsActivity.needsReload = true;
        shadowOf(trips).receiveResult(settlement, Activity.RESULT_OK, null);
        BackendRule.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return list.getAdapter() != before;
        });
        // After the reload the paging starts over, so a pull fetches the second page again and the
        // count is 11, not more.
        pullUpAtTheEnd(trips, list);
        BackendRule.await(() -> list.getAdapter().getCount() - 2 == 11);
    }

    private void rider() {
        JSONObject rider = backend.storeLoggedInRider("13800000031");
        // Certification 3 with deposit "99" is the rider state these tests start rides from.
        rider.put("certification", 3);
        rider.put("deposit", "99");
        riderId = rider.getString("id");
    }

    /** A ride on a password bike, returned at once at a site: the trade number. */
    private String endRide() throws IOException {
        // The ride is left unpaid; callers settle it with pay/free when they need a paid trip.
        String trade = backend.call("rent/start", "user_id", riderId, "code", "200001", "ll", SITE).getString("out_trade_no");
        backend.call("rent/return", "user_id", riderId, "out_trade_no", trade, "ll", SITE);
        return trade;
    }

    private MyTripsActivity open() {
        MyTripsActivity trips = Robolectric.buildActivity(MyTripsActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) trips.findViewById(R.id.my_trips_list_view)).getRefreshableView();
        // The list gets its adapter 100 ms after the first page arrives.
        BackendRule.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Either condition ends the wait, so open() serves both the empty case and the list
            // case.
            return list.getAdapter() != null || trips.findViewById(R.id.my_trips_empty).getVisibility() == View.VISIBLE;
        });
        return trips;
    }

    /** Scrolls to the last trip and drags the list upwards, as the rider does. */
    private static void pullUpAtTheEnd(MyTripsActivity trips, ListView list) {
        // count - 2 is the last trip's position. The looper is then idled so the list scrolls and
        // lays out before the gesture.
        list.setSelection(list.getAdapter().getCount() - 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View pull = trips.findViewById(R.id.my_trips_list_view);
        float x = pull.getWidth() / 2f;
        // The drag starts at 80% of the height and moves up 60 px every 20 ms for 4 steps. For a
        // height of 1000 that is 800, 740, 680, 620, 560, and then up at 560, 240 px above the
        // start.
        float y = pull.getHeight() * 0.8f;
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x, y - step * 60, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 240, 0));
    }
}

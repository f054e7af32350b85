/*
 * Drives PaymentActivity under Robolectric against the BackendRule backend. trip() stores one
 * logged-in rider per test, starts and returns a rental of the chosen length, and passes the
 * backend's payment record to open(), which launches the screen with that info and a
 * clickItemStatus extra. Each test taps the screen and uses BackendRule.await to wait for a toast
 * or a started screen. It then reads the trade back through payment() to check what the backend
 * recorded. closeScreens shuts whatever MapViewActivityTest.open launched once each test ends.
 */
package com.welrotec.bms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welrotec.bms.R;
import com.welrotec.bms.model.PaymentInfo;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** The older trip payment screen, started directly with a trip's payment info. */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    /**
     * Both start and return use this one position, so every trip ends where it began.
     */
    private static final String SITE = "120.7314,31.2687";

    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * Cached so a second trip() in the same test keeps the same account and id; JUnit builds a
     * fresh instance per test, so each test starts with null.
     */
    private JSONObject rider;

    @After
    public void closeScreens() {
        MapViewActivityTest.closeAll();
    }

    /** A ride of these minutes on a password bike, returned at a site: its payment info. */
    private PaymentInfo trip(double minutes) throws IOException {
        rider = rider == null ? backend.storeLoggedInRider("13800000025") : rider;
        // Certification and deposit are set on the rider record before the rent call is made.
        rider.put("certification", 3);
        rider.put("deposit", "99.00");
        String id = rider.getString("id");
        // The out_trade_no returned here names the trip in every later call, including payment().
        String trade = backend.call("rent/start", "user_id", id, "code", "200001", "ll", SITE).getString("out_trade_no");
        // The backend clock is moved on rather than waited out; 100 minutes shows below as "1 h 40
        // min".
        backend.state().advanceMinutes(minutes);
        backend.call("rent/return", "user_id", id, "out_trade_no", trade, "ll", SITE);
        return payment(trade);
    }

    /**
     * Converts the backend's JSON to PaymentInfo by serialising and re-parsing with fastjson, so
     * checks such as pay_method and remark see the backend's current values.
     */
    private PaymentInfo payment(String trade) throws IOException {
        JSONObject info = backend.call("trade/payment", "out_trade_no", trade, "user_id", rider.getString("id"));
        return JSON.parseObject(info.toJSONString(), PaymentInfo.class);
    }

    /**
     * clickItemStatus goes through unchanged; these tests pass 0 for an unpaid trip and 3 for one
     * already paid by balance.
     */
    private static PaymentActivity open(PaymentInfo info, int clickItemStatus) {
        return MapViewActivityTest.open(PaymentActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PaymentActivity.class).putExtra("paymentInfo", info).putExtra("clickItemStatus", clickItemStatus));
    }

    private static String text(PaymentActivity pay, int id) {
        return ((TextView) pay.findViewById(id)).getText().toString();
    }

    private static void toast(String text) {
        // Payment results arrive asynchronously, so this polls until the latest toast matches
        // exactly.
        BackendRule.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void unpaidTripShowsItsFeeAndAlipayAndWeChatAnswerUnpaid() throws IOException {
        PaymentActivity pay = open(trip(100), 0);
        assertEquals("200001", text(pay, R.id.payment_bike_serial));
        // 4.00 for the ride, less the welcome coupon the settlement offers.
        assertEquals("2.00 ¥", text(pay, R.id.payment_tatal_money));
        assertEquals("1 h 40 min", text(pay, R.id.payment_time_consuming));
        // Confirms the dialog shown on opening before the pay controls are used.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();

        // Before any pay type is picked, the pay tap leads to the Alipay failure toast.
        pay.findViewById(R.id.payment_pay_btn).performClick();
        toast("Alipay payment failed");

        pay.findViewById(R.id.payment_view_payType).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pay_weixinPay_item).performClick();
        pay.findViewById(R.id.payment_pay_btn).performClick();
        // The WeChat reply comes through WXPayEntryActivity: the test builds it from the intent
        // the payment screen started, then hands it the application's next started intent as a new
        // intent, which yields the failure toast.
        BackendRule.await(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(pay).getNextStartedActivity()).setup()
                .newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        toast("WeChat payment failed");
    }

    @Test
    public void zeroFeeFinishesThePayment() throws IOException {
        MapViewActivity map = MapViewActivityTest.openMap();
        BackendRule.await(() -> map.getCurrentLocation() != null);
        // A one-minute ride costs nothing, so the pay tap settles it without a provider and the
        // backend records "Free".
        PaymentInfo free = trip(1);
        PaymentActivity pay = open(free, 0);
        pay.findViewById(R.id.payment_pay_btn).performClick();
        toast("Payment successful");
        assertEquals("Free", payment(free.out_trade_no).pay_method);
        // After a successful payment the share dialog is the latest one shown.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_confirm).isShown());
    }

    @Test
    public void paidTripTakesACommentButNotAnEmptyOne() throws IOException {
        PaymentInfo trip = trip(40);
        // A balance of 10.00 lets pay/balance settle the 40-minute trip first, so the screen opens
        // on a paid trip.
        rider.put("recharge_count", "10.00");
        backend.call("pay/balance", "out_trade_no", trip.out_trade_no);
        PaymentActivity pay = open(payment(trip.out_trade_no), 3);
        pay.findViewById(R.id.payment_add_comment_btn).performClick();
        // Submitting with an empty box is refused with a toast and leaves remark empty on the
        // backend.
        pay.findViewById(R.id.comment_submit_btn).performClick();
        toast("Please write a comment");
        assertEquals("", payment(trip.out_trade_no).remark);

        ((EditText) pay.findViewById(R.id.payment_comment_editText)).setText("Smooth ride");
        pay.findViewById(R.id.comment_submit_btn).performClick();
        toast("Comment sent");
        assertEquals("Smooth ride", payment(trip.out_trade_no).remark);
        // The sent comment is both stored by the backend and shown on the screen.
        assertEquals("Smooth ride", text(pay, R.id.payment_comment_textview));
    }
}

/*
 * Robolectric tests for MyWalletActivity and the screens it starts: deposit payment and refund,
 * recharge, coupons, exchange codes and bills. rider() stores a logged-in rider with the given
 * deposit and balance and installs the com.tencent.mm package. wallet() builds the wallet and
 * returns once its progress dialog has closed; next() waits for the activity a screen started,
 * checks its class and builds it from that intent. Payment outcomes are set through the static
 * setPaidForTest hooks of the payment libraries, and backend.state() settles orders, hands out
 * coupons and advances time. pullUp and pullUpAgainAfterAFailedPull are package-visible so other
 * tests can page lists with them.
 */
package com.welrotec.bms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.welrotec.bms.R;
import com.welrotec.bms.model.AuthenticationStatus;
import com.welrotec.bms.testing.BackendRule;
import com.welrotec.bms.util.OrderApi;
import com.welrotec.bms.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * From the wallet screen: balance, deposit (paid and refunded), recharge, coupons and
 * their exchange, bills, through the backend and billing stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MyWalletActivityTest {
    /**
     * Sent as "ll" on both start and return of the rides below.
     */
    private static final String SITE = "120.7314,31.2687";

    @Rule
    public final BackendRule backend = new BackendRule();

    @After
    public void unpaidAgain() {
        // The flags are set through static methods, so they are reset after every test to stop a
        // paid answer from carrying into a later test.
        WXAPIFactory.setPaidForTest(false);
        PayTask.setPaidForTest(false);
    }

    private JSONObject rider(String deposit, String balance) {
        JSONObject rider = backend.storeLoggedInRider("13800000009");
        rider.put("certification", 3);
        rider.put("deposit", deposit);
        // The balance is kept in recharge_count.
        rider.put("recharge_count", balance);
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        // Installing this package lets the app find WeChat installed, so WeChat pay requests are
        // actually sent in these tests.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weixin);
        return rider;
    }

    /**
     * Three overloads, because View, Activity and Dialog share no common type that declares
     * findViewById.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Screens often start the next one only after an asynchronous answer, so the start is
        // awaited before it is taken. Building the activity from the started intent passes its
        // extras through.
        BackendRule.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** WeChat's answer to a pay request, delivered to the app's WXPayEntryActivity. */
    private static void weixinAnswers() {
        // The pay request is started from the application, not from the screen, and that started
        // intent is used to build WXPayEntryActivity, which delivers the payment result.
        BackendRule.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Robolectric.buildActivity(WXPayEntryActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    /** Scrolls to the end of a pull-to-refresh list and drags it upwards, as the rider does. */
    static void pullUp(View pull) {
        ListView list = pull.findViewById(android.R.id.list);
        // count - 2 is the last data row, as in the trips list. idle() lets the selection lay out
        // before the same four-step upward drag is sent.
        list.setSelection(list.getAdapter().getCount() - 2);
        shadowOf(Looper.getMainLooper()).idle();
        float x = pull.getWidth() / 2f;
        float y = pull.getHeight() * 0.8f;
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x, y - step * 60, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 240, 0));
    }

    /** A pull while the network is down, answered with its failure, then the same pull again. */
    static void pullUpAgainAfterAFailedPull(BackendRule backend, View pull) throws IOException {
        BackendRule.networkDown();
        pullUp(pull);
        // The failure toast is cleared, so a later wait on a toast cannot pass on this one.
        BackendRule.await(() -> ShadowToast.getLatestToast() != null);
        ShadowToast.reset();
        backend.networkBack();
        pullUp(pull);
    }

    private static void toast(String text) {
        BackendRule.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private MyWalletActivity wallet() {
        MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        // The progress dialog closing is taken as the sign that the wallet's first loads have
        // finished.
        BackendRule.await(() -> !wallet.progressDialog.isShowing());
        return wallet;
    }

    @Test
    public void walletShowsBalanceDepositAndCouponsAndRefundsTheDeposit() {
        JSONObject rider = rider("99.00", "12.50");
        MyWalletActivity wallet = wallet();
        // The stored "12.50" is shown as "12.5".
        assertEquals("12.5", text(wallet, R.id.my_wallet_textview_balance));
        assertEquals("Deposit ¥99.00", text(wallet, R.id.my_wallet_deposit_des));
        assertEquals("Refund deposit", text(wallet, R.id.my_wallet_deposit_status));
        // No coupon is given in this test, yet the count reads 1.
        assertEquals("1 coupons", text(wallet, R.id.my_wallet_coupon_count));

        wallet.findViewById(R.id.my_wallet_deposit_part).performClick();
        // With a deposit paid, tapping the deposit part asks to confirm a refund of the shown
        // amount; confirming sets the backend deposit to "0" and the status to "Pay deposit".
        assertEquals("¥99.00", text(ShadowDialog.getLatestDialog(), R.id.prompt_str_part));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_show_deposit_confirm).performClick();
        BackendRule.await(() -> text(wallet, R.id.my_wallet_deposit_status).equals("Pay deposit"));
        assertEquals("0", rider.getString("deposit"));
        assertEquals("Your deposit refund is submitted. The money goes back the way you paid it.",
                text(ShadowDialog.getLatestDialog(), R.id.prompt_str_part));
    }

    @Test
    public void refundIsRefusedWhileATripIsUnfinished() throws IOException {
        JSONObject rider = rider("99.00", "0");
        String trip = backend.call("rent/start", "user_id", rider.getString("id"), "code", "200001",
                "ll", SITE).getString("out_trade_no");
        MyWalletActivity wallet = wallet();
        // depositReady is read by reflection. The tap is made only once it is false, so the screen
        // has already learnt of the open trip.
        BackendRule.await(() -> !(boolean) ReflectionHelpers.getField(wallet, "depositReady"));

        wallet.findViewById(R.id.my_wallet_deposit_part).performClick();
        Dialog unfinished = ShadowDialog.getLatestDialog();
        assertEquals("You have a trip that is not finished", text(unfinished, R.id.prompt_str_part));
        unfinished.findViewById(R.id.confirm).performClick();
        Intent ride = shadowOf(wallet).getNextStartedActivity();
        assertEquals(UsingBikeActivity.class.getName(), ride.getComponent().getClassName());
        assertEquals(trip, ride.getStringExtra("out_trade_no"));
        // The refused refund leaves the deposit untouched.
        assertEquals("99.00", rider.getString("deposit"));
    }

    @Test
    public void depositIsOrderedAndSavedOnlyWhenThePaymentAnswersPaid() {
        rider("0", "0");
        MyWalletActivity wallet = wallet();
        wallet.findViewById(R.id.my_wallet_deposit_part).performClick();
        // With deposit "0", tapping the deposit part opens the payment screen showing ¥99.00.
        RealNameAuthenticationPayActivity pay = next(wallet, RealNameAuthenticationPayActivity.class);
        assertEquals("¥99.00", text(pay, R.id.deposit_money));

        pay.findViewById(R.id.alipay_item).performClick();
        pay.findViewById(R.id.btn_deposit_pay).performClick();
        toast("Alipay payment failed");
        // The failed Alipay attempt still leaves one order pending in the backend, while the
        // deposit stays unpaid.
        assertEquals(1, backend.state().pendingPayments().size());

        WXAPIFactory.setPaidForTest(true);
        pay.findViewById(R.id.weixinPay_item).performClick();
        pay.findViewById(R.id.btn_deposit_pay).performClick();
        weixinAnswers();
        // Only the paid WeChat answer makes the screen finish and save the deposit on the phone.
        toast("Deposit paid");
        assertTrue(pay.isFinishing());
        assertEquals("99.00", new OrderApi(pay).getUser().deposit);
    }

    @Test
    public void aWholeDepositOfOneDigitIsShown() {
        rider("0", "0");
        AuthenticationStatus status = new AuthenticationStatus();
        status.deposit = "9";
        RealNameAuthenticationPayActivity pay = Robolectric.buildActivity(RealNameAuthenticationPayActivity.class,
                new Intent().putExtra("authenticationStatus", status)).setup().get();
        // A whole deposit is shown without decimals: "9" becomes "¥9".
        assertEquals("¥9", text(pay, R.id.deposit_money));
    }

    @Test
    public void rechargeRaisesTheBalanceByTheChosenAmount() {
        rider("99.00", "1.00");
        MyWalletActivity wallet = wallet();
        wallet.findViewById(R.id.my_wallet_btn_recharge_now).performClick();
        RechargeActivity recharge = next(wallet, RechargeActivity.class);
        recharge.findViewById(R.id.recharge_money_textview_4).performClick();
        assertEquals("¥30", text(recharge, R.id.recharge_money_textview_4));
        // No pay method is picked before this tap, and the request goes to WeChat, which answers
        // unpaid.
        recharge.findViewById(R.id.recharge_pay_btn).performClick();
        weixinAnswers();
        toast("WeChat payment failed");

        PayTask.setPaidForTest(true);
        recharge.findViewById(R.id.recharge_pay_alipay_item).performClick();
        recharge.findViewById(R.id.recharge_pay_btn).performClick();
        toast("Recharge successful");
        assertTrue(recharge.isFinishing());
        List<String> waiting = backend.state().pendingPayments();
        // The newest pending order is the Alipay recharge. Once it is settled, a fresh wallet
        // reads 1.00 + 30 = 31.0.
        backend.state().settle(waiting.get(waiting.size() - 1));
        assertEquals("31.0", text(wallet(), R.id.my_wallet_textview_balance));
    }

    @Test
    public void couponsByStatePageOnPullUpAndAnEmptyTabSaysSo() {
        JSONObject rider = rider("99.00", "0");
        for (int i = 0; i < 11; i++) {
            // Eleven unused coupons (state 3) and eleven used ones (state 2, with a usedTime) are
            // given. With the one the rider already has, the unused tab reads 12.
            backend.state().giveCoupon(rider, 3);
            backend.state().giveCoupon(rider, 2).put("usedTime", "2025/01/01 10:00:00");
        }
        MyWalletActivity wallet = wallet();
        CouponActivity coupons;
        synchronized (backend.state()) { // the coupons come after the rider has tapped to the last tab
            wallet.findViewById(R.id.my_wallet_coupon_part).performClick();
            coupons = next(wallet, CouponActivity.class);
            coupons.findViewById(R.id.btn_not_used).performClick();
            coupons.findViewById(R.id.btn_expired).performClick();
            ShadowLooper.idleMainLooper();
        }
        // The used adapter is filled by then, yet the expired tab, which was tapped last, shows
        // its empty image and hides its list.
        BackendRule.await(() -> coupons.usedAdapter != null);
        assertEquals(View.VISIBLE, coupons.findViewById(R.id.expired_coupon_empty_img).getVisibility());
        assertEquals(View.GONE, coupons.findViewById(R.id.expired_coupon_list_view).getVisibility());
        assertEquals("Unused (12)", text(coupons, R.id.btn_not_used));

        coupons.findViewById(R.id.btn_already_used).performClick();
        // The used ones come whole, past the first page's ten.
        assertEquals(11, coupons.usedAdapter.getCount());
        View used = coupons.usedAdapter.getView(0, null, null);
        assertEquals(View.VISIBLE, used.findViewById(R.id.coupon_status_imageView).getVisibility());
        // The used row shows its status image and the value text "8.0/10".
        assertEquals("8.0/10", text(used, R.id.coupon_value));

        coupons.findViewById(R.id.btn_not_used).performClick();
        // The unused tab pages: 10 at first, and one pull brings the remaining 2 to make 12.
        assertEquals(10, coupons.unusedAdapter.getCount());
        pullUp(coupons.findViewById(R.id.can_used_coupon_list_view));
        BackendRule.await(() -> coupons.unusedAdapter.getCount() == 12);
    }

    @Test
    public void aKnownCodeIsExchangedForACouponAndAnUnknownOneRefused() {
        rider("99.00", "0");
        MyWalletActivity wallet = wallet();
        wallet.findViewById(R.id.my_wallet_exchange_part).performClick();
        ExchangeCouponActivity exchange = next(wallet, ExchangeCouponActivity.class);
        EditText code = exchange.findViewById(R.id.exchange_coupon_code_edit);
        code.setText("nope");
        exchange.findViewById(R.id.exchange_coupon_btn).performClick();
        // An unknown code is refused with this toast and no coupon is added.
        toast("No such exchange code");

        // Time is moved a second on before the second attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        code.setText("ride2024");
        exchange.findViewById(R.id.exchange_coupon_btn).performClick();
        BackendRule.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exchange_coupon_success_confirm) != null);
        // The exchanged coupon joins the one the rider already had, making 2.
        assertEquals("2 coupons", text(wallet(), R.id.my_wallet_coupon_count));
    }

    @Test
    public void billsAreSignedAndColouredByTypeAndPageOnPullUp() throws IOException {
        JSONObject rider = rider("0", "0");
        String id = rider.getString("id");
        // Bills are built newest last: a 99 deposit (kind 1) by Alipay, nine 10 recharges (kind 2)
        // by WeChat, a 40-minute trip paid from the balance, and a deposit refund. That makes 12
        // bills, so the first page shows 10 plus the 2 extra rows.
        String deposit = backend.call("pay/order", "user_id", id, "kind", "1").getString("out_trade_no");
        backend.call("pay/alipay", "out_trade_no", deposit, "amount", "99");
        backend.state().settle(deposit);
        for (int i = 0; i < 9; i++) {
            String order = backend.call("pay/order", "user_id", id, "kind", "2").getString("out_trade_no");
            backend.call("pay/weixin", "out_trade_no", order, "amount", "10");
            backend.state().settle(order);
        }
        String trip = backend.call("rent/start", "user_id", id, "code", "200001", "ll", SITE).getString("out_trade_no");
        backend.state().advanceMinutes(40);
        backend.call("rent/return", "user_id", id, "out_trade_no", trip, "ll", SITE);
        backend.call("pay/balance", "out_trade_no", trip);
        backend.call("wallet/refund", "user_id", id);
        MyWalletActivity wallet = wallet();
        wallet.findViewById(R.id.my_wallet_detail).performClick();
        BillDetailActivity bills = next(wallet, BillDetailActivity.class);
        ListView list = bills.findViewById(android.R.id.list);
        BackendRule.await(() -> list.getAdapter() != null);
        assertEquals(10 + 2, list.getAdapter().getCount());
        // Newest first: refund (+, #f69192), trip (-, #5ac1ff), recharge (unsigned, #f8a220).
        assertBill(list, 0, "Deposit refund", "+99.00 ¥", "#f69192");
        assertBill(list, 1, "Trip payment", "-2.00 ¥", "#5ac1ff");
        assertBill(list, 2, "Recharge", "10.00 ¥", "#f8a220");

        pullUp(bills.findViewById(R.id.bill_detail_list_view));
        // One pull brings the last 2 bills, and index 11, the oldest, is the deposit payment shown
        // as -99.00.
        BackendRule.await(() -> list.getAdapter().getCount() == 12 + 2);
        assertBill(list, 11, "Deposit", "-99.00 ¥", "#5ac1ff");
    }

    @Test
    public void aBillOrCouponPageThatFailedIsPulledAgain() throws IOException {
        // Eleven settled recharges make 11 bills, one more than a page. The eleven coupons plus
        // the rider's existing one make 12 unused.
        JSONObject rider = rider("0", "0");
        for (int i = 0; i < 11; i++) {
            String order = backend.call("pay/order", "user_id", rider.getString("id"), "kind", "2").getString("out_trade_no");
            backend.call("pay/weixin", "out_trade_no", order, "amount", "10");
            backend.state().settle(order);
            backend.state().giveCoupon(rider, 3);
        }
        BillDetailActivity bills = Robolectric.buildActivity(BillDetailActivity.class).setup().get();
        ListView list = bills.findViewById(android.R.id.list);
        BackendRule.await(() -> list.getAdapter() != null);
        pullUpAgainAfterAFailedPull(backend, bills.findViewById(R.id.bill_detail_list_view));
        // The page that failed is fetched again by the second pull, bringing the bills to 11 (+2
        // extra rows).
        BackendRule.await(() -> list.getAdapter().getCount() == 11 + 2);

        CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class).setup().get();
        BackendRule.await(() -> coupons.unusedAdapter != null);
        pullUpAgainAfterAFailedPull(backend, coupons.findViewById(R.id.can_used_coupon_list_view));
        BackendRule.await(() -> coupons.unusedAdapter.getCount() == 12);
    }

    @Test
    public void aCouponRowOpensItsRules() {
        rider("99.00", "0");
        CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class).setup().get();
        BackendRule.await(() -> coupons.unusedAdapter != null);
        // The first unused coupon's rule text is visible, and clicking it opens a dialog with the
        // rule content.
        View rule = coupons.unusedAdapter.getView(0, null, null).findViewById(R.id.item_coupon_rule_textView);
        assertEquals(View.VISIBLE, rule.getVisibility());
        rule.performClick();
        assertEquals("2 yuan off", text(ShadowDialog.getLatestDialog(), R.id.dialog_coupon_rule_content));
    }

    private static void assertBill(ListView list, int index, String type, String amount, String colour) {
        // index + 1 skips the adapter's first row, which is not a bill. The colour is compared as
        // the parsed int against the text's current colour.
        View row = list.getAdapter().getView(index + 1, null, list);
        assertEquals(type, text(row, R.id.bill_type_textView));
        assertEquals(amount, text(row, R.id.bill_amount_textView));
        assertEquals(Color.parseColor(colour), ((TextView) row.findViewById(R.id.bill_amount_textView)).getCurrentTextColor());
    }
}

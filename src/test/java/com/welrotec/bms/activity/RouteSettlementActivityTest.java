/*
 * Tests RouteSettlementActivity as the map opens it. settlementOfRide stores and logs in a rider
 * with a given balance, saves it on the device, runs a rental of the chosen minutes, and lets
 * MapViewActivity start the settlement for the unpaid trip. Every screen is built through open(),
 * which records its controller so closeScreens can destroy them newest first. Coupons are chosen
 * through CouponChooseActivity, whose result the test delivers by hand. Outcomes are read from
 * toasts, the share dialog and the trade/payment record, with tradeNo tying these calls to the
 * current trip.
 */
package com.welrotec.bms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welrotec.bms.R;
import com.welrotec.bms.model.PaymentInfo;
import com.welrotec.bms.model.User;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.sharesdk.onekeyshare.OnekeyShare;

/**
 * The settlement of a returned ride, opened by the map for the unpaid trip, with the
 * rider's welcome coupon (2.00 off) and the billing stand-ins answering unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteSettlementActivityTest {
    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * Controllers kept in opening order; closeScreens walks backwards so each screen closes before
     * the one that started it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Set by settlementOfRide and read by trade(), shareTheTrip and the assertions; null in a test
     * that builds no settlement.
     */
    private JSONObject rider;
    private String tradeNo;

    @After
    public void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
    }

    /** A ride of that many minutes returned at North Gate; the map opens its settlement. */
    private RouteSettlementActivity settlementOfRide(double minutes, String balance) throws Exception {
        rider = backend.state().addUser("13800000008");
        rider.put("certification", 3);
        rider.put("deposit", "99");
        // The balance is a two-decimal string; after paying 1.00 from "5.00" the record reads
        // "4.00".
        rider.put("recharge_count", balance);
        backend.state().login(rider);
        // OrderApi saves the rider as the app's logged-in user; the JSON round trip converts the
        // record to User.
        new OrderApi(RuntimeEnvironment.getApplication()).saveUser(JSON.parseObject(rider.toJSONString(), User.class));
        tradeNo = backend.call("rent/start", "user_id", rider.getString("id"), "code", "200001",
                "ll", "120.7314,31.2687").getString("out_trade_no");
        backend.state().advanceMinutes(minutes);
        backend.call("rent/return", "user_id", rider.getString("id"), "out_trade_no", tradeNo, "ll", "120.7314,31.2687");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MapViewActivity map = open(MapViewActivity.class, null);
        // The settlement is only looked for once the map has a location.
        BackendRule.await(() -> map.getCurrentLocation() != null);
        // The settlement is built from the intent the map started, so it carries the map's trip
        // data.
        return open(RouteSettlementActivity.class, started(map));
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static Intent started(Activity from) {
        BackendRule.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void toast(String text) {
        BackendRule.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private JSONObject trade() throws Exception {
        return backend.call("trade/payment", "out_trade_no", tradeNo);
    }

    /** Opens the coupon list from the settlement and taps a row (1 the first coupon) or "no coupon". */
    private void chooseCoupon(RouteSettlementActivity settlement, boolean none) {
        settlement.findViewById(R.id.settlement_vouchers).performClick();
        // The settlement starts the chooser for a result; the test builds the chooser from that
        // intent and later returns RESULT_OK itself.
        Intent choose = shadowOf(settlement).getNextStartedActivityForResult().intent;
        CouponChooseActivity coupons = open(CouponChooseActivity.class, choose);
        if (none) {
            coupons.findViewById(R.id.coupon_use_control).performClick();
        } else {
            // Each poll idles the main looper for 100 ms so the coupon list can load, and stops
            // once the first row exists.
            BackendRule.await(() -> {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return coupons.findViewById(R.id.coupon_listview_item) != null;
            });
            coupons.findViewById(R.id.coupon_listview_item).performClick();
        }
        // Either choice must finish the chooser before its result is delivered.
        assertTrue(coupons.isFinishing());
        shadowOf(settlement).receiveResult(choose, Activity.RESULT_OK, null);
    }

    /** The share dialog after paying; sharing it shares this trip. */
    private void shareTheTrip() {
        // Waits for a showing dialog that has the share button, since another dialog may be latest
        // first.
        BackendRule.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_confirm) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_confirm).performClick();
        // The message prints the whole share when it lacks the trade number.
        assertTrue(OnekeyShare.lastShare().toString(), OnekeyShare.lastShare().toString().contains(tradeNo));
    }

    @Test
    public void couponLowersTheFeeAndTheBalancePaysIt() throws Exception {
        // 61 minutes costs 3.00; the welcome coupon takes 2.00, leaving 1.00 to pay.
        RouteSettlementActivity settlement = settlementOfRide(61, "5.00");
        assertEquals("¥3.00", text(settlement, R.id.settlement_cost_value));
        assertEquals("-¥2.0", text(settlement, R.id.my_vouchers_value));
        assertEquals("¥1.00", text(settlement, R.id.settlement_allpay_value));

        chooseCoupon(settlement, true);
        assertEquals("¥3.00", text(settlement, R.id.settlement_allpay_value));
        // Choosing no coupon restores the full 3.00; taking the first coupon again needs a
        // recalculation, hence the wait for 1.00.
        chooseCoupon(settlement, false);
        BackendRule.await(() -> text(settlement, R.id.settlement_allpay_value).equals("¥1.00"));
        assertEquals("Balance", text(settlement, R.id.settlement_pay_type));

        settlement.findViewById(R.id.settlement_pay_btn).performClick();
        shareTheTrip();
        // 5.00 less the 1.00 paid leaves 4.00 on the rider record.
        assertEquals("4.00", rider.getString("recharge_count"));
        assertEquals("Balance", trade().getString("pay_method"));
        assertEquals("2.00", trade().getString("discountamount"));
    }

    @Test
    public void lowBalanceCannotPayAndWechatAndAlipayAnswerUnpaid() throws Exception {
        // Registering a package under this name makes the package manager report WeChat as
        // installed.
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weixin);
        RouteSettlementActivity settlement = settlementOfRide(61, "0.50");
        // 0.50 cannot cover 1.00, so the button stays disabled until another pay type is chosen.
        assertEquals("Balance too low", text(settlement, R.id.settlement_pay_type));
        assertFalse(settlement.findViewById(R.id.settlement_pay_btn).isEnabled());

        settlement.findViewById(R.id.settlement_pay_type_select_part).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pay_alipay_item).performClick();
        assertTrue(settlement.findViewById(R.id.settlement_pay_btn).isEnabled());
        settlement.findViewById(R.id.settlement_pay_btn).performClick();
        toast("Alipay payment failed");

        settlement.findViewById(R.id.settlement_pay_type_select_part).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pay_weixinPay_item).performClick();
        settlement.findViewById(R.id.settlement_pay_btn).performClick();
        // WXPayEntryActivity is built from the intent the settlement started and reports the
        // failure.
        open(WXPayEntryActivity.class, started(settlement));
        toast("WeChat payment failed");
        // After both failed attempts the open trade still reports pay_status 2.
        assertEquals(2, backend.call("trade/open", "user_id", rider.getString("id")).getIntValue("pay_status"));
    }

    @Test
    public void aVoucherAboveTheFareLeavesNothingToPay() throws Exception {
        // 20 minutes with no balance; the chosen coupon exceeds the fare, so the total drops to
        // 0.00 and the pay-type row is hidden.
        RouteSettlementActivity settlement = settlementOfRide(20, "0");
        chooseCoupon(settlement, false);
        // The progress dialog hiding marks the end of the recalculation.
        BackendRule.await(() -> !settlement.progressDialog.isShowing());
        assertEquals("¥0.00", text(settlement, R.id.settlement_allpay_value));
        assertEquals(View.GONE, settlement.findViewById(R.id.settlement_pay_type_select_part).getVisibility());

        settlement.findViewById(R.id.settlement_pay_btn).performClick();
        toast("Payment successful");
        // A fare covered by a coupon is recorded as "Coupon", unlike the free ride's "Free".
        assertEquals("Coupon", trade().getString("pay_method"));
    }

    @Test
    public void aCouponPageThatFailedIsPulledAgain() throws IOException {
        JSONObject rider = backend.storeLoggedInRider("13800000008");
        // Eleven coupons worth 3 each, on top of the rider's welcome coupon.
        for (int i = 0; i < 11; i++) {
            backend.state().giveCoupon(rider, 3);
        }
        PaymentInfo payment = new PaymentInfo();
        // A bare PaymentInfo with the fare as both shouldpay and allpay opens the chooser
        // directly, with no trip.
        payment.shouldpay = payment.allpay = "3.00";
        CouponChooseActivity coupons = open(CouponChooseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CouponChooseActivity.class).putExtra("paymentInfo", payment));
        ListView list = coupons.findViewById(android.R.id.list);
        BackendRule.await(() -> list.getAdapter() != null);
        // The shared helper makes a pull fail and then pulls the list up again.
        MyWalletActivityTest.pullUpAgainAfterAFailedPull(backend, coupons.findViewById(R.id.choose_can_used_coupon_list_view));
        // Twelve coupons plus two further rows once the repeated pull succeeds.
        BackendRule.await(() -> list.getAdapter().getCount() == 12 + 2);
    }

    @Test
    public void freeRideIsClosedWithoutPaying() throws Exception {
        // A one-minute ride with no balance costs 0.00; paying closes it, the share dialog follows
        // and the trade reads "Free".
        RouteSettlementActivity settlement = settlementOfRide(1, "0");
        assertEquals("¥0.00", text(settlement, R.id.settlement_allpay_value));
        assertEquals(View.GONE, settlement.findViewById(R.id.settlement_pay_type_select_part).getVisibility());

        settlement.findViewById(R.id.settlement_pay_btn).performClick();
        toast("Payment successful");
        shareTheTrip();
        assertEquals("Free", trade().getString("pay_method"));
    }
}

package com.welrotec.bms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.welrotec.bms.R;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;

/** Jobs 20-22: the wallet, the deposit and a recharge, through the backend and billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MyWalletActivityTest {
    @Rule
    public final BackendRule backend = new BackendRule();

    @After
    public void unpaidAgain() {
        WXAPIFactory.setPaidForTest(false);
        PayTask.setPaidForTest(false);
    }

    private JSONObject rider(String deposit, String balance) {
        JSONObject rider = backend.state().addUser("13800000009");
        rider.put("certification", 3);
        rider.put("deposit", deposit);
        rider.put("recharge_count", balance);
        backend.state().login(rider);
        new OrderApi(RuntimeEnvironment.getApplication()).saveUser(JSON.parseObject(rider.toJSONString(), User.class));
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weixin);
        return rider;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        BackendRule.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** WeChat's answer to a pay request, delivered to the app's WXPayEntryActivity. */
    private static void weixinAnswers() {
        BackendRule.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Robolectric.buildActivity(WXPayEntryActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    private static void toast(String text) {
        BackendRule.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private MyWalletActivity wallet() {
        MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        BackendRule.await(() -> !wallet.progressDialog.isShowing());
        return wallet;
    }

    @Test
    public void walletShowsBalanceDepositAndCouponsAndRefundsTheDeposit() {
        JSONObject rider = rider("99.00", "12.50");
        MyWalletActivity wallet = wallet();
        assertEquals("12.5", text(wallet, R.id.my_wallet_textview_balance));
        assertEquals("Deposit ¥99.00", text(wallet, R.id.my_wallet_deposit_des));
        assertEquals("Refund deposit", text(wallet, R.id.my_wallet_deposit_status));
        assertEquals("1 coupons", text(wallet, R.id.my_wallet_coupon_count));

        wallet.findViewById(R.id.my_wallet_deposit_part).performClick();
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
                "ll", "120.7314,31.2687").getString("out_trade_no");
        MyWalletActivity wallet = wallet();
        BackendRule.await(() -> !(boolean) ReflectionHelpers.getField(wallet, "depositReady"));

        wallet.findViewById(R.id.my_wallet_deposit_part).performClick();
        Dialog unfinished = ShadowDialog.getLatestDialog();
        assertEquals("You have a trip that is not finished", text(unfinished, R.id.prompt_str_part));
        unfinished.findViewById(R.id.confirm).performClick();
        Intent ride = shadowOf(wallet).getNextStartedActivity();
        assertEquals(UsingBikeActivity.class.getName(), ride.getComponent().getClassName());
        assertEquals(trip, ride.getStringExtra("out_trade_no"));
        assertEquals("99.00", rider.getString("deposit"));
    }

    @Test
    public void depositIsOrderedAndSavedOnlyWhenThePaymentAnswersPaid() {
        rider("0", "0");
        MyWalletActivity wallet = wallet();
        wallet.findViewById(R.id.my_wallet_deposit_part).performClick();
        RealNameAuthenticationPayActivity pay = next(wallet, RealNameAuthenticationPayActivity.class);
        assertEquals("¥99.00", text(pay, R.id.deposit_money));

        pay.findViewById(R.id.alipay_item).performClick();
        pay.findViewById(R.id.btn_deposit_pay).performClick();
        toast("Alipay payment failed");
        assertEquals(1, backend.state().pendingPayments().size());

        WXAPIFactory.setPaidForTest(true);
        pay.findViewById(R.id.weixinPay_item).performClick();
        pay.findViewById(R.id.btn_deposit_pay).performClick();
        weixinAnswers();
        toast("Deposit paid");
        assertTrue(pay.isFinishing());
        assertEquals("99.00", new OrderApi(pay).getUser().deposit);
    }

    @Test
    public void rechargeRaisesTheBalanceByTheChosenAmount() {
        rider("99.00", "1.00");
        MyWalletActivity wallet = wallet();
        wallet.findViewById(R.id.my_wallet_btn_recharge_now).performClick();
        RechargeActivity recharge = next(wallet, RechargeActivity.class);
        recharge.findViewById(R.id.recharge_money_textview_4).performClick();
        assertEquals("¥30", text(recharge, R.id.recharge_money_textview_4));
        recharge.findViewById(R.id.recharge_pay_btn).performClick();
        weixinAnswers();
        toast("WeChat payment failed");

        PayTask.setPaidForTest(true);
        recharge.findViewById(R.id.recharge_pay_alipay_item).performClick();
        recharge.findViewById(R.id.recharge_pay_btn).performClick();
        toast("Recharge successful");
        assertTrue(recharge.isFinishing());
        List<String> waiting = backend.state().pendingPayments();
        backend.state().settle(waiting.get(waiting.size() - 1));
        assertEquals("31.0", text(wallet(), R.id.my_wallet_textview_balance));
    }
}

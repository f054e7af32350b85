/*
 * Drives the settlement screen for one bike trip. It renders a PaymentInfo passed in the launching
 * Intent, lets the rider pick a coupon and a payment method, and starts balance, Alipay or WeChat
 * payment through ApiClient. Server replies arrive in onResult, routed by the request code in
 * params[1], and each branch updates the shared fields payAmount, useCoupon and newPayAmountText
 * before refreshing the views. A coupon choice goes through CouponChooseActivity, the static
 * selectedCoupon and a repricing request, and successful balance, zero-amount and Alipay payments
 * end in a dialog that may share the trip and then finishes the activity. When the Intent carries
 * a nonzero clickItemStatus, the same layout instead shows an already paid record with no payment
 * controls.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

import com.welrotec.bms.R;
import com.welrotec.bms.model.Coupon;
import com.welrotec.bms.model.PaymentInfo;
import com.welrotec.bms.model.User;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.util.BitmapUtil;
import com.welrotec.bms.util.DisplayUtil;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.pay.PayResult;
import com.welrotec.bms.widget.CommonDialog;
import com.welrotec.bms.widget.ToastUtils;
import com.alipay.sdk.app.PayTask;
import com.baidu.location.BDLocation;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener itself: onClick dispatches by view id, and refreshVouchers
 * registers this activity as the voucher row listener only when a coupon applies.
 */
public class RouteSettlementActivity extends BaseActivity implements View.OnClickListener {

    private static final String logTag = RouteSettlementActivity.class.getSimpleName();
    /**
     * Set only by launchWeixinPay, right after the WeChat request is sent, and cleared in
     * onDestroy, so while non-null it is the activity that started a WeChat payment.
     */
    public static RouteSettlementActivity activeInstance;

    /**
     * Read from the Intent in onCreate, which dereferences it at once, so the launching Intent
     * must carry the "paymentInfo" extra. Its amounts shouldpay and allpay are strings that each
     * method parses with Float.parseFloat, so a non-numeric value throws where it is displayed.
     */
    public PaymentInfo paymentInfo = null;
    private TextView bikeIdView = null;
    private TextView startTimeView;
    private TextView startPositionView;
    private TextView endTimeView;
    private TextView endPositionView;
    private View vouchersView;
    private TextView usedSecondSingleDigitView;
    private TextView usedSecondTenDigitView;
    private TextView usedSecondUnitView;
    private TextView usedMinuteSingleDigitView;
    private TextView usedMinuteTenDigitView;
    private TextView usedMinuteUnitView;
    private TextView usedHourSingleDigitView;
    private TextView usedHourTenDigitView;
    private TextView usedHourUnitView;
    private TextView usedDaySingleDigitView;
    private TextView usedDayTenDigitView;
    private TextView usedDayUnitView;
    private TextView vouchersLabelView;
    private TextView costValueView;
    private TextView allPayView;
    private TextView payTypeView;
    /**
     * Amount deducted by the coupon; refreshVouchers resets it to zero and showCouponValue
     * recomputes it, only for display.
     */
    private float voucherAmount = 0.0F;
    private TextView paidTimeView = null;
    private LinearLayout paidTimePart = null;
    private TextView vouchersValueView;
    /**
     * Static and shared; onActivityResult reads it after CouponChooseActivity returns with request
     * code 100, and onCreate and onDestroy reset it to null. A couponUserid of -1 marks the choice
     * not to use a coupon, while null means the default coupon in paymentInfo.coupon applies.
     */
    public static Coupon selectedCoupon = null;
    /**
     * 1 is Alipay, 2 WeChat and 3 account balance, matching the labels refreshPayType shows and
     * the branches in onClick; the default is balance.
     */
    public int payType = 3;
    private String responseData;
    /**
     * Set by refreshPayType in the balance case and passed to CommonDialog, so the method picker
     * knows the balance cannot cover payAmount.
     */
    private boolean balanceInsufficient = false;
    /**
     * Whether the discounted amount is charged. It starts true when paymentInfo has a coupon,
     * becomes true after a successful repricing reply (10076), and becomes false when the rider
     * picks the no-coupon option.
     */
    private boolean useCoupon;
    private User user;
    private TextView preferentialView;
    private TextView shouldPayView;
    private TextView actualPaidView;
    private TextView payTypeValueView;
    private TextView payTimeView;
    private TextView tradeNoView;
    private Button payButton;
    /**
     * 0 means an unpaid trip to settle; any other value shows the trip as a paid record (see
     * bindPaymentInfo).
     */
    private int clickItemStatus;
    /**
     * Amount the rider will be charged. showTotalPay, refreshPayType, showAmountPayable and the
     * 10076 reply recompute it; onClick reads it (zero selects the no-payment path), as do
     * reportCouponUse and the coupon value display.
     */
    private float payAmount;
    /**
     * When true, the back button opens MapViewActivity before finishing.
     */
    private boolean gotoMapView;
    private String newPayAmountText;// 使用优惠券后服务器返回的应付金额

    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // parseResult must run before getResultStatus, which reads the status that
                    // parseResult extracts.
                    PayResult payResult = new PayResult((String) msg.obj);

                    payResult.parseResult();
                    String resultStatus = payResult.getResultStatus();// 9000
                    // 表示支付成功

                    if (TextUtils.equals(resultStatus, "9000")) {

                        ToastUtils.showLongCentered(RouteSettlementActivity.this,
                                getString(R.string.str_pay_result_success), false);

                        // Only this Alipay success path reports the coupon separately; the balance
                        // and zero-amount requests send the coupon id with the payment itself.
                        reportCouponUse();
                        // Flags MyTripsActivity to reload its trip list, since this trip's payment
                        // state changed.
                        MyTripsActivity.needsReload = true;
                        showPaySuccessDialog();
                    }
                    else if (TextUtils.equals(resultStatus, "8000")) {// 8000 表示支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        Toast.makeText(
                                RouteSettlementActivity.this,
                                getString(R.string.str_alipay_result_in_confirmation),
                                Toast.LENGTH_SHORT).show();

                    }
                    else if (TextUtils.equals(resultStatus, "6001")) {// 6001 表示支付中途取消
                        Toast.makeText(
                                RouteSettlementActivity.this,
                                getString(R.string.str_alipay_result_user_cancel),
                                Toast.LENGTH_SHORT).show();

                    }
                    else if (TextUtils.equals(resultStatus, "6002")) {// 6002 表示网络连接出错
                        Toast.makeText(
                                RouteSettlementActivity.this,
                                getString(R.string.str_alipay_result_network_error),
                                Toast.LENGTH_SHORT).show();
                    }
                    else {// 支付失败其他情况
                        Toast.makeText(RouteSettlementActivity.this,
                                getString(R.string.str_alipay_result_fail), Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
            }
        }
    };

    /**
     * Takes allpay when a coupon is in use and shouldpay otherwise, storing it in payAmount.
     * showCost must run after this, because showCouponValue reads payAmount for type-1 coupons.
     */
    private void showTotalPay() {
        if (useCoupon) {
            payAmount = Float.parseFloat(paymentInfo.allpay);
        }
        else {
            payAmount = Float.parseFloat(paymentInfo.shouldpay);
        }

        // payAmount is passed as a float, so the resource must use a floating-point conversion;
        // String.format throws on a mismatch.
        String payAmountStr = String.format(context.getString(R.string.str_settlement_all_pay),
                payAmount);
        allPayView.setText(payAmountStr);
    }

    private void showCost() {
        // Here shouldpay is passed as the raw server string, unlike showTotalPay, which passes a
        // float.
        String costStr = String.format(context.getString(R.string.str_settlement_cost),
                paymentInfo.shouldpay);
        SpannableString costValueSpan = new SpannableString(costStr);
        // Only the first character of the text is resized, to 12 times DisplayUtil.density pixels;
        // the rest keeps the view's own size.
        costValueSpan.setSpan(new AbsoluteSizeSpan((int) (12 * DisplayUtil.density)), 0, 1,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        costValueView.setText(costValueSpan);
        // Called here so that every cost refresh also re-evaluates the voucher row.
        refreshVouchers();
    }

    /**
     * Puts the voucher row in one of three states. It is hidden when nothing is owed, and inert
     * with a no-vouchers text when paymentInfo has no coupon and the cost is positive. Otherwise
     * it is clickable and shows either the opt-out text or the deducted amount.
     */
    private void refreshVouchers() {
        voucherAmount = 0.0F;
        // The parsed float is compared with 0 exactly, so "0", "0.0" and "0.00" all hide the row.
        if (Float.parseFloat(paymentInfo.shouldpay) == 0) {
            vouchersView.setVisibility(View.GONE);
        }
        else {
            vouchersView.setVisibility(View.VISIBLE);
            if (paymentInfo.coupon == null && Float.parseFloat(paymentInfo.shouldpay) > 0) {
                hideVouchers();
            }
            else {
                vouchersView.setOnClickListener(this);
                vouchersLabelView.setText(getString(R.string.str_settlement_use_vouchers_label));

                // The -1 id is the opt-out choice. Any other selection, or none, falls through to
                // showing the deducted value.
                if (selectedCoupon != null && selectedCoupon.couponUserid == -1) {
                    vouchersValueView.setVisibility(View.VISIBLE);
                    vouchersValueView.setText(getString(R.string.str_settlement_dont_use_vouchers_label));
                }
                else {
                    vouchersLabelView.setText(getString(R.string.str_settlement_use_vouchers_label));
                    vouchersValueView.setVisibility(View.VISIBLE);
                    showCouponValue();
                }
            }
        }
    }

    /**
     * Uses the rider's selected coupon if there is one, otherwise the default coupon from
     * paymentInfo.
     */
    private void showCouponValue() {
        Coupon coupon;
        if (selectedCoupon == null) {
            coupon = paymentInfo.coupon;
        }
        else {
            coupon = selectedCoupon;
        }

        String couponValueStr = getString(R.string.str_settlement_vouchers_value);
        // For type 1 the deduction is the cost minus payAmount, so payAmount must already hold the
        // discounted price. For example, cost 3.00 and payAmount 1.00 show 2.00.
        if (coupon.type == 1) {
            voucherAmount = Float.parseFloat(paymentInfo.shouldpay) - payAmount;
        }
        else {
            // Other types treat value as a multiplier on the cost: the discounted price is floored
            // to whole cents and the deduction is the cost minus it. For example, value 0.85 and
            // cost 3.33 give 2.8305, which is 283.05 cents, floored to 283, so the deduction is
            // 3.33 - 2.83 = 0.50, subject to float rounding.
            voucherAmount = coupon.value * Float.parseFloat(paymentInfo.shouldpay);
            voucherAmount *= 100;
            voucherAmount = (float) Math.floor(voucherAmount);
            voucherAmount = Float.parseFloat(paymentInfo.shouldpay) - voucherAmount / 100.0f;
        }
        String couponValueStrFormatted = String.format(couponValueStr,
                ActivityHelper.formatDecimal(String.valueOf(voucherAmount), 2));

        vouchersValueView.setText(couponValueStrFormatted);
    }

    /**
     * Detaches the click listener and hides the arrow, so the row cannot open the coupon picker;
     * INVISIBLE keeps the arrow's space in the layout.
     */
    private void hideVouchers() {
        vouchersView.setOnClickListener(null);
        vouchersValueView.setText(getString(R.string.str_settlement_use_no_vouchers_label));
        findViewById(R.id.my_vouchers_arrow).setVisibility(View.INVISIBLE);
    }

    /**
     * Reads rental_time as minutes, except below 1.0, where the fraction times 100 is taken as
     * seconds. Each unit fills a tens digit view and a units digit view, and only the units that
     * apply are made visible.
     */
    private void showDuration() {
        if (paymentInfo.rental_time < 1.0F) {
            usedSecondSingleDigitView.setVisibility(View.VISIBLE);
            usedSecondTenDigitView.setVisibility(View.VISIBLE);
            usedSecondUnitView.setVisibility(View.VISIBLE);
            // Example: 0.45 gives 45 seconds, shown as tens 4 and units 5.
            int second = (int) (paymentInfo.rental_time * 100);
            int tens = second / 10;
            int units = second % 10;

            usedSecondSingleDigitView.setText(String.valueOf(units));
            usedSecondTenDigitView.setText(String.valueOf(tens));
        }
        else {
            // Minutes within the hour. For example, 1505 minutes leaves 5, shown as 0 and 5.
            int second = (int) (paymentInfo.rental_time % 60);
            usedMinuteSingleDigitView.setText(String.valueOf(second % 10));
            usedMinuteTenDigitView.setText(String.valueOf(second / 10));
            usedMinuteSingleDigitView.setVisibility(View.VISIBLE);
            usedMinuteTenDigitView.setVisibility(View.VISIBLE);
            usedMinuteUnitView.setVisibility(View.VISIBLE);

            // Whole hours: 1505 minutes gives 25. At 24 or more, only the hours left after whole
            // days are shown, here 1, as 0 and 1.
            int hours = (int) (paymentInfo.rental_time / 60);
            if (hours > 0) {
                if (hours < 24) {
                    usedHourSingleDigitView.setText(String.valueOf(hours % 10));
                    usedHourTenDigitView.setText(String.valueOf(hours / 10));
                }
                else {
                    int hourOfDay = hours % 24;
                    usedHourSingleDigitView.setText(String.valueOf(hourOfDay % 10));
                    usedHourTenDigitView.setText(String.valueOf(hourOfDay / 10));
                }

                usedHourUnitView.setVisibility(View.VISIBLE);
                usedHourSingleDigitView.setVisibility(View.VISIBLE);
                usedHourTenDigitView.setVisibility(View.VISIBLE);
            }

            // The variable is reused for whole days of 1440 minutes, so 1505 gives 1 day. A count
            // of 100 or more puts more than one digit into the tens view.
            second = (int) (paymentInfo.rental_time / 1440);
            if (second > 0) {
                usedDaySingleDigitView.setText(String.valueOf(second % 10));
                usedDayTenDigitView.setText(String.valueOf(second / 10));

                usedDaySingleDigitView.setVisibility(View.VISIBLE);
                usedDayTenDigitView.setVisibility(View.VISIBLE);
                usedDayUnitView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Server timestamps use slashes; they are shown with dots instead.
     */
    private void showTimesAndSites() {
        String startTime = paymentInfo.start_time.replace("/", ".");
        String endTime = paymentInfo.end_time.replace("/", ".");
        startTimeView.setText(startTime);
        startPositionView.setText(paymentInfo.start_site_name);
        endTimeView.setText(endTime);
        endPositionView.setText(paymentInfo.end_site_name);
    }

    /**
     * Recomputes payAmount from the coupon state. It then hides method selection when nothing is
     * owed, or labels the current payType and disables the pay button when the balance is too
     * small.
     */
    private void refreshPayType() {
        payButton.setEnabled(true);

        if (useCoupon) {
            if (selectedCoupon == null) {
                payAmount = Float.parseFloat(paymentInfo.allpay);
            }
            else {
                // After repricing, newPayAmountText holds the server's new price; a negative value
                // clamps to 0, so the free path is taken.
                payAmount = Math.max(0.0f, Float.parseFloat(newPayAmountText));
            }
        }
        else {
            payAmount = Float.parseFloat(paymentInfo.shouldpay);
        }

        // An exact zero hides method selection; onClick also tests payAmount == 0 and then skips
        // the payment providers entirely.
        if (payAmount == 0) {
            findViewById(R.id.settlement_pay_type_select_part).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.settlement_pay_type_select_part).setVisibility(View.VISIBLE);

            switch (payType) {
                case 1:
                    payButton.setEnabled(true);
                    payTypeView.setText(getString(R.string.str_pay_type_alipay));
                    break;
                case 2:
                    payButton.setEnabled(true);
                    payTypeView.setText(getString(R.string.str_payment_type_weixin));
                    break;
                case 3:
                    // recharge_count is the user's balance as a string. For example, a balance of
                    // 2.50 against a payAmount of 3.00 marks it insufficient and disables paying
                    // until another method is chosen.
                    if (Float.parseFloat(user.recharge_count) < payAmount) {
                        balanceInsufficient = true;
                        payTypeView.setText(getString(R.string.str_pay_type_balance_deficiency));
                        payButton.setEnabled(false);
                    }
                    else {
                        balanceInsufficient = false;
                        payTypeView.setText(getString(R.string.str_pay_type_balance));
                    }

                    break;
            }
        }
    }

    /**
     * Dismisses any open progress dialog first. Each method callback then stores the chosen
     * payType and reruns refreshPayType, so the label and button state follow the choice.
     */
    private void showPayTypeDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // The dialog receives the current method and balanceInsufficient, so it can reflect both.
        final CommonDialog dialog = new CommonDialog(this, 2, payType,
                balanceInsufficient);
        dialog.show();
        dialog.setPayCallback(new CommonDialog.PayCallback() {
            @Override
            public void onBalancePay() {
                payType = 3;
                refreshPayType();
                dialog.dismiss();
            }

            @Override
            public void onWechatPay() {
                payType = 2;
                refreshPayType();
                dialog.dismiss();
            }

            @Override
            public void onAlipayPay() {
                payType = 1;
                refreshPayType();
                dialog.dismiss();
            }

        });
    }

    /**
     * Builds a WeChat PayReq from the prepay fields of the server's 10058 reply and sends it
     * through the WeChat SDK; when isWeixinInstalled() returns false, nothing happens.
     */
    private void launchWeixinPay(JSONObject jsonObj) {
        // 判断权限
        if (isWeixinInstalled()) {
            // The API object is registered with the app id from ActivityHelper, while the request
            // itself carries the appid returned by the server.
            String appId = ActivityHelper.getWeixinAppId(this);
            IWXAPI msgApi = WXAPIFactory.createWXAPI(this, appId);
            msgApi.registerApp(appId);
            PayReq request = new PayReq();
            request.appId = jsonObj.getString("appid");
            request.partnerId = jsonObj.getString("partnerid");
            request.prepayId = jsonObj.getString("prepayid");
            request.packageValue = jsonObj.getString("package");
            request.nonceStr = jsonObj.getString("noncestr");
            request.timeStamp = jsonObj.getString("timestamp");
            request.sign = jsonObj.getString("sign");
            msgApi.sendReq(request);
            // After sending, raises AppConstants.isReady and publishes this activity in
            // activeInstance, which onDestroy clears.
            AppConstants.isReady = true;
            activeInstance = this;
        }
    }

    /**
     * PayTask.pay blocks until Alipay finishes, so it runs on a new thread and hands its result
     * string to payHandler for handling on the main thread.
     */
    private void launchAlipay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(RouteSettlementActivity.this);
                // The second argument asks PayTask to show its loading indicator.
                String result = alipay.pay(orderInfo, true);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Fills the bike id and the times and sites in both modes. In settlement mode it then shows
     * duration, total, cost and method; otherwise it swaps the payment sections for the
     * paid-record sections.
     */
    private void bindPaymentInfo() {
        if (paymentInfo != null) {
            String bikeIdStr = String.format(context.getString(R.string.str_settlement_bikeID),
                    paymentInfo.ble_name);
            bikeIdView.setText(bikeIdStr);
            showTimesAndSites();
            // The order matters: showTotalPay sets payAmount before showCost reads it for the
            // voucher value, and refreshPayType runs last to settle the final payAmount and button
            // state.
            if (clickItemStatus == 0) {
                showDuration();
                showTotalPay();
                showCost();
                refreshPayType();
            }
            else {
                findViewById(R.id.settlement_time_item).setVisibility(View.GONE);
                findViewById(R.id.settlement_cost).setVisibility(View.GONE);
                vouchersView.setVisibility(View.GONE);
                findViewById(R.id.settlement_pay_type_select_part).setVisibility(View.GONE);
                findViewById(R.id.settlement_pay_part).setVisibility(View.GONE);
                findViewById(R.id.settlement_line_2).setVisibility(View.GONE);

                findViewById(R.id.settlement_should_pay_part).setVisibility(View.VISIBLE);
                findViewById(R.id.settlement_preferential_part).setVisibility(View.VISIBLE);
                findViewById(R.id.settlement_amount_payable_part).setVisibility(View.VISIBLE);
                findViewById(R.id.settlement_pay_info_part).setVisibility(View.VISIBLE);
                findViewById(R.id.settlement_feedback_part).setVisibility(View.VISIBLE);
                preferentialView.setVisibility(View.VISIBLE);

                // An empty discountamount hides the discount row instead of formatting an empty
                // value.
                if (TextUtils.isEmpty(paymentInfo.discountamount)) {
                    findViewById(R.id.settlement_preferential_part).setVisibility(View.GONE);
                }
                else {
                    String preferentialStr = String.format(
                            getString(R.string.str_preferential_value),
                            paymentInfo.discountamount);
                    preferentialView.setText(preferentialStr);
                }
                findViewById(R.id.btn_tirp_share).setVisibility(View.VISIBLE);
                paidTimePart.setVisibility(View.VISIBLE);
                showRentalTime();
                String shouldPayStr = String.format(
                        context.getString(R.string.str_should_pay_money_value),
                        paymentInfo.shouldpay);
                shouldPayView.setText(shouldPayStr);
                showAmountPayable();
                payTypeValueView.setText(paymentInfo.pay_method);
                // The payment time is shown with dashes instead of the slashes it arrives with.
                String paymentTime = paymentInfo.pay_time.replace("/", "-");
                payTimeView.setText(paymentTime);
                tradeNoView.setText(paymentInfo.out_trade_no);

                // Paid-record mode restyles the bike id; the top margin of 55 is in raw pixels,
                // not scaled by density.
                bikeIdView.setTextColor(Color.parseColor("#666666"));
                bikeIdView.setTextSize(15);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bikeIdView
                        .getLayoutParams();
                params.topMargin = 55;
                bikeIdView.setLayoutParams(params);
            }
        }
    }

    /**
     * Used only in paid-record mode. Shows allpay as the amount payable, with the same
     * first-character size span as showCost.
     */
    private void showAmountPayable() {
        payAmount = Float.parseFloat(paymentInfo.allpay);

        String actualPaidStr = String.format(
                context.getString(R.string.str_amount_payable_value),
                payAmount);
        SpannableString amountPayableValueSpan = new SpannableString(
                actualPaidStr);
        amountPayableValueSpan.setSpan(new AbsoluteSizeSpan((int) (12 * DisplayUtil.density)), 0,
                1,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        actualPaidView
                .setText(amountPayableValueSpan);
    }

    /**
     * Shows the duration in a single truncated unit: 0.3 gives 30 seconds, 45 gives 45 minutes, 90
     * gives 1 hour and 3000 gives 2 days. A negative value leaves the view untouched.
     */
    private void showRentalTime() {
        if (paymentInfo != null) {
            if (paymentInfo.rental_time >= 0) {
                if (paymentInfo.rental_time < 1.0F) {
                    paidTimeView.setText(String.valueOf((int) (paymentInfo.rental_time * 100))
                            + getString(R.string.str_time_unit_second));
                }
                else {
                    int time = (int) paymentInfo.rental_time;
                    if (time < 60) {
                        paidTimeView.setText(String.valueOf(time)
                                + getString(R.string.str_time_unit_minute));
                    }
                    else if (time < 1440) {
                        paidTimeView.setText(String.valueOf(time / 60)
                                + getString(R.string.str_time_unit_hour));
                    }
                    else {
                        paidTimeView.setText(String.valueOf(time / 1440)
                                + getString(R.string.str_time_unit_day));
                    }
                }
            }
        }
    }

    /**
     * Configures a ShareSDK one-key share of this trip, whose title link and link both carry
     * paymentInfo.out_trade_no. With showUi false the share runs silently, and a null platform
     * leaves the platform open; QQ, QZone and Sina Weibo are hidden from the list.
     */
    public void share(Context context, String platform, boolean showUi) {
        ShareSDK.initSDK(context);
        final OnekeyShare oks = new OnekeyShare();
        oks.setSilent(!showUi);
        if (platform != null) {
            oks.setPlatform(platform);
        }
        oks.setTheme(OnekeyShareTheme.CLASSIC);
        oks.setDialogMode();
        oks.disableSSOWhenAuthorize();
        oks.setTitle(getString(R.string.str_share_title));
        oks.setTitleUrl("https://api.tripshare.example/app/Share/Index?paydocno=" + paymentInfo.out_trade_no);
        oks.setText(getString(R.string.str_share_content));
        oks.setImageUrl("https://api.tripshare.example/app/Uploads/Others/180.png");
        oks.setUrl("https://api.tripshare.example/app/Share/Index?paydocno=" + paymentInfo.out_trade_no);
        oks.setComment("分享");
        oks.setSite(getString(R.string.str_share_site));
        oks.setSiteUrl("http://mob.com");
        oks.setVenueName(getString(R.string.str_share_site));
        oks.setVenueDescription(getString(R.string.str_share_des));
        oks.addHiddenPlatform(QQ.NAME);
        oks.addHiddenPlatform(QZone.NAME);
        oks.addHiddenPlatform(SinaWeibo.NAME);
        oks.show(this);
    }

    /**
     * Receives network and image results: params[0] is the response string or a Bitmap, params[1]
     * the request code, and params[2] an error message used when the response is null. Nothing is
     * handled once the activity is finishing.
     */
    @Override
    public void onResult(Object... params) {
        if (!this.isFinishing()) {
            // Request code 10026 with a Bitmap stores the user's head portrait. If no path is
            // saved in userManager yet, AppConstants.headPortraitPicPath is written there first.
            if (params.length > 1 && Integer.parseInt(params[1].toString()) == 10026) {
                if (params[0] == null) {
                    Logger.debug(logTag, "image download error!");
                    return;
                }
                if (params[0] instanceof Bitmap) {
                    if (TextUtils.isEmpty(userManager
                            .getString("user_head_portrait_pic_local_file_path"))) {
                        userManager.putString("user_head_portrait_pic_local_file_path",
                                AppConstants.headPortraitPicPath);
                    }
                    // An existing file is deleted and a missing one is created before
                    // BitmapUtil.saveBitmap writes the image to that path.
                    File file = new File(userManager.getString("user_head_portrait_pic_local_file_path"));
                    if (file.exists()) {
                        file.delete();
                    }
                    else {
                        try {
                            file.createNewFile();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    BitmapUtil.saveBitmap((Bitmap) params[0], file);
                    return;
                }
            }
            // Every other reply is handled as a JSON string, and the cast assumes params[0] is a
            // String here.
            String responseStr = (String) params[0];
            Logger.debug(logTag, logTag + " result =" + responseStr);
            if (responseStr == null) {
                String responseError = (String) params[2];
                Toast.makeText(
                        this,
                        StringUtil.isBlank(responseError) ? getString(R.string.str_net_request_fail)
                                : responseError, Toast.LENGTH_SHORT).show();
            }
            else {
                // An expired session finishes the screen instead of handling the reply.
                if (!ActivityHelper.isSessionExpired(this, responseStr)) {
                    JSONObject jsonObj = JSON.parseObject(responseStr);
                    switch (Integer.parseInt(params[1].toString())) {
                        // Alipay order reply: result.data is the order string passed to
                        // launchAlipay.
                        case 10035:
                            if (jsonObj.containsKey("success")) {
                                if (jsonObj.getBoolean("success")) {
                                    JSONObject responseObj = jsonObj.getJSONObject("result");
                                    Logger.debug(logTag, "responseStr = " + responseObj.toString());
                                    responseData = responseObj.getString("data");
                                    launchAlipay(responseData);
                                }
                                else {
                                    showError(jsonObj);
                                }
                            }
                            break;
                        // On success this zero-amount reply also reloads the trip list directly
                        // when MyTripsActivity has a live instance.
                        case 10052:// 无需支付的情况处理
                            if (jsonObj.containsKey("success")) {
                                if (jsonObj.getBoolean("success")) {
                                    JSONObject responseObj = jsonObj.getJSONObject("result");
                                    ToastUtils.showShortWithGravity(this,
                                            getString(R.string.str_pay_result_success), false);
                                    Logger.debug(logTag, "responseStr = " + responseObj.toString());
                                    MyTripsActivity.needsReload = true;
                                    if (MyTripsActivity.instance != null) {
                                        MyTripsActivity.instance.loadTrips();
                                    }
                                    showPaySuccessDialog();
                                }
                                else {
                                    showError(jsonObj);
                                }
                            }
                            break;
                        // WeChat prepay reply: the result object holds the fields that
                        // launchWeixinPay copies into PayReq.
                        case 10058: {
                            if (jsonObj.containsKey("success")) {
                                if (jsonObj.getBoolean("success")) {
                                    JSONObject jobj = jsonObj.getJSONObject("result");
                                    Logger.debug(logTag, "responseStr = " + jobj.toString());

                                    launchWeixinPay(jobj);
                                }
                                else {
                                    showError(jsonObj);
                                }
                            }
                        }

                            break;
                        // Balance payment reply. Success shows the same toast and dialog as the
                        // Alipay path but makes no separate coupon report, because
                        // requestBalancePay already carried the coupon.
                        case 10068:
                            if (jsonObj.containsKey("success")) {
                                if (jsonObj.getBoolean("success")) {
                                    ToastUtils.showLongCentered(this,
                                            getString(R.string.str_pay_result_success), false);

                                    MyTripsActivity.needsReload = true;
                                    showPaySuccessDialog();
                                }
                                else {
                                    showError(jsonObj);
                                }
                            }
                            break;
                        // On success newpay is stored as text for refreshPayType and also parsed
                        // here for the total line.
                        case 10076:// 优惠后支付新价格
                            if (jsonObj.containsKey("success")) {
                                if (jsonObj.getBoolean("success")) {
                                    JSONObject responseObj = jsonObj.getJSONObject("result");
                                    Logger.debug(logTag, "responseStr = " + responseObj.getString("newpay"));
                                    newPayAmountText = responseObj.getString("newpay");
                                    // A minus sign means the coupon exceeds the cost, so the
                                    // charge becomes 0 instead of a negative amount.
                                    if (newPayAmountText.contains("-")) {
                                        payAmount = 0.0f;
                                    }
                                    else {
                                        payAmount = Float.parseFloat(ActivityHelper.formatDecimal(newPayAmountText,
                                                2));
                                    }
                                    useCoupon = true;
                                    // showCost redraws the cost and voucher row with useCoupon now
                                    // true; refreshPayType then derives payAmount again from
                                    // newPayAmountText.
                                    showCost();
                                    String payAmountStr = String.format(
                                            context.getString(R.string.str_settlement_all_pay),
                                            payAmount);
                                    allPayView.setText(payAmountStr);
                                    refreshPayType();
                                }
                                else {
                                    showError(jsonObj);
                                }
                            }
                            break;
                    }
                }
                else {
                    finish();
                }
            }
        }
    }

    /**
     * Looks up every view this class uses; the other methods assume these fields are set before
     * bindPaymentInfo runs.
     */
    @Override
    protected void initViews() {
        super.initViews();
        bikeIdView = (TextView) findViewById(R.id.settlement_bike_id);
        startTimeView = (TextView) findViewById(R.id.settlement_start_time);
        startPositionView = (TextView) findViewById(R.id.settlement_start_position);
        endTimeView = (TextView) findViewById(R.id.settlement_over_time);
        endPositionView = (TextView) findViewById(R.id.settlement_over_position);
        vouchersView = findViewById(R.id.settlement_vouchers);
        usedSecondSingleDigitView = (TextView) findViewById(R.id.settlement_used_duration_second_single_digit);
        usedSecondTenDigitView = (TextView) findViewById(R.id.settlement_used_duration_second_ten_digit);
        usedSecondUnitView = (TextView) findViewById(R.id.settlement_used_duration_second_unit);
        usedMinuteSingleDigitView = (TextView) findViewById(R.id.settlement_used_duration_minute_single_digit);
        usedMinuteTenDigitView = (TextView) findViewById(R.id.settlement_used_duration_minute_ten_digit);
        usedMinuteUnitView = (TextView) findViewById(R.id.settlement_used_duration_minute_unit);
        usedHourSingleDigitView = (TextView) findViewById(R.id.settlement_used_duration_hour_single_digit);
        usedHourTenDigitView = (TextView) findViewById(R.id.settlement_used_duration_hour_ten_digit);
        usedHourUnitView = (TextView) findViewById(R.id.settlement_used_duration_hour_unit);
        usedDaySingleDigitView = (TextView) findViewById(R.id.settlement_used_duration_day_single_digit);
        usedDayTenDigitView = (TextView) findViewById(R.id.settlement_used_duration_day_ten_digit);
        usedDayUnitView = (TextView) findViewById(R.id.settlement_used_duration_day_unit);
        vouchersLabelView = (TextView) findViewById(R.id.my_vouchers_label);
        costValueView = (TextView) findViewById(R.id.settlement_cost_value);
        allPayView = (TextView) findViewById(R.id.settlement_allpay_value);
        vouchersValueView = (TextView) findViewById(R.id.my_vouchers_value);
        payTypeView = (TextView) findViewById(R.id.settlement_pay_type);
        paidTimeView = (TextView) findViewById(R.id.settlement_paid_time);
        paidTimePart = (LinearLayout) findViewById(R.id.settlement_paid_time_part);
        preferentialView = (TextView) findViewById(R.id.settlement_preferential_money_value);
        shouldPayView = (TextView) findViewById(R.id.settlement_should_pay_value);
        actualPaidView = (TextView) findViewById(R.id.settlement_actual_paid_value);
        payTypeValueView = (TextView) findViewById(R.id.settlement_pay_type_value);
        payTimeView = (TextView) findViewById(R.id.settlement_pay_info_paytime_value);
        tradeNoView = (TextView) findViewById(R.id.settlement_trade_no);
        payButton = (Button) findViewById(R.id.settlement_pay_btn);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // The user must be loaded before bindPaymentInfo, because refreshPayType compares
        // payAmount with user.recharge_count.
        user = userManager.getUser();
        bindPaymentInfo();
    }

    /**
     * 向服务器报告本次行程的优惠券已使用
     */
    public void reportCouponUse() {
        // Reports only when a default coupon exists and the discounted price is in use. The coupon
        // id falls back to the default when nothing or the opt-out was selected, and the deduction
        // sent is shouldpay minus payAmount, for example 3.00 - 1.00 = 2.00.
        if (paymentInfo.coupon != null && useCoupon) {
            int couponUserId;
            if (selectedCoupon == null || selectedCoupon.couponUserid == -1) {
                couponUserId = paymentInfo.coupon.couponUserid;
            }
            else {
                couponUserId = selectedCoupon.couponUserid;
            }
            ApiClient.reportCouponUse(context, 10077, couponUserId,
                    paymentInfo.out_trade_no,
                    (Float.parseFloat(paymentInfo.shouldpay) - payAmount), null);
        }
    }

    /**
     * Builds a readable duration and end date for the success dialog. Confirming shares silently
     * and finishes; cancelling only finishes.
     */
    public void showPaySuccessDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        StringBuilder rentalTime = new StringBuilder();

        // Same seconds rule as showDuration: a value below 1.0 is a fraction whose hundredths are
        // seconds.
        if (paymentInfo.rental_time < 1.0F) {
            rentalTime.append((int) (paymentInfo.rental_time * 100)
                    + getString(R.string.str_time_unit_second));
        }
        else {
            int time = (int) paymentInfo.rental_time;
            if (time < 60) {
                rentalTime.append(time + getString(R.string.str_time_unit_minute));
            }
            else {
                // Minutes are appended first and larger units are inserted before them. For
                // example, 1505 minutes gives 5 minutes and then 25 hours, written as 1 day 1 hour
                // 5 minutes, with str_empty between the parts.
                rentalTime.append((time % 60) + getString(R.string.str_time_unit_minute));
                time /= 60;
                if (time < 24) {
                    rentalTime.insert(
                            0,
                            time
                                    + getString(R.string.str_time_unit_hour)
                                    + getString(R.string.str_empty));
                }
                else {
                    rentalTime.insert(
                            0,
                            (time / 24)
                                    + getString(R.string.str_time_unit_day)
                                    + getString(R.string.str_empty)
                                    + (time % 24) + getString(R.string.str_time_unit_hour)
                                    + getString(R.string.str_empty));
                }
            }
        }

        // Takes the first ten characters of end_time, a slash-separated date, replaces the first
        // two slashes with 年 and 月 and appends 日. An end_time shorter than ten characters throws.
        String endDate = paymentInfo.end_time.substring(0, 10)
                .replaceFirst("/", "年").replaceFirst("/", "月") + "日";

        final CommonDialog dialog = new CommonDialog(context, paymentInfo.school_name,
                rentalTime.toString(),
                endDate, 3, user,
                userManager);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                // Sharing runs silently with no platform chosen, and the activity finishes right
                // after starting it.
                share(context, null, false);
                finish();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * Handles the coupon picker result under request code 100. The opt-out clears useCoupon and
     * redraws at the full price; any real coupon asks the server to reprice, and the reply arrives
     * in onResult as 10076.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    // Assumes selectedCoupon was set before the picker returned RESULT_OK.
                    if (selectedCoupon.couponUserid == -1) {
                        useCoupon = false;
                        showTotalPay();
                        showCost();
                        refreshPayType();
                    } else {
                        // The coupon value and type go to the server, which computes the new
                        // price; this class does not.
                        ApiClient.requestCouponPay(context, 10076,
                                paymentInfo.shouldpay,
                                String.valueOf(selectedCoupon.value), selectedCoupon.type,
                                progressDialog);
                    }

                    break;
            }
        }
    }

    /**
     * Dispatches clicks by view id. The pay button chooses between the zero-amount settlement and
     * the provider for payType.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_tirp_share:
                share(this, null, false);
                break;

            case R.id.settlement_back_btn:
                if (gotoMapView) {
                    startActivity(new Intent(this, MapViewActivity.class));
                }
                finish();
                break;
            case R.id.settlement_vouchers:
                // The current PaymentInfo is passed to the picker, and its result returns to
                // onActivityResult under request code 100.
                startActivityForResult(new Intent(context, CouponChooseActivity.class)
                        .putExtra("paymentInfo", paymentInfo), 100);
                break;
            case R.id.settlement_pay_type_select_part:
                showPayTypeDialog();
                break;
            case R.id.settlement_btn_feedback:
                startActivity(new Intent(context, ProblemFeedbackActivity.class));
                break;
            case R.id.settlement_pay_btn:
                // Nothing to charge: the trip is closed with request 10052 and no payment provider
                // is involved.
                if (payAmount == 0) {
                    // Reads the location from MapViewActivity's static instance; without a
                    // location fix the rider gets a toast and nothing is sent.
                    BDLocation currentLocation = MapViewActivity.activeInstance.getCurrentLocation();

                    if (currentLocation == null) {
                        ToastUtils.showShort(context, getString(R.string.str_no_location));
                        return;
                    }

                    // The end point is sent as "longitude,latitude".
                    String endPoint = String.valueOf(currentLocation.getLongitude()) + ","
                            + String.valueOf(currentLocation.getLatitude());

                    if (useCoupon && paymentInfo.coupon != null) {
                        int couponId;
                        if (selectedCoupon == null) {
                            couponId = paymentInfo.coupon.couponUserid;
                        }
                        else {
                            couponId = selectedCoupon.couponUserid;
                        }
                        // The coupon amount sent is the deduction, shouldpay minus payAmount,
                        // passed through ActivityHelper.formatDecimal with two places. Without a
                        // coupon, both coupon fields are sent as empty strings.
                        String couponAmount = ActivityHelper.formatDecimal(String.valueOf(
                                Float.parseFloat(paymentInfo.shouldpay) - payAmount), 2);

                        ApiClient.finishPayment(this, 10052, userManager
                                        .getUser().id,
                                paymentInfo.ble_name,
                                paymentInfo.out_trade_no, endPoint, String.valueOf(couponId),
                                couponAmount, progressDialog);
                    }
                    else {
                        ApiClient.finishPayment(this, 10052, userManager
                                        .getUser().id,
                                paymentInfo.ble_name,
                                paymentInfo.out_trade_no, endPoint, "", "", progressDialog);
                    }
                }
                else {
                    // Each provider request passes payAmount as a string; the replies return as
                    // 10035 for Alipay, 10058 for WeChat and 10068 for balance.
                    switch (payType) {
                        case 1:
                            ApiClient.requestAlipayOrder(context, 10035,
                                    paymentInfo.out_trade_no, paymentInfo.subject,
                                    paymentInfo.body,
                                    String.valueOf(payAmount),
                                    1, progressDialog);
                            break;
                        case 2:
                            ApiClient.requestWeixinPrepay(context, 10058,
                                    paymentInfo.out_trade_no, paymentInfo.subject,
                                    String.valueOf(payAmount), 1,
                                    progressDialog);
                            break;
                        case 3: {
                            if (useCoupon && paymentInfo.coupon != null) {
                                int couponId;
                                if (selectedCoupon == null) {
                                    couponId = paymentInfo.coupon.couponUserid;
                                }
                                else {
                                    couponId = selectedCoupon.couponUserid;
                                }
                                String couponAmount = ActivityHelper.formatDecimal(
                                        String.valueOf(Float.parseFloat(paymentInfo.shouldpay)
                                                - payAmount), 2);

                                ApiClient.requestBalancePay(context,
                                        10068,
                                        paymentInfo.out_trade_no, String.valueOf(payAmount),
                                        String.valueOf(couponId), couponAmount, progressDialog);
                            }
                            else {
                                ApiClient.requestBalancePay(context,
                                        10068,
                                        paymentInfo.out_trade_no, String.valueOf(payAmount), "", "",
                                        progressDialog);
                            }
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the Intent extras and sets useCoupon before init() is called.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareSDK.initSDK(context);
        setContentView(R.layout.activity_route_settlement);
        // Clears any coupon left in the static field by an earlier settlement screen.
        selectedCoupon = null;
        paymentInfo = (PaymentInfo) getIntent().getSerializableExtra("paymentInfo");
        clickItemStatus = getIntent().getIntExtra("clickItemStatus", 0);
        gotoMapView = getIntent().getBooleanExtra("gotoMapView", false);
        // A trip that arrives with a default coupon starts at the discounted price.
        if (paymentInfo.coupon != null) {
            useCoupon = true;
        }
        else {
            useCoupon = false;
        }

        if (selectedCoupon != null) {
            selectedCoupon.showCheckBox = true;
        }
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both fields are static, so they would otherwise keep this coupon and this activity
        // reachable after it is destroyed.
        selectedCoupon = null;
        activeInstance = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

/*
 * Shows the signed-in user's wallet (balance, deposit and coupon count) and routes the recharge
 * and deposit buttons to dialogs or screens based on certification, deposit and refund state. The
 * cached user from userManager is the shared state: refreshUser reads it, normalises the balance
 * and deposit strings, saves it back and repaints the views. Network calls carry numeric request
 * ids that onResult switches on to update the user, open a screen or show an error. The
 * rent-status reply (10055) fills outTradeNo, payStatus and depositReady, which onDepositClick
 * later reads to choose between refunding the deposit and reporting an unfinished order.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.model.AuthenticationStatus;
import com.welrotec.bms.model.PaymentInfo;
import com.welrotec.bms.model.User;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.CommonDialog;

public class MyWalletActivity extends BaseActivity implements View.OnClickListener {
    private static final String LOG_TAG = MyWalletActivity.class.getSimpleName();
    private TextView balanceView = null;
    private TextView depositStatusView;
    private TextView depositDesView;
    private TextView detailView;
    private TextView couponCountView;
    /**
     * Cached copy of the stored user, reassigned by refreshUser and by the 10066 reply; most
     * handlers read user.deposit and user.certification from it.
     */
    private User user = null;

    /**
     * Set from the "result" object of a 10042 or 10043 reply and passed on to the real-name
     * payment screen.
     */
    private AuthenticationStatus authStatus;

    /**
     * Starts true so the refund path is open until a 10055 reply reports an open order while a
     * deposit is held.
     */
    private boolean depositReady = true;
    private String outTradeNo;//正在进行的订单号
    /**
     * Copied from "pay_status" in the 10055 reply and handed to showRentNotFinishDialog as the
     * branch selector; it keeps its previous value when a reply lacks that key.
     */
    private int payStatus;

    /**
     * 显示正在认证中的dialog
     */
    private void showCertifyingDialog() {
        // Each dialog helper first closes a visible progress dialog so it does not stay on screen
        // under the prompt.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        String content = getString(R.string.str_my_recharge_to_certificating);
        String confirmBtnText = getString(R.string.str_dialog_btn_show_info);
        String cancelBtnText = getString(R.string.str_dialog_btn_ok);
        final CommonDialog dialog = new CommonDialog(this, content, confirmBtnText, cancelBtnText, 60);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                Intent intent = new Intent(context, AuthenticationResultActivity.class);
                startActivity(intent);
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * 显示认证失败的dialog
     */
    private void showCertifyFailedDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        String content = getString(R.string.str_my_deposit_to_certificate_failure);
        String confirmBtnText = getString(R.string.str_dialog_reSubmit);
        String cancelBtnText = getString(R.string.str_dialog_btn_cancel);
        final CommonDialog dialog = new CommonDialog(this, content, confirmBtnText, cancelBtnText, 60);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                Intent intent = new Intent(context, AuthenticationResultActivity.class);
                startActivity(intent);
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * 显示立即认证的dialog
     */
    private void showCertifyDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        final String content = getString(R.string.str_my_deposit_to_certificate);
        final String confirmBtnText = getString(R.string.str_dialog_certificate_now);
        final String cancelBtnText = getString(R.string.str_dialog_btn_cancel);
        final CommonDialog dialog = new CommonDialog(this, content, confirmBtnText, cancelBtnText, 60);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                Intent intent = new Intent(context, AuthenticationActivity.class);
                startActivity(intent);
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * 显示押金正在认证中的dialog
     */
    private void showDepositCertifyingDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        String content = getString(R.string.str_my_deposit_to_certificating);
        String confirmBtnText = getString(R.string.str_dialog_btn_show_info);
        String cancelBtnText = getString(R.string.str_dialog_btn_ok);
        final CommonDialog dialog = new CommonDialog(this, content, confirmBtnText, cancelBtnText, 60);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                Intent intent = new Intent(context, AuthenticationResultActivity.class);
                startActivity(intent);
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * 显示退押金提示dialog
     */
    private void showRefundDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        final String content = getString(R.string.str_refund_deposit_dialog_prompt);
        final String confirmBtnText = getString(R.string.str_refund_deposit_dialog_prompt_close);
        // An empty cancel label is passed, and both callbacks only dismiss, so this is a notice
        // with a single close action.
        final CommonDialog dialog = new CommonDialog(this, content, confirmBtnText, "", 60);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * 申请退款
     */
    private void showRefundConfirmDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Uses the four-argument CommonDialog constructor with the deposit string and 4 instead of
        // the text and button labels used by the other dialogs.
        final CommonDialog dialog = new CommonDialog(MyWalletActivity.this, user.deposit, 4);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                // Re-reads the stored user here, and the refund request id 10063 matches the
                // onResult case that zeroes the deposit and shows the notice.
                User user = userManager.getUser();
                if (user != null)
                    ApiClient.refundDeposit(context, 10063, user.id, progressDialog);
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * 刷新押金
     */
    private void refreshDeposit() {
        // A blank deposit is stored as "0" first, because the Float.parseFloat calls below and in
        // the click handlers would throw on a blank string.
        if (StringUtil.isBlank(user.deposit)) {
            user.deposit = "0";
            userManager.saveUser(user);
        }
        if (Float.parseFloat(user.deposit) == 0) {
            depositDesView.setText(getString(R.string.str_deposit_label));
            user.deposit = "0";
            userManager.saveUser(user);
            depositStatusView.setText(getString(R.string.str_to_payment_deposit));
        } else {
            // Trims a trailing ".0" from a non-zero deposit, e.g. "99.0" becomes "99", and saves
            // it so the label shows a whole number.
            if (Float.parseFloat(user.deposit) != 0 && user.deposit.endsWith(".0")) {
                user.deposit = user.deposit.substring(0, user.deposit.length() - 2);
                userManager.saveUser(user);
            }
            depositStatusView.setText(getString(R.string.str_refund_deposit));
        }
        String depositText = String.format(context.getString(R.string.str_my_deposit_with_value), user.deposit);
        SpannableString depositSpan = new SpannableString(depositText);
        ForegroundColorSpan depositFCSLeft = new ForegroundColorSpan(getResources().getColor(R.color.color_my_information_text_left));
        ForegroundColorSpan depositFCSMiddle = new ForegroundColorSpan(getResources().getColor(R.color.color_my_wallet_text_middle));
        String left = getString(R.string.str_my_deposit);
        // The label colour runs from index 0 to the end of the str_my_deposit text, not from
        // leftStart, and the rest of the string gets the middle colour; e.g. a four-character
        // label at the start yields spans 0 to 4 and 4 to the end.
        int leftStart = depositText.indexOf(left);
        int leftEnd = leftStart + left.length();
        depositSpan.setSpan(depositFCSLeft, 0, leftEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        depositSpan.setSpan(depositFCSMiddle, leftEnd, depositText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        depositDesView.setText(depositSpan);
    }

    /**
     * 打开优惠券界面
     */
    private void openCoupons() {
        Intent intent = new Intent(context, CouponActivity.class);
        startActivity(intent);
    }

    /**
     * 显示有订单没有结束的dialog
     */
    private void showRentNotFinishDialog(final int status, final String tradeNo) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        String content = getString(R.string.str_have_a_rent_not_finish);
        String confirmBtnText = getString(R.string.str_dialog_rent_not_finish_right);
        String cancelBtnText = getString(R.string.str_dialog_rent_not_finish_left);
        final CommonDialog dialog = new CommonDialog(this, content, confirmBtnText, cancelBtnText, 60);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                // Status 1 opens the in-use bike screen with clickItemStatus 5 and the trade
                // number, status 2 requests payment info (id 10051, which onResult turns into the
                // route settlement screen), and any other value only closes the dialog.
                switch (status) {
                    case 1:
                        Intent intent = new Intent(MyWalletActivity.this.context, UsingBikeActivity.class);
                        intent.putExtra("clickItemStatus", 5);
                        intent.putExtra("out_trade_no", tradeNo);
                        startActivity(intent);
                        break;
                    case 2:
                        ApiClient.fetchPaymentInfo(context, 10051, tradeNo, user.id, progressDialog);
                        break;
                    default:
                        break;

                }
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * 刷新本地保存的用户信息
     */
    private void refreshUser() {
        user = userManager.getUser();
        if (user != null) {
            // The balance is reformatted with 2 passed to formatDecimal and saved before display,
            // so later reads of the stored user see the formatted string.
            user.recharge_count = ActivityHelper.formatDecimal(user.recharge_count, 2);
            userManager.saveUser(user);
            String balanceText = user.recharge_count; // the stored balance stays a number
            // A zero balance, e.g. "0.00", leaves the balance view empty instead of showing zero.
            if (Float.parseFloat(user.recharge_count) == 0) {
                balanceText = ""; //余额为零,不显示
            }
            balanceView.setText(balanceText);
            refreshDeposit();
            String tmpStr = String.format(getString(R.string.str_coupon_count), user.coupons);
            couponCountView.setText(tmpStr);
        }
    }

    /**
     * 显示去交押金dialog
     */
    private void showRechargeDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        String content = getString(R.string.str_my_recharge_to_deposit);
        String confirmBtnText = getString(R.string.str_dialog_btn_deposit_pay_now);
        String cancelBtnText = getString(R.string.str_dialog_btn_cancel);
        final CommonDialog dialog = new CommonDialog(this, content, confirmBtnText, cancelBtnText, 60);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                // Asks for the certification status with id 10043, whose reply opens the real-name
                // payment screen.
                ApiClient.queryAuthenticationStatus(context, 10043, user.id, null);
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * 显示立即认证的dialog
     */
    private void showCertifyNowDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        final String content = getString(R.string.str_my_recharge_to_certificate);
        final String confirmBtnText = getString(R.string.str_dialog_certificate_now);
        final String cancelBtnText = getString(R.string.str_dialog_btn_cancel);
        final CommonDialog dialog = new CommonDialog(this, content, confirmBtnText, cancelBtnText, 60);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                Intent intent = new Intent(context, AuthenticationActivity.class);
                startActivity(intent);
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onResult(Object... params) {
        super.onResult(params);
        if (isFinishing()) {
            return;
        }
        // params[0] is the response body or null, params[1] the request id, and params[2] an error
        // message read only when the body is null; a blank message falls back to the generic
        // network-failure text.
        String result = (String) params[0];
        int requestId = Integer.parseInt(params[1].toString());
        Logger.debug(LOG_TAG, LOG_TAG + "request-> " + requestId + " result =" + result);
        if (result == null) {
            String msg = (String) params[2];
            if (StringUtil.isBlank(msg)) {
                msg = getString(R.string.str_net_request_fail);
            }
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            return;
        }
        // An expired session closes this screen before any JSON parsing.
        if (ActivityHelper.isSessionExpired(this, result)) {
            finish();
            return;
        }
        JSONObject jsonObject = JSON.parseObject(result);
        switch (requestId) {
            case 10066:
                if (jsonObject.containsKey("success")) {
                    boolean success = jsonObject.getBoolean("success");
                    // After parseUserResult, the user is reloaded from userManager and its balance
                    // reformatted and saved whether or not the call succeeded; the rent status
                    // query then runs in both cases to refresh depositReady.
                    jsonObject = parseUserResult(jsonObject, user);
                    user = userManager.getUser();
                    user.recharge_count = ActivityHelper.formatDecimal(user.recharge_count, 2);
                    userManager.saveUser(user);
                    if (success) {
                        refreshUser();
                    } else {
                        showError(jsonObject);
                    }
                    ApiClient.queryRentStatus(this, 10055, user.id, null);
                }
                break;
            case 10042:
            case 10043:
                if (jsonObject.containsKey("success")) {
                    if (jsonObject.getBoolean("success")) {
                        // The "result" object is serialised back to a string and parsed into
                        // AuthenticationStatus before being put in the intent; both ids 10042 and
                        // 10043 share this path.
                        authStatus = JSON.parseObject(jsonObject.getJSONObject("result").toJSONString(), AuthenticationStatus.class);
                        Intent intent = new Intent(this, RealNameAuthenticationPayActivity.class);
                        intent.putExtra("authenticationStatus", authStatus);
                        startActivity(intent);
                    } else {
                        showError(jsonObject);
                    }
                }
                break;
            case 10063:
                if (jsonObject.containsKey("success")) {
                    if (jsonObject.getBoolean("success")) {
                        // A successful refund sets refound_status to 4 and the deposit to "0"
                        // locally, so a later onDepositClick takes the zero-deposit branch.
                        user.refound_status = 4;
                        user.deposit = "0";
                        userManager.saveUser(user);
                        refreshUser();
                        showRefundDialog();
                    } else {
                        showError(jsonObject);
                    }
                }
                break;
            case 10051:
                if (jsonObject.containsKey("success")) {
                    if (jsonObject.getBoolean("success")) {
                        PaymentInfo paymentInfo = JSON.parseObject(jsonObject.getString("result"), PaymentInfo.class);
                        Intent intent = new Intent(context, RouteSettlementActivity.class);
                        intent.putExtra("paymentInfo", paymentInfo);
                        startActivity(intent);
                    } else {
                        showError(jsonObject);
                    }
                }
                break;
            case 10055:
                if (jsonObject.containsKey("success") && jsonObject.getBoolean("success")
                        && jsonObject.containsKey("result")) {
                    JSONObject info = jsonObject.getJSONObject("result");
                    // outTradeNo is cleared first; only a non-blank out_trade_no reaches the inner
                    // break, which skips the reset below and keeps depositReady false when a
                    // deposit is held. Every other reply, such as a failure, a missing result or a
                    // blank trade number, falls through and sets depositReady back to true.
                    outTradeNo = "";
                    if (info.containsKey("out_trade_no")) {
                        outTradeNo = info.getString("out_trade_no");
                        if (!StringUtil.isBlank(outTradeNo)) {
                            if (Float.parseFloat(user.deposit) > 0) {
                                depositReady = false;
                            }
                            if (info.containsKey("pay_status")) {
                                payStatus = info.getInteger("pay_status");
                            }
                            break;
                        }
                    }
                }
                depositReady = true;
                break;
            default:
                break;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        balanceView = (TextView) findViewById(R.id.my_wallet_textview_balance);
        balanceView.setIncludeFontPadding(false);
        depositStatusView = (TextView) findViewById(R.id.my_wallet_deposit_status);
        depositDesView = (TextView) findViewById(R.id.my_wallet_deposit_des);
        couponCountView = (TextView) findViewById(R.id.my_wallet_coupon_count);
        detailView = (TextView) findViewById(R.id.my_wallet_detail);
    }

    @Override
    protected void loadData() {
        // Fills the views from the stored user, then asks for rent status (id 10055) only when a
        // user exists.
        super.loadData();
        refreshUser();
        if (user != null) {
            ApiClient.queryRentStatus(this, 10055, user.id, null);
        }
    }

    /**
     * Certification values 1, 2 and 4 each open their own dialog before the deposit is checked;
     * otherwise a positive deposit opens recharge and a zero deposit asks the user to pay a
     * deposit first.
     */
    public void onRechargeNowClick() {
        if (user != null) {
            if (user.certification == 1) {
                showCertifyNowDialog();
            } else if (user.certification == 2) {
                showCertifyingDialog();
            } else if (user.certification == 4) {
                showCertifyFailedDialog();
            } else if (Float.parseFloat(user.deposit) > 0) {//判断是否有押金
                startActivity(new Intent(context, RechargeActivity.class));
            } else {
                showRechargeDialog();
            }
        }
    }

    /**
     * With no deposit the certification value picks a dialog, and any other value queries status
     * with id 10042. With a deposit, only refound_status 0 or 2 acts: depositReady chooses the
     * refund confirmation or the unfinished-order dialog built from payStatus and outTradeNo.
     */
    public void onDepositClick() {
        if (Float.parseFloat(user.deposit) <= 0) {
            if (user.certification == 1) {
                showCertifyDialog();
            } else if (user.certification == 2) {
                showDepositCertifyingDialog();
            } else if (user.certification == 4) {
                showCertifyFailedDialog();
            } else {
                ApiClient.queryAuthenticationStatus(this, 10042, user.id, null);
            }
        } else {
            switch (user.refound_status) {
                case 0:
                case 2:
                    if (depositReady) {
                        showRefundConfirmDialog();
                    } else {
                        showRentNotFinishDialog(payStatus, outTradeNo);//订单未完成
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.my_wallet_back_btn:
                finish();
                break;
            case R.id.my_wallet_detail:
                Intent intent = new Intent(context, BillDetailActivity.class);
                startActivity(intent);
                break;
            case R.id.my_wallet_btn_recharge_now:
                onRechargeNowClick();
                break;
            case R.id.my_wallet_deposit_part:
                onDepositClick();
                break;
            case R.id.my_wallet_coupon_part:
                openCoupons();
                break;
            case R.id.my_wallet_exchange_part:
                startActivity(new Intent(context, ExchangeCouponActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(LOG_TAG, "onResume 11");
        if (user != null) {
            // Requests fresh user info (id 10066) on each resume once a user is loaded; its reply
            // refreshes the views and then queries rent status again.
            ApiClient.queryUserInfo(this, 10066, progressDialog, user.phone);
        }
    }
}

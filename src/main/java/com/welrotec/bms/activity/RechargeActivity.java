/*
 * Runs the recharge screen, where the user picks an amount and a payment channel, and then pays
 * through WeChat Pay or Alipay. The flow is a chain of server calls whose replies all come back
 * through onResult, keyed by request id. The pay button sends request 10057 to create a deposit
 * order. Its reply supplies out_trade_no, which is then sent either as a WeChat prepay request
 * (10058) or as an Alipay order request (10035), depending on payType. The 10058 reply is handed
 * to the WeChat SDK. The 10035 reply is paid on a worker thread, and its outcome comes back to
 * payHandler on the main thread. The shared state that carries the user's choices into the later
 * requests is amount, payType and outTradeNo.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.pay.PayResult;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.ToastUtils;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class RechargeActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = RechargeActivity.class.getSimpleName();
    private TextView moneyOption1 = null;
    private TextView moneyOption2 = null;
    private TextView moneyOption3 = null;
    private TextView moneyOption4 = null;
    private TextView moneyOption5 = null;
    private TextView moneyOption6 = null;
    private CheckBox weixinCheckBox = null;
    private CheckBox alipayCheckBox = null;
    // 2 = WeChat Pay, 1 = Alipay
    private int payType = 2;
    /**
     * Order number from the 10057 reply, reused as the trade number in whichever payment request
     * follows.
     */
    private String outTradeNo;
    private IWXAPI wxApi;
    /**
     * Charged amount in yuan units as sent to the server; it stays 10 until one of the six options
     * is tapped.
     */
    private double amount = 10;
    /**
     * Points at the activity only between a WeChat pay request being sent and onDestroy; it stays
     * null when paying through Alipay.
     */
    public static RechargeActivity instance = null;

    /**
     * Clears the highlight on all six options before styling the tapped one, so at most one option
     * looks selected. The int is widened to double, so a tap on the 30 option later sends "30.0".
     */
    private void selectMoney(TextView destView, int amount) {
        resetMoneyViews();
        destView.setTextColor(getResources().getColor(R.color.color_selected_money_text));
        destView.setBackground(getResources().getDrawable(R.drawable.bg_selected_money_item));
        this.amount = amount;
    }

    /**
     * Builds a WeChat PayReq from the fields of the 10058 result object and hands it to the WeChat
     * app; the payment outcome is not handled in this method.
     */
    private void payWithWeixin(JSONObject jsonObject) {

        // When WeChat is not installed, no request is sent and this method shows no message, so
        // the tap appears to do nothing.
        if (isWeixinInstalled()) {
            String appId = ActivityHelper.getWeixinAppId(this);
            IWXAPI api = WXAPIFactory.createWXAPI(this, appId);
            api.registerApp(appId);
            PayReq request = new PayReq();
            // Each request field is copied as-is from the server's key of the same role; a missing
            // key leaves that field null.
            request.appId = jsonObject.getString("appid");
            request.partnerId = jsonObject.getString("partnerid");
            request.prepayId = jsonObject.getString("prepayid");
            request.packageValue = jsonObject.getString("package");
            request.nonceStr = jsonObject.getString("noncestr");
            request.timeStamp = jsonObject.getString("timestamp");
            request.sign = jsonObject.getString("sign");
            api.sendReq(request);
            // Set only after sendReq, so instance is non-null only while a WeChat payment has been
            // started from this screen.
            instance = this;
        }
    }

    /**
     * Receives the Alipay result on the main thread, because this Handler is created during field
     * initialisation of the activity and is therefore tied to the UI thread's looper. Only message
     * 1 is handled.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Alipay SDK result
                case 1:
                    // The raw string returned by PayTask.pay is parsed here so that only its
                    // status code is compared.
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.parseResult();
                    String resultStatus = payResult.getResultStatus();

                    // Only status 9000 closes the screen, after a centered long toast. Statuses
                    // 8000, 6001 and 6002, and any other value, show a short toast and leave the
                    // user on the page to retry.
                    if (TextUtils.equals(resultStatus, "9000")) {

                        ToastUtils.showLongCentered(context, getString(R.string.str_recharge_pay_success), true);
                        finish();
                    } else if (TextUtils.equals(resultStatus, "8000")) {

                        Toast.makeText(context, getString(R.string.str_alipay_result_in_confirmation), Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "6001")) {

                        Toast.makeText(context, getString(R.string.str_alipay_result_user_cancel), Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "6002")) {

                        Toast.makeText(context, getString(R.string.str_alipay_result_network_error), Toast.LENGTH_SHORT).show();
                    } else {

                        Toast.makeText(context, getString(R.string.str_alipay_result_fail), Toast.LENGTH_SHORT).show();

                    }
                    break;
                default:
                    break;
            }
        }

        ;
    };

    /**
     * PayTask.pay blocks until the Alipay flow returns, so it runs on a new thread. Its result
     * string is posted to payHandler rather than touching views from that thread.
     */
    private void payWithAlipay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(context);

                String result = alipay.pay(orderInfo, true);
                Message msg = new Message();
                // what = 1 must match the case in payHandler, or the result is dropped by the
                // default branch.
                msg.what = 1;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Restores the unselected colour and background on every option; it is called before each new
     * selection.
     */
    private void resetMoneyViews() {
        moneyOption1.setTextColor(getResources().getColor(R.color.color_unselected_money_text));
        moneyOption1.setBackground(getResources().getDrawable(R.drawable.bg_unselect_money_item));

        moneyOption2.setTextColor(getResources().getColor(R.color.color_unselected_money_text));
        moneyOption2.setBackground(getResources().getDrawable(R.drawable.bg_unselect_money_item));

        moneyOption3.setTextColor(getResources().getColor(R.color.color_unselected_money_text));
        moneyOption3.setBackground(getResources().getDrawable(R.drawable.bg_unselect_money_item));

        moneyOption4.setTextColor(getResources().getColor(R.color.color_unselected_money_text));
        moneyOption4.setBackground(getResources().getDrawable(R.drawable.bg_unselect_money_item));

        moneyOption5.setTextColor(getResources().getColor(R.color.color_unselected_money_text));
        moneyOption5.setBackground(getResources().getDrawable(R.drawable.bg_unselect_money_item));

        moneyOption6.setTextColor(getResources().getColor(R.color.color_unselected_money_text));
        moneyOption6.setBackground(getResources().getDrawable(R.drawable.bg_unselect_money_item));
    }

    /**
     * Common callback for every ApiClient request made here, with the signature (response,
     * requestId, errorMessage). A null response means the request failed, and the third value is
     * shown if it is not blank. Otherwise the reply is parsed as JSON and routed by request id.
     */
    @Override
    public void onResult(Object... objects) {
        super.onResult(objects);
        // Replies can arrive after the user has left; returning here avoids toasts and follow-up
        // requests for a closing screen.
        if (isFinishing()) {
            return;
        }
        String responseStr = (String) objects[0];
        Logger.debug(TAG, TAG + "request-> " + Integer.parseInt(objects[1].toString()) + " result =" + responseStr);
        if (responseStr == null) {
            String errorStr = (String) objects[2];
            Toast.makeText(this, StringUtil.isBlank(errorStr) ? getString(R.string.str_net_request_fail) : errorStr, Toast.LENGTH_SHORT).show();
            return;
        }
        // When the helper reports an expired session, the screen closes without reading the reply.
        if (ActivityHelper.isSessionExpired(this, responseStr)) {
            finish();
            return;
        }
        JSONObject jsonObject = JSON.parseObject(responseStr);

        switch (Integer.parseInt(objects[1].toString())) {
            // Alipay order info
            case 10035:
                // A reply without a "success" key is ignored silently; no toast and no further
                // request follow.
                if (jsonObject.containsKey("success")) {

                    if (jsonObject.getBoolean("success")) {
                        jsonObject = jsonObject.getJSONObject("result");
                        Logger.debug(TAG, "responseStr = " + jsonObject.toString());
                        // The "data" string of the result is passed unchanged to Alipay as its
                        // order info.
                        payWithAlipay(jsonObject.getString("data"));
                    } else {
                        showError(jsonObject);
                    }
                }
                break;
            // recharge order created, continue with the chosen payment
            case 10057:
                if (jsonObject.containsKey("success")) {

                    if (jsonObject.getBoolean("success")) {
                        jsonObject = jsonObject.getJSONObject("result");
                        Logger.debug(TAG, "responseStr = " + jsonObject.toString());
                        outTradeNo = jsonObject.getString("out_trade_no");

                        // payType is read at reply time, not when the pay button was pressed, so
                        // switching channel while 10057 is pending changes which request follows.
                        // The value 2 leads to WeChat and anything else leads to Alipay.
                        if (payType == 2) {
                            // The amount is sent as String.valueOf(double), for example 50 becomes
                            // "50.0"; the reply arrives as request 10058.
                            ApiClient.requestWeixinPrepay(this, 10058, outTradeNo,
                                    getString(R.string.str_order_recharge_name),
                                    String.valueOf(amount),
                                    2, resultCallback);
                        } else {
                            ApiClient.requestAlipayOrder(this, 10035, outTradeNo,
                                    getString(R.string.str_order_recharge_name),
                                    getString(R.string.str_order_recharge_description),
                                    String.valueOf(amount),
                                    2, resultCallback);
                        }
                    } else {
                        showError(jsonObject);
                    }
                }
                break;
            // WeChat Pay parameters
            case 10058:
                if (jsonObject.containsKey("success")) {
                    if (jsonObject.getBoolean("success")) {
                        jsonObject = jsonObject.getJSONObject("result");
                        Logger.debug(TAG, "responseStr = " + jsonObject.toString());
                        // The result object must carry the WeChat fields read in payWithWeixin.
                        payWithWeixin(jsonObject);
                    } else {
                        showError(jsonObject);
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void initViews() {
        super.initViews();
        moneyOption1 = (TextView) findViewById(R.id.recharge_money_textview_1);
        moneyOption2 = (TextView) findViewById(R.id.recharge_money_textview_2);
        moneyOption3 = (TextView) findViewById(R.id.recharge_money_textview_3);
        moneyOption4 = (TextView) findViewById(R.id.recharge_money_textview_4);
        moneyOption5 = (TextView) findViewById(R.id.recharge_money_textview_5);
        moneyOption6 = (TextView) findViewById(R.id.recharge_money_textview_6);

        weixinCheckBox = (CheckBox) findViewById(R.id.recharge_checkbox_pay_weixinPay);
        // Keeps exactly one box checked: checking WeChat unchecks Alipay, and unchecking WeChat
        // checks Alipay. The echoed callback from the other box then calls setChecked with the
        // value this box already has, which fires no further change, so the two listeners do not
        // loop. payType only changes on the box that becomes checked.
        weixinCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                alipayCheckBox.setChecked(!isChecked);
                if (isChecked) {
                    payType = 2;
                }
            }
        });
        // Mirror of the WeChat listener; it is registered after both fields exist, and callbacks
        // only fire later on user or programmatic changes.
        alipayCheckBox = (CheckBox) findViewById(R.id.recharge_checkbox_pay_alipay);
        alipayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                weixinCheckBox.setChecked(!isChecked);
                if (isChecked) {
                    payType = 1;
                }
            }
        });

    }

    @Override
    protected void initData() {
        super.initData();
    }

    /**
     * The setChecked(false) on the WeChat box already triggers its listener, which checks Alipay
     * and sets payType to 1; the explicit assignment gives the same end state either way.
     */
    public void selectAlipay() {
        weixinCheckBox.setChecked(false);
        alipayCheckBox.setChecked(true);
        payType = 1;

    }

    public void selectWeixin() {
        alipayCheckBox.setChecked(false);
        weixinCheckBox.setChecked(true);
        payType = 2;
    }

    /**
     * The base class handles the click first. Every amount tile maps to a fixed value: tiles 1 to
     * 6 give 5, 10, 20, 30, 50 and 100.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.recharge_back_btn:

                finish();
                break;
            case R.id.recharge_money_textview_1:

                selectMoney(moneyOption1, 5);
                break;
            case R.id.recharge_money_textview_4:

                selectMoney(moneyOption4, 30);
                break;
            case R.id.recharge_money_textview_2:

                selectMoney(moneyOption2, 10);
                break;
            case R.id.recharge_money_textview_5:

                selectMoney(moneyOption5, 50);
                break;
            case R.id.recharge_money_textview_3:

                selectMoney(moneyOption3, 20);
                break;
            case R.id.recharge_money_textview_6:

                selectMoney(moneyOption6, 100);
                break;
            case R.id.recharge_pay_weixinPay_item:
                selectWeixin();
                break;
            case R.id.recharge_pay_alipay_item:
                selectAlipay();
                break;
            case R.id.recharge_pay_btn:

                // Starts the payment chain. Neither the amount nor the channel is passed here;
                // both are read in onResult when the 10057 reply arrives.
                ApiClient.createDepositOrder(this, 10057,
                        userManager.getUser().id, 1, 2, resultCallback);
                break;
            case R.id.recharge_btn_protocol:
                startActivity(new Intent(this, ProtocolActivity.class)
                        .putExtra("type", "recharge_protocol"));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created with the same app id helper that payWithWeixin uses.
        wxApi = WXAPIFactory.createWXAPI(this, ActivityHelper.getWeixinAppId(this));
        setContentView(R.layout.activity_recharge);
        init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one when the activity
        // is reused.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference so the destroyed activity is not reachable through instance.
        instance = null;
    }

}

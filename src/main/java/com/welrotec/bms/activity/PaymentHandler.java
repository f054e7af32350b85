/*
 * Turns the raw Alipay result into feedback on PaymentActivity. The text in the message is parsed
 * by PayResult, and its status code picks one branch. Success sets a static flag on
 * MyTripsActivity and calls back into the activity. Every other code only shows a short toast
 * through show().
 */
package com.welrotec.bms.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.pay.PayResult;
import com.welrotec.bms.widget.ToastUtils;

/**
 * Reads the Alipay result AlipayRunnable posts (message 1). Only "9000" changes anything: the
 * trip list is flagged for a reload and the paid trip's result dialog opens. The other codes
 * are told to the user.
 */
class PaymentHandler extends Handler {

    private final PaymentActivity activity;

    PaymentHandler(PaymentActivity activity) {
        // Bound to the main looper, so handleMessage runs on the UI thread even when the message
        // is sent from a worker thread. That is what lets toasts and dialogs be shown here.
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Other message ids are ignored. A finishing screen gets no toast or dialog.
        if (msg.what != 1 || activity.isFinishing()) {
            return;
        }
        // msg.obj must be a String; any other object throws ClassCastException here.
        PayResult payResult = new PayResult((String) msg.obj);
        String resultStatus = payResult.getResultStatus();
        if (TextUtils.equals(resultStatus, "9000")) {
            ToastUtils.showLongCentered(activity,
                    activity.getString(R.string.str_pay_result_success), false);
            // A static field, so this is set even when no MyTripsActivity instance exists.
            MyTripsActivity.needsReload = true;
            activity.showPaymentResult();
        } else if (TextUtils.equals(resultStatus, "8000")) {
            show(R.string.str_alipay_result_in_confirmation);
        } else if (TextUtils.equals(resultStatus, "6001")) {
            show(R.string.str_alipay_result_user_cancel);
        } else if (TextUtils.equals(resultStatus, "6002")) {
            show(R.string.str_alipay_result_network_error);
        } else {
            // Unknown codes and a null status land here, because TextUtils.equals accepts null.
            show(R.string.str_alipay_result_fail);
        }
    }

    private void show(int textId) {
        Toast.makeText(activity, activity.getString(textId), Toast.LENGTH_SHORT).show();
    }
}

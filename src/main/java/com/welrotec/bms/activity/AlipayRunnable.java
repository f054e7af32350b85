package com.welrotec.bms.activity;

import android.os.Message;

import com.alipay.sdk.app.PayTask;

/**
 * Pays an Alipay order for PaymentActivity on a worker thread, then hands the raw result string
 * to the screen's handler as message 1.
 */
class AlipayRunnable implements Runnable {

    private final PaymentActivity activity;
    private final String payData;

    AlipayRunnable(PaymentActivity activity, String payData) {
        this.activity = activity;
        this.payData = payData;
    }

    @Override
    public void run() {
        PayTask alipay = new PayTask(activity);
        String result = alipay.pay(payData, true);

        Message msg = new Message();
        msg.what = 1;
        msg.obj = result;
        activity.handler.sendMessage(msg);
    }
}

package com.welrotec.bms.activity;

import com.welrotec.bms.widget.CommonDialog;

/**
 * The pay-type choice on PaymentActivity: Alipay is 1 and WeChat 2, the screen shows the chosen
 * channel and the chooser closes. The screen opens the chooser with the balance row disabled,
 * since it pays a trip only through Alipay or WeChat; a balance answer keeps the earlier choice.
 */
class PayTypeListener implements CommonDialog.PayCallback {

    private final PaymentActivity activity;
    private final CommonDialog dialog;

    PayTypeListener(PaymentActivity activity, CommonDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onAlipayPay() {
        choose(1);
    }

    @Override
    public void onWechatPay() {
        choose(2);
    }

    @Override
    public void onBalancePay() {
        choose(activity.payType);
    }

    private void choose(int payType) {
        activity.payType = payType;
        activity.updatePayChannels();
        dialog.dismiss();
    }
}

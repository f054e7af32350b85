package com.welrotec.bms.activity;

import com.welrotec.bms.widget.CommonDialog;

/**
 * The payment prompt PaymentActivity shows over an unpaid trip has a single close button; any
 * answer closes it and leaves the screen as it is.
 */
class PaymentPromptListener implements CommonDialog.ConfirmCallback {

    private final PaymentActivity activity;
    private final CommonDialog dialog;

    PaymentPromptListener(PaymentActivity activity, CommonDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        close();
    }

    @Override
    public void onCancel() {
        close();
    }

    private void close() {
        if (!activity.isFinishing()) {
            dialog.dismiss();
        }
    }
}

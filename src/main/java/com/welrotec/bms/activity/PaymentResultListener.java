package com.welrotec.bms.activity;

import com.welrotec.bms.widget.CommonDialog;

/**
 * The share dialog shown once a trip is paid on PaymentActivity: sharing opens the share panel,
 * and either answer closes the payment screen.
 */
class PaymentResultListener implements CommonDialog.ConfirmCallback {

    private final PaymentActivity activity;
    private final CommonDialog dialog;

    PaymentResultListener(PaymentActivity activity, CommonDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        dialog.dismiss();
        activity.showShareDialog(activity, null, false);
        activity.finish();
    }

    @Override
    public void onCancel() {
        dialog.dismiss();
        activity.finish();
    }
}

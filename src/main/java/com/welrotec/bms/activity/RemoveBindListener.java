package com.welrotec.bms.activity;

import com.welrotec.bms.model.Bike;
import com.welrotec.bms.model.BindInfo;
import com.welrotec.bms.model.User;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.widget.CommonDialog;

/**
 * The unbind question on SettingActivity: confirming asks the server to unbind the stored lock
 * (reply 10011, handled by the screen); cancelling only closes the question.
 */
class RemoveBindListener implements CommonDialog.ConfirmCallback {

    private final SettingActivity activity;
    private final CommonDialog dialog;

    RemoveBindListener(SettingActivity activity, CommonDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        dialog.dismiss();
        User user = activity.userManager.getUser();
        Bike bike = activity.userManager.getBike();
        if (user == null || bike == null) {
            return;
        }
        BindInfo bindInfo = new BindInfo(user.id, bike.ble_name, user.remember_token);
        ApiClient.unbindBike(activity, 10011, bindInfo, activity.progressDialog);
    }

    @Override
    public void onCancel() {
        dialog.dismiss();
    }
}

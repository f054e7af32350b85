package com.welrotec.bms.activity;

import com.welrotec.bms.model.User;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.widget.CommonDialog;

/**
 * The logout question on SettingActivity: confirming asks the server to log the user out
 * (reply 10019, handled by the screen); cancelling only closes the question.
 */
class LogoutListener implements CommonDialog.ConfirmCallback {

    private final SettingActivity activity;
    private final CommonDialog dialog;

    LogoutListener(SettingActivity activity, CommonDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        dialog.dismiss();
        User user = activity.userManager.getUser();
        if (user == null) {
            return;
        }
        ApiClient.logout(activity, 10019, user.id, activity.progressDialog);
    }

    @Override
    public void onCancel() {
        dialog.dismiss();
    }
}

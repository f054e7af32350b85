package com.welrotec.bms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welrotec.bms.R;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.model.User;
import com.welrotec.bms.model.VersionInfo;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.net.ResultCallback;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.NetworkUtils;
import com.welrotec.bms.util.OrderApi;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.ToastUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The base of every screen: it is the result callback of its own requests, owns the progress
 * dialog and the user store, and runs the screen's init hooks once.
 */
public class BaseActivity extends FragmentActivity implements ResultCallback, View.OnClickListener {

    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Two clicks closer than this (ms) count as one.
     */
    private static final long FAST_CLICK_INTERVAL = 500;

    private static final String WEIXIN_PACKAGE = "com.tencent.mm";

    public Dialog progressDialog;

    /**
     * The activity itself.
     */
    protected Activity context;

    protected OrderApi userManager;

    /**
     * The logged-in user from the store, null for a guest.
     */
    protected User currentUser;

    /**
     * The activity itself: replies come back to its onResult.
     */
    protected ResultCallback resultCallback;

    protected long lastBackPressTime;

    protected VersionInfo versionInfo;

    /**
     * Where downloadApk fetches the newer apk.
     */
    protected String versionUrl;

    private boolean checkNetwork = true;

    private boolean initialized = false;

    private long lastClickTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        resultCallback = this;
        userManager = new OrderApi(this);
        currentUser = userManager.getUser();
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.str_please_wait));
        dialog.setCanceledOnTouchOutside(false);
        progressDialog = dialog;
        ActivityHelper.activities.add(this);
    }

    @Override
    protected void onDestroy() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        ActivityHelper.removeActivity(this);
        super.onDestroy();
    }

    /**
     * Runs the init hooks once, after setContentView.
     */
    protected void init() {
        if (!initialized) {
            initialized = true;
            initViews();
            initListeners();
            initData();
            loadData();
        }
    }

    /**
     * The keyboard stays closed until an input is tapped.
     */
    protected void initViews() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * The keyboard closes when the progress dialog shows, so it does not cover the dialog.
     */
    protected void initListeners() {
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                hideSoftInput();
            }
        });
    }

    protected void initData() {
        currentUser = userManager.getUser();
    }

    /**
     * Tells the rider when the screen opens without a network, unless setCheckNetwork(false).
     */
    protected void loadData() {
        if (checkNetwork && !NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showShort(this, getString(R.string.str_network_closed));
        }
    }

    protected void setCheckNetwork(boolean checkNetwork) {
        this.checkNetwork = checkNetwork;
    }

    /**
     * Logs the reply. params are (body or Bitmap or File or null, task id, error text); the
     * screens read them in their own onResult.
     */
    @Override
    public void onResult(Object... params) {
        Logger.debug(TAG, "reply to " + (params.length > 1 ? params[1] : null) + ": "
            + (params.length > 0 ? params[0] : null));
    }

    /**
     * A tap on a button closes the keyboard.
     */
    @Override
    public void onClick(View v) {
        hideSoftInput();
    }

    private void hideSoftInput() {
        View focus = getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (focus != null && manager != null) {
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Shows the message of a failed reply, or the request-failed text when it has none.
     */
    protected void showError(JSONObject json) {
        showError(json, getString(R.string.str_net_request_fail));
    }

    protected void showError(JSONObject json, String fallback) {
        JSONObject error = ActivityHelper.errorOf(json);
        String message = error == null ? null : error.getString("message");
        ToastUtils.showShort(this, StringUtil.isBlank(message) ? fallback : message);
    }

    /**
     * Stores the user of a successful reply (result.userDto) and copies it into the given user;
     * returns the reply.
     */
    protected JSONObject parseUserResult(JSONObject json, User user) {
        if (json == null || !json.getBooleanValue("success")) {
            return json;
        }
        JSONObject result = JSON.parseObject(json.getString("result"));
        User fresh = result == null ? null : JSON.parseObject(result.getString("userDto"), User.class);
        if (fresh != null) {
            userManager.saveUser(fresh);
            if (user != null) {
                try {
                    for (Field field : User.class.getFields()) {
                        field.set(user, field.get(fresh));
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return json;
    }

    protected boolean isFastClick() {
        return isFastClick(FAST_CLICK_INTERVAL);
    }

    /**
     * True when this click comes sooner than interval ms after the last accepted one.
     */
    protected boolean isFastClick(long interval) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime >= 0 && now - lastClickTime < interval) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * True while a request is in flight (the progress dialog shows).
     */
    protected boolean isBusy() {
        return progressDialog.isShowing();
    }

    /**
     * True when a user is stored; otherwise the login screen opens.
     */
    protected boolean isLoggedIn() {
        if (userManager.getUser() != null) {
            return true;
        }
        goToLogin();
        return false;
    }

    protected void goToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Closes every open screen.
     */
    protected void exitApp() {
        for (Activity activity : new ArrayList<Activity>(ActivityHelper.activities)) {
            activity.finish();
        }
    }

    protected Drawable loadDrawable(int resId) {
        return ContextCompat.getDrawable(this, resId);
    }

    /**
     * Asks the package manager for WeChat; when it is missing the rider is told so.
     */
    protected boolean isWeixinInstalled() {
        try {
            getPackageManager().getPackageInfo(WEIXIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            new AlertDialog.Builder(this).setMessage(R.string.str_weixin_not_installed)
                .setPositiveButton(R.string.str_dialog_btn_ok, null).show();
            return false;
        }
    }

    protected void showStorageDeniedDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.str_dialog_prompt_need_grant_permission_storage)
            .setPositiveButton(R.string.str_dialog_btn_ok, null).show();
    }

    /**
     * Off Wi-Fi the update downloads only when the rider agrees; Cancel only closes the question.
     */
    protected void showNonWifiPrompt() {
        showNonWifiPrompt(null);
    }

    /**
     * The same, where Cancel goes on with onCancel.
     */
    protected void showNonWifiPrompt(final Runnable onCancel) {
        new AlertDialog.Builder(this).setMessage(R.string.str_dialog_update_non_wifi_prompt)
            .setPositiveButton(R.string.str_dialog_update_optional_btn_update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadApk();
                }
            })
            .setNegativeButton(R.string.str_dialog_btn_cancel, onCancel == null ? null : new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onCancel.run();
                }
            }).show();
    }

    /**
     * Opens the system's network settings.
     */
    protected void handleNoNetwork() {
        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    /**
     * Downloads the newer apk from versionUrl; the File comes back to onResult as task 10022.
     */
    protected void downloadApk() {
        ensureDirectory(AppConstants.isrBmsDir);
        ApiClient.downloadApk(this, 10022, versionUrl, progressDialog);
    }

    protected void ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }
}

/*
 * Runs the splash screen. It starts a version check at once and a 1.5-second timer, and it
 * navigates only when both the timer and the server side of startup have finished. The version
 * reply may raise a forced or optional update dialog, or go on to auto-login with the stored
 * remember token. A successful auto-login leads to the guide pages on the first run of a version
 * and to the map otherwise, while a rejection or a missing token leads to the login screen. The
 * flags delayElapsed, autoLoginDone and splashFinished are shared by the timer and the network
 * callbacks, so whichever finishes last does the navigation. Any reply without data opens the map
 * after a toast and a two-second wait.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.model.User;
import com.welrotec.bms.model.VersionInfo;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.net.ResultHandler;
import com.welrotec.bms.util.AppUtil;
import com.welrotec.bms.util.DisplayUtil;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.NetworkUtils;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.CommonDialog;
import com.welrotec.bms.widget.ToastUtils;

import java.io.File;

/**
 * Receives every network reply through onResult. There params[0] is the payload (a downloaded
 * File, a response String, or null), params[1] is the request code, and params[2] is a message
 * read when the payload is null.
 */
public class LogoActivity extends BaseActivity implements ResultHandler {
    public final static String TAG = LogoActivity.class.getSimpleName();
    private File downloadFile = null;
    private ImageView splashImage = null;
    private ImageView guideImage = null;
    /** 记录启动时间 **/
    private long startTime = 0;
    /** 版本更新信息 **/
    private VersionInfo versionInfo;
    /**
     * Set once the login screen has been chosen, so that the timer, if it fires later, goes to
     * login instead of the map.
     */
    private boolean splashFinished = false;
    /** 启动画面最小显示时间是否已经过去 **/
    private boolean delayElapsed;
    /** 是否已检查自动登录 **/
    private boolean autoLoginDone;

    /**
     * Chooses the login screen but navigates only after the minimum splash time. Called before the
     * timer, it just records the choice; the timer then calls checkGuideAndEnter, which sees
     * splashFinished and calls back here with delayElapsed true. Because autoLoginDone is set just
     * above, only delayElapsed decides the test below, and clearing both flags keeps a second call
     * from starting LoginActivity twice.
     */
    private void gotoLogin() {
        splashFinished = true;
        autoLoginDone = true;
        logTiming("--gotoLoginView-1-", startTime);
        if (delayElapsed && autoLoginDone) {
            delayElapsed = false;
            autoLoginDone = false;
            Intent intent = new Intent(LogoActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * 显示引导页后自动登录
     */
    private void checkGuideAndEnter() {
        // The guide counts as seen only for the version name stored here, so after an update the
        // names differ and the guide runs once more.
        String version = userManager.getString("had_showed_guide_views_current_version");
        String currVersion = AppUtil.getVersionName(context);
        // This test comes before splashFinished is looked at, so on a new version the guide is
        // shown even if login was already chosen. The timer and onResult both return early once
        // the activity is finishing.
        if (StringUtil.isBlank(version) || !version.equals(currVersion)) {
            // 第一次使用或当前版本还未显示过引导页
            userManager.putString("had_showed_guide_views_current_version", currVersion);
            // 进入引导页
            startActivity(new Intent(context, ViewPagerActivity.class));
            finish();
        } else {
            if (splashFinished) {
                gotoLogin();
            } else if (delayElapsed && autoLoginDone) {
                // Reached only when both the timer and a successful auto-login have arrived; each
                // of them calls this method, and only the second passes the test. The flags are
                // cleared first so the other caller cannot open the map a second time.
                delayElapsed = false;
                autoLoginDone = false;
                // The push alias is bound with the stored user's phone before the map opens.
                ActivityHelper.bindPushAlias(context.getApplicationContext(), userManager.getUser().phone);
                enterMap();
            }
        }
    }

    /**
     * 请求手机权限
     *
     */
    private void requestPhonePermission() {
        // The rationale flag only picks the branch; either branch requests
        // AppConstants.phoneStatePermissions under request code 10004.
        boolean showRequestPermission = ActivityCompat
                .shouldShowRequestPermissionRationale(LogoActivity.this, Manifest.permission.READ_PHONE_STATE);

        if (showRequestPermission) {
            ActivityCompat.requestPermissions(context, AppConstants.phoneStatePermissions,
                    10004);
        } else {
            ActivityCompat.requestPermissions(LogoActivity.this, AppConstants.phoneStatePermissions,
                    10004);
        }
    }

    /**
     * 显示可选更新选择对话框
     */
    private void showOptionalUpdateDialog() {
        final String content = getString(R.string.str_dialog_update_optional_prompt);
        final String confirmBtn = getString(R.string.str_dialog_update_optional_btn_update);
        final String cancelBtn = getString(R.string.str_dialog_update_optional_btn_cancel);
        // Confirming downloads only over Wi-Fi and otherwise shows a prompt. Cancelling, here or
        // there, continues startup with auto-login.
        final CommonDialog dialog = new CommonDialog(LogoActivity.this, content, confirmBtn, cancelBtn, 60);
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {

            @Override
            public void onConfirm() {
                dialog.dismiss();
                if (ActivityHelper.isWifiConnected(context)) {
                    downloadApk();
                } else {
                    showNonWifiPrompt(LogoActivity.this::checkAutoLogin);
                }
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
                checkAutoLogin();
            }
        });
        dialog.show();
    }

    /**
     * 显示强制更新对话框
     */
    private void showForceUpdateDialog() {
        // Forced update. Cancelling, here or at the mobile-data prompt, exits the app, so startup
        // never continues past this dialog without an update.
        final String content = getString(R.string.str_dialog_update_force_prompt);
        final String confirmBtn = getString(R.string.str_dialog_update_force_btn_update);
        final String cancelBtn = getString(R.string.str_dialog_update_force_btn_cancel);
        final CommonDialog dialog = new CommonDialog(LogoActivity.this, content, confirmBtn, cancelBtn, 60);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                if (ActivityHelper.isWifiConnected(LogoActivity.this.context)) {
                    downloadApk();
                } else {
                    showNonWifiPrompt(LogoActivity.this::exitApp);
                }
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
                exitApp();
            }
        });
    }

    /**
     * Logs msg with the milliseconds since startTime; for example, a start at 1000 and a log at
     * 2500 gives 1500.
     */
    private static void logTiming(String msg, long startTime) {
        Logger.debug(TAG, msg + " consuming time is : " + (System.currentTimeMillis() - startTime));
    }

    /**
     * 初始化设备ID
     */
    private void initDeviceId() {
        // 针对6.0以上版本的权限申请
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6.0 the phone-state permission is granted at run time, so it is checked
            // first; on older versions it is granted at install and the ID is read directly.
            checkPhonePermission();
        } else {
            saveDeviceId();
        }
    }

    /**
     * 保存设备ID到本地
     */
    private void saveDeviceId() {
        // The ID is kept both in the static AppConstants.deviceId and under the deviceID key that
        // initData reads, so later launches skip fetching it.
        AppConstants.deviceId = ActivityHelper.getDeviceId(context);
        if (userManager != null)
            userManager.putString("deviceID", AppConstants.deviceId);
    }

    private void requestVersionInfo() {
        // The reply arrives in onResult as request 10021.
        ApiClient.checkVersion(LogoActivity.this, 10021, progressDialog, false);
    }

    private void checkAutoLogin() {
        // Posting with zero delay defers the check to a later pass of this thread's message queue,
        // after the dialog callback or onResult that called it has returned. A stored non-empty
        // remember_token sends an auto-login request answered as 10012; with no user or no token,
        // login is chosen. If userManager is null, nothing happens.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (userManager != null) {
                    User user = userManager.getUser();
                    if (user != null && !TextUtils.isEmpty(user.remember_token)) {
                        Logger.debug(TAG, "xx local user.remember_token found");
                        logTiming("--enterMapView-2-", startTime);
                        ApiClient.autoLogin(LogoActivity.this, 10012, user.phone,
                                user.remember_token, progressDialog, false);
                    } else {
                        // 没有数据或者没有相应的字段，进入登录界面
                        gotoLogin();
                    }
                }
            }
        }, 0);
    }

    @Override
    protected void ensureDirectory(String path) {
        // Creates the directory and any missing parents, then logs whether the path is a
        // directory.
        File file = new File(path);
        if (!file.exists()) {
            if (file != null) {
                file.mkdirs();
            }
        }
        Logger.debug(TAG, "file.isDirectory();" + file.isDirectory());
    }

    /**
     * Opens the map and leaves the splash. Push extras are forwarded only when position, time and
     * serial_ID are all non-empty. push_type goes with them even if it is empty.
     */
    private void enterMap() {
        Intent intent = new Intent(context, MapViewActivity.class);
        // If a MapViewActivity is already in the task, the activities above it are cleared and it
        // receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent launchIntent = getIntent();
        String type = launchIntent.getStringExtra("push_type");
        String msgTime = launchIntent.getStringExtra("time");
        String position = launchIntent.getStringExtra("position");
        String serialId = launchIntent.getStringExtra("serial_ID");
        if (!TextUtils.isEmpty(position) && !TextUtils.isEmpty(msgTime) && !TextUtils.isEmpty(serialId)) {
            intent.putExtra("push_type", type);
            intent.putExtra("time", msgTime);
            intent.putExtra("position", position);
            intent.putExtra("serial_ID", serialId);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onResult(Object... params) {
        // Replies that arrive after the splash has navigated away are ignored.
        if (isFinishing())
            return;
        if (params[0] != null && params[0] instanceof File) {
            // Only request 10022, the finished update download, installs the APK from
            // AppConstants.isrBmsDir; any other code carrying a File does nothing.
            switch (Integer.parseInt(params[1].toString())) {
            case 10022: // 升级包下载完成
                ActivityHelper.installApk(AppConstants.isrBmsDir + File.separator + "isr_bms.apk", LogoActivity.this);
                break;
            default:
                break;
            }
        } else if (params[0] == null || params[0] instanceof String) {
            // 网络不可用时做特殊处理，直接进入MapView界面
            if (params[0] == null && !NetworkUtils.isNetworkAvailable(this)) {
                ToastUtils.showLongCentered(this, getString(R.string.str_network_closed), false);
                // Offline, the map opens after two seconds without auto-login or the guide check.
                // The isFinishing test skips this if the activity has left in the meantime.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing())
                            return;
                        enterMap();
                    }
                }, 2000);
            } else {
                String response = (String) params[0];
                Logger.debug(TAG, "response str=" + response);
                // A null payload while the network is available also falls back to the map after
                // two seconds.
                if (response == null) {
                    String strMsg = (String) params[2];
                    Toast.makeText(this, getString(R.string.str_net_request_fail), Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing())
                                return;
                            enterMap();
                        }
                    }, 2000);

                } else if (ActivityHelper.isSessionExpired(this, response)) {
                    // An expired session closes the splash without this class opening another
                    // screen.
                    Logger.debug(TAG, "logo: " + Integer.parseInt(params[1].toString()));
                    finish();
                    return;
                } else {
                    // 请求服务器成功
                    JSONObject resultObj = JSON.parseObject(response);
                    switch (Integer.parseInt(params[1].toString()))// 根据不同的返回数据进行分类解析
                    {
                    case 10021:
                        logTiming("--enterMapView-1-", startTime);
                        // 版本升级
                        if (resultObj.containsKey("success")) {
                            if (resultObj.getBoolean("success")) {
                                if (resultObj.containsKey("result")) {
                                    versionInfo = JSONObject.parseObject(resultObj.getString("result"),
                                            VersionInfo.class);
                                    int localVersionCode = AppUtil.getVersionCode(this);
                                    // Example: a server versionCode of 12 against a local 11 lets
                                    // upgrade decide, where 3 forces the update, 2 offers it and 1
                                    // continues to auto-login. A server code of 11 or less skips
                                    // the update and starts auto-login.
                                    if (versionInfo.versionCode > localVersionCode) {
                                        versionUrl = versionInfo.versionUrl;
                                        if (versionInfo.upgrade == 3) {
                                            // 显示强制下载对话框
                                            showForceUpdateDialog();
                                        } else if (versionInfo.upgrade == 2) {
                                            // 显示可选更新对话框
                                            showOptionalUpdateDialog();
                                        } else if (versionInfo.upgrade == 1) {
                                            Logger.debug(TAG, " checkAutoLogin 1 : ");
                                            checkAutoLogin();
                                        }
                                    } else {
                                        Logger.debug(TAG, " checkAutoLogin 2 : ");
                                        checkAutoLogin();
                                    }
                                } else {
                                    checkAutoLogin();
                                }
                            } else {
                                // A rejected version check shows the error and goes to login,
                                // skipping auto-login.
                                showError(resultObj, getString(R.string.str_prompt_auto_login_fail));
                                gotoLogin();
                            }
                        } else {
                            // A reply without a success key is treated as no update.
                            Logger.debug(TAG, " checkAutoLogin 3 : ");
                            checkAutoLogin();
                        }
                        break;
                    case 10012:
                        if (resultObj.containsKey("success")) {
                            if (resultObj.getBoolean("success")) {
                                if (resultObj.containsKey("result")) {
                                    String userStr = JSON.parseObject(resultObj.getString("result")).getString(
                                            "userDto");
                                    Logger.debug(TAG, "xx response json user received");
                                    User user = JSONObject.parseObject(userStr, User.class);
                                    // The returned user is saved only if it carries a token, so a
                                    // reply without one keeps the stored user.
                                    if (!TextUtils.isEmpty(user.remember_token)) {
                                        // 服务器验证通过后更新本地用户数据
                                        userManager.saveUser(user);
                                    }
                                }
                                // Marks the server side done even if result is missing.
                                // checkGuideAndEnter then enters the map only if the timer has
                                // also fired; otherwise the timer's own call does it.
                                autoLoginDone = true;
                                logTiming("--enterMapView-3-", startTime);
                                // 进入地图界面
                                checkGuideAndEnter();
                            } else {
                                showError(resultObj, getString(R.string.str_prompt_auto_login_fail));
                                // A rejected auto-login shows the error and goes to the login
                                // screen.
                                gotoLogin();
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    @Override
    protected void initData() {
        super.initData();
        // A stored device ID is reused; a blank one starts fetching it, through the permission
        // check on newer Android.
        if (userManager != null) {
            String deviceID = userManager.getString("deviceID");
            if (StringUtil.isBlank(deviceID)) {
                initDeviceId();
            } else {
                AppConstants.deviceId = deviceID;
            }
        }
    }

    /**
     * Checks the dynamically-controlled permission and requests it if it does not appear to be granted yet.
     */
    public void checkPhonePermission() {
        Logger.info(TAG, "Show contacts button pressed. Checking permissions.");

        // Verify that the Read Phone State permission has been granted.
        int permissionState = ActivityCompat.checkSelfPermission(LogoActivity.this, Manifest.permission.READ_PHONE_STATE);

        // Without the grant the permission is requested; the ID is saved here only when it is
        // already granted.
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            Logger.info(TAG, "Contact permissions has NOT been granted. Requesting permissions.");
            requestPhonePermission();
        } else {
            Logger.info(TAG, "Contact permissions have already been granted. Displaying contact details.");
            saveDeviceId();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK for request 10002 exits the app, and every result still
        // reaches the superclass.
        if (requestCode == 10002) {
            if (resultCode != RESULT_OK) {
                exitApp();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);
        // All three flags start false, because the timer and the replies use them to learn which
        // side finished first.
        delayElapsed = false;
        autoLoginDone = false;
        splashFinished = false;
        startTime = System.currentTimeMillis();
        DisplayUtil.init(this);
        setCheckNetwork(false);
        init();
        // The version request runs alongside the 1500 ms timer below, and the two meet through
        // delayElapsed and autoLoginDone.
        requestVersionInfo();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The minimum splash time has passed; from here either path may navigate, unless
                // one has left the splash already (the guide, the map offline, an exit).
                if (isFinishing())
                    return;
                delayElapsed = true;
                checkGuideAndEnter();
            }
        }, 1500);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that enterMap, through getIntent, reads the push extras of
        // the newest launch.
        setIntent(intent);
    }
}

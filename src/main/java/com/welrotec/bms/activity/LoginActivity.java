/*
 * Runs phone-number login with an SMS verification code. The user requests a code, a 60-second
 * countdown blocks the request button, and then the phone number and code are sent to the login
 * call. Replies come back to onResult keyed by task id: the code reply may prefill the code field,
 * and the login reply either opens the protocol page for unregistered numbers or saves the user
 * and opens the map. A guest button skips login, and two back presses within two seconds exit the
 * app. The static instance points to the live screen between onCreate and onDestroy.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.model.User;
import com.welrotec.bms.widget.ToastUtils;

/**
 * 该类处理登录页的控制.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener
{
    
    private static final String TAG = LoginActivity.class.getSimpleName();
    
    /**
     * Set in onCreate and cleared in onDestroy, so other code can reach the current login screen
     * while it exists.
     */
    public static LoginActivity instance = null;
    
    private EditText mobileEdit = null;
    
    private EditText codeEdit = null;
    
    private Button getCodeButton = null;
    
    private Button loginButton = null;
    
    /**
     * phone and verifyCode keep the values from the last request or attempt, and goToProtocol
     * passes them on.
     */
    private String phone = null;
    
    private String verifyCode = null;
    
    private String timerText = null;
    
    private VerifyCodeTimer codeTimer = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        init();
        instance = this;
        
        // Removes any stored userInfo entry each time the login screen is created.
        userManager.remove("userInfo");
    }
    
    @Override
    protected void initViews()
    {
        super.initViews();
        mobileEdit = (EditText)findViewById(R.id.login_mobile_edit);
        codeEdit = (EditText)findViewById(R.id.login_validate_code_edit);
        getCodeButton = (Button)findViewById(R.id.login_btn_get_verify_code);
        getCodeButton.setOnClickListener(this);
        loginButton = (Button)findViewById(R.id.login_btn_login);
        loginButton.setOnClickListener(this);
        findViewById(R.id.login_view_guest_btn).setOnClickListener(this);
        setHintWithSize(mobileEdit, R.string.str_input_mobile_hint);
        setHintWithSize(codeEdit, R.string.str_verify_code_hint);
    }
    
    @Override
    protected void initData()
    {
        super.initData();
        // A total of 60000 ms with 1000 ms ticks, so the button text counts down once per second
        // for one minute.
        codeTimer = new VerifyCodeTimer(60000, 1000);
    }
    
    /**
     * 设置输入框提示文字的尺寸.
     */
    private void setHintWithSize(EditText edit, int resId)
    {
        // Wraps the whole hint in an absolute 12dp size span, so the hint is drawn at that size
        // whatever the field's own text size is.
        SpannableString spannableStr = new SpannableString(getString(resId));
        spannableStr.setSpan(new AbsoluteSizeSpan(12, true),
            0,
            spannableStr.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        edit.setHint(new SpannedString(spannableStr));
    }
    
    @Override
    public void onResult(Object... params)
    {
        if (isFinishing()) {
            return;
        }
        JSONObject json = null;
        // params holds the body at 0, the task id at 1 and an error message at 2. A null body
        // shows the error text, or a generic failure string if that text is blank.
        String result = (String)params[0];
        Logger.debug(TAG, "response str=" + result);
        if (null == result) {
            String errorInfo = (String)params[2];
            Toast.makeText(this, StringUtil.isBlank(errorInfo)
                ? getString(R.string.str_net_request_fail)
                : errorInfo, Toast.LENGTH_SHORT)
                .show();
            return;
        }
        if (ActivityHelper.isSessionExpired(this, result)) {
            finish();
            return;
        }
        json = JSON.parseObject(result);
        // A null parse result is reported with a fixed login-failure toast before any task id is
        // read.
        if (json == null) {
            ToastUtils.showLongCentered(this, "登录失败", false);
            return;
        }
        
        int taskId = Integer.parseInt(params[1].toString());
        switch (taskId)
        {
        
            // Reply to attemptLogin. An isRegisted value of 0 opens the protocol page with the
            // typed phone number and code, and any other value completes the login. getIntValue
            // reads a missing isRegisted as 0.
            case 10011:
                if (json.containsKey("success")) {
                    if (json.getBoolean("success")) {
                        if (json != null && json.containsKey("result")) {
                            JSONObject resultObject = JSON.parseObject(json.getString("result"));
                            int isRegisted = resultObject.getIntValue("isRegisted");
                            if (isRegisted == 0) {
                                goToProtocol();
                            }
                            else {
                                handleLoginSuccess(resultObject);
                                
                            }
                            
                        }
                    }
                    else {
                        showError(json);
                    }
                }
                
                break;
            // Reply to requestVerifyCode. A non-empty checkCode in the result is written into the
            // code field.
            case 10009:
                if (json.containsKey("success")) {
                    if (json.getBoolean("success")) {
                        if (json.containsKey("result")) {
                            JSONObject resultObject = JSON.parseObject(json.getString("result"));
                            if (resultObject != null) {
                                String code = resultObject.getString("checkCode");
                                if (code != null && code.length() != 0) {
                                    codeEdit.setText(code);
                                }
                            }
                        }
                    }
                    else {
                        showError(json);
                    }
                }
                
                break;
            
            // On success, stores the userDto as the current user if a result is present and opens
            // the map either way. On failure, shows the reply error with the auto-login failure
            // text.
            case 10012:
                Logger.debug(TAG, "xxx =" + result);
                if (json.containsKey("success")) {
                    if (json.getBoolean("success")) {
                        if (json.containsKey("result")) {
                            JSONObject resultObject = JSON.parseObject(json.getString("result"));
                            String userJson = resultObject.getString("userDto");
                            Logger.debug(TAG, "json user parsed");
                            User user = JSONObject.parseObject(userJson, User.class);
                            userManager.saveUser(user);
                        }
                        startActivity(new Intent(this, MapViewActivity.class));
                        finish();
                    }
                    else {
                        showError(json, getString(R.string.str_prompt_auto_login_fail));
                    }
                }
                break;
            default:
                break;
        }
        
    }
    
    /**
     * Saves the userDto as the current user and then binds the push alias to the phone number read
     * back from userManager, so the save must come first. It then opens the map and closes login.
     */
    private void handleLoginSuccess(JSONObject resultObject)
    {
        String userJson = resultObject.getString("userDto");
        Logger.debug(TAG, "json user parsed");
        User user = JSONObject.parseObject(userJson, User.class);
        userManager.saveUser(user);
        ActivityHelper.bindPushAlias(context.getApplicationContext(),
            userManager.getUser().phone);
        startActivity(new Intent(this, MapViewActivity.class));
        finish();
    }
    
    @Override
    public void onBackPressed()
    {
        // The first press, or any press more than 2000 ms after the last one, stores the time and
        // shows the exit hint. A second press within 2000 ms exits. For example, presses at 1000
        // and 2500 exit, while presses at 1000 and 3500 only show the hint again.
        long currentTime = System.currentTimeMillis();
        if (lastBackPressTime > 0) {
            if (currentTime - lastBackPressTime < 2000) {
                exitApp();
            }
            else {
                lastBackPressTime = currentTime;
                ToastUtils.showShort(this, getString(R.string.str_prompt_back_key_exit));
            }
        }
        else {
            lastBackPressTime = currentTime;
            ToastUtils.showShort(this, getString(R.string.str_prompt_back_key_exit));
        }
    }
    
    @Override
    public void onClick(View view)
    {
        if (isFastClick()) {
            return;
        }
        switch (view.getId())
        {
            case R.id.login_btn_get_verify_code: //获取验证码
                
                requestVerifyCode();
                
                break;
            case R.id.login_btn_login: //登录
                attemptLogin();
                
                break;
            // Guest entry opens the map without any login request and closes this screen.
            case R.id.login_view_guest_btn: //游客
                startActivity(new Intent(this, MapViewActivity.class));
                finish();
                break;
            default:
                break;
        }
        
    }
    
    /**
     * 尝试登录.
     */
    private void attemptLogin()
    {
        // Checks only that both fields are non-empty. The phone pattern is checked only when a
        // code is requested.
        phone = mobileEdit.getText().toString();
        verifyCode = codeEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showLongCentered(this, getString(R.string.str_prompt_phone_number_check), true);
            return;
        }
        if (TextUtils.isEmpty(verifyCode)) {
            ToastUtils.showLongCentered(this, getString(R.string.str_prompt_validate_code_check), true);
            return;
        }
        //登录接口.
        ApiClient.login(this, 10011, phone, verifyCode, resultCallback);
    }
    
    /**
     * 请求验证码.
     */
    private void requestVerifyCode()
    {
        phone = mobileEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showLongCentered(this, getString(R.string.str_prompt_phone_number_check), true);
            return;
        }
        // The whole input must be the digit 1 followed by exactly ten more digits, so 11 digits in
        // all. Ten digits, or a number starting with another digit, is rejected.
        String phonePattern = "[1]\\d{10}";
        if (!phone.matches(phonePattern)) {
            ToastUtils.showLongCentered(this, getString(R.string.str_prompt_phone_number_check), true);
            return;
        }
        // The countdown starts before the request is sent, so the button stays locked even if the
        // request fails.
        codeTimer.start();
        ApiClient.getVerifyCode(this, 10009, phone, resultCallback);
    }
    
    @Override
    protected void onDestroy()
    {
        // Cancels the countdown first, so no later tick touches the button after the screen is
        // destroyed.
        codeTimer.cancel();
        super.onDestroy();
        instance = null;
    }
    
    /**
     * Each tick disables the code button and shows the remaining whole seconds, and onFinish
     * re-enables it with the original label.
     */
    class VerifyCodeTimer extends CountDownTimer
    {
        
        public VerifyCodeTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }
        
        @Override
        public void onFinish()
        {
            getCodeButton.setClickable(true);
            getCodeButton.setEnabled(true);
            getCodeButton.setText(R.string.str_btn_get_validate_code);
        }
        
        @Override
        public void onTick(long millisUntilFinished)
        {
            getCodeButton.setClickable(false);
            getCodeButton.setEnabled(false);
            timerText = null;
            timerText = getString(R.string.str_btn_reget_validate_code);
            // Integer division truncates, so 59980 ms remaining shows as 59.
            timerText = String.format(timerText, millisUntilFinished / 1000);
            getCodeButton.setText(timerText);
        }
        
    }
    
    /**
     * 进入服务协议界面.
     */
    private void goToProtocol()
    {
        // Passes the phone number and code from the last login attempt, plus a type marker, to the
        // protocol page. Login does not finish here, so it stays on the back stack.
        Intent intent = new Intent(this, ProtocolActivity.class);
        //设置手机号码
        intent.putExtra("mobilePhoneNumber", phone);
        //设置验证码
        intent.putExtra("validateCode", verifyCode);
        intent.putExtra("type", "protocol_no_register");
        startActivity(intent);
    }
}

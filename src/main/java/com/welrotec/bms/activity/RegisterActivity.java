/*
 * Registers a user by phone number and one-time code, then opens the map screen as the logged-in
 * user. Requesting a code first checks the number with a regex, then starts a 60-second countdown
 * that disables the request button, and then sends request 10010. A code returned in that reply is
 * filled in for the user. Registering requires a number, a code and the agreement box. It sends
 * request 10028, and a successful reply is stored through userManager before LoginActivity and
 * this screen are closed. Every server reply arrives in onResult, keyed by request id.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.model.User;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.ToastUtils;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = RegisterActivity.class.getSimpleName();
    private EditText phoneEdit = null;
    private EditText codeEdit = null;
    private Button getCodeButton = null;
    private Button registerButton = null;
    private String phoneNumber = null;
    private String verifyCode = null;
    /**
     * Scratch text for the countdown label; it is rebuilt on every tick.
     */
    private String buttonText = null;
    /**
     * Created in initData and cancelled in onDestroy; one instance is reused for every code
     * request.
     */
    private VerifyCodeTimer countDownTimer = null;
    private CheckBox agreeCheckBox;
    /**
     * Mirrors the agreement checkbox; register refuses to send while it is false.
     */
    private boolean agreed = false;

    /**
     * Saves the user only when the reply has a "result". Login cleanup and navigation to the map
     * happen either way.
     */
    private void onRegisterSuccess(JSONObject jsonObject) {
        if (jsonObject.containsKey("result")) {
            // The result is re-parsed from its string form, and the nested "userDto" value is then
            // mapped onto User.
            JSONObject resultObject = JSON.parseObject(jsonObject.getString("result"));
            String userJson = resultObject.getString("userDto");
            Logger.debug(TAG, "json user->" + userJson);
            User user = JSONObject.parseObject(userJson, User.class);
            userManager.saveUser(user);
        }
        // Closes a still-open login screen so that back from the map does not return to it, and
        // drops the static reference.
        if (LoginActivity.instance != null) {
            LoginActivity.instance.finish();
            LoginActivity.instance = null;
        }
        startActivity(new Intent(this, MapViewActivity.class));
        finish();
    }

    /**
     * Counts down on the code button. While ticking, the button cannot be clicked; when the
     * countdown ends, it is re-enabled with its retry label.
     */
    class VerifyCodeTimer extends CountDownTimer {

        public VerifyCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            getCodeButton.setClickable(true);
            getCodeButton.setEnabled(true);
            getCodeButton.setText(R.string.str_btn_get_validate_code_2);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Disabled on every tick, not only once, so the button stays locked for the whole
            // countdown.
            getCodeButton.setClickable(false);
            getCodeButton.setEnabled(false);
            buttonText = null;
            buttonText = getString(R.string.str_btn_reget_validate_code);
            // The resource string is used as a format pattern with whole seconds left; for example
            // 59400 ms gives 59.
            buttonText = String.format(buttonText, millisUntilFinished / 1000);
            getCodeButton.setText(buttonText);
        }

    }

    /**
     * Checks run in a fixed order and only the first failure is shown: an empty phone number, then
     * an empty code, then the unticked agreement box.
     */
    private void register() {

        phoneNumber = phoneEdit.getText().toString();
        verifyCode = codeEdit.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtils.showLongCentered(this, getString(R.string.str_prompt_phone_number_check), true);
        } else if (TextUtils.isEmpty(verifyCode)) {
            ToastUtils.showLongCentered(this, getString(R.string.str_prompt_validate_code_check), true);
        } else if (!agreed) {
            ToastUtils.showLongCentered(this, getString(R.string.str_register_agree_sth_prompt), true);
        } else {
            // The phone format is not re-checked here; only emptiness is.
            ApiClient.registerByPhone(this, 10028, phoneNumber, verifyCode, resultCallback);
        }

    }

    /**
     * The number must be exactly 11 digits with a leading 1, since matches tests the whole string.
     * "13812345678" passes, while "+8613812345678" or a 10-digit number shows the same prompt as
     * an empty field.
     */
    private void requestVerifyCode() {

        phoneNumber = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtils.showLongCentered(this, getString(R.string.str_prompt_phone_number_check), true);
        } else {
            // 11 digits starting with 1
            if (phoneNumber.matches("[1]\\d{10}")) {
                // The countdown starts before the reply arrives, so the button is locked for 60
                // seconds even if sending the code fails.
                countDownTimer.start();
                ApiClient.getVerifyCode(this, 10010, phoneNumber, resultCallback);
            } else {
                ToastUtils.showLongCentered(this, getString(R.string.str_prompt_phone_number_check), true);
            }
        }
    }

    /**
     * Handles the replies to 10010, 10028 and 10029 with the signature (response, requestId,
     * errorMessage). A null response shows the error text, or a default message when that text is
     * blank.
     */
    @Override
    public void onResult(Object... params) {
        // Skips replies that arrive while the screen is closing.
        if (isFinishing()) {
            return;
        }

        String responseStr = (String) params[0];
        Logger.debug(TAG, "response str=" + responseStr);
        if (responseStr == null) {
            String errorStr = (String) params[2];
            Toast.makeText(this, StringUtil.isBlank(errorStr) ? getString(R.string.str_net_request_fail) : errorStr, Toast.LENGTH_SHORT).show();
            return;
        }
        if (ActivityHelper.isSessionExpired(this, responseStr)) {
            finish();
            return;
        }
        JSONObject jsonObject = JSON.parseObject(responseStr);
        // A reply without a "success" key falls through every case with no message.
        switch (Integer.parseInt(params[1].toString())) {
            // check code sent
            case 10010:
                if (jsonObject.containsKey("success")) {

                    if (jsonObject.getBoolean("success")) {

                        if (jsonObject.containsKey("result")) {

                            JSONObject resultObject = JSON.parseObject(jsonObject.getString("result"));
                            if (resultObject != null) {
                                // The returned checkCode is only written into the field when it is
                                // non-empty; otherwise the user types the code.
                                String sentCode = resultObject.getString("checkCode");
                                if (sentCode != null && sentCode.length() != 0) {
                                    codeEdit.setText(sentCode);
                                }
                            }
                        }
                    } else {
                        showError(jsonObject);
                    }
                }
                break;
            // registration
            case 10028:
                if (jsonObject.containsKey("success")) {

                    if (jsonObject.getBoolean("success")) {
                        onRegisterSuccess(jsonObject);
                    } else {
                        showError(jsonObject);
                    }
                }
                break;

            // protocol url
            case 10029:
                // A successful reply opens ProtocolActivity with the returned URL and the type
                // "protocol".
                if (jsonObject.containsKey("success")) {
                    if (jsonObject.getBoolean("success")) {

                        if (jsonObject.containsKey("result")) {

                            JSONObject resultObject = JSON.parseObject(jsonObject.getString("result"));
                            String protocolUrl = resultObject.getString("url");

                            startActivity(new Intent(this, ProtocolActivity.class)
                                    .putExtra("protocol_url", protocolUrl)
                                    .putExtra("type", "protocol"));
                        }
                    } else {
                        showError(jsonObject);
                    }
                }
                break;
            default:

                break;
        }

    }

    @Override
    protected void initViews() {
        super.initViews();
        phoneEdit = (EditText) findViewById(R.id.register_phone_edit);
        codeEdit = (EditText) findViewById(R.id.register_validate_edit);
        getCodeButton = (Button) findViewById(R.id.register_btn_get_verify_code);
        getCodeButton.setOnClickListener(this);
        registerButton = (Button) findViewById(R.id.register_btn);
        registerButton.setOnClickListener(this);
        findViewById(R.id.register_back_btn).setOnClickListener(this);

        findViewById(R.id.register_protocol).setOnClickListener(this);

        agreeCheckBox = (CheckBox) findViewById(R.id.register_checkbox);
        // Starts from the checkbox's initial layout state, because the listener only reports later
        // changes.
        agreed = agreeCheckBox.isChecked();
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.equals(agreeCheckBox)) {
                    agreed = isChecked;
                }
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        // 60000 ms with a 1000 ms step gives one tick per second for a minute.
        countDownTimer = new VerifyCodeTimer(60000L, 1000);
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled before the base teardown so that no tick or finish callback
        // touches the button after destruction.
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Clicks judged too fast by the base class are dropped, which prevents double code
        // requests or double registration.
        if (isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.register_back_btn:

                finish();
                break;
            case R.id.register_btn_get_verify_code:

                requestVerifyCode();
                break;
            case R.id.register_protocol:
                startActivity(new Intent(this, ProtocolActivity.class)
                        .putExtra("type", "protocol"));
                break;
            case R.id.register_btn:

                register();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        init();
    }
}

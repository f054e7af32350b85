/*
 * Sends the trimmed code through ApiClient with the screen as callback and handles the reply in
 * onResult, whose checks run in order: finishing screen, null body, expired session, then task
 * 10069.
 */
package com.welrotec.bms.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welrotec.bms.R;
import com.welrotec.bms.model.User;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.CommonDialog;
import com.welrotec.bms.widget.ToastUtils;

/**
 * Exchange a coupon code (from the wallet): the code typed in is sent with request 10069; when
 * the server accepts it the coupon is the user's, the field is cleared and the exchange-success
 * dialog shows. A refused code shows the server's message and stays in the field to correct.
 */
public class ExchangeCouponActivity extends BaseActivity {

    private EditText codeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_coupon);
        init();
    }

    @Override
    protected void initViews() {
        super.initViews();
        findViewById(R.id.exchange_coupon_back_btn).setOnClickListener(this);
        findViewById(R.id.exchange_coupon_btn).setOnClickListener(this);
        codeEdit = (EditText) findViewById(R.id.exchange_coupon_code_edit);
    }

    @Override
    public void onClick(View v) {
        // Covers both buttons: a second tap within 500 ms is dropped, so a double tap sends one
        // request.
        if (isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.exchange_coupon_back_btn:
                finish();
                break;
            case R.id.exchange_coupon_btn:
                exchange();
                break;
            default:
                break;
        }
    }

    private void exchange() {
        String code = codeEdit.getText().toString().trim();
        if (code.isEmpty()) {
            ToastUtils.showLongCentered(this, getString(R.string.str_exchange_coupon_code_empty), true);
            return;
        }
        User user = userManager.getUser();
        // Without a stored user there is no id to send, so nothing is requested.
        if (user == null) {
            return;
        }
        ApiClient.exchangeCoupon(this, 10069, user.id, code, progressDialog);
    }

    @Override
    public void onResult(Object... params) {
        // The reply can arrive after the screen has closed; it is then ignored.
        if (isFinishing()) {
            return;
        }
        String result = (String) params[0];
        // A null body means the request itself failed; the third param, when present, holds the
        // error text.
        if (result == null) {
            String errorInfo = params.length > 2 ? (String) params[2] : null;
            Toast.makeText(this, StringUtil.isBlank(errorInfo)
                    ? getString(R.string.str_net_request_fail) : errorInfo, Toast.LENGTH_SHORT).show();
            return;
        }
        // Checked before parsing: on code 401 the helper logs the user out and opens login, so
        // this screen closes.
        if (ActivityHelper.isSessionExpired(this, result)) {
            finish();
            return;
        }
        JSONObject json = JSON.parseObject(result);
        // The task id may come as a number or text, so it is read through toString.
        if (Integer.parseInt(params[1].toString()) == 10069) {
            if (json.getBooleanValue("success")) {
                codeEdit.setText("");
                new CommonDialog(this).show();
            } else {
                // Uses the reply's error message, or the request-failed text when it has none.
                showError(json);
            }
        }
    }
}

/*
 * Shows a server-provided document in a WebView, such as the service protocol, the about page, the
 * deposit or recharge terms, or a FAQ entry, chosen by the "type" intent extra. onCreate sets the
 * title and either asks ApiClient for the page address under request code 10029 or, for
 * "guide_faq", reads it from the FaqInfo extra and calls init at once. The 10029 response stores
 * the address in url and then calls init, and initViews loads whatever url holds. In
 * "protocol_no_register" mode the bottom button sends the phone number and validate code from the
 * intent to registerByPhone under code 10028. A successful 10028 reply saves the user, closes
 * LoginActivity and opens the map.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.model.FaqInfo;
import com.welrotec.bms.model.User;

public class ProtocolActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ProtocolActivity.class.getSimpleName();
    private WebView webView = null;
    /**
     * Page address, null until the 10029 response or the FaqInfo extra sets it.
     */
    private String url = null;
    /**
     * Callers must always supply this extra, because onCreate, initViews and onClick all call
     * equals on it.
     */
    private String type = null;
    /**
     * Read from the intent in every mode but sent only by submitAgreement.
     */
    private String mobilePhoneNumber = null;
    private String validateCode;

    @Override
    public void onResult(Object... resultParams) {
        // Replies can arrive after the screen has started closing, and a finishing activity is
        // left untouched.
        if (isFinishing()) {
            return;
        }

        // Slot 0 holds the response body, or null when the request failed. Slot 1 holds the
        // request code, and slot 2 holds an error message that is used only when the body is null.
        String responseStr = (String) resultParams[0];
        Logger.debug(TAG, "response str=" + responseStr);

        if (responseStr == null) {
            String errorMsg = (String) resultParams[2];
            Toast.makeText(this, StringUtil.isBlank(errorMsg) ? getString(R.string.str_net_request_fail) : errorMsg, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        if (ActivityHelper.isSessionExpired(this, responseStr)) {
            finish();
            return;
        }

        JSONObject jsonObject = JSON.parseObject(responseStr);
        // Every page fetch in onCreate uses code 10029, so one case serves all document types.
        switch (Integer.parseInt(resultParams[1].toString())) {
            case 10029:
                // A reply without a "success" key is ignored and the screen stays as it is.
                if (jsonObject.containsKey("success")) {
                    if (jsonObject.getBoolean("success")) {
                        if (jsonObject.containsKey("result")) {
                            // The "result" value is read as a string and parsed a second time into
                            // its own object.
                            JSONObject result = JSON.parseObject(jsonObject.getString("result"));
                            url = result.getString("url");
                            // init runs only now, after url is known, because initViews loads url
                            // straight away.
                            init();
                        }
                    } else {
                        showError(jsonObject);
                    }
                }
                break;
            case 10028:
                if (jsonObject.containsKey("success")) {
                    if (jsonObject.getBoolean("success")) {
                        handleLoginResult(jsonObject);
                    } else {
                        showError(jsonObject);
                    }
                }
                break;
        }

    }

    /**
     * 处理用户登录结果
     */
    private void handleLoginResult(JSONObject jsonObject) {
        if (jsonObject.containsKey("result")) {
            // The user record is nested two levels deep, under result.userDto.
            String userString = JSON.parseObject(jsonObject.getString("result")).getString("userDto");
            Logger.debug(TAG, "json user->" + userString);

            User user = JSONObject.parseObject(userString, User.class);
            userManager.saveUser(user);
        }

        // The open login screen is finished and its static reference cleared, so it is not left
        // behind the map.
        if (LoginActivity.instance != null) {
            LoginActivity.instance.finish();
            LoginActivity.instance = null;
        }

        // Uses the phone of the stored user. If the reply had no "result", this is whichever user
        // was saved before.
        ActivityHelper.bindPushAlias(context.getApplicationContext(), userManager.getUser().phone);

        // open the map
        startActivity(new Intent(this, MapViewActivity.class));
        // Closing this screen leaves the map activity on top.
        finish();
    }

    private void submitAgreement() {
        // The reply comes back through onResult as code 10028 and is handled by handleLoginResult.
        ApiClient.registerByPhone(this, 10028, mobilePhoneNumber, validateCode, progressDialog);
    }

    @Override
    protected void initViews() {
        super.initViews();

        webView = (WebView) findViewById(R.id.protocol_webview);
        webView.getSettings();
        // The client ties progressDialog to page loads: it shows on every page start and is
        // dismissed on every finish.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
                progressDialog.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressDialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the link ourselves keeps every followed link inside
                // this WebView.
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(url);

        findViewById(R.id.protocol_back_btn).setOnClickListener(this);
        Button bottomButton = ((Button) findViewById(R.id.protocol_bottom_btn));
        // Only registration mode relabels the button. Other modes keep the layout's label.
        if (type.equals("protocol_no_register")) {
            bottomButton.setText(getString(R.string.str_btn_peruse_agree));
        }
        bottomButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped so the registration request is not sent twice.
        if (isFastClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.protocol_back_btn:
                finish();
                break;
            case R.id.protocol_bottom_btn:
                // In registration mode the button registers the user. In every other mode it just
                // closes the page.
                if (type.equals("protocol_no_register")) {
                    submitAgreement();
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);

        this.type = getIntent().getStringExtra("type");
        TextView titleTextView = (TextView) this.findViewById(R.id.title_tv);

        mobilePhoneNumber = getIntent().getStringExtra("mobilePhoneNumber");
        validateCode = getIntent().getStringExtra("validateCode");
        // Both protocol modes fetch the same document and differ only in what the bottom button
        // does.
        if (type.equals("protocol") || type.equals("protocol_no_register")) {
            titleTextView.setText(R.string.str_title_protocol);
            ApiClient.fetchProtocol(this, 10029, progressDialog, this);
        } else if (type.equals("about")) {
            titleTextView.setText(R.string.str_title_about_welrotec);
            ApiClient.fetchAbout(this, 10029, progressDialog, this);
        } else if (type.equals("deposit_protocol")) {
            titleTextView.setText(R.string.str_title_deposit_protocol);
            ApiClient.fetchDepositProtocol(this, 10029, progressDialog, this);
        } else if (type.equals("recharge_protocol")) {
            titleTextView.setText(R.string.str_title_recharge_protocol);
            ApiClient.fetchRechargeProtocol(this, 10029, progressDialog, this);
        } else if (type.equals("guide_faq")) {
            // A FAQ entry already carries its address, so no request is made. Any type not listed
            // here sets no title and never calls init.
            FaqInfo faqInfo = (FaqInfo) getIntent().getExtras().getSerializable("faqInfo");
            url = faqInfo.url;
            titleTextView.setText(faqInfo.name);
            init();
        }
    }

}

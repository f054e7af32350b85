/*
 * Lets the user change their nickname. initData fills the field from the stored user. The save
 * button trims the text, rejects it when it is empty or over 16 bytes, and sends it with the
 * user's id as request 10048. A successful reply replaces the stored user with the returned
 * userDto and closes the screen, a failed one shows the server's error, and a request with no
 * reply shows a message.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.input.NicknameLengthWatcher;
import com.welrotec.bms.model.User;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.ToastUtils;

public class ModifyNicknameActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = ModifyNicknameActivity.class.getSimpleName();
    private EditText nicknameInput;// 编辑昵称文本输入框
    /**
     * The result field holds JSON whose userDto member is parsed into a User and saved in place of
     * the stored one, without the token check used at login.
     */
    private void saveUserFromResult(JSONObject resultObj) {
        String userStr = JSON.parseObject(resultObj.getString("result")).getString("userDto");
        User user = JSONObject.parseObject(userStr, User.class);
        userManager.saveUser(user);
    }

    @Override
    public void onResult(Object... params) {
        if (isFinishing())
            return;
        String result = (String) params[0];
        Logger.debug(TAG, TAG + " result =" + result);
        // A request with no reply shows the message in params[2] when it is not blank, and the
        // generic failure text otherwise.
        if (result == null) {
            String strMsg = (String) params[2];
            Toast.makeText(this, StringUtil.isBlank(strMsg) ? getString(R.string.str_net_request_fail) : strMsg,
                    Toast.LENGTH_SHORT).show();
        } else if (ActivityHelper.isSessionExpired(this, result)) {
            finish();
            return;
        } else {
            JSONObject resultObj = JSON.parseObject(result);
            switch (Integer.parseInt(params[1].toString()))// 根据不同的返回数据进行分类解析
            {
            case 10048:// 修改昵称接口
                // A reply without a success key does nothing, and the screen stays open.
                if (resultObj.containsKey("success")) {
                    if (resultObj.getBoolean("success")) {
                        saveUserFromResult(resultObj);
                        ToastUtils.showLongCentered(this, getString(R.string.str_submit_nickname_success), true);
                        finish();
                    } else {
                        showError(resultObj);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        findViewById(R.id.modify_nickname_clear_btn).setOnClickListener(this);
        findViewById(R.id.modify_nickname_save_btn).setOnClickListener(this);
        nicknameInput = ((EditText) this.findViewById(R.id.modify_nickname_editText));
        findViewById(R.id.modify_nickname_back_btn).setOnClickListener(this);
    }
    @Override
    protected void initData() {
        super.initData();
        // 设置用户名相关
        nicknameInput.setText(userManager.getUser().nickname);
        // Puts the cursor after the last character of the current nickname.
        nicknameInput.setSelection(userManager.getUser().nickname.length());
        // The watcher is built with the same 16 as the byte check on save.
        nicknameInput.addTextChangedListener(new NicknameLengthWatcher(16, nicknameInput, context));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.modify_nickname_back_btn:// 返回
            finish();
            break;
        case R.id.modify_nickname_clear_btn:// 清除昵称内容
            // Only the field is cleared; nothing is sent until the save button is pressed.
            nicknameInput.setText("");
            break;
        case R.id.modify_nickname_save_btn:// 保存昵称
            String nickname = nicknameInput.getText().toString().trim();
            // The trimmed text is checked, so a nickname of only spaces counts as empty.
            if (TextUtils.isEmpty(nickname)) {
                ToastUtils.showLongCentered(this, getString(R.string.str_authentication_info_nickname_prompt), true);
                return;
            }
            // 昵称长度不得超过16个字节
            int nicknameLen = StringUtil.getByteLength(nickname);
            // Byte length is compared, not character count, so 16 bytes pass and 17 are rejected.
            // A rejected nickname stays in the field and no request is sent.
            if (nicknameLen > 16)
            {
                ToastUtils.showShort(this, getString(R.string.str_authentication_info_label_nickname_length_prompt));
                return;
            }
            // 提交服务器关于个人信息数据
            ApiClient.updateNickname(this, 10048, userManager.getUser().id, nickname,
                    progressDialog);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_nickname);
        init();
    }
}

/*
 * Handles a pushed bike alarm as a screen that can be left only through its two buttons. Touching
 * outside does not close it, and the back key is swallowed. The "push_type" extra, "1" or "2",
 * picks the labels and the actions. The left button always calls releaseAlarm (code 10018). The
 * right button calls confirmAlert (10010) for type "1", or starts location tracking through
 * ActivityHelper for type "2". A successful 10010 or 10018 reply removes "latest_push_msg" from
 * userManager, shows a centred toast and closes. A 10034 reply carrying alarm data builds an
 * AlarmBikeRouteInfo and opens AlarmRouteActivity with it.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.model.AlarmBikeRouteInfo;
import com.welrotec.bms.model.AlarmSite;
import com.welrotec.bms.model.BindInfo;
import com.welrotec.bms.widget.ToastUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class PushMsgActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = PushMsgActivity.class.getSimpleName();
    /**
     * All four are copied from intent extras in onCreate before init, and initViews reads them.
     */
    private String pushType, time, position, serialId;
    private TextView pushAlarmNumber = null;
    private TextView pushAlarmTime = null;
    private TextView pushAlarmPosition = null;
    private TextView pushAlarmLabelPrompt = null;
    private TextView leftAlarmBtn = null;
    private TextView rightAlarmBtn = null;
    private TextView alarmLabel3;

    /**
     * Keeps one AlarmSite per sitename by putting every site into a map keyed by that name, so a
     * later site with the same name replaces an earlier one. For example, [A(first), B, A(second)]
     * gives A(second) and B. The output follows the HashMap's iteration order, not the input
     * order. An empty input gives an empty list.
     */
    private ArrayList<AlarmSite> distinctSites(ArrayList<AlarmSite> bikeAlarmList) {
        ArrayList<AlarmSite> alarmList = null;
        HashMap<String, AlarmSite> map = new HashMap<String, AlarmSite>();
        for (AlarmSite site : bikeAlarmList) {
            map.put(site.sitename, site);
        }
        Collection<AlarmSite> valueCollection = map.values();
        if (valueCollection != null) {
            alarmList = new ArrayList<AlarmSite>();
            for (AlarmSite site : valueCollection) {
                alarmList.add(site);
            }
        }
        return alarmList;
    }

    /**
     * Shared by the 10010 and 10018 replies. If the "success" key is missing, nothing happens and
     * the screen stays open.
     */
    private void handleResultWithToast(JSONObject result, String toastMessage) {
        if (result.containsKey("success")) {
            if (result.getBoolean("success")) {
                // The stored latest push entry is removed only after the server accepts the
                // action.
                userManager.remove("latest_push_msg");
                ToastUtils.showLongCentered(this, toastMessage, true);
                finish();
            } else {
                showError(result);
            }
        }
    }

    @Override
    public void onResult(Object... resultParams) {
        if (isFinishing()) {
            return;
        }

        String responseStr = (String) resultParams[0];
        Logger.debug(TAG, "result=" + responseStr);

        // Slot 0 is the body, or null on failure. Slot 1 is the request code, and slot 2 is the
        // optional error text for a failed request.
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

        JSONObject result = JSON.parseObject(responseStr);
        switch (Integer.parseInt(resultParams[1].toString())) {
            case 10010:
                handleResultWithToast(result, getString(R.string.str_toast_confirm_alert_success));
                break;
            // A release works for both push types, and only the toast text differs. For a push
            // type other than "1" or "2", the reply is ignored and the screen stays open.
            case 10018:
                if (pushType.equals("1")) {
                    handleResultWithToast(result, getString(R.string.str_toast_release_abnormal_success));
                } else if (pushType.equals("2")) {
                    handleResultWithToast(result, getString(R.string.str_toast_release_alarm_success));
                }
                break;
            case 10034:
                if (result.containsKey("success")) {
                    if (result.getBoolean("success")) {
                        if (result.containsKey("result")) {
                            JSONObject jsonObject = result.getJSONObject("result");
                            // "alarmlist" holds the full list of alarm sites for the bike.
                            final ArrayList<AlarmSite> bikeAlarmList = (ArrayList<AlarmSite>) JSONArray.parseArray(
                                    jsonObject.getString("alarmlist"), AlarmSite.class);
                            final String bikeName = jsonObject.getString("bikename");
                            final String bikeImage = jsonObject.getString("bikeimg");

                            // The route info carries both the full list and the de-duplicated
                            // sites built by distinctSites from that same list.
                            AlarmBikeRouteInfo alarmBikeRouteInfo = new AlarmBikeRouteInfo(bikeName, bikeImage, bikeAlarmList,
                                    distinctSites(bikeAlarmList));

                            Intent intent = new Intent(context, AlarmRouteActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("alarm_info", alarmBikeRouteInfo);
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                            // This screen is closed after starting the route screen, so it does
                            // not return when that screen is left.
                            finish();
                        }
                    } else {
                        showError(result);
                    }
                }
                break;
        }

    }

    @Override
    protected void initViews() {
        super.initViews();

        leftAlarmBtn = (TextView) findViewById(R.id.left_alarm_btn);
        leftAlarmBtn.setOnClickListener(this);
        rightAlarmBtn = (TextView) findViewById(R.id.right_alarm_btn);
        rightAlarmBtn.setOnClickListener(this);
        pushAlarmLabelPrompt = (TextView) findViewById(R.id.push_alarm_label_prompt);
        alarmLabel3 = (TextView) findViewById(R.id.alarm_label_3);
        // Any other push type keeps the layout's default labels.
        if (pushType.equals("1")) {
            leftAlarmBtn.setText(getString(R.string.str_dialog_btn_remove_abnormal));
            rightAlarmBtn.setText(getString(R.string.str_dialog_btn_confirm_alert));
            pushAlarmLabelPrompt.setText(getString(R.string.str_dialog_prompt_confirm_alert));
            alarmLabel3.setText(getString(R.string.str_prompt_push_bike_alarm_3_leave));
        } else if (pushType.equals("2")) {
            leftAlarmBtn.setText(getString(R.string.str_dialog_btn_remove_alarm));
            rightAlarmBtn.setText(getString(R.string.str_dialog_btn_continue_location));
            pushAlarmLabelPrompt.setText(getString(R.string.str_prompt_alarm_words_push));
            alarmLabel3.setText(getString(R.string.str_prompt_push_bike_alarm_3_pass));
        }

        pushAlarmNumber = (TextView) findViewById(R.id.push_alarm_number);
        pushAlarmNumber.setText(serialId);
        pushAlarmTime = (TextView) findViewById(R.id.push_alarm_time);
        pushAlarmTime.setText(time);
        pushAlarmPosition = (TextView) findViewById(R.id.push_alarm_position);
        pushAlarmPosition.setText(position);
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    public void onClick(View v) {
        if (isFastClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.left_alarm_btn:
                // Sends the current user's id and remember_token with the alarm serial. The toast
                // shown on success then depends on pushType.
                ApiClient.releaseAlarm(this, 10018, new BindInfo(userManager.getUser().id, serialId,
                        userManager.getUser().remember_token), progressDialog);
                break;
            case R.id.right_alarm_btn:
                // For type "2" the right button calls no server API from here. Every other type
                // confirms the alert.
                if (pushType.equals("2")) {
                    ActivityHelper.startLocation(this, userManager);
                } else {
                    ApiClient.confirmAlert(this, 10010, new BindInfo(userManager.getUser().id, serialId, userManager.getUser().remember_token),
                            progressDialog);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_msg_push);
        // Together with onKeyDown, this means only the two buttons can close the screen.
        setFinishOnTouchOutside(false);

        pushType = getIntent().getStringExtra("push_type");
        time = getIntent().getStringExtra("time");
        position = getIntent().getStringExtra("position");
        serialId = getIntent().getStringExtra("serial_ID");

        // init must come after the extras are read, because initViews calls equals on pushType and
        // shows time, position and serialId.
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the alarm on screen until the user acts. Every other key
        // goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}

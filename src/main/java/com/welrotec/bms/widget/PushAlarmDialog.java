/*
 * Shows a dialog that cannot be cancelled, for a pushed alarm message: it displays the bike
 * number, time and position, and its type string ("1" or "2") picks the button texts and prompts.
 * onCreate inflates the layout, binds the views and sizes the window. The left button sends a
 * release (10018), and the right button either sends a confirm (10010) or, for type "2", opens the
 * location screen. onResult turns the JSON reply into a toast, and only a successful reply clears
 * the stored push message and closes the dialog.
 */
package com.welrotec.bms.widget;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.activity.ActivityHelper;
import com.welrotec.bms.activity.BaseActivity;
import com.welrotec.bms.model.BindInfo;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.net.ResultCallback;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.OrderApi;
import com.welrotec.bms.util.StringUtil;

public class PushAlarmDialog extends Dialog implements View.OnClickListener, ResultCallback {
  private static final String TAG = PushAlarmDialog.class.getSimpleName();
  private BaseActivity activity;
  /**
   * Compared with equals against "1" and "2", so it must not be null. Other values keep the layout
   * defaults, and the right button then still sends a confirm request.
   */
  private String alarmType;
  private String alarmNumber;
  private String alarmTime;
  private String alarmPosition;
  /**
   * Read only by setUpWindow and never assigned here, so it stays 0.
   */
  private int offsetDp;
  private OrderApi session;
  TextView leftButton = null;
  TextView rightButton = null;
  private TextView label3View;
  private TextView numberView = null;
  private TextView timeView = null;
  private TextView positionView = null;
  private TextView promptView = null;

  public PushAlarmDialog(BaseActivity context, String alarmType, String alarmTime,
                         String alarmPosition, String alarmNumber) {
    super(context, R.style.BikeStatusDialog);
    this.activity = context;
    this.alarmType = alarmType;
    this.alarmTime = alarmTime;
    this.alarmPosition = alarmPosition;
    this.alarmNumber = alarmNumber;
    // Back key and outside touches cannot close the dialog; only the handlers below dismiss it.
    setCancelable(false);
    session = new OrderApi(context);
  }

  private String getResString(int strId) {
    return activity.getString(strId);
  }

  private void setUpWindow() {
    View view = LayoutInflater.from(activity).inflate(R.layout.activity_msg_push, null);
    this.setContentView(view);
    bindViews(view);

    Window dialogWindow = getWindow();
    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
    DisplayMetrics d = activity.getResources().getDisplayMetrics();

    lp.width = (int) (d.widthPixels * 0.9);

    // y ends at minus the offset in pixels regardless of its old value: scaledDensity 2, offsetDp
    // 8 and y 4 give 4 - 20 = -16.
    lp.y -= (int) (d.scaledDensity * offsetDp + lp.y);
    dialogWindow.setAttributes(lp);
  }

  private void showError(JSONObject result) {
    if (result.containsKey("error")) {
      // The error value is itself a JSON string, parsed again to reach its message.
      String error = JSON.parseObject(result.getString("error")).getString("message");
      ToastUtils.showLongCentered(activity, error, true);
    }
  }

  private void handleSuccess(JSONObject result, String msg) {
    // A reply without a success field changes nothing. A failed reply shows the server error and
    // leaves the dialog open for another try. Only success clears the stored push message and
    // closes the dialog.
    if (result.containsKey("success")) {
      boolean success = result.getBoolean("success");
      if (success) {
        session.remove("latest_push_msg");
        ToastUtils.showLongCentered(activity, msg, true);
        dismiss();
      } else {
        showError(result);
      }
    }
  }

  /**
   * 初始化布局中的控件
   */
  private void bindViews(View view) {
    leftButton = (TextView) view.findViewById(R.id.left_alarm_btn);
    leftButton.setOnClickListener(this);
    rightButton = (TextView) view.findViewById(R.id.right_alarm_btn);
    rightButton.setOnClickListener(this);
    // This tests the text the layout gives the button, because the type-specific texts are set
    // only below; a later setText does not make a hidden button visible again.
    if (StringUtil.isBlank(leftButton.getText().toString())) leftButton.setVisibility(View.GONE);
    promptView = (TextView) view.findViewById(R.id.push_alarm_label_prompt);
    label3View = (TextView) view.findViewById(R.id.alarm_label_3);

    // 异常
    if (alarmType.equals("1")) {
      leftButton.setText(getResString(R.string.str_dialog_btn_remove_abnormal));
      rightButton.setText(getResString(R.string.str_dialog_btn_confirm_alert));
      promptView.setText(getResString(R.string.str_dialog_prompt_confirm_alert));
      label3View.setText(getResString(R.string.str_prompt_push_bike_alarm_3_leave));
    } else if (alarmType.equals("2")) {
      // 警报
      leftButton.setText(getResString(R.string.str_dialog_btn_remove_alarm));
      rightButton.setText(getResString(R.string.str_dialog_btn_continue_location));
      promptView.setText(getResString(R.string.str_prompt_alarm_words_push));
      label3View.setText(getResString(R.string.str_prompt_push_bike_alarm_3_pass));
    }

    numberView = (TextView) view.findViewById(R.id.push_alarm_number);
    numberView.setText(alarmNumber);
    timeView = (TextView) view.findViewById(R.id.push_alarm_time);
    timeView.setText(alarmTime);
    positionView = (TextView) view.findViewById(R.id.push_alarm_position);
    positionView.setText(alarmPosition);
  }

  @Override
  public void onResult(Object... objects) {
    // Replies that arrive after dismissal are ignored.
    if (!isShowing()) return;

    // objects[0] is the body, objects[1] the request code and objects[2] the failure reason used
    // when the body is null.
    String result = (String) objects[0];
    Logger.debug(TAG, "result=" + result);
    if (result == null) {
      String reason = (String) objects[2];
      // A blank reason falls back to the generic network failure text; the dialog stays open.
      String message = StringUtil.isBlank(reason) ? getResString(R.string.str_net_request_fail) : reason;
      Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
      return;
    }

    // An expired session closes the dialog before the body is parsed.
    if (ActivityHelper.isSessionExpired(activity, result)) {
      dismiss();
      return;
    }

    JSONObject response = JSON.parseObject(result);
    int requestType = Integer.parseInt(objects[1].toString());
    switch (requestType) {
      // For a type other than "1" or "2", handleSuccess is not called, so no toast appears and the
      // dialog stays open.
      case 10018:
        if (alarmType.equals("1")) {
          handleSuccess(response, getResString(R.string.str_toast_release_abnormal_success));
        } else if (alarmType.equals("2")) {
          handleSuccess(response, getResString(R.string.str_toast_release_alarm_success));
        }
        break;
      case 10010:
        handleSuccess(response, getResString(R.string.str_toast_confirm_alert_success));
        break;
    }
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    switch (id) {
      case R.id.left_alarm_btn:
        // The release body uses the logged-in user's id and the pushed bike number, so it does not
        // depend on a bike record.
        BindInfo bindInfo = new BindInfo(session.getUser().id, alarmNumber, session.getUser().remember_token);
        ApiClient.releaseAlarm(this, activity, 10018,
            bindInfo, activity.progressDialog);
        break;
      case R.id.right_alarm_btn:
        // Type "2" opens the location screen and then dismisses. Every other type sends a confirm
        // request, whose reply arrives under 10010.
        if (alarmType.equals("2")) {
          ActivityHelper.startLocation(activity, session);
          dismiss();
        } else {
          BindInfo body = new BindInfo(session.getUser().id, alarmNumber, session.getUser().remember_token);
          ApiClient.confirmAlert(this, activity, 10010,
              body, activity.progressDialog);
        }

        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setUpWindow();
  }
}

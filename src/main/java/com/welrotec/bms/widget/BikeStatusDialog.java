/*
 * Shows a dialog that cannot be cancelled, for one bound bike, with a status code picking its
 * picture, prompt and button actions. onCreate inflates the layout, binds the views and sizes the
 * window. A button click either dismisses, opens the location screen, or sends a release (10009)
 * or confirm (10010) request with this dialog as the callback. onResult turns the server's JSON
 * reply into a toast and closes the dialog. The status field set in the constructor drives all
 * three stages.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.activity.ActivityHelper;
import com.welrotec.bms.activity.BaseActivity;
import com.welrotec.bms.model.BindInfo;
import com.welrotec.bms.model.BoundBikeInfo;
import com.welrotec.bms.model.User;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.net.ResultCallback;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.OrderApi;
import com.welrotec.bms.util.StringUtil;

public class BikeStatusDialog extends Dialog implements View.OnClickListener, ResultCallback {
  private static final String TAG = BikeStatusDialog.class.getSimpleName();
  private BaseActivity activity;
  private BoundBikeInfo bike;
  private ImageView statusImage;
  /**
   * The caller's status code: 3, 4 and 5 choose the layout texts and both button actions. Any
   * other value keeps the layout defaults and makes both buttons do nothing.
   */
  private int status;
  /**
   * Read only by setUpWindow; nothing in this class assigns it, so it keeps the int default of 0.
   */
  private int offsetDp;
  /**
   * Created per dialog; supplies the logged-in user for request bodies and holds the stored push
   * message cleared on release.
   */
  private OrderApi session;

  TextView leftButton = null;
  TextView rightButton = null;
  private TextView promptView;
  private TextView bikeIdView;

  public BikeStatusDialog(BaseActivity context, BoundBikeInfo bike, int status) {
    super(context, R.style.BikeStatusDialog);
    this.activity = context;
    this.bike = bike;
    this.status = status;
    // Neither the back key nor a touch outside can cancel the dialog, so it closes only through
    // the dismiss calls in the click and result handlers.
    setCancelable(false);
    session = new OrderApi(context);
  }

  private String getResString(int strId) {
    return activity.getString(strId);
  }

  private void setUpWindow() {
    View view = LayoutInflater.from(activity).inflate(R.layout.activity_bike_status_abnormal, null);
    // The content must be set before bindViews, because bindViews finds its views through the
    // dialog's own findViewById rather than through the inflated view.
    this.setContentView(view);
    bindViews(view);

    Window dialogWindow = getWindow();
    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
    DisplayMetrics d = activity.getResources().getDisplayMetrics();

    // Ninety percent of the screen width, e.g. a 1080 px screen gives 972 px.
    lp.width = (int) (d.widthPixels * 0.9);

    // Subtracting offset plus the old y sets y to minus the offset in pixels, whatever y was: with
    // scaledDensity 3, offsetDp 10 and y 5, y becomes 5 - 35 = -30.
    lp.y -= (int) (d.scaledDensity * offsetDp + lp.y);
    dialogWindow.setAttributes(lp);
  }

  private void showError(JSONObject result) {
    // The error field holds a JSON string that is parsed a second time for its message; with no
    // error field nothing is shown.
    if (result.containsKey("error")) {
      String error = JSON.parseObject(result.getString("error")).getString("message");
      ToastUtils.showLongCentered(activity, error, true);
    }
  }

  private void handleSuccess(JSONObject result, String msg) {
    // With no success field nothing happens and the dialog stays open; otherwise it is dismissed
    // after the toast, whether the request succeeded or failed.
    if (result.containsKey("success")) {
      boolean success = result.getBoolean("success");
      if (success) {
        ToastUtils.showLongCentered(activity, msg, true);
      } else {
        showError(result);
      }
      dismiss();
    }
  }

  /**
   * 初始化布局中的控件
   */
  private void bindViews(View view) {
    promptView = (TextView) findViewById(R.id.abnormal_label_2);

    bikeIdView = (TextView) findViewById(R.id.abnormal_bike_id);
    bikeIdView.setText(bike.ble_name);

    statusImage = (ImageView) findViewById(R.id.bike_status_image);
    leftButton = (TextView) findViewById(R.id.abnormal_btn_left);
    leftButton.setOnClickListener(this);
    rightButton = (TextView) findViewById(R.id.abnormal_btn_right);
    rightButton.setOnClickListener(this);


    // Status values other than 3, 4 and 5 leave the layout's default image, prompt and button
    // texts in place.
    switch (status) {
      case 3: // abnormal
        statusImage.setImageResource(R.drawable.bg_abnormal);
        promptView.setText(getResString(R.string.str_prompt_abnormal_words));
        findViewById(R.id.abnormal_label_3).setVisibility(View.VISIBLE);
        leftButton.setText(getResString(R.string.str_dialog_btn_remove_abnormal));
        rightButton.setText(getResString(R.string.str_dialog_btn_confirm_alert));
        break;
      case 4: // alarm
        statusImage.setImageResource(R.drawable.bg_alarm_location);
        promptView.setText(getResString(R.string.str_prompt_alarm_words_click));
        leftButton.setText(getResString(R.string.str_dialog_btn_remove_alarm));
        rightButton.setText(getResString(R.string.str_dialog_btn_continue_location_detail));
        break;
      case 5: // in use
        statusImage.setImageResource(R.drawable.bike_using);
        promptView.setText(getResString(R.string.str_prompt_using_words));
        // The in-use dialog keeps only the left button, which just closes it.
        rightButton.setVisibility(View.GONE);
        leftButton.setText(getResString(R.string.str_dialog_btn_using_close));
        break;
    }
  }

  private void handleLeftClick() {
    // The user's token is read before the status is checked, so getUser must return a user even
    // when status 5 only dismisses.
    User user = session.getUser();
    BindInfo bindInfo = new BindInfo(String.valueOf(bike.user_id), bike.ble_name, user.remember_token);
    if (status == 5) {
      dismiss();
    } else if (status == 3 || status == 4) {
      // The stored push message is removed when the request is sent, before the server answers, so
      // it is gone even if the release later fails.
      session.remove("latest_push_msg");
      // Abnormal and alarm share request code 10009; onResult chooses the success text from the
      // status.
      ApiClient.releaseAlarm(this, activity,
          10009, bindInfo, activity.progressDialog);
    }
  }

  private void handleRightClick() {
    User user = session.getUser();
    BindInfo bindInfo = new BindInfo(String.valueOf(bike.user_id), bike.ble_name, user.remember_token);
    if (status == 3) {
      ApiClient.confirmAlert(this, activity,
          10010, bindInfo, activity.progressDialog);
    } else if (status == 4) {
      dismiss();
      ActivityHelper.startLocation(activity, session);
    }
  }

  @Override
  public void onResult(Object... objects) {
    // Replies that arrive after the dialog has been dismissed are ignored.
    if (!isShowing()) return;

    // objects[0] is the response body, objects[1] the request code, and objects[2] a failure
    // reason read only when the body is null.
    String result = (String) objects[0];
    Logger.debug(TAG, "result=" + result);
    if (result == null) {
      String reason = (String) objects[2];
      // A blank reason falls back to the generic network failure text, and the dialog stays open
      // so the user can press again.
      String message = StringUtil.isBlank(reason) ? getResString(R.string.str_net_request_fail) : reason;
      Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
      return;
    }

    // When ActivityHelper reports an expired session, the dialog closes without parsing the body.
    if (ActivityHelper.isSessionExpired(activity, result)) {
      dismiss();
      return;
    }

    JSONObject response = JSON.parseObject(result);
    // The code is parsed from toString, so it can arrive as either a number or a string.
    int requestType = Integer.parseInt(objects[1].toString());
    switch (requestType) {
      case 10010:
        handleSuccess(response, getResString(R.string.str_toast_confirm_alert_success));
        break;
      case 10009:
        // A 10009 reply while the status is neither 3 nor 4 shows nothing.
        if (status == 3) {
          handleSuccess(response, getResString(R.string.str_toast_release_abnormal_success));
        } else if (status == 4) {
          handleSuccess(response, getResString(R.string.str_toast_release_alarm_success));
        }
        break;
    }
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    switch (id) {
      case R.id.abnormal_btn_left:
        handleLeftClick();
        break;
      case R.id.abnormal_btn_right:
        handleRightClick();
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setUpWindow();
  }
}

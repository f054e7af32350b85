/*
 * Shows a lock or unlock screen for the bound bike chosen by the lockPageType extra, and lets the
 * user either slide a button to run the lock action or open a dialog to unbind the bike. onCreate
 * reads the page type and the BoundBikeInfo from the intent before init(), so the view setup can
 * fill the title, images, prompt and device number from them. A completed slide calls
 * performLockAction, which sends a request tagged with a task id. onResult matches that id, toasts
 * the outcome and closes the page. Unbinding also drops the stored bike and marks the saved user
 * as unbound.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.model.BindInfo;
import com.welrotec.bms.model.BoundBikeInfo;
import com.welrotec.bms.model.User;
import com.welrotec.bms.widget.SlideButtonView;
import com.welrotec.bms.widget.CommonDialog;
import com.welrotec.bms.widget.ToastUtils;

/**
 * 该类描述了上锁和开锁的页面功能。
 */
public class LockBikeActivity extends BaseActivity
    implements View.OnClickListener, SlideButtonView.SlideListener {
    
    private static final String TAG = LockBikeActivity.class.getSimpleName();
    
    /**
     * Selects the screen mode: 1 means lock and 2 means unlock. performLockAction also accepts 3,
     * for releasing the alarm, but setupSlideButton styles only 1 and 2 and shows an exception
     * toast for any other value.
     */
    private int pageType;
    
    private TextView titleView = null;
    
    private TextView promptView;
    
    /**
     * 当前车号.
     */
    private TextView deviceNumberView;
    
    /**
     * 背景图片.
     */
    private ImageView bgImage = null;
    
    /**
     * 返回按键图片.
     */
    private ImageView backButton = null;
    
    /**
     * 解绑按键.
     */
    private ImageView removeBindButton;
    
    /**
     * 绑定的单车信息.
     */
    private BoundBikeInfo bikeInfo = null;
    
    /**
     * 滑动按钮所在区域.
     */
    private LinearLayout slideLayout = null;
    
    private SlideButtonView slideButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //添加相应的布局文件
        setContentView(R.layout.activity_lock_control);
        // Defaults to 0 when the extra is absent, and 0 falls into the default branch of
        // setupSlideButton.
        pageType = getIntent().getIntExtra("lockPageType", 0);
        // Must be read before init(), because initViews reads bikeInfo for the device number and
        // the prompt, so the intent has to carry this extra.
        bikeInfo = (BoundBikeInfo)getIntent().getSerializableExtra("BindBikeInfo");
        init();
    }
    
    @Override
    public void onResult(Object... params) {
        // Ignores replies that arrive after the page has started finishing, so no toast or second
        // finish runs on a closing activity.
        if (isFinishing()) {
            return;
        }
        JSONObject json = null;
        
        // params holds the response body at 0, the task id at 1 and an error message at 2. A null
        // body means the request failed: the error text is shown if it is not blank, otherwise a
        // generic network-failure string is shown.
        String result = (String)params[0];
        Logger.debug(TAG, "result=" + result);
        if (null == result) {
            String errorInfo = (String)params[2];
            Toast.makeText(this, StringUtil.isBlank(errorInfo)
                ? getString(R.string.str_net_request_fail)
                : errorInfo, Toast.LENGTH_SHORT)
                .show();
            return;
        }
        // The helper handles an expired session, and this page only closes.
        if (ActivityHelper.isSessionExpired(this, result)) {
            finish();
            return;
        }
        
        json = JSON.parseObject(result);
        // The task id is the number that was passed to ApiClient with the request, for example
        // 10008 for an unlock, so each case handles the reply to one action.
        int taskId = Integer.parseInt(params[1].toString());
        switch (taskId) {
        
        //上锁
            case 10007:
                
                handleResponse(json, getString(R.string.str_toast_lock_success));
                
                break;
            
            //开锁
            case 10008:
                
                handleResponse(json, getString(R.string.str_toast_unlock_success));
                
                break;
            case 10009:
                
                handleResponse(json, getString(R.string.str_toast_release_alarm_success));
                
                break;
            case 10011:
                // Unlike handleResponse, this branch finishes only when the reply has a success
                // key. Without that key the page stays open.
                if (json.containsKey("success")) {
                    if (json.getBoolean("success")) {
                        // On success the cached bike record is removed and the saved user is
                        // rewritten with isBindBike false, so later reads of the user see no bound
                        // bike.
                        userManager.remove("bike");
                        ToastUtils.showLongCentered(this, getString(R.string.str_toast_removeBind_success),
                            true);
                        User user = userManager.getUser();
                        user.isBindBike = false;
                        userManager.saveUser(user);
                    }
                    else {
                        showError(json);
                    }
                    finish();
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Toasts successStr when success is true and lets showError report the reply otherwise. A
     * reply with no success key shows nothing. The page closes in every case, so every lock action
     * ends this screen.
     */
    private void handleResponse(JSONObject json, String successStr) {
        if (json.containsKey("success")) {
            if (json.getBoolean("success")) {
                ToastUtils.showLongCentered(this, successStr, true);
            }
            else {
                showError(json);
            }
        }
        finish();
    }
    
    @Override
    protected void initViews() {
        super.initViews();
        titleView = (TextView)findViewById(R.id.bind_title_textview_part);
        promptView = (TextView)findViewById(R.id.lock_bike_prompt_part);
        deviceNumberView = (TextView)findViewById(R.id.lock_bike_device_number_str_part);
        // Called as soon as the number view is found, because it needs only deviceNumberView and
        // bikeInfo.
        showDeviceNumber();
        bgImage = (ImageView)findViewById(R.id.bg_lock_image_part);
        removeBindButton = (ImageView)findViewById(R.id.removeBind_bike_btn);
        removeBindButton.setOnClickListener(this);
        backButton = (ImageView)findViewById(R.id.unlock_bike_lock_back_btn);
        backButton.setOnClickListener(this);
        slideLayout = (LinearLayout)findViewById(R.id.slide_btn_part);
        // Must run after titleView, promptView and bgImage are found, because its switch writes to
        // all three.
        setupSlideButton();
    }
    
    private void setupSlideButton() {
        slideButton = (SlideButtonView)findViewById(R.id.slide_btn);
        slideButton.setSlideListener(this);
        
        // The margins and the prompt text size are the same in every mode; only drawables, texts
        // and color depend on pageType.
        slideButton.setLeftMargin(12);
        slideButton.setRightMargin(12);
        slideButton.setPromptTextSize(18);
        
        switch (pageType) {
            case 1:
                titleView.setText(R.string.str_title_lock_bike);
                bgImage.setImageResource(R.drawable.bg_lock_bike);
                promptView.setText(bikeInfo.bikesite_name);
                slideButton.setArrowDrawable(loadDrawable(R.drawable.slide_lock_arrow));
                slideButton.setLeftDrawable(loadDrawable(R.drawable.bg_btn_lock_slide_normal));
                slideButton.setLeftPressedDrawable(loadDrawable(R.drawable.bg_btn_lock_slide_pressed));
                slideButton.setRightDrawable(loadDrawable(R.drawable.slide_lock_target));
                slideButton.setPromptString(getString(R.string.str_btn_prompt_do_lock));
                slideButton.setPromptColor(Color.argb(255, 255, 184, 102));
                break;
            case 2:
                titleView.setText(R.string.str_title_unlock_bike);
                bgImage.setImageResource(R.drawable.unlock_bike);
                promptView.setText(bikeInfo.bikesite_name);
                slideButton.setArrowDrawable(loadDrawable(R.drawable.slide_openlock_arrow));
                slideButton.setLeftDrawable(loadDrawable(R.drawable.bg_btn_openlock_slide_normal));
                slideButton.setLeftPressedDrawable(loadDrawable(R.drawable.bg_btn_openlock_slide_pressed));
                slideButton.setRightDrawable(loadDrawable(R.drawable.slide_openlock_target));
                slideButton.setPromptString(getString(R.string.str_btn_prompt_open_lock));
                slideButton.setPromptColor(Color.argb(255, 89, 162, 54));
                break;
            default:
                ToastUtils.showLongCentered(this,
                    getString(R.string.str_bike_status_exception) + pageType, true);
                break;
        }
        // Asks for a new layout and a redraw after the drawables and prompt have changed, so the
        // button shows the new style. postInvalidate may be called from any thread.
        slideButton.requestLayout();
        slideButton.postInvalidate();
        
    }
    
    /**
     * Colors the device label in two parts. The format text minus its last four characters is
     * gray, and everything after that prefix in the formatted text, starting with the filled-in
     * ble_name, is dark gray. For example, a 10-character format gives a prefix of 6, so
     * characters 0 to 6 are gray and 6 to the end are dark gray. The format must have at least
     * four characters, or substring throws.
     */
    private void showDeviceNumber() {
        String labelFormat = getResources().getString(R.string.str_label_device_number);
        String labelPrefix = labelFormat.substring(0, labelFormat.length() - 4);
        String labelText = String.format(labelFormat, bikeInfo.ble_name);
        SpannableStringBuilder promptStr = new SpannableStringBuilder(labelText);
        ForegroundColorSpan fcgray = new ForegroundColorSpan(getResources().getColor(
            R.color.color_lock_view_gray_text));
        ForegroundColorSpan fcdarkgray = new ForegroundColorSpan(getResources().getColor(
            R.color.color_lock_view_dark_gray_text));
        promptStr.setSpan(fcgray, 0, labelPrefix.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        promptStr.setSpan(fcdarkgray, labelPrefix.length(), labelText.length(),
            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        deviceNumberView.setText(promptStr);
    }
    
    @Override
    protected void initData() {
        super.initData();
    }
    
    @Override
    public void onClick(View v) {
        // Drops the click whenever isFastClick returns true.
        if (isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.unlock_bike_lock_back_btn:
                finish();
                break;
            case R.id.removeBind_bike_btn:
                showRemoveBindDialog();
                break;
            default:
                break;
        }
    }
    
    /**
     * 执行开关锁动作.
     */
    private void performLockAction() {
        // Builds the request from the bike's user_id, its ble_name and the saved user's
        // remember_token. Each mode uses its own task id so that onResult can tell the replies
        // apart. Any other pageType sends nothing.
        User user = userManager.getUser();
        BindInfo bindInfo = new BindInfo(String.valueOf(bikeInfo.user_id), bikeInfo.ble_name,
            user.remember_token);
        if (pageType == 1) {
            ApiClient.lockBike(this, 10007, bindInfo, resultCallback);
        }
        else if (pageType == 2) {
            ApiClient.unlockBike(this, 10008, bindInfo, resultCallback);
        }
        else if (pageType == 3) {
            ApiClient.releaseAlarm(this, 10009, bindInfo, resultCallback);
        }
        
    }
    
    /**
     * 显示解除绑定对话框.
     */
    private void showRemoveBindDialog() {
        String dialogConfirm = getString(R.string.str_dialog_prompt_confirm_removeBind_lock);
        String buttonRight = getString(R.string.str_dialog_btn_confirm_removeBind);
        String buttonLeft = getString(R.string.str_dialog_btn_cancel);
        
        final CommonDialog dialog =
            new CommonDialog(this, dialogConfirm, buttonLeft, buttonRight, 60);
        dialog.show();
        
        // The callback is attached after show(). Only onCancel sends the unbind request; onConfirm
        // just closes the dialog.
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
            }
            
            @Override
            public void onCancel() {
                dialog.dismiss();
                User user = userManager.getUser();
                BindInfo bindInfo =
                    new BindInfo(String.valueOf(bikeInfo.user_id), bikeInfo.ble_name, user.remember_token);
                // The reply comes back to onResult under case 10011, which clears the bound bike
                // and closes the page.
                ApiClient.unbindBike(context, 10011, bindInfo, resultCallback);
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Runs when the slide reaches its end, and it is the only path that sends a lock, unlock or
     * alarm request.
     */
    @Override
    public void onSlideComplete() {
        //执行开关锁动作.
        performLockAction();
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}

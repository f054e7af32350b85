/*
 * Screen for binding a bike lock, with an optional bike picture. The lock number is typed as a
 * 5-character device part and a 3-character validation part. Focus moves from the first field to
 * the second once the device part reaches 5 characters. The confirm tap checks and joins both
 * parts, then sends a bind request (type 10001) with the user id, token and any uploaded picture
 * URL. Results arrive in onResult, keyed by request type: a successful bind saves the bike and
 * user flags, starts a background status refresh and closes the screen. The picture buttons open
 * ExamplePicActivity (request 4099), whose result is passed to the inherited onBikeNumberEntered;
 * result 10023 then toggles the picture buttons and image.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.net.ResultHandler;
import com.welrotec.bms.model.Bike;
import com.welrotec.bms.model.BindInfo;
import com.welrotec.bms.model.User;
import com.welrotec.bms.util.DisplayUtil;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.MaskTransformation;
import com.welrotec.bms.widget.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

public class BindBikeLockActivity extends UploadPicActivity implements View.OnClickListener,
        ResultHandler {
    private static final String TAG = BindBikeLockActivity.class.getSimpleName();

    private ImageView backBtn = null;
    private Button confirmBtn = null;
    /**
     * Combined lock number. validateInput sets it, each confirm tap resets it to "" first, and a
     * successful bind stores it as the user's ble_name.
     */
    private String lockNumber = "";

    /**
     * 输入的验证码
     */
    private EditText validateNumberEdit = null;
    private TextView promptText = null;
    private TextView tipText = null;
    /**
     * Text of the device field as it was just before each edit, so afterTextChanged can spot the
     * step from 4 to 5 characters.
     */
    private String previousText = null;
    private TextView addBikeBtn;
    private TextView reuploadPicBtn;
    private EditText deviceNumberEdit;
    /**
     * Set to this in onCreate before init runs.
     */
    private Context context;


    /**
     * 刷新车辆信息
     */
    private void refreshBikeInfo() {
        // A new task object is made on each call, because an AsyncTask instance can be executed
        // only once.
        new RefreshBikeTask().execute();
    }

    /**
     * Does its work in doInBackground and returns null. It overrides no completion callback, so
     * nothing on the screen changes when it ends.
     */
    private class RefreshBikeTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            // Reads the current user when the background work runs, after the bind result has
            // already been handled.
            ActivityHelper.updateBikeStatus(context.getApplicationContext(),userManager.getUser().phone);
            return null;
        }
    }

    private void adjustImageLayout() {
        // Screen width minus 22 dp, converted to pixels with the density. For example, 1080 px at
        // density 3 gives 1080 - 66 = 1014.
        int width = (int) (DisplayUtil.screenWidth - 22.0F * DisplayUtil.density);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.width = width;
        // Keeps a 5:3 aspect with integer division, so 1014 * 3 / 5 = 608.
        layoutParams.height = width * 3 / 5;
        imageView.setLayoutParams(layoutParams);

    }

    /**
     * 校验输入
     */
    private boolean validateInput() {
        boolean res = true;
        // Both lengths are checked after trimming and must be exactly 5 and 3. Any other input
        // shows the invalid-input toast and leaves lockNumber unchanged.
        if (deviceNumberEdit.getText().toString().trim().length() != 5 || validateNumberEdit.getText().toString().trim().length() != 3) {
            ToastUtils.showShort(context, getString(R.string.str_action_prompt_input_invalid));
            res = false;
        } else {
            // Only the device part is upper-cased. For example "ab12c" + "789" gives "AB12C789".
            // Each part is trimmed, as the length check counts it.
            lockNumber = (deviceNumberEdit.getText().toString().trim().toUpperCase() + validateNumberEdit.getText().toString().trim()).trim();
        }
        return res;
    }

    @Override
    public void onResult(Object... params) {
        // The base handler runs first. If the screen is finishing, the rest is skipped so views of
        // a closing activity are not touched.
        super.onResult(params);
        if (isFinishing()) {
            return;
        }
        // params[0] is the response body, or null on failure. params[1] is the request type, and
        // params[2] is an error message used only when the body is null.
        String result = (String) params[0];
        Logger.debug(TAG, "result=" + result);
        if (result == null) {
            String message = (String) params[2];
            Toast.makeText(this,
                    StringUtil.isBlank(message) ? getString(R.string.str_net_request_fail) : message,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // An expired session closes this screen before the body is parsed.
        if (ActivityHelper.isSessionExpired(this, result)) {
            finish();
            return;
        }

        JSONObject json = JSON.parseObject(result);
        // toString lets the request type arrive as either a number or a string.
        int request_type = Integer.parseInt(params[1].toString());
        switch (request_type) {

            // Bind result. A response without a "success" key is ignored without any message.
            case 10001:
                if (json.containsKey("success")) {
                    if (json.getBoolean("success")) {
                        if (json.containsKey("result")) {
                            String bikeString = json.getString("result");
                            Logger.debug(TAG, "json bike->" + bikeString);
                            Bike bike = JSONObject.parseObject(bikeString,
                                    Bike.class);
                            // The bike is saved only when "result" is present. The refresh, toast
                            // and user update below run either way.
                            userManager.saveBike(bike);
                        }

                        refreshBikeInfo();
                        ToastUtils.showLongCentered(this,
                                getString(R.string.str_toast_bind_success), true);
                        User user = userManager.getUser();
                        user.isBindBike = true;
                        // Stores the combined number, for example "AB12C789", not the raw field
                        // text.
                        user.ble_name = lockNumber;
                        userManager.saveUser(user);
                        finish();

                    } else {
                        showError(json);
                    }

                }
                break;
            // On success the image is shown and resized, and "add" is swapped for "reupload". On
            // failure "add" stays visible and the error is shown.
            case 10023:
                if (json.containsKey("success")) {
                    if (json.getBoolean("success")) {
                        addBikeBtn.setVisibility(View.GONE);
                        reuploadPicBtn.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.VISIBLE);
                        adjustImageLayout();
                    } else {
                        addBikeBtn.setVisibility(View.VISIBLE);
                        reuploadPicBtn.setVisibility(View.GONE);
                        showError(json);
                    }

                }
                break;
            default:
                break;
        }
    }

    // Backspace in the empty validation field moves focus back to the end of the device number field
    private View.OnKeyListener backspaceListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Always returns false, so the delete key is still handled by the field as usual.
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (v instanceof EditText) {
                    if (v.equals(validateNumberEdit)) {
                        // Focus moves back only when the validation field is already empty. A
                        // non-empty field just deletes a character.
                        if (validateNumberEdit.getText().toString().trim().length() == 0) {
                            deviceNumberEdit.requestFocus();
                            deviceNumberEdit.setSelection(deviceNumberEdit.getText().toString().length());
                        }
                    }


                }
            }

            return false;
        }
    };

    @Override
    protected void initViews() {
        super.initViews();
        imageView = (ImageView) findViewById(R.id.bind_bike_image);
        backBtn = (ImageView) findViewById(R.id.bind_bike_lock_back_btn);
        backBtn.setOnClickListener(this);
        confirmBtn = (Button) findViewById(R.id.bind_bike_lock_btn_confirm);
        confirmBtn.setOnClickListener(this);
        addBikeBtn = (TextView) findViewById(R.id.bind_bike_add_btn);
        addBikeBtn.setOnClickListener(this);
        reuploadPicBtn = (TextView) findViewById(R.id.bind_bike_reupload_pic_btn);
        reuploadPicBtn.setOnClickListener(this);
        deviceNumberEdit = (EditText) findViewById(R.id.edit_lock_device_number_part);
        validateNumberEdit = (EditText) findViewById(R.id.edit_lock_validate_number_part);
        // Opens the keyboard on the device field 200 ms after view setup, from the Timer's own
        // thread, which then ends.
        final Timer keyboardTimer = new Timer();
        keyboardTimer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) deviceNumberEdit.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(deviceNumberEdit, 0);
                keyboardTimer.cancel();
            }
        }, 200L);
        // Changes only how the device number is displayed; validation reads getText, which is
        // unaffected.
        deviceNumberEdit.setTransformationMethod(new MaskTransformation());
        deviceNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            // Jump to the validation field once the device number reaches 5 characters
            @Override
            public void afterTextChanged(Editable s) {
                // Only the step from 4 to 5 characters moves focus. Pasting 5 characters into an
                // empty field, or editing while at 5, does not.
                if (previousText.trim().length() == 4 && s.toString().trim().length() == 5) {
                    validateNumberEdit.requestFocus();
                }
            }
        });

    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, so the current button state stays.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // When the camera returns without data, or with has_pic false, the screen goes
                // back to the "add" state: image hidden, reupload hidden.
                case cameraRequestCode:
                    if (data == null || !data.getBooleanExtra("has_pic", false)) {
                        imageView.setVisibility(View.GONE);
                        addBikeBtn.setVisibility(View.VISIBLE);
                        reuploadPicBtn.setVisibility(View.GONE);
                        return;
                    }
                    break;
                // Result of the ExamplePicActivity started in onClick. select_pic_type defaults to
                // 0 when absent.
                case 4099:
                    sourceType = data.getIntExtra("select_pic_type", 0);
                    picType = 1;
                    // Passes the device field text untrimmed.
                    onBikeNumberEntered(deviceNumberEdit.getText().toString());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped while the base activity reports it is busy.
        if (isBusy()) {
            return;
        }
        int id = v.getId();
        switch (id) {
            case R.id.bind_bike_lock_back_btn:
                this.finish();
                break;

            case R.id.bind_bike_lock_btn_confirm: {
                User user = userManager.getUser();
                // Cleared first so that a failed check leaves it blank, and the isBlank test then
                // also stops the request.
                lockNumber = "";
                // validate number
                if (!validateInput() || StringUtil.isBlank(lockNumber)) {
                    return;
                }

                BindInfo info = new BindInfo(user.id, lockNumber, user.remember_token);
                // The picture URL is attached only when an upload has produced one.
                if (!StringUtil.isBlank(uploadedUrl)) {
                    info.bike_img = uploadedUrl;
                }
                // Type 10001 routes the response to the bind case in onResult.
                ApiClient.requestBind(this, 10001, info, resultCallback, this);

                break;
            }
            case R.id.bind_bike_add_btn:
            case R.id.bind_bike_reupload_pic_btn:
                // A picture can be added only after a 5-character device part is entered, since
                // onActivityResult passes that text on.
                if (deviceNumberEdit.getText().toString().trim().length() != 5) {
                    ToastUtils.showLongCentered(this, getString(R.string.str_upload_bike_pic_bike_number_prompt), true);
                    return;
                }
                startActivityForResult(new Intent(this, ExamplePicActivity.class), 4099);
                break;

            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_bike_lock);
        // Assigned before init; validateInput and RefreshBikeTask read it.
        context = this;
        init();
    }
}

/*
 * Shows one bound bike's number and photo, and lets the user unbind the bike or upload a new photo
 * of it. Requests go out through ApiClient with numeric request codes. Every reply comes back to
 * onResult, which switches on the code in objects[1]: 10025 carries a downloaded image, 10011 the
 * unbind result and 10026 the photo update result. The photo is cached in a local file whose path
 * and source URL are kept in userManager, so initData downloads only when the URL changed or the
 * file has no content. bikeInfo comes from the launching intent and is set before init() runs.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.model.BindInfo;
import com.welrotec.bms.model.BoundBikeInfo;
import com.welrotec.bms.model.User;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.BitmapUtil;
import com.welrotec.bms.util.DisplayUtil;
import com.welrotec.bms.util.FileUtil;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.CommonDialog;
import com.welrotec.bms.widget.ToastUtils;

import java.io.File;
import java.io.IOException;

/**
 * 我的车牌照
 * 
 */
public class MyBikeNumberCardActivity extends UploadPicActivity implements View.OnClickListener {

    private static final String TAG = MyBikeNumberCardActivity.class.getSimpleName();
    private ImageButton removeBindBtn = null;
    private TextView cardNumberText = null;
    private ImageView lockBackBtn = null;
    /**
     * Taken from the "BindBikeInfo" intent extra and may be null. In that case initData leaves the
     * views unfilled, and the add and reupload buttons show a prompt instead of opening the
     * picture flow.
     */
    private BoundBikeInfo bikeInfo;
    private TextView addBikeBtn;
    private TextView reuploadPicBtn;

    /**
     * Switches the screen to the has-photo state: the add button is hidden, reupload is shown, and
     * the image view is resized before the bitmap is decoded from the file into it.
     */
    private void showBikePicture(File file) {
        addBikeBtn.setVisibility(View.GONE);
        reuploadPicBtn.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        resizeBikeImage();
        imageView.setImageBitmap(BitmapUtil.loadBitmap(file));
    }

    // 重新设置图片的宽高布局
    private void resizeBikeImage() {
        // The image spans the screen width minus 22 dp at a 5:3 aspect. For example, a 1080 px
        // wide screen at density 3 gives 1080 - 66 = 1014 px wide and 1014 * 3 / 5 = 608 px high
        // after integer division.
        int width = (int) (DisplayUtil.screenWidth - 22 * DisplayUtil.density);
        int height = width * 3 / 5;

        // The WRAP_CONTENT values are overwritten at once by the computed width and height.
        RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.width = width;
        lp.height = height;
        imageView.setLayoutParams(lp);

    }

    private void showRemoveBindDialog() {

        String content = getString(R.string.str_dialog_prompt_confirm_removeBind_lock);
        String confirm = getString(R.string.str_dialog_btn_confirm_removeBind);
        String cancel = getString(R.string.str_dialog_btn_cancel);
        final CommonDialog dialog = new CommonDialog(MyBikeNumberCardActivity.this, content, cancel,
                confirm, 60);
        dialog.show();

        // onConfirm only dismisses the dialog, leaving the binding as it is. onCancel dismisses it
        // and then sends the unbind request with code 10011, built from the bike's user_id, its
        // ble_name and the current user's remember_token; the reply is handled in onResult.
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {

            @Override
            public void onConfirm() {

                dialog.dismiss();
            }

            @Override
            public void onCancel() {

                dialog.dismiss();
                User user = userManager.getUser();
                BindInfo bindInfo = new BindInfo(String.valueOf(bikeInfo.user_id), bikeInfo.ble_name, user.remember_token);
                ApiClient.unbindBike(context, 10011, bindInfo, resultCallback);

            }
        });

    }

    @Override
    public void onResult(Object... objects) {
        // The parent handles the reply first. Once the activity is finishing nothing more is done,
        // so a late reply does not touch a closing screen.
        super.onResult(objects);
        if (isFinishing()) {
            return;
        }

        // Code 10025 is the image download started in initData. A null payload is only logged, and
        // a Bitmap is written to the cached file and shown. Any other payload falls through to the
        // string handling below.
        if (objects.length > 1 && (Integer.parseInt(objects[1].toString()) == 10025)) {

            if (objects[0] == null) {
                Logger.debug(TAG, "image download error!");
                return;
            }

            if (objects[0] instanceof Bitmap) {

                // The cache path is stored on first use, so later launches find the same file
                // through userManager.
                if (TextUtils.isEmpty(userManager.getString("bike_pic_local_file_path"))) {
                    userManager.putString("bike_pic_local_file_path", AppConstants.bikePicPath);
                }
                File file = new File(userManager.getString("bike_pic_local_file_path"));
                // An existing file is deleted before the bitmap is written, and a missing one is
                // created first. An IOException here is only printed, and saveBitmap still runs.
                if (file.exists()) {
                    file.delete();
                } else {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                BitmapUtil.saveBitmap((Bitmap) objects[0], file);
                showBikePicture(file);
                return;
            }

        }

        // From here the payload is a JSON string, or null on a network failure. On a failure
        // objects[2] holds the error text, and a generic message is used when that text is blank.
        String result = (String) objects[0];
        Logger.debug(TAG, "result=" + result);

        if (result == null) {
            String errorMsg = (String) objects[2];
            if (StringUtil.isBlank(errorMsg)) {
                errorMsg = getString(R.string.str_net_request_fail);
            }
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        } else if (ActivityHelper.isSessionExpired(this, result)) {
            finish();
        } else {
            JSONObject json = JSON.parseObject(result);

            switch (Integer.parseInt(objects[1].toString())) {

                case 10011: // 解绑定
                    // On success the stored "bike" entry is removed and the saved user is marked
                    // as having no bound bike before the screen closes.
                    if (json != null && json.containsKey("success")) {
                        if (json.getBoolean("success")) {
                            userManager.remove("bike");
                            ToastUtils.showLongCentered(MyBikeNumberCardActivity.this,
                                    getString(R.string.str_toast_removeBind_success), true);
                            User user = userManager.getUser();
                            user.isBindBike = false;
                            userManager.saveUser(user);
                            finish();

                        } else {
                            showError(json);
                        }
                    }
                    break;

                case 10023:

                    // The 10023 reply switches between the has-photo and no-photo layouts. On
                    // failure the image is hidden and the server error is shown.
                    if (json.containsKey("success")) {
                        if (json.getBoolean("success")) {
                            addBikeBtn.setVisibility(View.GONE);
                            reuploadPicBtn.setVisibility(View.VISIBLE);
                            imageView.setVisibility(View.VISIBLE);
                        } else {
                            imageView.setVisibility(View.GONE);
                            addBikeBtn.setVisibility(View.VISIBLE);
                            reuploadPicBtn.setVisibility(View.GONE);
                            showError(json);
                        }
                    }
                    break;
                case 10026:

                    if (json.containsKey("success")) {
                        boolean success = json.getBoolean("success");
                        Logger.debug(TAG, "update bike photo result=" + result);
                        // On success saveUploadedPicture, inherited from the parent, runs after
                        // the toast. On failure the update-failed text is passed to showError
                        // along with the reply.
                        if (success) {
                            ToastUtils.showLongCentered(MyBikeNumberCardActivity.this,
                                    getString(R.string.str_update_bike_pic_success), true);
                            saveUploadedPicture();
                        } else {
                            showError(json, getString(R.string.str_update_bike_pic_fail));
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        // imageView is inherited, not declared here, and is assigned before any method of this
        // class uses it.
        imageView = (ImageView) findViewById(R.id.my_bike_image);
        lockBackBtn = (ImageView) findViewById(R.id.my_lock_card_lock_back_btn);
        lockBackBtn.setOnClickListener(this);
        removeBindBtn = (ImageButton) findViewById(R.id.my_bike_btn_removeBind_lock);
        removeBindBtn.setOnClickListener(this);
        addBikeBtn = (TextView) findViewById(R.id.my_bike_add_btn);
        addBikeBtn.setOnClickListener(this);
        reuploadPicBtn = (TextView) findViewById(R.id.my_bike_reupload_pic_btn);
        reuploadPicBtn.setOnClickListener(this);
        cardNumberText = (TextView) findViewById(R.id.card_numberTV);
        findViewById(R.id.my_lock_card_lock_update_btn).setOnClickListener(this);

    }

    @Override
    protected void initData() {
        super.initData();
        if (bikeInfo != null) {
            cardNumberText.setText(bikeInfo.ble_name);
            // Nothing is loaded when the bike has no image URL. When the URL matches the one
            // cached in userManager, the local file is shown if it has content; otherwise the
            // image is fetched again with code 10025.
            if (!TextUtils.isEmpty(bikeInfo.bike_img)) {
                if (bikeInfo.bike_img.equals(userManager.getString("bike_pic_url"))
                        && !TextUtils.isEmpty(userManager.getString("bike_pic_url"))) {

                    File file = new File(userManager.getString("bike_pic_local_file_path"));
                    try {
                        if (FileUtil.hasContent(file)) {
                            showBikePicture(file);
                        } else {
                            ApiClient.loadImage(this, 10025, bikeInfo.bike_img, imageView, resultCallback, true);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    // The new URL is recorded before the download, so a later launch with the same
                    // URL reuses the file that onResult saves.
                    userManager.putString("bike_pic_url", bikeInfo.bike_img);
                    ApiClient.loadImage(this, 10025, bikeInfo.bike_img, imageView, resultCallback, true);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK replies are handled.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case cameraRequestCode:
                    // A camera result without a true "has_pic" extra, including a null intent,
                    // returns the screen to the no-photo layout.
                    boolean hasPic = data != null && data.getBooleanExtra("has_pic", false);

                    if (hasPic)
                        break;

                    imageView.setVisibility(View.GONE);
                    addBikeBtn.setVisibility(View.VISIBLE);
                    reuploadPicBtn.setVisibility(View.GONE);
                    break;
                case 4099:

                    // This is the reply from ExamplePicActivity, started in onClick with code
                    // 4099. The chosen source type and picType 1 are stored on the parent before
                    // onBikeNumberEntered is called with the bike number.
                    this.sourceType = data.getIntExtra("select_pic_type", 0);
                    this.picType = 1;
                    onBikeNumberEntered(bikeInfo.ble_name);

                    break;
                default:
                    break;
            }

        }

    }

    @Override
    public void onClick(View v) {
        // Repeated taps within isFastClick's window are ignored.
        if (isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.my_lock_card_lock_back_btn:
                finish();
                break;
            case R.id.my_bike_btn_removeBind_lock:
                showRemoveBindDialog();
                break;
            case R.id.my_lock_card_lock_update_btn:
                // The update sends the parent's uploadedUrl with code 10026. Without an uploaded
                // picture, a prompt toast is shown instead.
                if (!StringUtil.isBlank(uploadedUrl)) {
                    ApiClient.updateBikePicture(this, bikeInfo.ble_name, uploadedUrl,
                            10026, resultCallback);
                } else {
                    ToastUtils.showLongCentered(MyBikeNumberCardActivity.this,
                            getString(R.string.str_get_pic_update_photo_prompt), true);
                }
                break;
            case R.id.my_bike_add_btn:
            case R.id.my_bike_reupload_pic_btn:
                // A picture upload is allowed only for a bike, with a number of exactly 5 characters.
                if (bikeInfo == null || bikeInfo.ble_name.length() != 5) {
                    ToastUtils.showLongCentered(this, getString(R.string.str_upload_bike_pic_bike_number_prompt), true);
                } else {
                    // Both the add and reupload buttons go through ExamplePicActivity, and its
                    // result arrives in onActivityResult with code 4099.
                    startActivityForResult(new Intent(MyBikeNumberCardActivity.this, ExamplePicActivity.class),
                            4099);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bike_number_card);
        // Read before init(), because initData and the click handlers use bikeInfo.
        bikeInfo = (BoundBikeInfo) getIntent().getSerializableExtra("BindBikeInfo");
        init();
    }

}

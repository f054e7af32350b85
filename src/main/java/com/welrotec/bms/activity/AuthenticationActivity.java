/*
 * Collects real-name verification for the current user: a name, one of three user types, and
 * either an identity number (for the non-campus type) or a campus and an ID-card photo. initData
 * prefills the fields from the saved user, initViews requests the school list, and every edit or
 * focus change reruns updateConfirmButton, which switches the visible sections and enables submit
 * only when the input is complete and differs from what is saved. All network replies come back
 * through onResult and are dispatched by request tag. 10049 fills the parallel campus name and id
 * lists, 10025 delivers the downloaded photo, and 10027 answers the submit; on success it saves
 * the user and queries status with 10041. realName, userTypeName, campusName and identityId are
 * captured from the views before submitting and read again when the 10027 reply arrives.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.model.AuthenticationStatus;
import com.welrotec.bms.model.SchoolInfo;
import com.welrotec.bms.model.User;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.BitmapUtil;
import com.welrotec.bms.util.DisplayUtil;
import com.welrotec.bms.util.FileUtil;
import com.welrotec.bms.util.IdCardValidator;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.MaskTransformation;
import com.welrotec.bms.widget.SpinnerDialog;
import com.welrotec.bms.widget.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class AuthenticationActivity extends UploadPicActivity implements
        View.OnClickListener, View.OnFocusChangeListener {
    private static final String TAG = AuthenticationActivity.class
            .getSimpleName();

    /**
     * These three sections are shown or hidden by showUserTypeParts according to the selected user
     * type.
     */
    private RelativeLayout studentCardPart;
    private RelativeLayout campusPart;
    private RelativeLayout identityIdPart;

    private ImageView lockBackButton = null;
    private Button confirmButton;

    private EditText realNameEdit = null;
    private String realName;

    /**
     * These hold text captured from the views by updateConfirmButton and validateInput; the 10027
     * reply copies them into the saved user.
     */
    private String userTypeName = null;

    private String campusName = null;

    private String identityId = null;
    private EditText identityIdEdit;

    /**
     * The order of identityOptions comes from the identity string array, and getUserTypeCode turns
     * a position in it into a type code.
     */
    private ArrayList<String> identityOptions = new ArrayList<>();
    /**
     * campusNames and campusIds are appended in pairs from the 10049 reply, so the same index
     * belongs to the same school.
     */
    private ArrayList<String> campusNames = new ArrayList<>();
    private ArrayList<Integer> campusIds = new ArrayList<>();

    private User currentUser = null;

    /**
     * Written by getUserTypeCode and getSchoolId during submit, then stored on the user when the
     * submit succeeds.
     */
    private int userType;
    private int schoolId;

    private TextView identitySelectView = null;
    private TextView campusSelectView = null;

    private TextView reuploadPicButton;
    private TextView addPicButton;

    private AuthenticationStatus authStatus;

    /**
     * The student and staff options both show the campus and card-photo sections and differ only
     * in the upload button text; any other text, including the non-campus option, shows only the
     * identity number section.
     */
    public void showUserTypeParts() {
        if (identitySelectView.getText().toString().
                equals(getString(R.string.str_select_user_type_student))) {
            identityIdPart.setVisibility(View.GONE);
            campusPart.setVisibility(View.VISIBLE);
            studentCardPart.setVisibility(View.VISIBLE);
            addPicButton.setText(getString(R.string.str_upload_pic_student));
        } else if (identitySelectView.getText().toString().
                equals(getString(R.string.str_select_user_type_staff))) {
            identityIdPart.setVisibility(View.GONE);
            campusPart.setVisibility(View.VISIBLE);
            studentCardPart.setVisibility(View.VISIBLE);
            addPicButton.setText(getString(R.string.str_upload_pic_staff));
        } else {
            identityIdPart.setVisibility(View.VISIBLE);
            campusPart.setVisibility(View.GONE);
            studentCardPart.setVisibility(View.GONE);
        }
    }

    public void updateConfirmButton() {
        userTypeName = identitySelectView.getText().toString().trim();
        identityId = identityIdEdit.getText().toString().trim();
        campusName = campusSelectView.getText().toString().trim();
        realName = realNameEdit.getText().toString();

        // For the non-campus type, && binds tighter than ||, so the button is disabled when the
        // name is blank or the id length is neither 15 nor 18; e.g. length 17 disables and length
        // 18 passes.
        if (userTypeName.equals(getString(R.string.str_select_user_type_no_campus))) {
            if (StringUtil.isBlank(realName) || identityId.length() != 15 && identityId.length()
                    != 18) {
                confirmButton.setEnabled(false);
            } else {
                // Otherwise the button stays off when name, type and id all equal the saved user;
                // an empty type or id counts as unchanged.
                if (realName.equals(currentUser.name) &&

                        (TextUtils.isEmpty(userTypeName) || userTypeName.equals(currentUser
                                .user_type_name)) &&
                        (TextUtils.isEmpty(identityId) || identityId.equals(currentUser.id_no))) {
                    confirmButton.setEnabled(false);
                } else {
                    confirmButton.setEnabled(true);
                }
            }
        } else {
            //校园用户需填写姓名并有证件照片才能提交
            if (StringUtil.isBlank(realName) ||
                    (StringUtil.isBlank(uploadedUrl) && StringUtil.isBlank(currentUser.img))) {
                confirmButton.setEnabled(false);
            } else {
                // Any changed field enables submit, e.g. keeping the saved name and photo but
                // picking a different campus.
                if ((!StringUtil.isBlank(realName) && !realName.equals(currentUser.name)) ||
                        (!StringUtil.isBlank(uploadedUrl) && !uploadedUrl.equals(currentUser.img)) ||
                        (!TextUtils.isEmpty(userTypeName) && !userTypeName.equals(currentUser
                                .user_type_name)) ||
                        (!TextUtils.isEmpty(campusName) && !campusName.equals(currentUser
                                .school_name))) {
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setEnabled(false);
                }
            }
        }

        // The sections are refreshed on every check so they follow the currently chosen type.
        showUserTypeParts();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // cameraRequestCode comes from the superclass; a missing result or a has_pic flag
                // that is not true puts the photo area back into its add state.
                case cameraRequestCode:
                    if (data == null || !data.getBooleanExtra("has_pic", false)) {
                        imageView.setVisibility(View.GONE);
                        addPicButton.setVisibility(View.VISIBLE);
                        reuploadPicButton.setVisibility(View.GONE);
                    }

                    break;
                // 4099 is the reply from ExamplePicActivity started in onClick; its
                // select_pic_type extra and picType 2 are set before startImagePick runs.
                case 4099:
                    sourceType = data.getIntExtra("select_pic_type", 0);
                    picType = 2;
                    startImagePick();
                    break;
                default:
                    break;
            }
        }
    }

    private void submitApply() {
        if (validateInput()) {
            // getUserTypeCode also sets the userType field, which the 10027 reply later stores on
            // the user.
            int type = getUserTypeCode();
            if (userTypeName.equals(getString(R.string
                    .str_select_user_type_no_campus))) {
                // The non-campus type sends the identity number; the campus types below send a
                // school id and a photo URL instead.
                ApiClient.submitAuthentication
                        (this, currentUser.id, realName, type,
                                identityId, 10027,
                                resultCallback);
            } else {
                int schoolId = getSchoolId();
                // With no new upload, the photo URL already saved on the user is sent.
                if (StringUtil.isBlank(uploadedUrl)) {
                    ApiClient.submitAuthentication
                            (this, currentUser.id, realName,
                                    currentUser.img, type, schoolId, 10027,
                                    resultCallback);
                } else {
                    ApiClient.submitAuthentication
                            (this, currentUser.id, realName,
                                    uploadedUrl, type, schoolId, 10027,
                                    resultCallback);
                }

            }
        }
    }

    /**
     * Maps a position in identityOptions to a code: 0 gives 1, 1 gives 2, 2 gives 0, and a name
     * not in the list gives -1. For example, choosing the third option gives index 2 and code 0.
     */
    private int getUserTypeCode() {
        userType = -1;
        int index = -1;
        for (int i = 0; i < identityOptions.size(); i++) {
            if (identityOptions.get(i).equals(userTypeName)) {
                index = i;
                break;
            }
        }
        switch (index) {
            case 0:
                userType = 1;
                break;
            case 1:
                userType = 2;
                break;
            case 2:
                userType = 0;
                break;
            default:
                break;
        }
        return userType;
    }

    /**
     * Takes the id at the same position as the name, because campusNames and campusIds are filled
     * side by side from the 10049 reply. A campus not among the loaded names (the list not loaded
     * yet or failed) is the saved one, the only one shown without the list, so its saved id is sent.
     */
    private int getSchoolId() {
        schoolId = -1;
        int index = -1;
        for (int i = 0; i < campusNames.size(); i++) {
            if (campusNames.get(i).equals(campusName)) {
                index = i;
                break;
            }
        }

        schoolId = index < 0 ? currentUser.school_id : campusIds.get(index);

        return schoolId;
    }

    /**
     * Checks run in order, and the first failure shows a centred toast and returns false, so only
     * one problem is reported per tap.
     */
    private boolean validateInput() {
        realName = realNameEdit.getText().toString();
        // The id is upper-cased before validation, so a lowercase letter is checked as its
        // uppercase form.
        identityId = identityIdEdit.getText().toString().toUpperCase();
        if (StringUtil.isBlank(realName)) {
            ToastUtils.showLongCentered(AuthenticationActivity.this,
                    getString(R.string.str_authentication_info_realname_prompt),
                    true);
            return false;
        } else if (userTypeName.equals(getString(R.string.str_select_identity))) {
            ToastUtils.showLongCentered(AuthenticationActivity.this,
                    getString(R.string.str_please_select_user_type),
                    true);
            return false;
        } else if (userTypeName.equals(getString(R.string
                .str_select_user_type_no_campus))) {
            //非校园用户需校验身份证号
            if (TextUtils.isEmpty(identityId)) {
                ToastUtils.showLongCentered(AuthenticationActivity.this,
                        getString(R.string.str_please_input_identity_id),
                        true);
                return false;
            } else {
                String hint = null;
                try {
                    // A ParseException is only logged and leaves hint null, which counts as valid
                    // below.
                    hint = IdCardValidator.validateIdCard(identityId);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(hint)) {
                    ToastUtils.showLongCentered(AuthenticationActivity.this,
                            hint,
                            true);
                    return false;
                }
            }
        } else if (campusName.equals(getString(R.string
                .str_select_campus))) {
            ToastUtils.showLongCentered(AuthenticationActivity.this,
                    getString(R.string.str_please_select_campus_id),
                    true);
            return false;
        } else if (StringUtil.isBlank(uploadedUrl) && StringUtil.isBlank(currentUser.img)) {
            ToastUtils.showLongCentered(AuthenticationActivity.this,
                    getString(R.string.str_authentication_info_pic_prompt), true);
            return false;
        }
        return true;
    }

    @Override
    public void onResult(Object... params) {
        super.onResult(params);
        if (isFinishing()) {
            return;
        }

        // A 10025 reply carries the downloaded photo in params[0]; a null there is only logged.
        if (params.length > 1 && Integer.parseInt(params[1].toString()) == 10025) {
            if (params[0] == null) {
                Logger.debug(TAG, "image download error!");
                return;
            }
            if (params[0] instanceof Bitmap) {
                addPicButton.setVisibility(View.GONE);
                reuploadPicButton.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);

                // The local photo path defaults to AppConstants.authPicPath the first time and is
                // then reused.
                if (TextUtils.isEmpty(userManager.getString("authentication_pic_local_file_path"))) {
                    userManager.putString("authentication_pic_local_file_path", AppConstants
                            .authPicPath);
                }

                File file = new File(userManager.getString("authentication_pic_local_file_path"));
                // An existing file is deleted before the new bitmap is written, so the new picture
                // replaces the old one.
                if (file.exists()) {
                    file.delete();
                } else {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                BitmapUtil.saveBitmap((Bitmap) params[0], file);
                showPic(file);
                return;
            }
        }

        // For every other tag, params[0] is the response text; null means the request failed, and
        // params[2] carries an error message or is blank, in which case the generic failure text
        // is shown.
        String resultStr = (String) params[0];
        Logger.debug(TAG, "result=" + resultStr);
        if (resultStr == null) {
            String errorMessage = (String) params[2];
            Toast.makeText(AuthenticationActivity.this,
                    StringUtil.isBlank(errorMessage) ? getString(R
                            .string.str_net_request_fail) : errorMessage, Toast.LENGTH_SHORT)
                    .show();
        } else {
            // An expired session closes the screen before any JSON is parsed.
            if (ActivityHelper.isSessionExpired(this, resultStr)) {
                finish();
                return;
            }
            JSONObject json = JSON.parseObject(resultStr);
            switch (Integer.parseInt(params[1].toString())) {
                case 10049:
                    if (json.containsKey("success")) {
                        if (json.getBoolean("success")) {
                            if (json.containsKey("result")) {
                                String jsonStr = json.getString("result");
                                List<SchoolInfo> schoolInfos = JSON.parseArray
                                        (jsonStr, SchoolInfo.class);

                                // Name and id are appended together so getSchoolId can look up an
                                // id by the position of its name.
                                for (SchoolInfo schoolInfo : schoolInfos) {
                                    campusNames.add(schoolInfo.name);
                                    campusIds.add(schoolInfo.id);
                                }
                                Logger.debug(TAG, "json school list ->" +
                                        jsonStr);
                            }
                        } else {
                            showError(json);
                        }
                    }
                    break;
                case 10027:
                    if (json.containsKey("success")) {
                        boolean isSuccess = json.getBoolean("success");
                        Logger.debug(TAG, "submit apply result=" +
                                resultStr);
                        if (isSuccess) {
                            // On success the saved user takes the values captured at submit time,
                            // and its photo URL is replaced only when a new picture was uploaded.
                            saveUploadedPicture();
                            currentUser.name = realName;
                            currentUser.user_type = userType;
                            currentUser.user_type_name = userTypeName;

                            currentUser.school_id = schoolId;
                            currentUser.school_name = campusName;

                            currentUser.id_no = identityId;

                            if (!StringUtil.isBlank(uploadedUrl)) {
                                currentUser.img = uploadedUrl;
                            }

                            // certification is set to 3 before the user is saved.
                            currentUser.certification = 3;
                            userManager.saveUser(currentUser);
                            String toastStr = getString(R.string.str_submit_user_apply_success);
                            ToastUtils.showLongCentered(this, toastStr, true);
                            ApiClient.queryAuthenticationStatus
                                    (this,
                                            10041,
                                            currentUser.id, null);
                        } else {
                            showError(json, getString(R.string.str_submit_user_apply_fail));
                        }
                    }
                    break;
                case 10041:
                    if (json.containsKey("success")) {
                        if (json.getBoolean("success")) {
                            JSONObject resultJson = json.getJSONObject("result");
                            Logger.debug(TAG, "responseStr = " + resultJson.toString());
                            AuthenticationStatus authStatus =
                                    JSON.parseObject(resultJson.toJSONString(),
                                            AuthenticationStatus.class);
                            // The pay screen opens only when the user's deposit string parses to
                            // zero, e.g. "0.00"; in either case this screen finishes.
                            if (Float.parseFloat(currentUser.deposit) == 0) {
                                startActivity(
                                        new Intent(AuthenticationActivity.this,
                                                RealNameAuthenticationPayActivity.class)
                                                .putExtra("authenticationStatus", authStatus));
                            }
                            finish();
                        } else {
                            showError(json);
                        }
                    }
                    break;
                // For a 10023 reply, success shows the uploaded image with the reupload button and
                // failure restores the add button; the confirm state is recomputed either way.
                case 10023:
                    if (json.containsKey("success")) {
                        boolean success = json.getBoolean("success");
                        if (success) {
                            imageView.setVisibility(View.VISIBLE);
                            addPicButton.setVisibility(View.GONE);
                            reuploadPicButton.setVisibility(View.VISIBLE);
                            reuploadPicButton.setOnClickListener(this);
                        } else {
                            imageView.setVisibility(View.GONE);
                            addPicButton.setVisibility(View.VISIBLE);
                            reuploadPicButton.setVisibility(View.GONE);
                            showError(json);
                        }
                        updateConfirmButton();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sizes the image view to the bitmap's aspect ratio, capped at 30% of the screen height.
     */
    private void setPicSize(Bitmap bitmap) {
        // Worked example: screen width 1080 and density 3 give a width of 1080 - 66 = 1014; an
        // 800x600 bitmap gives 1014 * 600 / 800 = 760, which a 1920 screen caps at 1920 * 0.3 =
        // 576.
        int picWidth = (int) (DisplayUtil.screenWidth - 22 * (DisplayUtil.density));
        RelativeLayout.LayoutParams containerParams =
                new RelativeLayout.LayoutParams
                        (ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup
                                        .LayoutParams.WRAP_CONTENT);
        containerParams.width = picWidth;
        int picHeight = picWidth * bitmap.getHeight() / bitmap.getWidth();
        containerParams.height = picHeight > DisplayUtil.screenHeight * 0.3f ? (int) (DisplayUtil
                .screenHeight * 0.3f) : picHeight;
        imageView.setLayoutParams(containerParams);
    }

    private void showPic(File file) {
        addPicButton.setVisibility(View.GONE);
        reuploadPicButton.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);

        // If the bitmap cannot be loaded, the view stays visible but its content and size are left
        // unchanged.
        Bitmap bmp = BitmapUtil.loadBitmap(file);
        if (bmp != null) {
            setPicSize(bmp);
            imageView.setImageBitmap(bmp);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        studentCardPart = (RelativeLayout) findViewById(R.id
                .authentication_info_student_card_part);
        campusPart = (RelativeLayout) findViewById
                (R.id.authentication_info_campus_part);
        identityIdPart = (RelativeLayout) findViewById
                (R.id.authentication_info_identity_id_part);

        lockBackButton = (ImageView) findViewById(R.id
                .authentication_info_lock_back_btn);
        lockBackButton.setOnClickListener(this);

        imageView = (ImageView) findViewById(R.id
                .authentication_info_image);

        identitySelectView = (TextView) findViewById(R.id
                .textView_identity_select);
        campusSelectView = (TextView) findViewById(R.id
                .textView_campus_select);

        identityIdEdit = (EditText) findViewById(R.id
                .authentication_info_eidtText_identity_id);
        identityIdEdit.setTransformationMethod(new MaskTransformation());
        identityIdEdit.setOnFocusChangeListener(this);
        // Both text watchers rerun updateConfirmButton after each edit, so the button follows the
        // typing.
        identityIdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int
                    count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int
                    before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateConfirmButton();
            }
        });

        realNameEdit = (EditText) findViewById(R.id
                .authentication_info_real_name_edittext);
        realNameEdit.setOnFocusChangeListener(this);
        realNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int
                    count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int
                    before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateConfirmButton();
            }
        });

        confirmButton = (Button) findViewById(R.id
                .authentication_info_lock_btn_confirm);
        confirmButton.setOnClickListener(this);

        addPicButton = (TextView) findViewById(R.id.authentication_info_add_btn);
        addPicButton.setOnClickListener(this);

        reuploadPicButton = (TextView) findViewById(R.id.authentication_result_reupload_pic_btn);
        reuploadPicButton.setOnClickListener(this);

        // The school list is requested once, when the views are built; until the 10049 reply
        // arrives, campusNames is empty and the campus dialog has no options.
        ApiClient.fetchSchoolList(this,
                10049,
                resultCallback, false);
    }

    @Override
    protected void initData() {
        super.initData();
        currentUser = userManager.getUser();
        Logger.debug(TAG, "user.img = " + currentUser.img);

        Logger.debug(TAG, "sp.getString(BikeConstant" +
                ".AUTHENTICATION_PIC_URL_KEY) = " + userManager
                .getString("authentication_pic_url"));

        if (currentUser != null) {
            if (!StringUtil.isBlank(currentUser.img)) {


                // The same cache rule as the bike picture: reuse the saved local file when the
                // stored URL matches and the file has content, otherwise store the URL and
                // download the photo with tag 10025.
                if (currentUser
                        .img.equals(userManager.getString("authentication_pic_url"))
                        && !TextUtils.isEmpty(userManager.getString("authentication_pic_url"))) {
                    File file = new File(userManager.getString("authentication_pic_local_file_path"));
                    try {
                        if (!FileUtil.hasContent(file)) {
                            ApiClient.loadImage(
                                    AuthenticationActivity.this,
                                    10025,
                                    currentUser.img, imageView,
                                    resultCallback, true);
                        } else {
                            showPic(file);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    userManager.putString("authentication_pic_url", currentUser
                            .img);
                    ApiClient.loadImage(
                            AuthenticationActivity.this,
                            10025,
                            currentUser.img, imageView, resultCallback, true);
                }
            }


            realNameEdit.setText(currentUser.name);
            // Places the cursor after the prefilled name.
            realNameEdit.setSelection(currentUser.name.length());

            if (StringUtil.isBlank(currentUser
                    .user_type_name)) {
                // A blank saved type shows the student option by default.
                identitySelectView.setText(getString(R.string.str_select_user_type_student));
            } else {
                identitySelectView.setText(currentUser
                        .user_type_name);
            }
            identitySelectView.setOnClickListener(this);

            if (StringUtil.isBlank(currentUser.school_name)) {
                campusSelectView.setHint(getString(R.string
                        .str_please_select_campus_id));
            } else {
                campusSelectView.setText(currentUser
                        .school_name);
            }
            campusSelectView.setOnClickListener(this);

        }
        // Exactly the first three array entries are added, in order, after the prefill;
        // getUserTypeCode depends on this order.
        String[] arr = getResources().getStringArray(R.array.identity);
        identityOptions.add(arr[0]);
        identityOptions.add(arr[1]);
        identityOptions.add(arr[2]);

        // Sets the sections once for the prefilled type, before any edit triggers
        // updateConfirmButton.
        showUserTypeParts();
    }

    @Override
    public void onClick(View v) {
        // Clicks that isFastClick rejects are ignored entirely.
        if (!isFastClick()) {
            switch (v.getId()) {
                case R.id.authentication_info_lock_back_btn:
                    finish();
                    break;
                case R.id.textView_identity_select:
                    SpinnerDialog identityDialog = new SpinnerDialog(
                            AuthenticationActivity.this, identityOptions,
                            identitySelectView);
                    identityDialog.show();
                    break;
                case R.id.textView_campus_select:
                    SpinnerDialog campusDialog = new SpinnerDialog(
                            AuthenticationActivity.this, campusNames,
                            campusSelectView);
                    campusDialog.show();
                    break;
                case R.id.authentication_info_add_btn:
                // Both photo buttons open ExamplePicActivity and expect its reply under 4099.
                case R.id.authentication_result_reupload_pic_btn:
                    startActivityForResult(new Intent(AuthenticationActivity.this,
                            ExamplePicActivity.class).putExtra("authentication", true), 4099);
                    break;
                case R.id.authentication_info_lock_btn_confirm:
                    submitApply();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        // The status passed by the caller is read before init runs.
        authStatus = (AuthenticationStatus) getIntent().getSerializableExtra("authenticationStatus");
        init();
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Runs on both gaining and losing focus, so leaving a field also re-evaluates the button.
        updateConfirmButton();
    }
}

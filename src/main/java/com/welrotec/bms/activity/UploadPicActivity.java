/*
 * Lets the user pick a picture from the in-app camera screen or the gallery, turns the result into
 * a local file path, uploads it with request code 10023 and, on success, shows it in a box sized
 * 5:3. Control runs from startImagePick or onBikeNumberEntered through a runtime permission check
 * on API 23 and later, then openImageSource, which picks camera or gallery by sourceType.
 * onActivityResult routes the returned data to onCameraCaptured or handleSelectedUri, and both end
 * in uploadPicture. The server reply comes back through onResult. The methods share the fields
 * imagePath, filePath, picType and uploadedUrl, so each step depends on what the earlier step left
 * in them.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.camera.activity.CameraActivity;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.net.ResultHandler;
import com.welrotec.bms.util.BitmapUtil;
import com.welrotec.bms.util.DisplayUtil;
import com.welrotec.bms.util.FileUtil;
import com.welrotec.bms.util.FilePathUtil;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.PermissionUtils;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.CommonDialog;
import com.welrotec.bms.widget.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UploadPicActivity extends BaseActivity implements ResultHandler {
    protected static final String TAG = UploadPicActivity.class.getSimpleName();
    protected ImageView imageView;
    protected String imagePath;
    protected String filePath;

    /**
     * "0" sends a gallery result's Uri straight to handleSelectedUri; any other value first copies
     * the picked file over the temp jpg.
     */
    protected String pickMode = "1";

    /**
     * The four request codes are passed to startActivityForResult and matched in the switch of
     * onActivityResult, so their values must stay distinct.
     */
    protected final int cameraRequestCode = 0;

    protected final int galleryRequestCode = 1;

    protected final int retakeRequestCode = 2;

    protected final int cropRequestCode = 3;

    /**
     * Set by onBikeNumberEntered, which accepts it only when it is exactly 5 characters after
     * trimming.
     */
    protected String bikeNumber = "";

    /**
     * Empty until a successful 10023 reply carries result.imgUrl; saveUploadedPicture stores
     * whatever it holds at that time.
     */
    protected String uploadedUrl = "";

    /**
     * 1 marks a bike picture and 2 an authentication picture, as seen from the keys and paths in
     * saveUploadedPicture; it is sent with the upload and chooses the success toast.
     */
    protected int picType = 0;

    protected Uri imageUri;

    /**
     * 1 opens the camera screen and 0 the gallery; any other value makes openImageSource do
     * nothing.
     */
    protected int sourceType = 0;

    /**
     * The camera branch needs mounted external storage and recreates the fixed temp file that
     * onCameraCaptured later reads; the gallery branch lets the system pick an image.
     */
    private void openImageSource() {
        if (sourceType == 1) {
            Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//判断是否有内存卡
                Toast.makeText(context, getString(R.string.str_get_pic_add_sdcard), Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // Deleting and recreating leaves an empty file at AppConstants.tempDir +
                    // ".jpg"; if this throws, the IOException is only printed and imageUri keeps
                    // its previous value.
                    File file = new File(AppConstants.tempDir + ".jpg");
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                    file.createNewFile();
                    imageUri = Uri.fromFile(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                Intent cameraIntent = new Intent(this, CameraActivity.class);
                startActivityForResult(cameraIntent, cameraRequestCode);
            }
        } else if (sourceType == 0) {
            // ACTION_PICK over external images, wrapped in a chooser; the answer returns under
            // galleryRequestCode.
            Intent pictureActionIntent = new Intent(Intent.ACTION_PICK, null);
            pictureActionIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(Intent.createChooser(pictureActionIntent, getString(R.string.str_get_pic_select_photo)), galleryRequestCode);
        }
    }

    /**
     * Runs only after a successful upload; onImageShown is the hook for subclasses and comes after
     * the view has been resized.
     */
    private void showImage() {
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(BitmapUtil.loadBitmap(new File(imagePath)));
        adjustImageViewSize();
        onImageShown();
    }

    /**
     * Width is screen width minus 22dp and height is 3/5 of it, in integer math: for 1080px at
     * density 3, width is 1080 - 66 = 1014 and height is 3042 / 5 = 608. The cast needs the view's
     * parent to be a RelativeLayout.
     */
    private void adjustImageViewSize() {
        // height = width * 3 / 5
        int showWidth = (int) (DisplayUtil.screenWidth - 22 * DisplayUtil.density);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = showWidth;
        layoutParams.height = showWidth * 3 / 5;
        Logger.debug(TAG, "showWidth * 3 / 5=" + showWidth * 3 / 5);
        Logger.debug(TAG, "layoutParams.height=" + layoutParams.height);
        imageView.setLayoutParams(layoutParams);
        Logger.debug(TAG, "imageView size " + ActivityHelper.measureView(imageView)[0]);
    }

    /**
     * Uses the Uri's own path when it has a dot and an accepted extension, and asks
     * resolveFilePath otherwise. For example, "/sdcard/a.PNG" passes as is because the check
     * ignores case, while a media Uri path such as "/external/images/media/42" has no dot and goes
     * to the lookup. It then checks the extension once more, uploads on a match and shows a toast
     * if not.
     */
    private void handleSelectedUri(Uri selectedUri) {
        if (selectedUri.getPath().lastIndexOf(".") != -1) {
            filePath = selectedUri.getPath();
            if (filePath.equals("")) {
                resolveFilePath(selectedUri);
            } else {
                // The extension is the text after the last dot.
                String type = filePath.substring(filePath.lastIndexOf(".") + 1);
                if (!"jpg".equalsIgnoreCase(type) &&
                        !"jpeg".equalsIgnoreCase(type) &&
                        !"png".equalsIgnoreCase(type) &&
                        !"gif".equalsIgnoreCase(type) &&
                        !"tif".equalsIgnoreCase(type) &&
                        !"bmp".equalsIgnoreCase(type)) {
                    resolveFilePath(selectedUri);
                }
            }
        } else {
            resolveFilePath(selectedUri);
        }
        // resolveFilePath can leave null when FileUtil finds nothing; turning it into "" keeps the
        // checks below from throwing.
        if (filePath == null) filePath = "";
        if (!filePath.equals("")) {
            // When the path has no dot, lastIndexOf gives -1, so substring(0) yields the whole
            // path, which fails the list and leads to the toast.
            String type = filePath.substring(filePath.lastIndexOf(".") + 1);
            if ("jpg".equalsIgnoreCase(type) ||
                    "jpeg".equalsIgnoreCase(type) ||
                    "png".equalsIgnoreCase(type) ||
                    "gif".equalsIgnoreCase(type) ||
                    "tif".equalsIgnoreCase(type) ||
                    "bmp".equalsIgnoreCase(type)) {
                imagePath = filePath;
                uploadPicture();
            } else {
                Toast.makeText(getApplicationContext(), "请选择有效图片文件", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "请选择有效图片文件", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears filePath first, so a failed lookup never leaves an earlier path behind. The
     * MediaStore DATA column is tried first, and FileUtil.getPathFromUri only when the cursor has no
     * row, no such column or a null in it.
     */
    private void resolveFilePath(Uri uri) {
        filePath = "";
        String[] data = {MediaStore.Images.Media.DATA};
        Cursor actualImageCursor = getContentResolver().query(uri, data, null, null, null);
        if (actualImageCursor != null) {
            boolean found = actualImageCursor.moveToFirst();
            int column = actualImageCursor.getColumnIndex(data[0]);
            filePath = found && column >= 0 ? actualImageCursor.getString(column) : null;
            actualImageCursor.close();
        } else {
            // A null cursor keeps the empty string, so the FileUtil fallback is skipped and the
            // caller reports an invalid file.
            filePath = "";
        }
        if (filePath == null) {
            filePath = FileUtil.getPathFromUri(this, uri);
        }
    }

    /**
     * Both buttons only close the dialog; the user has to start picking again after granting the
     * camera permission.
     */
    private void showCameraPermissionPrompt() {
        String promptText = getString(R.string.str_dialog_prompt_need_grant_permission_camera);
        String btnText = getString(R.string.str_dialog_btn_ok);
        final CommonDialog dialog = new CommonDialog(this, promptText, btnText, "", 60);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shown when a result carries the camera_forbidden extra; it first closes any showing
     * progressDialog so the two dialogs do not stack.
     */
    private void showCameraForbiddenPrompt() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        String promptText = getString(R.string.str_please_grant_permission_of_camera_photo);
        String btnText = getString(R.string.str_dialog_btn_ok);
        final CommonDialog dialog = new CommonDialog(this, promptText, btnText, "", 60);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * 保存用户上传照片的信息
     */
    protected void saveUploadedPicture() {
        // For picType 1 or 2, stores the remote URL under a key for that type, copies the local
        // image to the fixed path for that type, and records that local path only when the copy
        // reports success. It expects imagePath and uploadedUrl to be set by a finished upload.
        String path = null;
        if (picType == 1) {
            path = AppConstants.bikePicPath;
            userManager.putString("bike_pic_url", uploadedUrl);
        } else if (picType == 2) {
            path = AppConstants.authPicPath;
            userManager.putString("authentication_pic_url", uploadedUrl);
        }
        boolean copied = ActivityHelper.copyFile(imagePath, path);
        if (copied) {
            if (picType == 1) {
                userManager.putString("bike_pic_local_file_path", AppConstants.bikePicPath);
            } else if (picType == 2) {
                userManager.putString("authentication_pic_local_file_path", AppConstants.authPicPath);
            }
        }
    }

    /**
     * Acts only while external storage is mounted; opening the temp file just logs its size, and a
     * failure there is printed but the upload still goes ahead.
     */
    public void onCameraCaptured() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = AppConstants.tempDir + ".jpg";
            try (FileInputStream fileInputStream = new FileInputStream(new File(path))) {
                Logger.verbose(TAG, "file is: " + fileInputStream.available());
            } catch (IOException e) {
                e.printStackTrace();
            }
            imagePath = FilePathUtil.getAbsolutePath(path);
            uploadPicture();
        }
    }

    protected void uploadPicture() {
        // The request code 10023 is what onResult matches to recognise the upload reply.
        ApiClient.uploadImage(context, imagePath, 10023, picType);
    }

    /**
     * Empty by default; subclasses override it to react once the uploaded image is on screen.
     */
    protected void onImageShown() {

    }

    @Override
    public void onResult(Object... values) {
        // Stops any toast or dialog once the activity is closing.
        if (isFinishing()) return;
        if (values[0] instanceof String) {
            String result = (String) values[0];
            Logger.debug(TAG, "result=" + result);
            if (result == null) {
                String errorMsg = (String) values[2];
                Toast.makeText(this, StringUtil.isBlank(errorMsg) ? getString(R.string.str_net_request_fail) : errorMsg, Toast.LENGTH_SHORT).show();
            } else if (ActivityHelper.isSessionExpired(this, result)) {
                finish();
            } else {
                JSONObject jsonObject = JSON.parseObject(result);
                // values[1] carries the request code, which is read through its string form so
                // that both numbers and strings work.
                switch (Integer.parseInt(values[1].toString())) {
                    case 10023: {
                        // A reply without a "success" key leaves the screen unchanged.
                        if (jsonObject.containsKey("success")) {
                            if (jsonObject.getBoolean("success")) {
                                if (jsonObject.containsKey("result")) {
                                    // getString followed by parseObject reads "result" whether the
                                    // server sends it as an object or as JSON text.
                                    uploadedUrl = JSON.parseObject(jsonObject.getString("result")).getString("imgUrl");
                                    Logger.debug(TAG, "upload uploadImageUrl = " + uploadedUrl);
                                }
                                if (picType == 1) {
                                    ToastUtils.showLongCentered(this, getString(R.string.str_upload_bike_pic_success), true);
                                } else {
                                    ToastUtils.showLongCentered(this, getString(R.string.str_upload_user_pic_success), true);
                                }
                                showImage();
                            } else {
                                showError(jsonObject, getString(R.string.str_upload_pic_fail));
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 输入完车辆编号，开始选择相片
     */
    protected void onBikeNumberEntered(String bikeNumber) {
        // The trimmed number must be exactly 5 characters, so " 12345 " goes on to picking while
        // "1234" only shows the prompt.
        ActivityHelper.reset();
        this.bikeNumber = bikeNumber;
        if (this.bikeNumber.trim().length() == 5) {
            // Runtime permissions exist from API 23; earlier versions grant them at install, so
            // the source opens directly.
            if (Build.VERSION.SDK_INT >= 23) {
                checkPermissionsAndOpen();
            } else {
                openImageSource();
            }
        } else {
            ToastUtils.showLongCentered(this, getString(R.string.str_upload_bike_pic_bike_number_prompt), true);
        }
    }

    /**
     * 处理拍照、相册选择和裁剪的返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so an abandoned pick leaves all fields as they
        // were.
        if (resultCode == RESULT_OK) {
            // The camera screen can report a refused camera through this extra, and it is checked
            // before any request code.
            if (data != null && data.getBooleanExtra("camera_forbidden", false)) {
                showCameraForbiddenPrompt();
            } else {
                switch (requestCode) {
                    // The returned Intent is not read here; the picture is taken from the fixed
                    // temp path.
                    case cameraRequestCode:
                        if ("0".equals(pickMode)) {
                            onCameraCaptured();
                        } else {
                            onCameraCaptured();
                        }
                        break;
                    case galleryRequestCode:
                        if ("0".equals(pickMode)) {
                            handleSelectedUri(data.getData());
                        } else {
                            // The picked file is copied over the temp jpg and its path is handed
                            // on as a Uri, so the extension check always sees "jpg". A picked
                            // "a.png", for example, is uploaded from the jpg-named copy.
                            String picPath = FilePathUtil.getPathFromIntent(data, this);
                            Logger.debug("picPath", "===" + picPath);
                            if (picPath != null) {
                                File file = new File(AppConstants.tempDir + ".jpg");
                                if (file.exists()) {
                                    file.delete();
                                }
                                try {
                                    file.createNewFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                ActivityHelper.copyFile(picPath, AppConstants.tempDir + ".jpg");
                                imagePath = FilePathUtil.getAbsolutePath(AppConstants.tempDir + ".jpg");
                                handleSelectedUri(Uri.parse(imagePath));
                            } else {
                                Toast.makeText(context, "图片未找到", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case retakeRequestCode:
                        onCameraCaptured();
                        break;
                    // The cropped bitmap from the "data" extra is written at quality 100 to the
                    // path for the current picType, and then goes through the same check and
                    // upload as a gallery pick.
                    case cropRequestCode:
                        //取得裁剪后的图片
                        Bundle extras = data.getExtras();
                        Bitmap bitmap = extras.getParcelable("data");
                        String path = null;
                        if (picType == 1) {
                            path = AppConstants.bikePicPath;
                        } else if (picType == 2) {
                            path = AppConstants.authPicPath;
                        }
                        // Needs picType 1 or 2; otherwise path stays null and new File(null)
                        // throws a NullPointerException.
                        File destFile = new File(path);
                        if (destFile.exists()) {
                            destFile.delete();
                        }
                        Uri imageUri = Uri.fromFile(BitmapUtil.compressBitmapToFile(bitmap, destFile, 100));
                        handleSelectedUri(imageUri);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10001) {
            if (PermissionUtils.isAllGranted(grantResults)) {
                openImageSource();
            } else {
                for (int index = 0; index < grantResults.length; index++) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED &&
                            grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        if (permissions[index].equals(Manifest.permission.CAMERA)) {
                            showCameraPermissionPrompt();
                            return;
                        } else if (permissions[index].equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                                permissions[index].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showStorageDeniedDialog();
                            return;
                        }
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 点击开始选择图片
     */
    protected void startImagePick() {
        ActivityHelper.reset();
        //拍摄照片或者相册之前先进行权限判断
        if (Build.VERSION.SDK_INT >= 23) {
            checkPermissionsAndOpen();
        } else {
            openImageSource();
        }
    }

    /**
     * Opens the image source if storage and camera permissions are granted, otherwise requests them.
     */
    protected void checkPermissionsAndOpen() {
        Logger.info(TAG, "Show contacts button pressed. Checking permissions.");
        int permissionStatusOfStorage = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionStatusOfStorage2 = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionStatusOfCamera = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // All three permissions must already be granted; if any one is missing, the whole set is
        // requested.
        if (permissionStatusOfStorage == PackageManager.PERMISSION_GRANTED && permissionStatusOfStorage2 == PackageManager.PERMISSION_GRANTED && permissionStatusOfCamera == PackageManager.PERMISSION_GRANTED) {
            Logger.info(TAG, "Contact permissions have already been granted. Displaying contact details.");
            openImageSource();
        } else {
            Logger.info(TAG, "Contact permissions has NOT been granted. Requesting permissions.");
            requestImagePermissions();
        }
    }

    /**
     * Requests AppConstants.storageCameraPermissions under code 10001 whatever their current
     * state, and the answer arrives in onRequestPermissionsResult.
     */
    protected void requestImagePermissions() {
        int permissionStatusOfStorage = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionStatusOfStorage2 = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionStatusOfCamera = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (permissionStatusOfStorage == PackageManager.PERMISSION_GRANTED && permissionStatusOfStorage2 == PackageManager.PERMISSION_GRANTED && permissionStatusOfCamera == PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, AppConstants.storageCameraPermissions, 10001);
        } else {
            // Contact permissions have not been granted yet. Request them directly.
            Logger.info(TAG, "Displaying contacts permission rationale to provide additional context.");
            ActivityCompat.requestPermissions(this, AppConstants.storageCameraPermissions, 10001);
        }
    }
}

/*
 * Lets the user take a photo or pick one from the gallery, optionally crops it to a square,
 * uploads it and saves the returned image URL on the logged-in user. The flow starts at
 * requestPhotoPick, which checks permissions on API 23+ and then shows a source dialog. Each pick
 * or capture launches another activity, and onActivityResult routes its result by request code.
 * The methods share the imageUri and imagePath fields and the single temp file
 * AppConstants.tempDir + ".jpg". The upload answer arrives in onResult, which updates the stored
 * user, shows a toast and refreshes the preview.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.model.User;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.net.ResultHandler;
import com.welrotec.bms.util.BitmapUtil;
import com.welrotec.bms.util.FileUtil;
import com.welrotec.bms.util.FilePathUtil;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.PermissionUtils;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.CommonDialog;
import com.welrotec.bms.widget.CustomImageView;
import com.welrotec.bms.widget.SelectPictureDialog;
import com.welrotec.bms.widget.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UploadUserPortraitActivity extends BaseActivity implements ResultHandler {

	/**
	 * Path of a gallery pick, set by handlePickedImage and resolveImagePath; it can be null for a
	 * moment before handlePickedImage normalizes it to "".
	 */
	protected String filePath;

	protected CustomImageView imageView;

    /**
     * File URI of the temp JPEG; the camera writes to it, and cropImage uses it as both crop input
     * and crop output.
     */
    protected Uri imageUri;

	/**
	 * Local file that uploadPortrait sends and refreshPreview loads, so it must be set before
	 * either runs.
	 */
	protected String imagePath;

	/**
	 * "0" skips cropping; any other value, including the default "1", sends camera and album
	 * images through cropImage.
	 */
	protected String cropFlag = "1";

	/**
	 * Passed to startActivityForResult and matched in onActivityResult; the crop result comes back
	 * under REQUEST_CAPTURE.
	 */
	protected final int REQUEST_CAMERA = 0;
	protected final int REQUEST_ALBUM = 1;
	protected final int REQUEST_CAPTURE = 2;
	protected final int REQUEST_CROP = 3;

	protected static final String TAG = UploadUserPortraitActivity.class.getSimpleName();


	protected String tempPath = "";

	/**
	 * Filled from the "imgUrl" field of a successful upload response.
	 */
	protected String uploadedImageUrl = "";

	/**
	 * onResult picks the success toast from this: 1 and 2 have their own strings, and any other
	 * value gets the head portrait message.
	 */
	protected int uploadType = 0; //0:用户上传头像，1:此参数由子类定义，比如：上传车辆图片


	/**
	 * 解析图片路径
	 * @param uri
	 */
	private void resolveImagePath(Uri uri) {
		// The result goes into filePath rather than being returned. A null cursor leaves it as "",
		// so the FileUtil fallback runs only when a cursor comes back with no usable value.
		filePath = "";
		String[] filePathColumn = { Media.DATA };
		Cursor cursor = getContentResolver().query(uri, filePathColumn, null,
				null, null);
		if (cursor != null){
			boolean found = cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			filePath = found && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
			cursor.close();
		}else {
			filePath = "";
		}
		// No row, no DATA column or a null value in it falls back to FileUtil for the path.
		if (filePath == null){
			filePath = FileUtil.getPathFromUri(this, uri);
		}
	}

	/**
	 * Uses uri.getPath() as is when it ends in a known image extension, otherwise resolves the
	 * path through the content resolver; for example "/storage/a.png" is kept, while
	 * "/external/images/media/42" has no dot and is resolved. It then checks the extension again
	 * and uploads only a valid image.
	 */
	private void handlePickedImage(Uri uri) {
		if (uri.getPath().lastIndexOf(".") != -1){
			filePath = uri.getPath();
			if (filePath.equals("")){
				resolveImagePath(uri);
			}else{
				// The text after the last dot, compared ignoring case, so "IMG.JPG" gives "JPG"
				// and is accepted.
				String subfix =  filePath.substring(filePath.lastIndexOf(".") + 1);
				if (!"jpg".equalsIgnoreCase(subfix) && !"jpeg".equalsIgnoreCase(subfix)
						&& !"png".equalsIgnoreCase(subfix) && !"gif".equalsIgnoreCase(subfix)
						&& !"tif".equalsIgnoreCase(subfix) && !"bmp".equalsIgnoreCase(subfix)){
					resolveImagePath(uri);
				}
			}
		}else{
			resolveImagePath(uri);
		}
		// Turns null into "" so the equals check below cannot throw.
		if (filePath == null){
			filePath = "";
		}
		if (!filePath.equals("")){
			// With no dot, lastIndexOf gives -1 and substring(0) returns the whole path, which
			// fails the extension check and shows the toast.
			String subfix =  filePath.substring(filePath.lastIndexOf(".") + 1);
			if ("jpg".equalsIgnoreCase(subfix) || "jpeg".equalsIgnoreCase(subfix)
					|| "png".equalsIgnoreCase(subfix) || "gif".equalsIgnoreCase(subfix)
					|| "tif".equalsIgnoreCase(subfix) || "bmp".equalsIgnoreCase(subfix)){
				// Set before uploadPortrait because the upload reads this field.
				imagePath = filePath;
				uploadPortrait();
			} else{
				Toast.makeText(getApplicationContext(),
						"请选择有效图片文件", Toast.LENGTH_SHORT).show();
			}
		}else {
			Toast.makeText(getApplicationContext(),
					"请选择有效图片文件", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 剪切图片
	 * @param uri
	 */
	private void cropImage(Uri uri) {
		// Because "output" is the same URI as the input, the 600x600 JPEG crop overwrites the temp
		// file in place; with "return-data" set to false, no bitmap travels back in the result
		// intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 600);
		intent.putExtra("outputY", 600);
		intent.putExtra("scale", true);
		intent.putExtra("output", uri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		// Requested under REQUEST_CAPTURE, so onActivityResult uploads the temp file through
		// handleCapturedPhoto when the crop returns.
		startActivityForResult(intent, REQUEST_CAPTURE);
	}

	/**
	 * 显示无权限的提示对话框
	 */
	private void showPermissionDeniedDialog(){
		String noticeTitle = getString(R.string.str_dialog_prompt_need_grant_permission_camera);
		String buttonOkText = getString(R.string.str_dialog_btn_ok);
		// Both callbacks only dismiss, so the user is told about the camera permission but offered
		// no way to change it here.
		final CommonDialog dialog = new CommonDialog(this, noticeTitle, buttonOkText, "",60);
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
	 * 显示获取图片来源的对话框
	 */
	private void showImageSourceDialog(){
		// Shown once a permission request is granted in onRequestPermissionsResult; item 0 opens
		// the camera and item 1 the gallery, the same actions as showPhotoPicker.
		CharSequence[] items = { getString(R.string.str_get_pic_from_camera),
				getString(R.string.str_get_pic_from_ablum) };
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.str_get_pic_choose_from_where))
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Ignores taps that come too quickly one after another, so the camera or
						// gallery is not launched twice.
						if(isFastClick()) { return; }
						if (0 == which) {
							Intent intent = new Intent(
									android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
							String sdcardState = Environment
									.getExternalStorageState();
							// The camera output goes to external storage, so the method stops with
							// a toast when storage is not mounted.
							if (!sdcardState.equals(Environment.MEDIA_MOUNTED)) {
								Toast.makeText(context,
										getString(R.string.str_get_pic_add_sdcard),
										Toast.LENGTH_SHORT).show();
								return;
							}
							try {
								// Deletes and recreates the shared temp file so the camera writes
								// into an empty file. If this throws, the error is only printed
								// and imageUri keeps whatever value it already had.
								File imageFile = new File(AppConstants.tempDir + ".jpg");
								if (imageFile != null && imageFile.exists()){
									imageFile.delete();
								}
								imageFile.createNewFile();
								imageUri = Uri.fromFile(imageFile);
							} catch (IOException e) {
								e.printStackTrace();
							}
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									imageUri);
							startActivityForResult(
									intent,REQUEST_CAMERA);
						} else if (1 == which) {
							Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(Media.EXTERNAL_CONTENT_URI,
									"image/*");
							startActivityForResult(Intent.createChooser(intent,
									getString(R.string.str_get_pic_select_photo)),
									REQUEST_ALBUM);
						}
					}
				}).show();
	}

	/**
	 * 刷新预览
	 */
	private void refreshPreview(){
		// Decodes the local file named by imagePath, not the uploaded URL, and asks the view to
		// redraw.
		imageView.setSrcDrawable(BitmapUtil.loadBitmap(new File(imagePath)));
		imageView.postInvalidate();
	}

	/**
	 * 显示图片选取器对话框
	 */
	protected void showPhotoPicker() {
		// Shown directly when all permissions are already held; cancelling does nothing.
		SelectPictureDialog dialog = new SelectPictureDialog(context);
		dialog.show();
		dialog.setListener(new SelectPictureDialog.PictureSelectListener() {
			@Override
			public void onCancel() {
			}

			@Override
			public void onCamera() {
				Intent intent = new Intent(
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				String sdcardState = Environment
						.getExternalStorageState();
				if (!sdcardState.equals(Environment.MEDIA_MOUNTED)) {
					Toast.makeText(context,
							getString(R.string.str_get_pic_add_sdcard),
							Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					File imageFile = new File(AppConstants.tempDir + ".jpg");
					if (imageFile != null && imageFile.exists()){
						imageFile.delete();
					}
					imageFile.createNewFile();
					imageUri = Uri.fromFile(imageFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						imageUri);
				startActivityForResult(
						intent,REQUEST_CAMERA);
			}

			@Override
			public void onAlbum() {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(Intent.createChooser(intent,
						getString(R.string.str_get_pic_select_photo)),
						REQUEST_ALBUM);
			}
		});
	}

	/**
	 * 申请图片选取
	 * 申请存储或相片权限
	 */
	protected void requestPhotoPick() {
		ActivityHelper.reset();

		// Runtime permissions exist only from API 23; below that they are granted at install, so
		// the picker is shown at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkStoragePermissions();
		}else {
			showPhotoPicker();
		}
	}

	/**
	 * 尝试检测存储与相机权限.
	 */
	protected void checkStoragePermissions() {
		// Check if the Storage&Camera permissions has been granted
		Logger.info(TAG, "Show contacts button pressed. Checking permissions.");
		// The picker is shown only when all three permissions are granted; if any one is missing,
		// the request path is taken.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			// Storage&Camera permissions are already available, show the photo picker.
			Logger.info(TAG, "Contact permissions have already been granted. Displaying contact details.");
			showPhotoPicker();
		}else{
			// Storage&Camera permissions have not been granted yet. Request them directly.
			Logger.info(TAG, "Contact permissions has NOT been granted. Requesting permissions.");
			requestStoragePermissions();
		}
	}

	/**
	 * 申请存储与相机权限
	 */
	protected void requestStoragePermissions() {
		// Both branches send the same request with code 10001, and the answer arrives in
		// onRequestPermissionsResult.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
		{

			ActivityCompat.requestPermissions(this, AppConstants.storageCameraPermissions, 10001);

		}else{
			Logger.info(TAG, "Displaying contacts permission rationale to provide additional context.");

			// Storage&Camera permissions have not been granted yet. Request them directly.
			ActivityCompat.requestPermissions(this, AppConstants.storageCameraPermissions, 10001);
		}
	}

	/**
	 * 处理拍照或裁剪后的图片并上传
	 */
	public void handleCapturedPhoto() {
		// Used after a direct camera capture and after a crop, both of which leave the image in
		// the temp file. Reading the stream only logs its size; if reading fails, the error is
		// printed and the upload still goes ahead.
		String sdcardState = Environment.getExternalStorageState();
		if (!sdcardState.equals(Environment.MEDIA_MOUNTED))
			return;
		String tempPath = AppConstants.tempDir + ".jpg";
		try (FileInputStream in = new FileInputStream(new File(tempPath))) {
            Logger.verbose(TAG, "file is: " + in.available());
        } catch (IOException e) {
            e.printStackTrace();
        }
		imagePath = FilePathUtil.getAbsolutePath(tempPath);
		uploadPortrait();

	}

	/**
	 * 上传头像到服务器
	 */
	protected void uploadPortrait() {
		// Asynchronous; the response comes back through onResult with request code 10023, which
		// ties the call to that switch case.
		ApiClient.uploadFile(context, imagePath, 10023, userManager.getUser().id);
	}

	@Override
	public void onResult(Object... params) {
		// Drops responses that arrive after the activity has started finishing, so no UI is
		// touched on a closing screen.
		if(this.isFinishing()) {
			return;
		}
		// params[0] holds the response JSON, params[1] the request code and params[2] an error
		// message.
		if(params[0] instanceof String) {
			String json = (String) params[0];
			Logger.debug(TAG, "result=" + json);
			if (json == null) {
				String msg = (String) params[2];
				Toast.makeText(this,StringUtil.isBlank(msg)?getString(R.string.str_net_request_fail):msg, Toast.LENGTH_SHORT).show();
				return;
			}
			// When the session has expired this screen closes and the response is not processed.
			if (ActivityHelper.isSessionExpired(this, json)) {
				finish();
				return;
			}
			JSONObject object = JSON.parseObject(json);
			int requestCode = Integer.parseInt(params[1].toString());
			switch (requestCode) {
				case 10023:
					// A response without a "success" key falls through with no message.
					if(object.containsKey("success")) {
						if(object.getBoolean("success")) {
							if(object.containsKey("result")) {
								// "result" holds a JSON string that is parsed a second time to
								// read imgUrl. The stored user's headimg is updated for every
								// uploadType.
								uploadedImageUrl = JSON.parseObject(object.getString("result")).getString("imgUrl");
								Logger.debug(TAG, "upload uploadImageUrl = " + uploadedImageUrl);
								//更新已登录用户的本地记录
								User user = userManager.getUser();
								user.headimg = uploadedImageUrl;
								userManager.saveUser(user);
							}
							if (uploadType == 1) {
								ToastUtils.showLongCentered(this,
										getString(R.string.str_upload_bike_pic_success), true);
							} else if (uploadType == 2) {
								ToastUtils.showLongCentered(this,
										getString(R.string.str_upload_user_pic_success), true);
							}else{
								ToastUtils.showLongCentered(this,
										getString(R.string.str_upload_head_portrait_pic_success), true);
							}
							// Shows the file that was just uploaded, loaded again from imagePath.
							refreshPreview();
							// Marks the change for the map screen, when it is open.
							if (MapViewActivity.activeInstance != null) {
								MapViewActivity.activeInstance.headImgChanged = true;
							}
						}else {
							// Shows the server's error, or the given fallback upload-failure text.
							showError(object, getString(R.string.str_upload_pic_fail));
						}
					}
					break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results from the camera, gallery or cropper are ignored.
		if (Activity.RESULT_OK != resultCode) {
			return;
		}

		File tmpFile = null;

		switch (requestCode) {
		case REQUEST_CAMERA:
			// With "0" the captured file is uploaded as is; otherwise it is cropped in place
			// first.
			if ("0".equals(cropFlag)) {
                handleCapturedPhoto();
			} else {
				cropImage(imageUri);
			}
			break;
		case REQUEST_ALBUM:
			if ("0".equals(cropFlag)) {
                // Without cropping, the picked content URI is checked and uploaded by
                // handlePickedImage.
                handlePickedImage(data.getData());
			} else {
				// The picked image is copied into the temp file so the cropper overwrites that
				// copy and not the gallery original.
				tmpFile = new File(AppConstants.tempDir + ".jpg");
				if (tmpFile.exists()){
					tmpFile.delete();
				}
				try {
                    tmpFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
				String pickedPath = FilePathUtil.getPathFromIntent(data, this);
				ActivityHelper.copyFile(pickedPath, AppConstants.tempDir + ".jpg");
				imageUri = Uri.fromFile(new File(AppConstants.tempDir + ".jpg"));
                cropImage(imageUri);
			}
			break;
		case REQUEST_CAPTURE:
            handleCapturedPhoto();
			break;
		case REQUEST_CROP:

			// The path is wrapped in a Uri; since it ends in ".jpg", handlePickedImage uses its
			// path directly without a content query.
			imagePath = FilePathUtil.getAbsolutePath(AppConstants.tempDir	+ ".jpg");
			Uri uri = Uri.parse(imagePath);
			handlePickedImage(uri);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// 10001 matches the code used in requestStoragePermissions; all other codes go to the base
		// class.
		if (requestCode == 10001) {

			// Check if all required permissions have been granted
			if (PermissionUtils.isAllGranted(grantResults)) {
				// Storage&Camera permissions have been granted, show the image source dialog.

				showImageSourceDialog();
			} else {
				//Permission request was denied.

				for (int i = 0; i < grantResults.length; i++){
					// The first denied permission decides which dialog appears: camera gets
					// showPermissionDeniedDialog, either storage permission gets
					// showStorageDeniedDialog. Returning right after the first dialog keeps more
					// than one from showing.
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						//显示权限未授予的提示对话框
						if (permissions[i].equals(Manifest.permission.CAMERA)){
							showPermissionDeniedDialog();
							return;
						}
						if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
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
}

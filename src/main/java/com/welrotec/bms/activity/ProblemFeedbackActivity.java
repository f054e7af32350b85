/*
 * Collects a problem report from three collapsible groups of tickable items (damage, fault,
 * infraction), a car number, a free-text description and an optional photo, then submits it
 * through ApiClient. Ticking a row adds its label string to one of three lists. hasInput joins
 * these lists into comma-separated text and decides whether submit is enabled; this runs after
 * clicks, description edits, focus changes, initial data setup and photo uploads. A photo from the
 * camera or the gallery ends up at the fixed feedbackPicPath and is uploaded. The returned imgUrl
 * is kept in imageUrl. onResult handles both the upload and submit responses by their request tag,
 * and the screen finishes after a successful submit.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.net.ResultHandler;
import com.welrotec.bms.util.BitmapUtil;
import com.welrotec.bms.util.FilePathUtil;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.PermissionUtils;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.CommonDialog;
import com.welrotec.bms.widget.SelectPictureDialog;
import com.welrotec.bms.widget.SettingItemView;
import com.welrotec.bms.widget.SettingItemView2;
import com.welrotec.bms.widget.SettingItemView3;
import com.welrotec.bms.widget.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * As ResultHandler, it receives in onResult the responses whose tags it handles (10062, 10067,
 * 10064); the same tags are passed to ApiClient elsewhere in this class.
 */
public class ProblemFeedbackActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener,
		ResultHandler {
	private static final String TAG = ProblemFeedbackActivity.class.getSimpleName();
	/**
	 * Expand and collapse icons work in pairs, one pair per section, and only one icon of each
	 * pair is shown at a time; onClick swaps them together with the section's layout and divider.
	 */
	private ImageView damageImage1, damageImage2;
	private ImageView faultImage3, damageImage3;
	private ImageView infractionImage4, damageImage4;
	private View divider1, divider2, divider3;
	private LinearLayout damageLayout;
	private LinearLayout faultLayout;
	private LinearLayout infractionLayout;
	/**
	 * The damage, fault and infraction choices (rows sv_damage1 to 6, 7 and 8, 9 to 14).
	 */
	private SettingItemView damageItem1 ,damageItem2 ,damageItem3 ,damageItem4 ,damageItem5 ,damageItem6;
	private SettingItemView2 faultItem1 ,faultItem2;
	private SettingItemView3 infractionItem1 ,infractionItem2 ,infractionItem3 ,infractionItem4 ,infractionItem5 ,infractionItem6;
	private TextView countText;
	private Button submitButton;
	private ImageView photoAddImage;
	private ImageView photoPreviewImage;
	private EditText carNumberEdit;
	private ImageView clearCarNumberButton;
	private EditText descriptionEdit;
	private ImageView descriptionDeleteButton;
	/**
	 * Output location handed to the camera; set only by launchCamera.
	 */
	protected Uri photoUri;
	/**
	 * These request codes are constant variables (final with constant initializers), which is what
	 * lets onActivityResult use them as case labels; dropping final would break that switch.
	 */
	protected final int cameraRequestCode = 0;
	protected final int galleryRequestCode = 2;
	protected final int previewRequestCode = 4;
	protected int pendingAction = 0;
	private View photoSourceView;
	private PopupWindow popupWindow = null;
	/**
	 * The label strings of ticked rows, in the order they were ticked; hasInput turns each list
	 * into comma-separated text.
	 */
	private ArrayList<String> damageList;
	private ArrayList<String> faultList;
	private ArrayList<String> infractionList;
	private String carNumber;
	private String description;
	private String photoPath;
	/**
	 * Taken from the upload response's imgUrl and cleared when the preview screen returns OK; a
	 * non-blank value alone is enough to enable submit.
	 */
	private String imageUrl;
	/**
	 * Rebuilt on every hasInput call; submit sends these snapshots.
	 */
	private String damageText;
	private String faultText;
	private String infractionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem_feedback);
		photoSourceView = getLayoutInflater().inflate(R.layout.activity_selectimg, null);
		// hasInput dereferences all three lists, so they are created before init() runs.
		damageList = new ArrayList<String>();
		faultList = new ArrayList<String>();
		infractionList = new ArrayList<String>();

		init();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 10001 is the code requestPhotoPermissions uses; any other code is left to the
		// superclass.
		if (requestCode != 10001) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		if (PermissionUtils.isAllGranted(grantResults)) {
			launchCamera();
		} else {
			// A dialog is shown only for the first denied entry that is camera or storage; denied
			// permissions of any other kind are passed over and the loop goes on.
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					if (permissions[i].equals(Manifest.permission.CAMERA)) {
						showCameraPermissionDialog();
						break;
					} else if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						showStorageDeniedDialog();
						break;
					}
				}
			}
		}
	}

	/**
	 * Asks for storage read, storage write and camera under code 10001; the answer arrives in
	 * onRequestPermissionsResult.
	 */
	protected void requestPhotoPermissions() {
		// Both branches request the same permissions; only the log differs
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, AppConstants.storageCameraPermissions, 10001);
		} else {
			Logger.info(TAG, "Displaying contacts permission rationale to provide additional context.");
			ActivityCompat.requestPermissions(this, AppConstants.storageCameraPermissions, 10001);
		}
	}

	/**
	 * Deletes and recreates the shared file, and its folder when missing, before capture so the
	 * camera writes into a fresh file at a fixed path. If creation throws, photoUri keeps whatever
	 * value it had before.
	 */
	private void launchCamera() {
		try {
			File f = new File(AppConstants.feedbackPicPath);
			if (f != null && f.exists()) {
				f.delete();
			}
			f.getParentFile().mkdirs();
			f.createNewFile();
			photoUri = Uri.fromFile(f);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// With EXTRA_OUTPUT set, the camera writes the full image to photoUri instead of returning
		// it in the result intent. For that reason onActivityResult reads feedbackPicPath
		// directly.
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(takePictureIntent, cameraRequestCode);
	}

	/**
	 * One-button notice whose callbacks only dismiss it, so the user has to pick the camera option
	 * again to retry.
	 */
	private void showCameraPermissionDialog() {
		final String message = getString(R.string.str_dialog_prompt_need_grant_permission_camera);
		String confirmText = getString(R.string.str_dialog_btn_ok);
		final CommonDialog dialog = new CommonDialog(this, message, confirmText, "", 60);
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
	 * Each caption is "- " plus the same label onClick adds to the lists, so the text shown on a
	 * row matches the text that is submitted.
	 */
	private void fillDamageDescriptions() {
		damageItem1.setDesc("- 坐垫损坏");
		damageItem2.setDesc("- 链条损坏");
		damageItem3.setDesc("- 踏脚损坏");
		damageItem4.setDesc("- 龙头损坏");
		damageItem5.setDesc("- 轮胎损坏");
		damageItem6.setDesc("- 其他损坏");
		faultItem1.setDesc("- 车锁故障");
		faultItem2.setDesc("- 还车故障");
		infractionItem1.setDesc("- 举报违停");
		infractionItem2.setDesc("- 上私锁");
		infractionItem3.setDesc("- 不锁车");
		infractionItem4.setDesc("- 私卸车牌");
		infractionItem5.setDesc("- 恶意损坏");
		infractionItem6.setDesc("- 疑似偷车");
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		carNumberEdit = (EditText) findViewById(R.id.et_carNumber);
		clearCarNumberButton = (ImageView) findViewById(R.id.image_damage_x);
		descriptionDeleteButton = (ImageView) findViewById(R.id.feedback_description_delete);
		descriptionDeleteButton.setOnClickListener(this);
		divider1 = findViewById(R.id.view1);
		damageImage1 = (ImageView) findViewById(R.id.image_damage);
		damageImage1.setOnClickListener(this);
		damageImage2 = (ImageView) findViewById(R.id.image_damage2);
		damageImage2.setOnClickListener(this);
		faultImage3 = (ImageView) findViewById(R.id.image_fault3);
		faultImage3.setOnClickListener(this);
		damageImage3 = (ImageView) findViewById(R.id.image_damage3);
		damageImage3.setOnClickListener(this);
		divider2 = findViewById(R.id.view2);
		infractionImage4 = (ImageView) findViewById(R.id.image_infraction4);
		infractionImage4.setOnClickListener(this);
		damageImage4 = (ImageView) findViewById(R.id.image_damage4);
		damageImage4.setOnClickListener(this);
		divider3 = findViewById(R.id.view3);
		damageItem1 = (SettingItemView) findViewById(R.id.sv_damage1);
		damageItem2 = (SettingItemView) findViewById(R.id.sv_damage2);
		damageItem3 = (SettingItemView) findViewById(R.id.sv_damage3);
		damageItem4 = (SettingItemView) findViewById(R.id.sv_damage4);
		damageItem5 = (SettingItemView) findViewById(R.id.sv_damage5);
		damageItem6 = (SettingItemView) findViewById(R.id.sv_damage6);
		faultItem1 = (SettingItemView2) findViewById(R.id.sv_damage7);
		faultItem2 = (SettingItemView2) findViewById(R.id.sv_damage8);
		infractionItem1 = (SettingItemView3) findViewById(R.id.sv_damage9);
		infractionItem2 = (SettingItemView3) findViewById(R.id.sv_damage10);
		infractionItem3 = (SettingItemView3) findViewById(R.id.sv_damage11);
		infractionItem4 = (SettingItemView3) findViewById(R.id.sv_damage12);
		infractionItem5 = (SettingItemView3) findViewById(R.id.sv_damage13);
		infractionItem6 = (SettingItemView3) findViewById(R.id.sv_damage14);
		damageLayout = (LinearLayout) findViewById(R.id.LinearLayout);
		faultLayout = (LinearLayout) findViewById(R.id.LinearLayout2);
		infractionLayout = (LinearLayout) findViewById(R.id.LinearLayout3);
		photoAddImage = (ImageView) findViewById(R.id.imaage_xiang);
		photoPreviewImage = (ImageView) findViewById(R.id.imaage_xiang2);
		photoPreviewImage.setOnClickListener(this);

		// Tapping the add-photo button opens the camera/album chooser.
		photoAddImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showPhotoSourceDialog();
			}
		});

		// Focus changes refresh the submit state; text changes toggle the clear button.
		carNumberEdit.setOnFocusChangeListener(this);
		carNumberEdit.addTextChangedListener(new ClearButtonWatcher());
		
		clearCarNumberButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				carNumberEdit.setText("");
			}
		});
		
		descriptionEdit = (EditText) findViewById(R.id.mEditTextMsg);
		// Updates the counter and the submit state on every description edit.
		descriptionEdit.addTextChangedListener(new DescriptionLengthWatcher());
		descriptionEdit.setOnFocusChangeListener(this);
		countText = (TextView) findViewById(R.id.tv_shuliang);
		submitButton = (Button) findViewById(R.id.str_btn_ti_jiao);
		submitButton.setOnClickListener(this);
		
	}

	@Override
	protected void initData() {
		super.initData();
		updateSubmitState();
		fillDamageDescriptions();
	}

	/**
	 * Before Android 6.0 (M), permissions are granted at install, so the camera opens directly;
	 * from M on, the runtime check comes first.
	 */
	public void takePhoto() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkPermissions();
		} else {
			launchCamera();
		}
	}

	/**
	 * If storage read, storage write and camera are all granted, the camera opens at once. If any
	 * one is missing, the permission request is shown and the result continues in
	 * onRequestPermissionsResult.
	 */
	protected void checkPermissions() {
		Logger.info(TAG, "Show contacts button pressed. Checking permissions.");
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			Logger.info(TAG, "Contact permissions have already been granted. Displaying contact details.");
			launchCamera();
		} else {
			Logger.info(TAG, "Contact permissions has NOT been granted. Requesting permissions.");
			requestPhotoPermissions();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, so the previous photo, imageUrl and thumbnail stay as
		// they were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case cameraRequestCode:
				// photoPath is set before the upload starts because showPhotoPreview, called from
				// onResult after a successful upload, decodes it.
				photoPath = FilePathUtil.getAbsolutePath(AppConstants.feedbackPicPath);
				ApiClient.uploadImage(context, AppConstants.feedbackPicPath, 10062, userManager.getUser().id);
				break;
			case galleryRequestCode:
				// If no file path can be resolved from the picked item, a toast is shown and
				// nothing is uploaded.
				String picPath = FilePathUtil.getPathFromIntent(data, this);
				Logger.debug("picPath", "===" + picPath);
				if (picPath == null) {
					Toast.makeText(context, "图片未找到", Toast.LENGTH_SHORT).show();
					return;
				}
				// The picked image is re-encoded into feedbackPicPath. As a result both sources
				// leave the photo at one fixed path, which the upload and PreviewActivity both
				// read.
				Bitmap bitmap = BitmapFactory.decodeFile(picPath);
				BitmapUtil.saveBitmap(bitmap, new File(AppConstants.feedbackPicPath));
				photoPath = FilePathUtil.getAbsolutePath(AppConstants.feedbackPicPath);
				// Same handling as the camera upload; onResult treats 10062 and 10067 alike.
				ApiClient.uploadImage(context, AppConstants.feedbackPicPath, 10067, userManager.getUser().id);
				break;
			// Returning OK from PreviewActivity deletes the photo: it is no longer sent, and the
			// thumbnail goes back to the add-photo button.
			case previewRequestCode:
				imageUrl = null;
				updateSubmitState();
				photoPreviewImage.setVisibility(View.GONE);
				photoAddImage.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Decodes photoPath at full size and swaps the add button for the thumbnail. It is called only
	 * after an upload response reports success with a result.
	 */
	private void showPhotoPreview() {
		Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
		photoAddImage.setVisibility(View.GONE);
		photoPreviewImage.setVisibility(View.VISIBLE);
		photoPreviewImage.setImageBitmap(bitmap);
	}

	/**
	 * The chooser's camera option goes through the permission flow; the album option opens the
	 * system picker.
	 */
	private void showPhotoSourceDialog() {
		final SelectPictureDialog dialog = new SelectPictureDialog(context);
		dialog.show();
		dialog.setListener(new SelectPictureDialog.PictureSelectListener() {
			@Override
			public void onCamera() {
				takePhoto();
			}

			@Override
			public void onAlbum() {
				// The picked item comes back under galleryRequestCode.
				Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(pickPhotoIntent, galleryRequestCode);
			}

			@Override
			public void onCancel() {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_back_btn:
			finish();
			break;
		// Expanding a section shows its layout and divider and swaps the icons; collapsing
		// reverses this. Collapsing leaves ticks and lists unchanged, so hidden choices are still
		// submitted.
		case R.id.image_damage:
			damageLayout.setVisibility(View.VISIBLE);
			damageImage2.setVisibility(View.VISIBLE);
			damageImage1.setVisibility(View.GONE);
			divider1.setVisibility(View.VISIBLE);
			break;
		case R.id.image_damage2:
			damageLayout.setVisibility(View.GONE);
			damageImage2.setVisibility(View.GONE);
			damageImage1.setVisibility(View.VISIBLE);
			divider1.setVisibility(View.GONE);
			break;
		case R.id.image_fault3:
			faultLayout.setVisibility(View.VISIBLE);
			faultImage3.setVisibility(View.GONE);
			damageImage3.setVisibility(View.VISIBLE);
			divider2.setVisibility(View.VISIBLE);
			break;
		case R.id.image_damage3:
			faultLayout.setVisibility(View.GONE);
			faultImage3.setVisibility(View.VISIBLE);
			damageImage3.setVisibility(View.GONE);
			divider2.setVisibility(View.GONE);
			break;
		case R.id.image_infraction4:
			infractionLayout.setVisibility(View.VISIBLE);
			infractionImage4.setVisibility(View.GONE);
			damageImage4.setVisibility(View.VISIBLE);
			divider3.setVisibility(View.VISIBLE);
			break;
		case R.id.image_damage4:
			infractionLayout.setVisibility(View.GONE);
			infractionImage4.setVisibility(View.VISIBLE);
			damageImage4.setVisibility(View.GONE);
			divider3.setVisibility(View.GONE);
			break;
		case R.id.feedback_description_delete:
			descriptionEdit.setText("");
			break;
		case R.id.str_btn_ti_jiao:
			// hasInput refreshes carNumber, description and the three joined texts just before
			// they are sent, so the request carries current values. A car number on its own does
			// not count as input. The response comes back to onResult under 10064.
			if(hasInput()) {
				ApiClient.submitFeedback(context, 10064, userManager.getUser().id, carNumber, damageText, faultText, infractionText, description, imageUrl, resultCallback);
			}
			break;
		case R.id.imaage_xiang2:
			Intent i = new Intent(this, PreviewActivity.class);
			// PreviewActivity gets the fixed file path; an OK result means delete, handled in
			// onActivityResult.
			i.putExtra("bitmap_path", AppConstants.feedbackPicPath);
			startActivityForResult(i, previewRequestCode);
			break;
		case R.id.sv_damage1:
			// This toggle pattern repeats for all 14 rows: the row's checked state decides whether
			// its label is removed or added. Here, a label already in the list makes the method
			// return early, which skips updateSubmitState. The other rows add their label without
			// that check.
			if(damageItem1.isChecked()) {
				damageItem1.setCheck(false);
				damageList.remove("坐垫损坏");
			} else {
				damageItem1.setCheck(true);
				if(!damageList.contains("坐垫损坏"))
					damageList.add("坐垫损坏");
				else
					return;
			}
			break;
		case R.id.sv_damage2:
			if(damageItem2.isChecked()) {
				damageItem2.setCheck(false);
				damageList.remove("链条损坏");
			} else {
				damageItem2.setCheck(true);
				damageList.add("链条损坏");
			}
			break;
		case R.id.sv_damage3:
			if(damageItem3.isChecked()) {
				damageItem3.setCheck(false);
				damageList.remove("踏脚损坏");
			} else {
				damageItem3.setCheck(true);
				damageList.add("踏脚损坏");
			}
			break;
		case R.id.sv_damage4:
			if(damageItem4.isChecked()) {
				damageItem4.setCheck(false);
				damageList.remove("龙头损坏");
			} else {
				damageItem4.setCheck(true);
				damageList.add("龙头损坏");
			}
			break;
		case R.id.sv_damage5:
			if(damageItem5.isChecked()) {
				damageItem5.setCheck(false);
				damageList.remove("轮胎损坏");
			} else {
				damageItem5.setCheck(true);
				damageList.add("轮胎损坏");
			}
			break;
		case R.id.sv_damage6:
			if(damageItem6.isChecked()) {
				damageItem6.setCheck(false);
				damageList.remove("其他损坏");
			} else {
				damageItem6.setCheck(true);
				damageList.add("其他损坏");
			}
			break;
		case R.id.sv_damage7:
			if(faultItem1.isChecked()) {
				faultItem1.setCheck(false);
				faultList.remove("车锁故障");
			} else {
				faultItem1.setCheck(true);
				faultList.add("车锁故障");
			}
			break;
		case R.id.sv_damage8:
			if(faultItem2.isChecked()) {
				faultItem2.setCheck(false);
				faultList.remove("还车故障");
			} else {
				faultItem2.setCheck(true);
				faultList.add("还车故障");
			}
			break;
		case R.id.sv_damage9:
			if(infractionItem1.isChecked()) {
				infractionItem1.setCheck(false);
				infractionList.remove("举报违停");
			} else {
				infractionItem1.setCheck(true);
				infractionList.add("举报违停");
			}
			break;
		case R.id.sv_damage10:
			if(infractionItem2.isChecked()) {
				infractionItem2.setCheck(false);
				infractionList.remove("上私锁");
			} else {
				infractionItem2.setCheck(true);
				infractionList.add("上私锁");
			}
			break;
		case R.id.sv_damage11:
			if(infractionItem3.isChecked()) {
				infractionItem3.setCheck(false);
				infractionList.remove("不锁车");
			} else {
				infractionItem3.setCheck(true);
				infractionList.add("不锁车");
			}
			break;
		case R.id.sv_damage12:
			if(infractionItem4.isChecked()) {
				infractionItem4.setCheck(false);
				infractionList.remove("私卸车牌");
			} else {
				infractionItem4.setCheck(true);
				infractionList.add("私卸车牌");
			}
			break;
		case R.id.sv_damage13:
			if(infractionItem5.isChecked()) {
				infractionItem5.setCheck(false);
				infractionList.remove("恶意损坏");
			} else {
				infractionItem5.setCheck(true);
				infractionList.add("恶意损坏");
			}
			break;
		case R.id.sv_damage14:
			if(infractionItem6.isChecked()) {
				infractionItem6.setCheck(false);
				infractionList.remove("疑似偷车");
			} else {
				infractionItem6.setCheck(true);
				infractionList.add("疑似偷车");
			}
			break;
		default:
			break;
		}
		updateSubmitState();
	}

	/**
	 * After each change, shows the current length against 140; for example, 25 characters shows
	 * "25 / 140". Then it re-evaluates submit. The watcher only displays the limit; it does not
	 * cut the text.
	 */
	class DescriptionLengthWatcher implements TextWatcher {
		private final int maxLength = 140;
		private CharSequence lastText;

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			lastText = s;
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			countText.setText(s.length() + " / " + maxLength);
		}

		public void afterTextChanged(Editable s) {
			updateSubmitState();
		}
	}
	
	/**
	 * Shows the clear button while the car number is non-empty. Tapping the clear button sets the
	 * text to "", which runs this watcher again and hides the button.
	 */
	class ClearButtonWatcher implements TextWatcher {
		private final int maxLength = 6;
		private CharSequence lastText;

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			lastText = s;
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(s.length() != 0)
				clearCarNumberButton.setVisibility(View.VISIBLE);
			else
				clearCarNumberButton.setVisibility(View.GONE);
		}

		public void afterTextChanged(Editable s) {
			
		}
		
	}

	/**
	 * Enabled exactly when hasInput returns true; calling it also refreshes the fields that
	 * hasInput fills.
	 */
	private void updateSubmitState() {
		if(!hasInput()) 
			submitButton.setEnabled(false);
		else 
			submitButton.setEnabled(true);
	}

	/**
	 * Has side effects: it copies the current text of both edits and rebuilds the three joined
	 * strings. It returns true when any of damageText, faultText, infractionText, description or
	 * imageUrl is non-blank; carNumber is read but not tested.
	 */
	private boolean hasInput() {
		carNumber = carNumberEdit.getText().toString();
		description = descriptionEdit.getText().toString();
		// Strip the surrounding brackets from each list's string form
        damageText = damageList.toString().substring(1, damageList.toString().length() - 1);
        faultText = faultList.toString().substring(1, faultList.toString().length() - 1);
        infractionText = infractionList.toString().substring(1, infractionList.toString().length() - 1);
		return !StringUtil.isBlank(damageText) || !StringUtil.isBlank(faultText) || !StringUtil.isBlank(infractionText) || !StringUtil.isBlank(description) || !StringUtil.isBlank(imageUrl);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		updateSubmitState();
		switch (v.getId()) {
		case R.id.mEditTextMsg:
			if (hasFocus) {
				findViewById(R.id.feedback_line1).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.feedback_line1).setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	public void onResult(Object... params) {
		super.onResult(params);
		
		// A response that arrives after finish() is dropped, so no toast or view update reaches a
		// closing screen.
		if (isFinishing()) {
			return;
		}
		
		String response = (String) params[0];
		
		Logger.debug(TAG, "result=" + response);
		
		if (response == null) {
			// If no message is supplied, the generic network-failure text is shown instead.
			String msg = (String) params[2];
			if (StringUtil.isBlank(msg)) {
				msg = getString(R.string.str_net_request_fail);
			}
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			return;
		}

		// An expired session closes this screen without parsing the body.
		if (ActivityHelper.isSessionExpired(this, response)) {
			finish();
			return;
		}

		JSONObject json = JSON.parseObject(response);

		// The tag is parsed from its string form, so both Integer and String tags are accepted.
		switch (Integer.parseInt(params[1].toString())) {
		case 10062:
		case 10067:
			// A response without a success key is ignored without any message.
			if (!json.containsKey("success")) {
				return;
			}
			
			if (json.getBoolean("success")) {
				if (json.containsKey("result")) {
					// result holds JSON as a string, so it is parsed a second time to read imgUrl.
					JSONObject result = JSON.parseObject(json.getString("result"));
					imageUrl = result.getString("imgUrl");
					
					// imageUrl is set before updateSubmitState so that the new photo counts as
					// input. A success response without result leaves the thumbnail and imageUrl
					// unchanged.
					showPhotoPreview();

					updateSubmitState();
				}
			} else {
				showError(json);
			}
			break;
		case 10064:
			if (!json.containsKey("success")) {
				return;
			}
			
			if (json.getBoolean("success")) {
				// The screen closes only on success with a result; success without a result keeps
				// the screen open and shows nothing.
				if (json != null && json.containsKey("result")) {
					ToastUtils.showShort(context, "上传成功");
					finish();
				}
			} else {
				showError(json);
			}
			
			break;
		default:
			break;
		}
	}
	
}

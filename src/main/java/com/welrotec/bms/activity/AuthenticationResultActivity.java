/*
 * Shows the signed-in user's verification result: name, user type, campus or ID number, deposit, a
 * status image picked from the certification value, and the verification photo. initData fills the
 * views from the user held by userManager; the photo is read from a local file when its URL
 * matches the one stored under authentication_pic_url, otherwise it is downloaded under request id
 * 10025. onResult takes that download and stores the bitmap at the path kept under
 * authentication_pic_local_file_path, so a later visit can load it from disk. The bottom button
 * either closes the screen or opens AuthenticationActivity, based on the same certification value.
 */
package com.welrotec.bms.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrotec.bms.R;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.model.User;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.BitmapUtil;
import com.welrotec.bms.util.FileUtil;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;

import java.io.File;
import java.io.IOException;

public class AuthenticationResultActivity extends BaseActivity implements
		OnClickListener {
	public static final String TAG = AuthenticationResultActivity.class
			.getSimpleName();
	private TextView realNameText;
	private TextView identityText;
	private TextView campusText;
	private TextView certificateIdText;
	private TextView depositText;
	private LinearLayout campusPart;
	private LinearLayout certificateIdPart;
	private ImageView userImage;
	private ImageView statusImage;
	private Button bottomButton;
	private User user;
	/**
	 * Copied from user.certification in initData; onClick reads it so the button's action matches
	 * the label chosen there.
	 */
	private int certification;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authentication_result);
		init();
	}

	@Override
	protected void initViews() {
		super.initViews();
		bottomButton = (Button) findViewById(R.id.authentication_result_bottom_btn);
		bottomButton.setOnClickListener(this);
		findViewById(R.id.authentication_result_top_back_btn)
				.setOnClickListener(this);
		realNameText = (TextView) findViewById(R.id.authentication_result_realname);
		identityText = (TextView) findViewById(R.id.authentication_result_identity);
		campusText = (TextView) findViewById(R.id.authentication_result_campus);
		userImage = (ImageView) findViewById(R.id.authentication_user_image);
		statusImage = (ImageView) findViewById(R.id.authentication_status_image);
		campusPart = (LinearLayout) findViewById(R.id.authentication_result_campus_part);
		certificateIdPart = (LinearLayout) findViewById(R.id.authentication_result_certificate_of_identification_id_part);
		certificateIdText = (TextView) findViewById(R.id.authentication_result_certificate_of_identification_id);
		depositText = (TextView) findViewById(R.id.authentication_info_deposit_money);
	}

	@Override
	protected void initData() {
		super.initData();
		user = userManager.getUser();
		certification = user.certification;
		// A deposit that parses to zero, such as "0.00", is rewritten as "0" and saved back, so
		// the label shows 0 rather than the raw text.
		if (Float.parseFloat(user.deposit) == 0) {
			user.deposit = "0";
			userManager.saveUser(user);
		}
		String depositMoneyText = String.format(
				context.getString(R.string.str_deposit_money), user.deposit);
		SpannableString ss = new SpannableString(depositMoneyText);
		float small = getResources().getDimension(R.dimen.font_size_7);
		float large = getResources().getDimension(R.dimen.font_size_13);
		// The first character is sized with font_size_7 and every later one with font_size_13; for
		// a six-character text, index 0 is small and indices 1 to 5 are large.
		ss.setSpan(new AbsoluteSizeSpan((int) small), 0, 1,
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		ss.setSpan(new AbsoluteSizeSpan((int) large), 1, ss.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		depositText.setText(ss);
		// 3 shows the pass image, 2 the auditing image, and any other value the failure image with
		// the re-apply label.
		if (certification == 3) {
			statusImage.setImageResource(R.drawable.credit_img_pass_normal);
			bottomButton.setText(getString(R.string.str_btn_back));
		} else if (certification == 2) {
			statusImage
					.setImageResource(R.drawable.credit_img_auditing_normal);
			bottomButton.setText(getString(R.string.str_btn_back));
		} else {
			statusImage.setImageResource(R.drawable.credit_img_failure_normal);
			bottomButton
					.setText(getString(R.string.str_authentication_result_reApplyAuthentication));
		}
		realNameText.setText(user.name);
		identityText.setText(user.user_type_name);
		campusText.setText(user.school_name);
		Logger.debug(TAG, "user.img=" + user.img);
		if (!StringUtil.isBlank(user.img)) {
			// The disk copy is tried only when the stored URL is non-empty and equals the current
			// one; otherwise the else branch records the new URL and downloads.
			if (user.img.equals(userManager.getString("authentication_pic_url"))
					&& !TextUtils.isEmpty(userManager
							.getString("authentication_pic_url"))) {
				File file = new File(
						userManager
								.getString("authentication_pic_local_file_path"));
				try {
					// An empty or absent file falls back to a new download, whose reply reaches
					// onResult and replaces the file.
					if (FileUtil.hasContent(file))
						userImage.setImageBitmap(BitmapUtil.loadBitmap(file));
					else
						ApiClient.loadImage(this, 10025, user.img, userImage,
								resultCallback, true, true);
				} catch (IOException e) {
					// On IOException the image view keeps what it had and no download is started.
					e.printStackTrace();
				}
			} else {
				// The URL is recorded before the download finishes. The bitmap itself is written
				// to disk later in onResult under code 10025.
				userManager.putString("authentication_pic_url", user.img);
				ApiClient.loadImage(this, 10025, user.img, userImage,
						resultCallback, true, true);
			}
		}
		// For the user type equal to str_select_user_type_no_campus, the photo and campus rows are
		// hidden and the ID row shows id_no instead.
		if (user.user_type_name.equals(getString(R.string.str_select_user_type_no_campus))) {
			userImage.setVisibility(View.GONE);
			campusPart.setVisibility(View.GONE);
			certificateIdPart.setVisibility(View.VISIBLE);
			certificateIdText.setText(user.id_no);
		} else {
			campusPart.setVisibility(View.VISIBLE);
			certificateIdPart.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Taps inside the isFastClick window are dropped, so one burst cannot open
		// AuthenticationActivity twice.
		if (isFastClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.authentication_result_top_back_btn:
			finish();
			break;
		case R.id.authentication_result_bottom_btn:
			// Every value other than 2 and 3 shows the re-apply label, so it opens the
			// re-application screen.
			if (certification == 3 || certification == 2) {
				finish();
			} else {
				startActivity(new Intent(AuthenticationResultActivity.this,
						AuthenticationActivity.class));
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResult(Object... values) {
		super.onResult(values);
		// A download can finish while the screen is closing; such results are ignored and nothing
		// is written.
		if (isFinishing()) {
			return;
		}
		// Only bitmap results are handled here; values[1] carries the request id given to
		// ApiClient.loadImage.
		if (values[0] != null && values[0] instanceof Bitmap) {
			int requestId = Integer.parseInt(values[1].toString());
			switch (requestId) {
			case 10025:
				// The path is set to AppConstants.authPicPath the first time and kept afterwards,
				// so initData looks under the same key.
				if (TextUtils.isEmpty(userManager
						.getString("authentication_pic_local_file_path")))
					userManager.putString(
							"authentication_pic_local_file_path",
							AppConstants.authPicPath);
				File file = new File(
						userManager
								.getString("authentication_pic_local_file_path"));
				// An existing file is deleted before saveBitmap is called; a missing one is
				// created first, and a failure to create it is only printed.
				if (file.exists()) {
					file.delete();
				} else {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				BitmapUtil.saveBitmap((Bitmap) values[0], file);
				break;
			default:
				break;
			}
		}
	}
}

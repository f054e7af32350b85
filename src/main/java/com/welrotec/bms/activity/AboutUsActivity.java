package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.model.User;
import com.welrotec.bms.model.VersionInfo;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.net.ResultHandler;
import com.welrotec.bms.util.AppUtil;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.NetworkUtils;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.CommonDialog;
import com.welrotec.bms.widget.CommonDialog.ConfirmCallback;
import com.welrotec.bms.widget.ToastUtils;

import java.io.File;

/**
 * 关于我们.
 * 
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, ResultHandler {

	private static final String TAG = AboutUsActivity.class.getSimpleName();
	private TextView copyrightView = null;
	private TextView versionNameView;

	/**
	 * Any showing progress dialog is dismissed first so the confirmation is not stacked over it.
	 * On confirm, logout is sent only when a user is stored, with request id 10019, and its reply
	 * is handled in onResult.
	 */
	private void showLogoutDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		String message = getString(R.string.str_dialog_prompt_need_confirm_logout);
		String confirmLabel = getString(R.string.str_dialog_btn_comfirm_logout);
		String cancelLabel = getString(R.string.str_dialog_btn_cancel);
		final CommonDialog dialog = new CommonDialog(this, message, confirmLabel, cancelLabel, 60, 5);
		dialog.show();
		dialog.setConfirmCallback(new ConfirmCallback() {

			@Override
			public void onConfirm() {
				dialog.dismiss();
				User user = userManager.getUser();
				if (user != null) {
					ApiClient.logout(context, 10019, user.id, progressDialog);
				}
			}

			@Override
			public void onCancel() {
				dialog.dismiss();
			}

		});
	}

	private void showNoUpdatePrompt() {
		String message = getString(R.string.str_about_us_item_no_version_update_prompt);
		ToastUtils.showLongCentered(context, message, true);
	}

	private void showUpdateDialog() {
		String message = getString(R.string.str_dialog_update_optional_prompt);
		String confirmLabel = getString(R.string.str_dialog_update_optional_btn_update);
		String cancelLabel = getString(R.string.str_dialog_update_optional_btn_cancel);
		// The callback is set before show(), so a tap can never arrive before the dialog knows
		// what to do. Confirming downloads the APK only over Wi-Fi and otherwise shows the
		// non-Wi-Fi prompt instead.
		final CommonDialog dialog = new CommonDialog(this, message, confirmLabel, cancelLabel, 60);
		dialog.setConfirmCallback(new ConfirmCallback() {

			@Override
			public void onConfirm() {
				dialog.dismiss();
				if (ActivityHelper.isWifiConnected(context)) {
					downloadApk();
				} else {
					showNonWifiPrompt();
				}
			}

			@Override
			public void onCancel() {
				dialog.dismiss();
			}

		});
		dialog.show();
	}

	/**
	 * Sends the version request with id 10021; the reply is parsed in the 10021 branch of
	 * onResult.
	 */
	private void checkVersion() {
		ApiClient.checkVersion(this, 10021, progressDialog, false);
	}

	@Override
	public void onResult(Object... params) {
		// Replies that arrive once the activity has begun finishing are dropped, so no dialog or
		// toast is raised on a closing window.
		if (isFinishing()) {
			return;
		}
		// A File result means a download ended; for id 10022 the APK is installed from the fixed
		// path under AppConstants.isrBmsDir, not from the returned File.
		if (params[0] != null && params[0] instanceof File) {
			int id = Integer.parseInt(params[1].toString()); // request id
			switch (id) {
			case 10022:
				String apkPath = AppConstants.isrBmsDir + File.separator + "isr_bms.apk";
				ActivityHelper.installApk(apkPath, this);
				break;
			default:
				break;
			}
		} else if (params[0] == null || params[0] instanceof String) {
			// A null result while the network is off shows a toast and calls handleNoNetwork two
			// seconds later. A null result with the network up falls through to the failed-request
			// branch, which uses the message in params[2] or a default text.
			if (params[0] == null && !NetworkUtils.isNetworkAvailable(this)) {
				String content = getString(R.string.str_network_closed);
				ToastUtils.showLongCentered(this, content, false);
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						handleNoNetwork();
					}
				}, 2000);
			} else {
				String result = (String) params[0];
				Logger.info(TAG, "result=" + result);
				if (result == null) { // request failed
					String message = (String) params[2];
					if (StringUtil.isBlank(message)) {
						message = getString(R.string.str_net_request_fail);
					}
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				} else {
					// An expired session finishes this screen before any JSON is parsed.
					if (ActivityHelper.isSessionExpired(this, result)) {
						finish();
						return;
					}
					JSONObject json = JSON.parseObject(result);
					if (json != null) {
						int id = Integer.parseInt(params[1].toString()); // request id
						switch (id) {
						case 10021:
							if (json.containsKey("success")) {
								boolean success = json.getBoolean("success");
								if (success) {
									if (json.containsKey("result")) {
										versionInfo = JSONObject.parseObject(json.getString("result"), VersionInfo.class);
										// An update is offered only when the server versionCode is
										// greater than the installed one. Then upgrade 2 or higher
										// shows the update dialog, 1 shows the no-update toast,
										// and 0 or below shows nothing. Example: installed 5,
										// server 6 with upgrade 1 gives the toast; server 5 also
										// gives the toast.
										if (versionInfo.versionCode > AppUtil.getVersionCode(this)) {
											versionUrl = versionInfo.versionUrl; // 记录下载地址
											if (versionInfo.upgrade >= 2) {
												showUpdateDialog(); // 可选或强制更新
											} else if (versionInfo.upgrade == 1) {
												showNoUpdatePrompt(); // 不更新
											}
										} else {
											showNoUpdatePrompt(); // 不更新
										}
									}
								} else { // fail to get version info
									showError(json, getString(R.string.str_prompt_auto_login_fail));
								}
							} else {
								// A reply without a success key is treated as no update available.
								showNoUpdatePrompt();
							}
							break;
						case 10019: // 退出登录
							// On success the stored user info is removed, the login screen is
							// started, and any live MapViewActivity is finished together with this
							// one, so pressing back does not return to signed-in screens.
							if (json.getBooleanValue("success")) {
								userManager.remove("userInfo");
								startActivity(new Intent(this, LoginActivity.class));
								if (MapViewActivity.activeInstance != null) {
									MapViewActivity.activeInstance.finish();
								}
								finish();
							} else {
								showError(json);
							}
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		copyrightView = (TextView) findViewById(R.id.about_us_copyright);
		findViewById(R.id.about_us_protocol).setOnClickListener(this);
		findViewById(R.id.about_us_isr).setOnClickListener(this);
		findViewById(R.id.about_us_version_update).setOnClickListener(this);
		// The touch listener only mirrors the press state onto the version name text; the click
		// itself still goes to onClick.
		findViewById(R.id.about_us_version_update).setOnTouchListener(this);
		versionNameView = (TextView) findViewById(R.id.about_us_textView_version_name);
	}

	@Override
	protected void loadData() {
		super.loadData();
		String showContent = getString(R.string.str_about_us_copyright);
		copyrightView.setText(Html.fromHtml(showContent));
		versionNameView.setText(getString(R.string.str_version) + AppUtil.getVersionName(this));
		// With no stored user the logout row is hidden and gets no click listener at all.
		if (userManager.getUser() == null) {
			findViewById(R.id.about_us_logout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.about_us_logout).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// isFastClick drops rapid repeat taps so requests and screens are not started twice.
		if (!isFastClick()) {
			switch (v.getId()) {
			case R.id.about_us_back_btn:
				finish();
				break;
			case R.id.about_us_version_update:
				checkVersion();
				break;
			case R.id.about_us_protocol:
				startActivity(new Intent(this, ProtocolActivity.class)
						.putExtra("type", "protocol"));
				break;
			case R.id.about_us_isr:
				startActivity(new Intent(this, ProtocolActivity.class)
						.putExtra("type", "about"));
				break;
			case R.id.about_us_logout:
				showLogoutDialog();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before init so the views that are looked up by id already exist.
		setContentView(R.layout.activity_about_us);

		init();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.about_us_version_update) {
			TextView textView = (TextView) findViewById(R.id.about_us_textView_version_name);
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				textView.setPressed(true);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				textView.setPressed(false);
			}
		}
		// Returning false leaves the event unconsumed, so the row's click still reaches onClick.
		return false;
	}
}

/*
 * Settings screen that shows the bound lock's serial and battery, a message on/off switch kept
 * under msg_status, and entry points for binding, unbinding and logout. Unbinding and logout each
 * show a CommonDialog whose confirm listener receives this activity. Server replies come back to
 * onResult, which handles request code 10011 for unbinding and 10019 for logout.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.model.Bike;
import com.welrotec.bms.widget.ToastUtils;
import com.welrotec.bms.widget.CommonDialog;

public class SettingActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = SettingActivity.class.getSimpleName();
	private ImageView backButton = null;
	private TextView lockSerialText = null, lockBatteryText= null;
	private ImageView msgSwitchButton;
	private ImageButton removeBindButton = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		init();
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		
		backButton = (ImageView) findViewById(R.id.setting_back_btn);
		backButton.setOnClickListener(this);
		
		removeBindButton = (ImageButton) findViewById(R.id.setting_btn_removeBind_lock);
		removeBindButton.setOnClickListener(this);
		lockSerialText = (TextView) findViewById(R.id.my_lock_serial_tv);
		lockBatteryText = (TextView) findViewById(R.id.my_lock_battery_tv);
		
		msgSwitchButton = (ImageView) findViewById(R.id.msg_switchButton);
		msgSwitchButton.setOnClickListener(this);
		findViewById(R.id.setting_btn_check_update).setOnClickListener(this);
		findViewById(R.id.setting_btn_about_us).setOnClickListener(this);
		
		findViewById(R.id.setting_btn_logout).setOnClickListener(this);
		
	}

	@Override
	protected void initData() {
		super.initData();
		Bike bike = userManager.getBike();
		if(bike!=null){
			lockBatteryText.setText(String.valueOf(bike.battery));
			lockSerialText.setText(String.valueOf(bike.ble_serial));
		}else{
			findViewById(R.id.setting_mylock_content).setVisibility(View.GONE);
			findViewById(R.id.item_mylock).setOnClickListener(this);
			findViewById(R.id.setting_mylock_tv).setOnClickListener(this);
			
			TextView lockprompt = (TextView) findViewById(R.id.setting_mylock_tv_prompt);
			lockprompt.setVisibility(View.VISIBLE);
			lockprompt.setOnClickListener(this);
		}
		// msg_status counts as true when it was never stored, so the closed icon appears only
		// after the user has switched messages off.
		if(!userManager.getBoolean("msg_status",true)){
			msgSwitchButton.setImageResource(R.drawable.bg_btn_msg_close);
		}
	}
	@Override
	public void onClick(View v) {
		// Clicks that isFastClick rejects are dropped before any case runs.
		if (isFastClick()) {
			return;
		}
		switch (v.getId()) {
		
		case R.id.setting_back_btn://返回
			finish();
			break;
			
		case R.id.msg_switchButton:
			// Reads with the same default true, so the first tap on a fresh install stores false
			// and shows the closed icon.
			boolean enableMsg = !userManager.getBoolean("msg_status",true);
			userManager.put("msg_status",Boolean.valueOf(enableMsg));
			
			if(!enableMsg){
				msgSwitchButton.setImageResource(R.drawable.bg_btn_msg_close);
			}else{
				msgSwitchButton.setImageResource(R.drawable.bg_btn_msg_open);
			}
			break;
		// These three views get this listener only when no bike is stored, so with a bike they
		// never reach this case.
		case R.id.item_mylock:
		case R.id.setting_mylock_tv:
		case R.id.setting_mylock_tv_prompt:
			startActivity(new Intent(this, BindBikeLockActivity.class));
			break;
		case R.id.setting_btn_removeBind_lock: //解绑
			showRemoveBindDialog();
			break;
		case R.id.setting_btn_logout: //退出登录
			showLogoutDialog();
			break;
		default:
			break;
		}
		
	}

	private void showRemoveBindDialog(){
			String message = getString(R.string.str_dialog_prompt_confirm_removeBind_lock);
			String confirmLabel = getString(R.string.str_dialog_btn_confirm_removeBind);
			String cancelLabel = getString(R.string.str_dialog_btn_cancel);
		
			final CommonDialog removeBindDialog = new CommonDialog(this,message,confirmLabel,cancelLabel,60);
			removeBindDialog.show();
			removeBindDialog.setConfirmCallback(new RemoveBindListener(this, removeBindDialog));
	}
	
	private void showLogoutDialog(){
		String message = getString(R.string.str_dialog_prompt_need_confirm_logout);
		String confirmLabel = getString(R.string.str_dialog_btn_comfirm_logout);
		String cancelLabel = getString(R.string.str_dialog_btn_cancel);
		final CommonDialog logoutDialog = new CommonDialog(this,message,confirmLabel,cancelLabel,60);
		logoutDialog.show();
		logoutDialog.setConfirmCallback(new LogoutListener(this, logoutDialog));
	}
	
	@Override
	public void onResult(Object... params) {
		// Replies that arrive after the screen has begun finishing are ignored.
		if (isFinishing()) {
			return;
		}
		
		String result = (String) params[0];
		Logger.debug(TAG, "result=" + result);
		// A null result means the request failed; params[2] gives the message, with a general
		// network-failure text when it is empty.
		if (result == null) {
			String tips = ((String) params[2]);
			Toast.makeText(this, StringUtil.isEmpty(tips) ? getString(R.string.str_net_request_fail) : tips, Toast.LENGTH_SHORT).show();
		}else if (ActivityHelper.isSessionExpired(this, result)) {
			finish();
		} else {
			JSONObject json = JSON.parseObject(result);
			switch (Integer.parseInt(params[1].toString())) {
			case 10019: //退出登录
				// A reply without a "success" key does nothing in either case.
				if (json.containsKey("success")) {
					if (json.getBoolean("success")) {
						// Logout removes the stored user and finishes both this screen and the map
						// screen when one is open (Settings can be started without it).
						userManager.remove("userInfo");
						Intent in = new Intent(SettingActivity.this,LoginActivity.class);
						startActivity(in);
						finish();
						if (MapViewActivity.activeInstance != null) {
							MapViewActivity.activeInstance.finish();
						}
						
					} else {
						showError(json);
					}
				}
				break;

			case 10011: //解绑
				
				if (json.containsKey("success")) {
					if (json.getBoolean("success")) {
						//解绑成功
						userManager.remove("bike");
						// After the stored bike is removed, ActivityHelper is asked to refresh the
						// map screen, which is passed as MapViewActivity.activeInstance.
						ActivityHelper.refreshMapView(MapViewActivity.activeInstance);
						ToastUtils.showLongCentered(this,getString(R.string.str_toast_removeBind_success),true);
						finish();
					} else {
						showError(json);
					}
				}
				break;
			default:
				break;
			}
		}

	}
}

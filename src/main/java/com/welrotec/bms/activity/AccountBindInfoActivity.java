/*
 * Shows the lock device number and a coloured prompt built around the bound phone number. loadData
 * starts LoadDeviceInfoTask with an empty argument array. In the background the task reads
 * device_id and phone_number from preferences into the activity's fields and returns the device
 * id. onPostExecute then runs on the UI thread and fills the views only if the returned id matches
 * the stored field.
 */
package com.welrotec.bms.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welrotec.bms.R;
import com.welrotec.bms.util.PreferenceHelper;

/**
 * 绑定锁信息页面展示
 */
public class AccountBindInfoActivity extends BaseActivity implements View.OnClickListener {

	private TextView lockDeviceNumberView = null;
	private String deviceId;
	private String phoneNumber;
	private TextView promptView = null;
	private Button bindBackButton = null;

	private class LoadDeviceInfoTask extends AsyncTask {
		/**
		 * Preferences are read only when no query strings are passed, which is how loadData calls
		 * it; with arguments it just returns whatever deviceId already holds.
		 */
		protected String loadDeviceInfo(String... query) {
			if (query.length == 0) {
				deviceId = PreferenceHelper.getPreference(context, "device_id");
				phoneNumber = PreferenceHelper.getPreference(context, "phone_number");
			}
			return deviceId;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Object result) {
			applyResult((String) result);
		}

		protected void applyResult(String deviceId) {
			// A null device id, as when nothing is stored, leaves both the number and the prompt
			// blank.
			if (deviceId != null && deviceId.equals(AccountBindInfoActivity.this.deviceId)) {
				lockDeviceNumberView.setText(AccountBindInfoActivity.this.deviceId);
				showBindInfo();
			}
		}

		@Override
		protected Object doInBackground(Object[] query) {
			return loadDeviceInfo((String[]) query);
		}
	}

	/**
	 * The prompt is the format string filled with phoneNumber. Part 1 is coloured dark grey only
	 * if the prompt starts with it, and the text from part 2 to the end is also dark grey. The
	 * range between the end of part 1 and the start of part 2 gets the title colour. Example: part
	 * 1 of length 5 and part 2 found at 16 colour characters 5 to 15.
	 */
	private void showBindInfo() {
		String promptPart1 = getResources().getString(R.string.str_prompt_bind_info_1);
		String promptPart2 = getResources().getString(R.string.str_prompt_bind_info_2);
		String bindPromptStr = String.format(getResources().getString(R.string.str_prompt_bind_info), phoneNumber);
		SpannableStringBuilder bindPromptStrBuilder = new SpannableStringBuilder(bindPromptStr);
		ForegroundColorSpan blackSpan = new ForegroundColorSpan(getResources().getColor(R.color.color_dark_grey));
		ForegroundColorSpan linkSpan = new ForegroundColorSpan(getResources().getColor(R.color.color_title_bg));
		if (bindPromptStr.indexOf(promptPart1) == 0) {
			bindPromptStrBuilder.setSpan(blackSpan, 0, promptPart1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		int part2Index = bindPromptStr.indexOf(promptPart2);
		if (part2Index > 0) {
			// A new span with the same colour is used because setting blackSpan again would move
			// it off the part 1 range.
			bindPromptStrBuilder.setSpan(new ForegroundColorSpan(blackSpan.getForegroundColor()), part2Index, bindPromptStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}

		bindPromptStrBuilder.setSpan(linkSpan, promptPart1.length(), part2Index, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		promptView.setText(bindPromptStrBuilder);
	}

	@Override
	protected void initViews() {
		lockDeviceNumberView = (TextView) findViewById(R.id.account_lock_device_number_part);
		bindBackButton = (Button) findViewById(R.id.btn_bind_info_back);
		bindBackButton.setOnClickListener(this);
		promptView = (TextView) findViewById(R.id.account_bind_prompt_str_part);
	}

	@Override
	protected void loadData() {
		LoadDeviceInfoTask task = new LoadDeviceInfoTask();
		task.execute(new String[0]);
	}

	@Override
	public void onClick(View v) {
		if (!isFastClick()) {
			switch (v.getId()) {
			case R.id.btn_bind_info_back:
				finish();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_info);
		init();
	}

}

/*
 * Shows the bill for a finished ride, taken from the PaymentInfo intent extra, and lets the user
 * pay it, comment on it or share it. initData picks one of two layouts: for clickItemStatus 3 or 4
 * it shows the paid details (method, time, trade number); any other value shows the pay-type
 * selector, the pay button and a prompt dialog. The pay button either closes a zero-cost trip with
 * request 10049 or asks the server for an Alipay order (10034) or WeChat prepay data (10054).
 * onResult sorts every server reply by the request code in params[1]. Alipay data goes to a
 * background thread, WeChat data becomes a PayReq, and a closed free trip opens the result dialog.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

import com.welrotec.bms.R;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.DisplayUtil;
import com.welrotec.bms.util.BitmapUtil;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.model.PaymentInfo;
import com.welrotec.bms.model.User;
import com.welrotec.bms.widget.EditTextLinearLayout;
import com.welrotec.bms.widget.ToastUtils;
import com.welrotec.bms.widget.CommonDialog;
import com.welrotec.bms.wxapi.WXPayEntryActivity;
import com.baidu.location.BDLocation;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;

/**
 * 骑行结束缴费的界面
 */
public class PaymentActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Public and static; in this class it is set only in startWeChatPay, so it stays null until a
	 * WeChat payment has been started.
	 */
	public static PaymentActivity instance = null;
	private static final String TAG = PaymentActivity.class.getSimpleName();
	/**
	 * Read from the intent in onCreate; when it is null, initData fills nothing and the screen
	 * keeps its layout defaults.
	 */
	private PaymentInfo paymentInfo = null;
	private TextView schoolAreaText, bikeSerialText, startTimeText,startNameText, endTimeText,endNameText, totalMoneyText;
	private TextView timeConsumingText;
	private EditTextLinearLayout commentEditLayout;
	private ScrollView scrollView;

	private EditText commentEditText;
	private ImageView shareImage;
	private LinearLayout payTypeLayout;
	private LinearLayout payResultInfo;
	private TextView payTypeText,payTimeText,tradeNoText;
	
	private TextView addCommentButton,commentLabel;
	private LinearLayout commentInputPart;
	private TextView commentText;

	private Button commentSubmitButton,payButton;
	private User user;
	// 返回时是否打开地图页面
	private boolean gotoMapView = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShareSDK.initSDK(context); // 分享

		setContentView(R.layout.activity_payment);
		paymentInfo = (PaymentInfo) getIntent().getSerializableExtra("paymentInfo");
		clickItemStatus = getIntent().getIntExtra("clickItemStatus", 0);
		gotoMapView = getIntent().getBooleanExtra("gotoMapView",false);

		init();
	}
	@Override
	protected void initViews() {
		super.initViews();

		(findViewById(R.id.payment_back_btn)).setOnClickListener(this);
		schoolAreaText = (TextView) findViewById(R.id.payment_school_area_name);
		bikeSerialText = (TextView) findViewById(R.id.payment_bike_serial);
		startTimeText = (TextView) findViewById(R.id.payment_trip_start_time);
		startNameText = (TextView)findViewById(R.id.payment_start_name);
		endTimeText = (TextView) findViewById(R.id.payment_trip_end_time);
		endNameText = (TextView)findViewById(R.id.payment_end_name);
		totalMoneyText = (TextView) findViewById(R.id.payment_tatal_money);
		timeConsumingText = (TextView) findViewById(R.id.payment_time_consuming);
		
		commentText = (TextView) findViewById(R.id.payment_comment_textview);
		scrollView = (ScrollView) findViewById(R.id.payment_scrollview);
		commentEditText = (EditText) findViewById(R.id.payment_comment_editText);
		commentEditLayout = (EditTextLinearLayout) findViewById(R.id.payment_comment_editText_layout);
		commentEditLayout.setEditText(commentEditText);
		commentEditLayout.setParentScrollview(scrollView);
		
		payResultInfo = (LinearLayout) findViewById(R.id.pay_result_info);
		payTypeText = (TextView) findViewById(R.id.payment_pay_type_tv);
		payTimeText = (TextView) findViewById(R.id.payment_pay_time_tv);
		tradeNoText = (TextView) findViewById(R.id.payment_pay_trade_no_tv);
		payButton = (Button) findViewById(R.id.payment_pay_btn);
		payButton.setOnClickListener(this);
		
		commentInputPart = (LinearLayout) findViewById(R.id.payment_comment_input_part);
		commentLabel = (TextView) findViewById(R.id.payment_comment_label);
		shareImage = (ImageView) findViewById(R.id.btn_tirp_share);
		shareImage.setOnClickListener(this);
		payTypeLayout = (LinearLayout) findViewById(R.id.payment_view_payType);
		payTypeLayout.setOnClickListener(this);
		
		addCommentButton = (TextView) findViewById(R.id.payment_add_comment_btn);
		addCommentButton.setOnClickListener(this);
		commentSubmitButton = (Button)findViewById(R.id.comment_submit_btn);
		commentSubmitButton.setOnClickListener(this);
	}
	/**
	 * Only 3 and 4 select the paid layout; 0, the default when the extra is missing, and any other
	 * value select the unpaid one.
	 */
	private int clickItemStatus;
	@Override
	protected void initData() {
		super.initData();
		user = userManager.getUser();
		if (paymentInfo != null) {
			schoolAreaText.setText(paymentInfo.school_name);
			bikeSerialText.setText(paymentInfo.ble_name);
			// Slashes in the stored times become dots for display only; showPaymentResult still
			// parses the original slashed end_time.
			String starTimeTx = paymentInfo.start_time.replace("/", ".");
			String endTimeTx = paymentInfo.end_time.replace("/", ".");
			startTimeText.setText(starTimeTx);
			startNameText.setText(paymentInfo.start_site_name);
			endTimeText.setText(endTimeTx);
			endNameText.setText(paymentInfo.end_site_name);
			shareImage.setVisibility(View.VISIBLE);
			payTypeLayout.setVisibility(View.VISIBLE);
			String money = String.format(context.getString(R.string.str_payment_money), paymentInfo.allpay);
			SpannableString moneySpannable = new SpannableString(money);
			// The amount takes 32dp and the last character (the unit) takes 14dp.
			moneySpannable.setSpan(new AbsoluteSizeSpan((int) (32 * DisplayUtil.density)), 0, moneySpannable.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			moneySpannable.setSpan(new AbsoluteSizeSpan((int) (14 * DisplayUtil.density)), moneySpannable.length() - 1,
					moneySpannable.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

			totalMoneyText.setText(moneySpannable);
			// 不足一小时只显示分钟，否则显示小时和分钟
			String rental = getString(R.string.str_payment_time_consuming);
			String durationText;
			// Example: rental_time 135 gives hours 135/60 = 2 and minutes 135%60 = 15 in the hour
			// format; 45 stays below 60 and is shown as 45 in the minute-only format.
			if (paymentInfo.rental_time >= 60) {
				int hours = (int) paymentInfo.rental_time / 60;
				int minutes = (int) paymentInfo.rental_time % 60;
				durationText = String.format(getString(R.string.str_payment_time_consuming_hour), hours, minutes);
			} else {
				durationText = String.format(rental, (int) paymentInfo.rental_time);
			}

			timeConsumingText.setText(durationText);
			// Status 3 offers the add-comment button; status 4 hides it and shows the saved
			// remark, but only when the remark is non-empty.
			if (clickItemStatus == 4 || clickItemStatus == 3) {
				if(clickItemStatus == 3){
					addCommentButton.setVisibility(View.VISIBLE);
				}else{
					addCommentButton.setVisibility(View.GONE);
					if(!TextUtils.isEmpty(paymentInfo.remark)){
						findViewById(R.id.payment_comment_content_part).setVisibility(View.VISIBLE);
						commentText.setText(paymentInfo.remark);
					}
				}
				// 已经支付过
				payTypeLayout.setVisibility(View.GONE);
				payResultInfo.setVisibility(View.VISIBLE);
				payButton.setVisibility(View.GONE);
				payTypeText.setText(paymentInfo.pay_method);
				// The paid layout has no separate pay time, so end_time is shown in that field.
				payTimeText.setText(paymentInfo.end_time);
				tradeNoText.setText(paymentInfo.out_trade_no);
				
			} else {
				// 未支付
				addCommentButton.setVisibility(View.GONE);
				shareImage.setVisibility(View.GONE);
				updatePayChannels();
				payResultInfo.setVisibility(View.GONE);
				payButton.setOnClickListener(this);
				payButton.setVisibility(View.VISIBLE);
				// 显示支付提示
				showPaymentPrompt();
			}
			
			// The comment input starts hidden in both layouts and is opened only by the
			// add-comment button.
			commentInputPart.setVisibility(View.GONE);
		}

	}
	/**
	 * Shows the pay channel that matches payType, or hides every channel when nothing is owed.
	 */
	final void updatePayChannels(){
		// allpay is a string that is parsed here; zero or a negative amount hides the prompt and
		// both channel items.
		if(Float.parseFloat(paymentInfo.allpay) <= 0){
              findViewById(R.id.payment_pay_type_prompt).setVisibility(View.GONE);
		      findViewById(R.id.deposit_pay_alipay_item).setVisibility(View.GONE);
		      findViewById(R.id.deposit_pay_weixinPay_item).setVisibility(View.GONE);
		}else{
			payTypeLayout.setVisibility(View.VISIBLE);
			// A payType other than 1 or 2 leaves both items as the layout had them.
			if(payType == 1){//支付宝支付
				findViewById(R.id.deposit_pay_alipay_item).setVisibility(View.VISIBLE);
				findViewById(R.id.deposit_pay_weixinPay_item).setVisibility(View.GONE);
			}else if(payType == 2){//微信支付
				findViewById(R.id.deposit_pay_alipay_item).setVisibility(View.GONE);
				findViewById(R.id.deposit_pay_weixinPay_item).setVisibility(View.VISIBLE);;
			}
			
		}
	}
	
	// 分享
	public void showShareDialog(Context context, String platformToShare, boolean showContentEdit) {
		// With showContentEdit false, as onClick passes it, the share runs silently; a null
		// platform leaves the platform unset.
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
		oks.setSilent(!showContentEdit);
		if (platformToShare != null) {
			oks.setPlatform(platformToShare);
		}
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		oks.setDialogMode();
		oks.disableSSOWhenAuthorize();
		oks.setTitle(getString(R.string.str_share_title));
		// The title link and the share link both carry this trip's out_trade_no as paydocno.
		oks.setTitleUrl("https://api.campusbike.example/app/Share/Index?paydocno=" + paymentInfo.out_trade_no);
		oks.setText(getString(R.string.str_share_content));
		oks.setImageUrl("https://api.campusbike.example/app/Uploads/Others/180.png");
		oks.setUrl("https://api.campusbike.example/app/Share/Index?paydocno=" + paymentInfo.out_trade_no);
		oks.setComment("分享");// 我对此分享内容的评论
		oks.setSite(getString(R.string.str_share_site));
		oks.setSiteUrl("http://mob.com");
		oks.setVenueName(getString(R.string.str_share_site));
		oks.setVenueDescription(getString(R.string.str_share_des));
		// QQ, QZone and Sina Weibo are removed from the platforms offered.
		oks.addHiddenPlatform(QQ.NAME);
		oks.addHiddenPlatform(QZone.NAME);
		oks.addHiddenPlatform(SinaWeibo.NAME);
		oks.show(this);
	}

	private void showPaymentPrompt() {
		// A progress dialog still showing from an earlier request is closed first so it does not
		// cover the prompt.
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		String message = getString(R.string.str_payment_prompt);
		String leftBtnText = getString(R.string.str_watch_pwd_close);
		String rightBtnText = "";
		int textSize = 60;
		// The right button label is empty, so only the close label is given.
		final CommonDialog promptDialog = new CommonDialog(this, message, leftBtnText, rightBtnText,textSize);
		promptDialog.show();
		promptDialog.setConfirmCallback(new PaymentPromptListener(this, promptDialog));

	}

	// 选择支付方式弹窗
	private void showPayTypeDialog() {
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		// The current payType is passed in; PayTypeListener receives this activity and the dialog.
		final CommonDialog payTypeDialog = new CommonDialog(this, 2,this.payType, true);
		payTypeDialog.show();
		payTypeDialog.setPayCallback(new PayTypeListener(this, payTypeDialog));
	}

	// 1 支付宝支付，2 微信支付
	int payType = 1;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.payment_back_btn:// 返回btn
			// Back opens MapViewActivity only when the gotoMapView extra was true; the activity
			// finishes in either case.
			if(gotoMapView){
				Intent mapviewintent = new Intent(PaymentActivity.this, MapViewActivity.class);
				PaymentActivity.this.startActivity(mapviewintent);
			}
			finish();
			break;
		case R.id.btn_tirp_share:
			showShareDialog(this, null, false);
			break;
			
		case R.id.payment_add_comment_btn://添加评论
			// Swaps the add-comment button for the input area and its submit button.
			addCommentButton.setVisibility(View.GONE);
			commentInputPart.setVisibility(View.VISIBLE);
			commentSubmitButton.setVisibility(View.VISIBLE);
			break;
		case R.id.comment_submit_btn:
			String comment = commentEditText.getText().toString();
			// An empty comment is refused with a toast and no request is sent.
			if(TextUtils.isEmpty(comment)){
				ToastUtils.showLongCentered(this, getString(R.string.str_comment_not_empty), true);
				return;
			}
			// The text view gets the comment at once, but the part that holds it becomes visible
			// only when the 10044 reply succeeds.
			commentText.setText(comment);
			ApiClient.submitComment(this, 10044, userManager.getUser().id, paymentInfo.out_trade_no, comment, progressDialog);
			break;
		case R.id.payment_view_payType:// 支付方式
			showPayTypeDialog();
			break;
		case R.id.payment_pay_btn:// 确认付款
			// When nothing is owed (amount 0 or rental time 0), the trip is closed without Alipay
			// or WeChat. This needs MapViewActivity.activeInstance and a current location, sent as
			// "longitude,latitude".
			if(Float.parseFloat(paymentInfo.allpay) == 0 || paymentInfo.rental_time==0){
				// Started without the map screen, or before it has a fix, there is no position.
				if (MapViewActivity.activeInstance == null
						|| MapViewActivity.activeInstance.getCurrentLocation() == null) {
					ToastUtils.showShort(context, getString(R.string.str_no_location));
					return;
				}
				BDLocation location = MapViewActivity.activeInstance.getCurrentLocation();
				// Example: longitude 116.3 and latitude 39.9 give "116.3,39.9", longitude first.
				String currPosition = String.valueOf(location.getLongitude()) + "," + String.valueOf(location.getLatitude());
				// 无需付款时直接调用手动结束支付接口
				ApiClient.finishPayment(this, 10049, userManager.getUser().id, paymentInfo.ble_name,paymentInfo.out_trade_no, currPosition, "", "", progressDialog);
				return;
			}
			// The default payType 1 requests an Alipay order, whose reply is matched under 10034;
			// 2 requests WeChat prepay data, matched under 10054.
			if(payType == 1){
				ApiClient.requestAlipayOrder(context, 10034, paymentInfo.out_trade_no, paymentInfo.subject, paymentInfo.body,
						paymentInfo.allpay, 1, progressDialog);
			}else if(payType == 2){
				ApiClient.requestWeixinPrepay(context, 10054, paymentInfo.out_trade_no, paymentInfo.subject, paymentInfo.allpay, 1, progressDialog);;
			}
			break;
		default:
			break;
		}

	}

	// 显示支付结果
	public void showPaymentResult() {
		// Called after a successful 10049 reply; closes any open progress dialog before the result
		// dialog appears.
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		int hour = 0;
		// Example: rental_time 45 keeps hour 0 and minute 45; 135 becomes hour 2 and minute 15.
		int minute = (int) paymentInfo.rental_time;
		if (paymentInfo.rental_time >= 60) {
			hour = (int) paymentInfo.rental_time / 60;
			minute = (int) paymentInfo.rental_time % 60;
		}

		// Takes the first ten characters of end_time, turns the first slash into 年 and the second
		// into 月, then appends 日.
		String endDate = paymentInfo.end_time.substring(0, 10).replaceFirst("/", "年").replaceFirst("/", "月");
		endDate += "日";
		final CommonDialog resultDialog = new CommonDialog(context, paymentInfo.school_name, hour, minute, endDate, 3, user,userManager);

		resultDialog.show();
		resultDialog.setConfirmCallback(new PaymentResultListener(this, resultDialog));
		 
	}

	/**
	 * 支付宝支付业务
	 */

    private String payData;
	
	/**
	 * Each call starts a new thread that runs AlipayRunnable with this activity and the pay data
	 * from the 10034 reply.
	 */
	private void startPayThread(String payData){
		Runnable payRunnable = new AlipayRunnable(this, payData);
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new PaymentHandler(this);

	@Override
	public void onResult(Object... params) {

		// Replies that arrive after the activity has begun finishing are dropped, so no views or
		// dialogs are touched.
		if (isFinishing()) {
			return;
		}
		// A Bitmap with request code 10026 is saved as the head portrait; every other reply is
		// handled as a JSON string.
		if (params[0] instanceof Bitmap && Integer.parseInt(params[1].toString()) == 10026) {
			// The first time, the default path is stored under this key, so later reads return the
			// same file.
			String filePath = userManager.getString("user_head_portrait_pic_local_file_path");
			if (TextUtils.isEmpty(filePath)) {
				filePath = AppConstants.headPortraitPicPath;
				userManager.putString("user_head_portrait_pic_local_file_path", filePath);
			}

			File pictureFile = new File(userManager.getString("user_head_portrait_pic_local_file_path"));
			// An existing file is deleted before saveBitmap writes the new image to the same path.
			if (pictureFile.exists()) {
				pictureFile.delete();
			} else {
				try {
					pictureFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			BitmapUtil.saveBitmap((Bitmap) params[0], pictureFile);

		} else {
			String result = (String) params[0];
			Logger.debug(TAG, TAG + " result =" + result);
			// A null result means the request failed. params[2] holds the message, with a generic
			// network-failure text as fallback.
			if (result == null) {
				String tips = (String) params[2];
				Toast.makeText(this, StringUtil.isEmpty(tips) ? getString(R.string.str_net_request_fail) : tips, Toast.LENGTH_SHORT).show();
			} else if (ActivityHelper.isSessionExpired(this, result)) {
				finish();
			} else {

				// Each case below acts only when the reply has a "success" key; a reply without it
				// is ignored without any message.
				JSONObject jsonObjectRet = JSON.parseObject(result);
				switch (Integer.parseInt(params[1].toString())) {

				case 10034:// 支付支付宝的接口

					if (jsonObjectRet.containsKey("success")) {
						if (jsonObjectRet.getBoolean("success")) {
							JSONObject data = jsonObjectRet.getJSONObject("result");
							Logger.debug(TAG, "responseStr = " + data.toString());
							// The string under result.data is handed unchanged to the Alipay
							// thread.
							payData = data.getString("data");
							startPayThread(payData);
							
						} else {
							showError(jsonObjectRet);
						}
					}
					break;
				case 10044:// 评论接口
					if (jsonObjectRet.containsKey("success")) {
						if (jsonObjectRet.getBoolean("success")) {
							ToastUtils.showLongCentered(this, getString(R.string.str_submit_comment_success), true);
							findViewById(R.id.payment_comment_content_part).setVisibility(View.VISIBLE);
							commentInputPart.setVisibility(View.GONE);
							commentSubmitButton.setVisibility(View.GONE);
							// Raises a static flag on MyTripsActivity after the comment is saved.
							MyTripsActivity.needsReload = true;
						} else {
							showError(jsonObjectRet);
						}
					}
					break;
				case 10049:// 手动完成支付完成骑行
					if (jsonObjectRet.containsKey("success")) {
						if (jsonObjectRet.getBoolean("success")) {
							JSONObject data = jsonObjectRet.getJSONObject("result");
							ToastUtils.showLongCentered(this, getString(R.string.str_alipay_result_success), false);
							Logger.debug(TAG, "responseStr = " + data.toString());
							MyTripsActivity.needsReload = true;
							// A trip closed without payment still ends in the same result dialog,
							// after a success toast.
							showPaymentResult();
							
						} else {
							showError(jsonObjectRet);
						}
					}
					break;
				case 10054:
					if (jsonObjectRet.containsKey("success")) {
						if (jsonObjectRet.getBoolean("success")) {
							JSONObject data = jsonObjectRet.getJSONObject("result");
							Logger.debug(TAG, "responseStr = " + data.toString());
							// The whole result object is passed on, since startWeChatPay reads
							// each PayReq field from it.
							startWeChatPay(data);
							

						} else {
							showError(jsonObjectRet);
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
	 * Registers with the app ID from ActivityHelper, but fills the PayReq appId from the server
	 * reply's own appid field.
	 */
	private void startWeChatPay(JSONObject json){
		String appId = ActivityHelper.getWeixinAppId(this);
		IWXAPI msgApi = WXAPIFactory.createWXAPI(this, appId);
		msgApi.registerApp(appId);
		PayReq request = new PayReq();
		request.appId = json.getString("appid");
		request.partnerId = json.getString("partnerid");
		request.prepayId = json.getString("prepayid");
		request.packageValue = json.getString("package");
		request.nonceStr = json.getString("noncestr");
		request.timeStamp = json.getString("timestamp");
		request.sign = json.getString("sign");
		msgApi.sendReq(request);
		// After sending the request, opens WXPayEntryActivity with isFromRentPaymentView set, and
		// then sets instance.
		Intent intent = new Intent(this,WXPayEntryActivity.class);
		intent.putExtra("isFromRentPaymentView", true);
		startActivity(intent);
		instance = this;
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}

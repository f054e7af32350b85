/*
 * Takes the deposit payment for real-name authentication, using the AuthenticationStatus passed in
 * the intent for the amount. The user picks Alipay (payType 1) or WeChat Pay (payType 2, the
 * default). The pay button creates a deposit order (10056), and its out_trade_no then goes to
 * requestWeixinPrepay (10058) or requestAlipayOrder (10035), depending on payType at that moment.
 * For Alipay, the 10035 order string goes to PayTask on a worker thread, and the outcome returns
 * to payHandler on the main thread. For WeChat, the 10058 fields build a PayReq. The outcome comes
 * back as an intent that wxApi passes to onResp, in onCreate for a fresh launch or in onNewIntent
 * for a running instance. The screen also links to the deposit terms and to the authentication
 * screens.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.pay.PayResult;
import com.welrotec.bms.model.AuthenticationStatus;
import com.welrotec.bms.model.User;
import com.welrotec.bms.model.WeixinParentId;
import com.welrotec.bms.widget.ToastUtils;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class RealNameAuthenticationPayActivity extends BaseActivity implements View.OnClickListener, IWXAPIEventHandler {
	private static final String TAG = RealNameAuthenticationPayActivity.class.getSimpleName();
	
	/**
	 * Set only after a WeChat pay request is sent and cleared in onDestroy, so it is non-null only
	 * while this screen may be waiting for WeChat.
	 */
	public static RealNameAuthenticationPayActivity instance;
	
	/**
	 * Supplied by the intent. initData rewrites its deposit text in place.
	 */
	private AuthenticationStatus authenticationStatus;
	//pay
	private TextView depositMoney;
	private ImageView stepImageView2,stepImageView3;
	private ImageView alipayStatus, weixinPayStatus;
	/**
	 * Marks the message that payRunnable posts with the Alipay result.
	 */
	private static final int SDK_PAY_FLAG = 1;
	// pay type. 1.alipay. 2. weixin pay
	private int payType = 2;
	/**
	 * Order number returned by the 10056 reply, which the later prepay or order request must
	 * carry.
	 */
	private String outTradeNo;

	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs there and
	 * may show toasts and change views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler payHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// On status 9000 the stored user gets the deposit text as reformatted by initData
				// and refound_status 0. MyTripsActivity is flagged to reload, and the screen
				// closes.
				if (TextUtils.equals(resultStatus, "9000")) {
					ToastUtils.showLongCentered(context, getString(R.string.str_alipay_deposit_result_success), true);
					MyTripsActivity.needsReload = true;
					User user = userManager.getUser();
					user.deposit = authenticationStatus.deposit;
					user.refound_status = 0;
					userManager.saveUser(user);
					finish();
				} else if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(context, getString(R.string.str_alipay_result_in_confirmation), Toast.LENGTH_SHORT).show();
				} else if (TextUtils.equals(resultStatus, "6001")) {
					Toast.makeText(context, getString(R.string.str_alipay_result_user_cancel), Toast.LENGTH_SHORT).show();
				} else if (TextUtils.equals(resultStatus, "6002")) {
					Toast.makeText(context, getString(R.string.str_alipay_result_network_error), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, getString(R.string.str_alipay_result_fail), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				break;
			}
		};
	};
	// weixin pay
	private IWXAPI wxApi;
	WeixinParentId weixinParentId = null;
	
	private void startWeixinPay(JSONObject result) {
		// When isWeixinInstalled returns false, the reply is dropped without any message.
		if (isWeixinInstalled()) {
			String appId = ActivityHelper.getWeixinAppId(this);
			IWXAPI api = WXAPIFactory.createWXAPI(this, appId);
			api.registerApp(appId);

			PayReq req = new PayReq();
			// Every PayReq field is copied unchanged from the 10058 reply's "result" object.
			req.appId = result.getString("appid");
			req.partnerId = result.getString("partnerid");
			req.prepayId = result.getString("prepayid");
			req.packageValue = result.getString("package");
			req.nonceStr = result.getString("noncestr");
			req.timeStamp = result.getString("timestamp");
			req.sign = result.getString("sign");
			api.sendReq(req);
			// Set after the request is sent. It stays set until onDestroy.
			instance = this;
		}
	}
	
	private void startAlipayPay(final String orderInfo) {
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(context);
				// pay blocks until the Alipay flow returns, which is why it runs in payThread and
				// posts its result string instead of touching the UI.
				String result = alipay.pay(orderInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				payHandler.sendMessage(msg);
			}
		};

		// pay on a background thread
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
	/**
	 * Other payType values leave both icons as they are.
	 */
	private void updatePayTypeIcons() {
		if (payType == 1) {
			alipayStatus.setImageResource(R.drawable.pay_type_icon_selected);
			weixinPayStatus.setImageResource(R.drawable.pay_type_icon_unselect);
		} else if (payType == 2) {
			alipayStatus.setImageResource(R.drawable.pay_type_icon_unselect);
			weixinPayStatus.setImageResource(R.drawable.pay_type_icon_selected);
		}
	}
	
	@Override
	public void onResult(Object... resultParams) {
		super.onResult(resultParams);
		
		if (isFinishing()) {
			return;
		}
		String responseStr = (String) resultParams[0];
		// The request code is parsed from slot 1 here and again for the switch below. A failed
		// request leaves slot 0 null and may carry an error message in slot 2.
		Logger.debug(TAG, TAG + "request-> " + Integer.parseInt(resultParams[1].toString()) + " result =" + responseStr);
		
		if (responseStr == null) {
			String errorMsg = (String) resultParams[2];
			Toast.makeText(this, StringUtil.isBlank(errorMsg) ? getString(R.string.str_net_request_fail) : errorMsg, Toast.LENGTH_SHORT).show();
			return;
		}

		if (ActivityHelper.isSessionExpired(this, responseStr)) {
			finish();
			return;
		}

		JSONObject jsonObject = JSON.parseObject(responseStr);
		switch (Integer.parseInt(resultParams[1].toString())) {
		case 10035:
			if (jsonObject.containsKey("success")) {
				if (jsonObject.getBoolean("success")) {
					JSONObject result = jsonObject.getJSONObject("result");
					Logger.debug(TAG, "responseStr = " + result.toString());
					// The "data" string from the reply is handed unchanged to Alipay as the order.
					startAlipayPay(result.getString("data"));
				} else {
					showError(jsonObject);
				}
			}
			break;
		case 10056:
			if (jsonObject.containsKey("success")) {
				if (jsonObject.getBoolean("success")) {
					JSONObject result = jsonObject.getJSONObject("result");
					Logger.debug(TAG, "responseStr = " + result.toString());
					outTradeNo = result.getString("out_trade_no");
					// The payment method is read when the order reply arrives, so a switch made
					// while the order request is pending still counts.
					if (payType == 2) {
						// The deposit goes as its text form, after initData has stripped a
						// trailing ".0".
						ApiClient.requestWeixinPrepay(this, 10058, outTradeNo, getString(R.string.str_deposit_name),
								String.valueOf(authenticationStatus.deposit), 1, progressDialog);
					} else {
						ApiClient.requestAlipayOrder(this, 10035, outTradeNo, getString(R.string.str_deposit_name),
								getString(R.string.str_deposit_description), String.valueOf(authenticationStatus.deposit), 1, progressDialog);
					}
				} else {
					showError(jsonObject);
				}
			}
			break;
		case 10058:
			if (jsonObject.containsKey("success")) {
				if (jsonObject.getBoolean("success")) {
					JSONObject result = jsonObject.getJSONObject("result");
					Logger.debug(TAG, "responseStr = " + result.toString());
					startWeixinPay(result);
				} else {
					showError(jsonObject);
				}
			}
			break;
		}
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		
		depositMoney = (TextView)findViewById(R.id.deposit_money);
		stepImageView2 = (ImageView) findViewById(R.id.pay_deposit_step_imageView_2);
		stepImageView3 = (ImageView) findViewById(R.id.pay_deposit_step_imageView_3);
		alipayStatus = (ImageView) findViewById(R.id.alipay_deposit_click_status);
		weixinPayStatus = (ImageView) findViewById(R.id.weixinPay_deposit_click_status);
		
		findViewById(R.id.alipay_item).setOnClickListener(this);
		findViewById(R.id.weixinPay_item).setOnClickListener(this);
		findViewById(R.id.real_name_authentication_campus_entrance).setOnClickListener(this);
		findViewById(R.id.deposit_authentication_back_btn).setOnClickListener(this);
		findViewById(R.id.btn_deposit_pay).setOnClickListener(this);
		findViewById(R.id.real_name_authentication_protocol).setOnClickListener(this);
	}

	@Override
	protected void initData() {
		super.initData();
		// Reformats the deposit text: "0" or "0.0" becomes empty, "99.0" becomes "99", and "99.5"
		// stays as it is. The value must parse as a float.
		if (Float.parseFloat(authenticationStatus.deposit) == 0) {
			authenticationStatus.deposit = "";
		} else if (authenticationStatus.deposit.endsWith(".0")) {
			authenticationStatus.deposit = authenticationStatus.deposit.substring(0, authenticationStatus.deposit.length() - 2);
		}
		String depositMoneyText = String.format(context.getString(R.string.str_deposit_money), String.valueOf(authenticationStatus.deposit));
		SpannableString spannableString = new SpannableString(depositMoneyText);
		float sizeSmall = getResources().getDimension(R.dimen.font_size_7);
		float sizeBig = getResources().getDimension(R.dimen.font_size_13);
		// The first character of the formatted text is drawn at font_size_7 and the rest at
		// font_size_13.
		spannableString.setSpan(new AbsoluteSizeSpan((int)sizeSmall), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new AbsoluteSizeSpan((int)sizeBig), 1, spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		depositMoney.setText(spannableString);
		// Called here so the icons show the default choice, WeChat, before any tap.
		updatePayTypeIcons();
	}

	public AuthenticationStatus getAuthenticationStatus() {
		return authenticationStatus;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.deposit_authentication_back_btn:
			finish();
			break;
		case R.id.weixinPay_item:
			payType = 2;
			updatePayTypeIcons();
			break;
		case R.id.alipay_item:
			payType = 1;
			updatePayTypeIcons();
			break;
		case R.id.real_name_authentication_protocol:
			startActivity(new Intent(this, ProtocolActivity.class).putExtra("type", "deposit_protocol"));
			break;
		case R.id.btn_deposit_pay:
			// Starts the order, request, payment chain. The rest follows in onResult under 10056.
			ApiClient.createDepositOrder(this, 10056, userManager.getUser().id, 1, 1, progressDialog);
			break;
		case R.id.real_name_authentication_campus_entrance:
			int certificateValue = userManager.getUser().certification;
			// Certification values 2, 3 and 4 open the result screen. Any other value opens the
			// authentication form.
			if (certificateValue == 3 || certificateValue == 4 || certificateValue == 2) {
				startActivity(new Intent(this, AuthenticationResultActivity.class));
			} else {
				startActivity(new Intent(this, AuthenticationActivity.class));
			}
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		wxApi = WXAPIFactory.createWXAPI(this, ActivityHelper.getWeixinAppId(this));
		// Passes the launching intent to WeChat handling, so a payment result delivered by
		// starting this activity reaches onResp.
		wxApi.handleIntent(getIntent(), this);
		
		setContentView(R.layout.activity_real_name_authentication);
		
		// Must be read before init, because initData dereferences it.
		authenticationStatus = (AuthenticationStatus)getIntent().getSerializableExtra("authenticationStatus");
	
		init();
		
		ApplicationInfo appInfo = null;
		try {
			appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String channel = appInfo.metaData.getString("weixinpay");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference so it never points at a destroyed screen.
		instance = null;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the latest intent before WeChat handles it.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}
	
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Logger.debug(TAG, "onPayFinish, errCode = " + resp.errCode);
		
		// 5: pay response
		if (resp.getType() == 5) {
			Logger.debug(TAG, "onPayFinish,errCode=" + resp.errCode);
			// resp.errCode == 0 支付成功
			if (resp.errCode == 0) {
				String tips = this.getString(R.string.str_deposit_pay_success);
				ToastUtils.showLong(this, tips);
				finish();
			}
		}
	}
}

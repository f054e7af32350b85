/*
 * Shows the signed-in user's profile: nickname, phone, portrait, certification badge and deposit.
 * Taps lead to portrait upload, nickname editing, authentication, deposit recharge or refund. Each
 * server call goes through ApiClient with a numeric request code, and onResult dispatches every
 * response by the code in params[1]; it updates the cached User through userManager and redraws
 * the deposit button. The rent-status reply (10055), requested on every showUserInfo, sets
 * refundable, paymentStatus and outTradeNo, which the deposit button later reads. Alipay results
 * return from a worker thread through messageHandler.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.pay.PayResult;
import com.welrotec.bms.model.AuthenticationStatus;
import com.welrotec.bms.model.PaymentInfo;
import com.welrotec.bms.model.User;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.BitmapUtil;
import com.welrotec.bms.util.FileUtil;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.CommonDialog;
import com.welrotec.bms.widget.CustomImageView;
import com.welrotec.bms.widget.ToastUtils;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;

/**
 * 个人信息
 */
 public class UserPersonalInfoActivity extends UploadUserPortraitActivity implements View.OnClickListener {

	private static final String logTag = UserPersonalInfoActivity.class.getSimpleName();

	private TextView nicknameText;
	private TextView phoneText;
	private ImageView certificationIcon;
	private ImageView depositButton;
	private TextView depositText;

	/**
	 * Filled by the 10041/10042 response; the Alipay success branch copies its deposit into the
	 * saved user.
	 */
	private AuthenticationStatus authStatus;

	/**
	 * Cached copy of the stored user, re-read in showUserInfo, loadHeadPortrait and the Alipay
	 * success branch; the onResult handlers change it and save it back through userManager.
	 */
	private User user = null;

	/**
	 * Starts from the "refund" intent extra (default true); each 10055 reply may overwrite it, and
	 * a false value makes the refund button open the unfinished-rent dialog instead of the refund
	 * dialog.
	 */
	private boolean refundable = true;
	private int refundMode = 1;
	/**
	 * pay_status from the 10055 reply, passed to showUnfinishedRentDialog as its type: 1 opens
	 * UsingBikeActivity, 2 requests payment info with code 10051.
	 */
	private int paymentStatus;
	/**
	 * Trade number from the 10055 reply; reset to "" whenever that reply carries a result object.
	 */
	private String outTradeNo;

	/**
	 * Public and static, so it can be reached without a reference to the activity; it is set only
	 * after a WeChat request is sent and cleared in onDestroy.
	 */
	public static UserPersonalInfoActivity currentInstance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_personal_info);
		init();
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        currentInstance = null;
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reading on every resume picks up changes made on screens opened from here, such as a
		// new nickname; each call also reissues the rent-status query.
		showUserInfo();
	}

	@Override
	protected void initViews() {
		super.initViews();
		// imageView is inherited from UploadUserPortraitActivity; loadHeadPortrait and the 10026
		// result draw the portrait into it.
		imageView = (CustomImageView) findViewById(R.id.user_personal_head_portrait);
		findViewById(R.id.user_personal_1).setOnClickListener(this);
		findViewById(R.id.user_personal_2).setOnClickListener(this);
		findViewById(R.id.user_personal_3).setOnClickListener(this);
		
		nicknameText = (TextView) findViewById(R.id.user_personal_nickname);
		phoneText = (TextView) findViewById(R.id.user_personal_mobile_phone);
		certificationIcon = (ImageView) findViewById(R.id.user_personal_authentication_status);
		
		depositButton = (ImageView) findViewById(R.id.user_personal_authentication_deposit_btn);
		depositButton.setOnClickListener(this);
		
		depositText = (TextView) findViewById(R.id.user_personal_authentication_deposit_textview);
		
		findViewById(R.id.user_personal_info_back_btn).setOnClickListener(this);
		
		// Read here so refundable holds a value before any 10055 reply replaces it.
		refundable = getIntent().getBooleanExtra("refund", true);
	}

	@Override
	protected void loadData() {
		super.loadData();
		showUserInfo();
		loadHeadPortrait();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_personal_info_back_btn:
			finish();
			break;
		case R.id.user_personal_1: {//修改头像
			// uploadType is an inherited field and is set before requestPhotoPick starts the pick.
			uploadType = 3;
			requestPhotoPick();
			break;
		}
		case R.id.user_personal_2: {//修改用户名
			startActivity(new Intent(this, ModifyNicknameActivity.class));
			break;
		}
		case R.id.user_personal_3: {//信用状态
			// Read from userManager rather than the cached user. States 2, 3 and 4 open the result
			// screen; any other value queries status with code 10041, and that reply opens
			// AuthenticationActivity.
			int certification = userManager.getUser().certification;
			if (certification == 3//认证通过
			        || certification == 4//认证未通过
			        || certification == 2) {//认证审核中
			    startActivity(new Intent(this, AuthenticationResultActivity.class));
			} else {
			    ApiClient.queryAuthenticationStatus(this, 10041, user.id, progressDialog);
			}
			
			break;
		}
		case R.id.user_personal_authentication_deposit_btn: {//充值退款
			// user.deposit is stored as a numeric string, e.g. "99" parses to 99.0f; the refund
			// and recharge branches split on whether it is above zero.
			float depositFloat = Float.parseFloat(user.deposit);
			// A zero deposit fetches the authentication status (10042); its response opens
			// RealNameAuthenticationPayActivity.
			if (depositFloat <= 0) {
			    ApiClient.queryAuthenticationStatus(this, 10042, user.id, null);
			    depositButton.setEnabled(true);
                depositButton.setImageResource(R.drawable.btn_recharge);
			} else {
			    // Only states 0 and 2 act on a click. These are the same states in which
			    // showDepositStatus leaves the button enabled.
			    switch (user.refound_status) {
                case 0:
                case 2:
                    // refundable is false only when the last 10055 reply reported an open trade
                    // while a deposit was held.
                    if (refundable) {
                        showRefundConfirmDialog();
                    } else {
                        showUnfinishedRentDialog(paymentStatus, outTradeNo);
                    }
                    break;
                case 1:
                case 3:
                default:
                    break;
                }
			}
			break;
		}
		}
	}
	
	private void showRefundConfirmDialog() {
	    // The progress spinner is closed first so it does not stay over the dialog.
	    if (null != progressDialog && progressDialog.isShowing()) {
	        progressDialog.dismiss();
	    }
	    final CommonDialog dialog = new CommonDialog(this, user.deposit, 4);
	    dialog.show();
	    dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                // Re-reads the stored user inside the callback; if it is null, no refund request
                // is sent.
                User user = userManager.getUser();
                if (null != user) {
                    // The 10063 reply zeroes the deposit locally and shows the submitted dialog.
                    ApiClient.refundDeposit(context, 10063, user.id, progressDialog);
                }
            }
            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
	}
	
	private void showUnfinishedRentDialog(final int type, final String tradeNo) {
	    if (null != progressDialog && progressDialog.isShowing()) {
	        progressDialog.dismiss();
	    }
        String title = getString(R.string.str_have_a_rent_not_finish);
        String confirmButtonText = getString(R.string.str_dialog_rent_not_finish_right);
        String cancelButtontext = getString(R.string.str_dialog_rent_not_finish_left);
        final CommonDialog dialog = new CommonDialog(this, title, confirmButtonText, cancelButtontext, 60);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();

                // type is paymentStatus; any value other than 1 or 2 only closes the dialog.
                switch (type) {
                case 1:
                    Intent intent = new Intent(context, UsingBikeActivity.class);
                    intent.putExtra("clickItemStatus", 5);
                    intent.putExtra("out_trade_no", tradeNo);
                    startActivity(intent);
                    break;
                case 2:
                    // The 10051 reply parses a PaymentInfo and opens RouteSettlementActivity with
                    // it.
                    ApiClient.fetchPaymentInfo(context, 10051, tradeNo, user.id, progressDialog);
                    break;
                }
            }
            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }
	
	private void startWeChatPay(JSONObject jsonObject) {
		// When WeChat is not installed the call returns without a message.
		if (this.isWeixinInstalled()) {
			String wxAppId = ActivityHelper.getWeixinAppId(this);
			IWXAPI api = WXAPIFactory.createWXAPI(this, wxAppId);
			api.registerApp(wxAppId);
			PayReq request = new PayReq();
			// Each PayReq field is copied unchanged from the matching key of the server's result
			// object; none is computed here.
			request.appId = jsonObject.getString("appid");
			request.partnerId = jsonObject.getString("partnerid");
			request.prepayId = jsonObject.getString("prepayid");
			request.packageValue = jsonObject.getString("package");
			request.nonceStr = jsonObject.getString("noncestr");
			request.timeStamp = jsonObject.getString("timestamp");
			request.sign = jsonObject.getString("sign");

			api.sendReq(request);
			
			currentInstance = this;
		}
	}
	
	private void startAlipayPay(final String orderInfo) {
		final Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread and
				// the raw result string is posted to messageHandler with what = 1.
				PayTask task = new PayTask(context);
				String infoStr = task.pay(orderInfo, true);
				
				Message msg = new Message();
                msg.what = 1;//支付宝支付结果
                msg.obj = infoStr;
                messageHandler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
	@SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case 1://支付宝支付结果
                PayResult payResult = new PayResult((String) msg.obj);
                payResult.parseResult();

                String resultStatus = payResult.getResultStatus();
                // On "9000" the trips screen is flagged for reload, the deposit from authStatus is
                // saved with refund status 0, and the screen closes. "8000", "6001" and "6002"
                // each have their own toast; every other status shows the generic failure text.
                if (TextUtils.equals(resultStatus, "9000")) {//支付成功
                    ToastUtils.showLongCentered(context, getString(R.string.str_alipay_deposit_result_success), true);
                    MyTripsActivity.needsReload = true;
                    user = userManager.getUser();
                    user.deposit = authStatus.deposit;
                    user.refound_status = 0;
                    userManager.saveUser(user);
                    finish();
                } else {
                    if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(context, getString(R.string.str_alipay_result_in_confirmation), Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        Toast.makeText(context, getString(R.string.str_alipay_result_user_cancel), Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "6002")) {
                        Toast.makeText(context, getString(R.string.str_alipay_result_network_error), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, getString(R.string.str_alipay_result_fail), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
            }
        }
    };
	
    /**
     * Refreshes the cached user, sends the 10055 rent-status query without a progress dialog, then
     * redraws the badge and the deposit row from that user.
     */
    private void showUserInfo() {
		user = userManager.getUser();
		nicknameText.setText(user.nickname);
		phoneText.setText(user.phone);
		if (null != user) {
			ApiClient.queryRentStatus(this, 10055, userManager.getUser().id, null);
		}

		showAuthenticationStatus();
		showDepositStatus();
	}
	
	private void showDepositStatus() {
		// The deposit row is shown only for certification 3; otherwise this method leaves the row
		// and button untouched.
		if (user.certification == 3) {//认证通过
			float depositValue = Float.parseFloat(user.deposit);
			//判断depositValue代表的字符串是否是以.0为结尾
			if (depositValue == 0f) {
				user.deposit = "0";
				userManager.saveUser(user);
			} else {
				if (user.deposit.endsWith(".0")) {
					user.deposit = user.deposit.substring(0, user.deposit.length() - 2);
					userManager.saveUser(user);
				}
			}
			findViewById(R.id.user_personal_4).setVisibility(View.VISIBLE);
			
			String deposit = String.format(context.getString(R.string.str_deposit_money), user.deposit);
			SpannableString ss = new SpannableString(deposit);
			// Both spans use the same dimension, so the first character and the rest render at one
			// size.
			float firstCharSize = getResources().getDimension(R.dimen.font_size_4);
			float restSize = getResources().getDimension(R.dimen.font_size_4);
			ss.setSpan(new AbsoluteSizeSpan((int) firstCharSize), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			ss.setSpan(new AbsoluteSizeSpan((int) restSize), 1, ss.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			depositText.setText(ss);
			
			// The refund image is shown for every status; 0 and 2 enable the button, 1 and 3
			// disable it, and 4 keeps its previous enabled state.
			if (Float.parseFloat(user.deposit) > 0) {//押金大于0，显示"退款"按钮
				depositButton.setImageResource(R.drawable.btn_refund);
				switch (user.refound_status) {
				case 0://为退款申请
					depositButton.setEnabled(true);
					break;
				case 1://退款审核中
					depositButton.setEnabled(false);
					break;
				case 2://申请退款审核失败
					depositButton.setEnabled(true);
					break;
				case 3://退款申请打款中
					depositButton.setEnabled(false);
					break;
				case 4://退款成功
					break;
				}
			} else {//没有押金，显示"充值"按钮
			    // A zero deposit always shows an enabled recharge button.
			    depositButton.setEnabled(true);
				depositButton.setImageResource(R.drawable.btn_recharge);
			}
		}
	}
	
	private void showAuthenticationStatus() {
		// Certification values outside 1 to 4 leave the icon as it was.
		switch (user.certification) {
		case 1://未认证
			certificationIcon.setImageResource(R.drawable.credit_button_nocertified_normal);
			break;
		case 2://审核中
			certificationIcon.setImageResource(R.drawable.credit_button_applied_normal);
			break;
		case 3://通过
			certificationIcon.setImageResource(R.drawable.credit_button_pass_normal);
			break;
		case 4://失败
			certificationIcon.setImageResource(R.drawable.credit_button_failure_normal);
			break;
		}
	}
	
	private void loadHeadPortrait() {
		user = userManager.getUser();
		Logger.info(logTag, "user.headimg = " + user.headimg);
		Logger.info(logTag, "sp.getString(BikeConstant.USER_HEAD_PORTRAIT_PIC_URL_KEY) = " + userManager.getString("user_head_portrait_pic_url"));

		// The local file is used only when headimg equals the stored URL and that URL is not
		// empty; otherwise the new URL is stored and the image is downloaded with code 10026,
		// whose result saves the file.
		if (null != user && !StringUtil.isBlank(user.headimg)) {
			if (user.headimg.equals(userManager.getString("user_head_portrait_pic_url")) 
					&& !TextUtils.isEmpty(userManager.getString("user_head_portrait_pic_url"))) {
				File file = new File(userManager.getString("user_head_portrait_pic_local_file_path"));
				try {
					// A missing or empty file falls back to a download; an IOException is only
					// printed, leaving the view unchanged.
					if (FileUtil.hasContent(file)) {
						imageView.setSrcDrawable(BitmapUtil.loadBitmap(file));
					} else {
						ApiClient.loadImage(this, 10026, user.headimg, imageView, progressDialog, true);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				userManager.putString("user_head_portrait_pic_url", user.headimg);
				ApiClient.loadImage(this, 10026, user.headimg, imageView, progressDialog, true);
			}
		}
	}
	
	private void showRefundSubmittedDialog() {
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        String title = getString(R.string.str_refund_deposit_dialog_prompt);
        String closeButtonText = getString(R.string.str_refund_deposit_dialog_prompt_close);
        // The empty string leaves the cancel button with no text; both callbacks only close the
        // dialog.
        final CommonDialog dialog = new CommonDialog(this, title, closeButtonText, "", 60);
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
	
	@Override
	public void onResult(Object... params) {
		super.onResult(params);

		// Replies arriving after the screen starts closing are dropped.
		if (isFinishing()) {
			return;
		}

		// params[0] is the payload (a Bitmap, a String or null), params[1] the request code, and
		// params[2] an error message used when the payload is null.
		if (params.length > 1 && Integer.parseInt(params[1].toString()) == 10026) {
			if (params[0] == null) {
				Logger.info(logTag, "image download error!");
				return;
			}
			
			if (params[0] instanceof Bitmap) {
				// On first use the default portrait path is stored, so later loads find the same
				// file.
				if (TextUtils.isEmpty(userManager.getString("user_head_portrait_pic_local_file_path"))) {
					userManager.putString("user_head_portrait_pic_local_file_path", AppConstants.headPortraitPicPath);
				}
				final File file = new File(userManager.getString("user_head_portrait_pic_local_file_path"));
				// An existing file is deleted before saveBitmap writes it again; a missing one is
				// created empty first.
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
				imageView.setSrcDrawable((Bitmap) params[0]);
				// Only a Bitmap stops here; a non-Bitmap 10026 payload continues into the string
				// handling below.
				return;
			}
		}
		
		final String responseStr = (String) params[0];
		Logger.info(logTag, logTag + "request-> " + Integer.parseInt(params[1].toString()) + " result =" + responseStr);
		// A null response shows params[2], or the generic network failure text when it is blank.
		if (null == responseStr) {
		    String errorMsg = (String) params[2];
		    String retErrorMsg = StringUtil.isBlank(errorMsg) ? getString(R.string.str_net_request_fail) : errorMsg; 
		    Toast.makeText(UserPersonalInfoActivity.this, retErrorMsg, Toast.LENGTH_SHORT).show();
			return;
		} else if (ActivityHelper.isSessionExpired(UserPersonalInfoActivity.this, responseStr)) {
			finish();
			return;
		}

		final JSONObject response = JSON.parseObject(responseStr);
		switch (Integer.parseInt(params[1].toString())) {
		case 10051://行程结算
			// A reply without a "success" key is ignored; success false is passed to showError.
			if (response.containsKey("success")) {
				if (response.getBoolean("success")) {
					PaymentInfo paymentInfo = JSON.parseObject(response.getString("result"), PaymentInfo.class);
					Intent intent = new Intent(context, RouteSettlementActivity.class);
					intent.putExtra("paymentInfo", paymentInfo);
					startActivity(intent);
				} else {
					showError(response);
				}
			}
			
			break;
		case 10035://充押金阿里支付
			if (response.containsKey("success")) {
				if (response.getBoolean("success")) {
					JSONObject result = response.getJSONObject("result");
					Logger.info(logTag, "responseStr = " + result.toString());
					startAlipayPay(result.getString("data"));
				} else {
					showError(response);
				}
			}
			break;
		case 10058: {//充押金微信支付
			if (response.containsKey("success")) {
				if (response.getBoolean("success")) {
					JSONObject result = response.getJSONObject("result");
					Logger.info(logTag, "responseStr = " + result.toString());
					startWeChatPay(result);
				} else {
					showError(response);
				}
			}
			break;
		}
		case 10063: {//退款
			if (response.containsKey("success")) {
				if (response.getBoolean("success")) {
					// Mirrors the server locally: status 4 and deposit "0" make
					// showDepositStatus show the recharge button.
					user.refound_status = 4;
					user.deposit = "0";
					userManager.saveUser(user);
					showDepositStatus();
					showRefundSubmittedDialog();
				} else {
					showError(response);
				}
			}
			break;
		}
		// A successful 10048 reply is only logged.
		case 10048: {
			if (response.containsKey("success")) {
				if (response.getBoolean("success")) {
					JSONObject result = response.getJSONObject("result");
					Logger.info(logTag, "responseStr = " + result.toString());
				} else {
					showError(response);
				}
			}
			break;
		}
		case 10060: {//申请退款
			if (response.containsKey("success")) {
				if (response.getBoolean("success")) {
					// Status 1 makes showDepositStatus disable the refund button.
					user.refound_status = 1;
					userManager.saveUser(user);
					showDepositStatus();
					showRefundSubmittedDialog();
				} else {
					showError(response);
				}
			}
			break;
		}
		case 10041://认证状态
		case 10042://充押金支付接口
			if (response.containsKey("success")) {
				if (response.getBoolean("success")) {
					JSONObject result = response.getJSONObject("result");
					Logger.info(logTag, "responseStr = " + result.toString());
					authStatus = (AuthenticationStatus) JSON.parseObject(result.toJSONString(), AuthenticationStatus.class);
					
					// Both codes share the parsing; the request code alone decides which screen
					// receives authStatus.
					if (Integer.parseInt(params[1].toString()) == 10042) {
					    startActivity(new Intent(this, RealNameAuthenticationPayActivity.class)
	                            .putExtra("authenticationStatus", authStatus));
					} else {
					    startActivity(new Intent(this, AuthenticationActivity.class)
	                            .putExtra("authenticationStatus", authStatus));
					}
				} else {
					showError(response);
				}
			}
			break;
		case 10055://退款状态判断
			// Only a successful reply with a non-blank out_trade_no returns early; every other
			// reply shape reaches the reset to true below. Example: deposit "99", out_trade_no
			// set, pay_status 2 gives refundable false and paymentStatus 2, so a refund tap opens
			// the unfinished-rent dialog and its confirm sends 10051.
			if (response.containsKey("success") && response.getBoolean("success")) {
				if (response.containsKey("result")) {
					JSONObject result = response.getJSONObject("result");
					// Reset on every result object, so a trade number from an earlier reply is not
					// reused once the server stops sending one.
					outTradeNo = "";
					if (result.containsKey("out_trade_no")) {
						outTradeNo = result.getString("out_trade_no");
						if (!StringUtil.isBlank(outTradeNo)) {
							// With a zero deposit, refundable keeps its earlier value from the
							// intent or a previous reply.
							if (Float.parseFloat(user.deposit) > 0) {
								refundable = false;
							}
							
							if (result.containsKey("pay_status")) {
								paymentStatus = result.getInteger("pay_status");
							}
							
							return;
						}
					}
				}
			}
			refundable = true;
			
			break;
		}
	}
}

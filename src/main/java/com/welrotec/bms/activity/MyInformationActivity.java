/*
 * Shows the signed-in user's profile screen (nickname, credits, balance, phone, bound bike,
 * real-name status and deposit) from the cached User kept by userManager, and routes taps to
 * follow-up screens, dialogs or network requests. Each ApiClient call carries a numeric request
 * id, and onResult switches on that id to update the cached user, open dialogs or start
 * activities. The rent-status reply (10055) sets refundEnabled, payStatus and outTradeNo, which
 * onDepositClick later reads to choose between the refund confirmation and the unfinished-trip
 * dialog. Alipay results come back on a worker thread and reach the UI through paymentHandler, and
 * a WeChat payment stores this activity in the static instance field after sending its request.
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
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.pay.PayResult;
import com.welrotec.bms.model.AuthenticationStatus;
import com.welrotec.bms.model.BoundBikeInfo;
import com.welrotec.bms.model.PaymentInfo;
import com.welrotec.bms.model.User;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.BitmapUtil;
import com.welrotec.bms.util.FileUtil;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.NetworkUtils;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.BikeStatusDialog;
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
 *
 *  我的资料界面
 *
 */
public class MyInformationActivity extends UploadUserPortraitActivity implements View.OnClickListener {

    /**
     * 发起微信支付时记录当前实例
     */
    public static MyInformationActivity instance = null;

    private static final String TAG = MyInformationActivity.class.getSimpleName();

    /**
     *  昵称
     */
    private TextView nicknameText;

    /**
     * 手机号
     */
    private TextView mobileText;
    /**
     * 绑定单车
     */
    private TextView bikeCardText;
    /**
     * 实名认证
     */
    private TextView authenticationText;
    /**
     * 押金状态
     */
    private TextView depositStatusText;


    /**
     * Shows the deposit label when the cached deposit is zero, otherwise the formatted amount
     * built in showDepositStatus.
     */
    private TextView depositText;

    private TextView creditText;

    /**
     * Set from the result object of a successful 10041 or 10042 reply. The Alipay success branch
     * copies its deposit into the cached user, so it must already be set by the time a payment
     * succeeds. showPermissionDeniedDialog returns it.
     */
    private AuthenticationStatus authenticationStatus;

    /**
     * Working copy of the cached user, re-read from userManager in several places, so changes made
     * here last only after userManager.saveUser.
     */
    private User user = null;
    private boolean refundEnabled = true;       //是否可以退押金
    /**
     * Taken from pay_status in the 10055 reply and passed to showRentNotFinishDialog, where 1
     * opens the in-use screen and 2 fetches payment info.
     */
    private int payStatus;
    /**
     * Trade number of an unfinished rent from the 10055 reply. It is reset to an empty string at
     * the start of each successful parse, before the key is checked.
     */
    private String outTradeNo;

    /**
     * 账户余额
     */
    private TextView balanceText;

    private int defaultType = 1;
    /**
     * 支付宝支付结果
     */
    @SuppressLint("HandlerLeak")
    private Handler paymentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only startAlipayPay posts here, with what 1 and the raw result string from
            // PayTask.pay in obj. The handler runs on the main thread, so the toasts and finish
            // below are called from the UI thread.
            switch (msg.what) {
                case 1:
                    // PayResult parses the raw string, and only its status code decides which
                    // branch runs.
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtils.showLongCentered(context, getString(R.string.str_alipay_deposit_result_success), true);
                        MyTripsActivity.needsReload = true;
                        // Re-reads the cached user, copies the paid deposit from
                        // authenticationStatus and sets refound_status to 0 (refundable) before
                        // saving, so the next showDepositStatus shows the refund label. finish
                        // then closes this screen.
                        user = userManager.getUser();
                        user.deposit = authenticationStatus.deposit;
                        user.refound_status = 0;
                        userManager.saveUser(user);
                        finish();
                    } else {
                        // “8000”代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(context, getString(R.string.str_alipay_result_in_confirmation), Toast.LENGTH_SHORT).show();
                        } else {
                            // 其他值判断为支付失败，包括用户主动取消支付和网络错误
                            if (TextUtils.equals(resultStatus, "6001")) {
                                Toast.makeText(context, getString(R.string.str_alipay_result_user_cancel), Toast.LENGTH_SHORT).show();
                            } else if (TextUtils.equals(resultStatus, "6002")) {
                                Toast.makeText(context, getString(R.string.str_alipay_result_network_error), Toast.LENGTH_SHORT).show();
                            } else {

                                Toast.makeText(context, getString(R.string.str_alipay_result_fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 显示用户信息
     */
    private void showUserInfo() {

        // Reloads the cached user and fills every row. It is called from initData and after a
        // successful 10066 user-info refresh. The 10055 query fired below updates refundEnabled
        // only when its reply arrives, so until then onDepositClick sees the value seeded from the
        // intent.
        user = userManager.getUser();
        if (StringUtil.isEmpty(user.nickname)) {
            nicknameText.setText(getString(R.string.str_default_nickname));
        } else {
            nicknameText.setText(user.nickname);
        }
        creditText.setText(user.credits);
        // showBalance rewrites and saves user.recharge_count, so it must run after user is
        // reloaded above.
        showBalance();

        mobileText.setText(user.phone);

        if (user != null) {
            if(user.isBindBike) {
                // A bound account shows the bike's ble_name. An unbound one shows the text
                // inviting the user to bind a bike.
                bikeCardText.setText(user.ble_name);
            }else {
                bikeCardText.setText(getString(R.string.str_my_information_to_bindbike));
            }
            // The reply is handled in onResult under 10055, where refundEnabled, payStatus and
            // outTradeNo are set.
            ApiClient.queryRentStatus(this, 10055, userManager.getUser().id,null);
        }

        // Both helpers read the user loaded above, and showDepositStatus may rewrite and save
        // user.deposit.
        showAuthenticationStatus();
        showDepositStatus();

    }

    /**
     * 显示余额
     */
    private void showBalance() {
        String balanceFormat = context.getString(R.string.str_my_account_balance_value);
        // Rounds to two decimals through ActivityHelper and saves at once, so the cached user
        // keeps the rounded text.
        user.recharge_count = ActivityHelper.formatDecimal(user.recharge_count,2);
        userManager.saveUser(user);

        // An empty balance, or one that parses to 0f such as "0.00", is stored as an empty string,
        // so the formatted text shows no number. Any other value must be numeric text for
        // Float.parseFloat to succeed.
        if(StringUtil.isEmpty(user.recharge_count) || Float.parseFloat(user.recharge_count) == 0f) {
            user.recharge_count = "";
            userManager.saveUser(user);
        } else  {
            // Drops a trailing ".0", so "12.0" becomes "12" while "12.50" is kept. The trimmed
            // value is only shown here and is not saved at this point.
            if (user.recharge_count.substring(user.recharge_count.length() - 2).equals(".0")) {
                user.recharge_count = user.recharge_count.substring(0, user.recharge_count.length() - 2);
            }
        }

        String formatedRechargeCount=String.format(balanceFormat, user.recharge_count);
        SpannableString sp = new SpannableString(formatedRechargeCount);
        float size3 = getResources().getDimension(R.dimen.font_size_3);
        float size7 = getResources().getDimension(R.dimen.font_size_7);
        // Range [0,1) gives the first character font_size_3. Range [1,end) gives the rest of the
        // formatted text font_size_7.
        sp.setSpan(new AbsoluteSizeSpan((int) size3), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sp.setSpan(new AbsoluteSizeSpan((int) size7), 1, sp.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        balanceText.setText(sp);
    }

    /**
     * 退出登录确认对话框
     */
    private void showLogoutDialog() {
        // Closes any visible progress dialog first so the confirmation is not left underneath it.
        // The other dialog helpers below do the same.
        if (progressDialog!=null&&progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        String msg=getString(R.string.str_dialog_prompt_need_confirm_logout);
        String confirm=getString(R.string.str_dialog_btn_comfirm_logout);
        String cancel=getString(R.string.str_dialog_btn_cancel);

        final CommonDialog dialog=new CommonDialog(this, msg, confirm, cancel,60,5);
        dialog.show();
        // Confirm re-reads the cached user and sends logout request 10019. On success, onResult
        // clears local caches and opens LoginActivity.
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                User user = userManager.getUser();

                // When no cached user exists, no request is sent, and the dialog is already
                // closed.
                if (user != null) {
                    //发送退出登录请求
                    ApiClient.logout(context,10019, user.id, progressDialog);
                }

            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * 显示押金状态
     */
    private void showDepositStatus() {

        // refound_status 0 and 2 both offer a refund and 1 and 3 both show refunding. Any value
        // outside 0 to 4 leaves the previous label in place.
        switch (user.refound_status) {
            case 0://可申请退款
                depositStatusText.setText(getString(R.string.str_refund_deposit));
                break;
            case 1://退款中
                depositStatusText.setText(getString(R.string.str_refunding));
                break;
            case 2://可申请退款
                depositStatusText.setText(getString(R.string.str_refund_deposit));
                break;
            case 3://退款中
                depositStatusText.setText(getString(R.string.str_refunding));
                break;
            case 4://可重新交押金
                depositStatusText.setText(getString(R.string.str_recharge_deposit));
                break;
            default:
                break;
        }

        // A zero deposit replaces whatever label the switch set with the pay-deposit prompt.
        // user.deposit must be numeric text here for parseFloat to succeed.
        if (Float.parseFloat(user.deposit) == 0) {
            depositText.setText(getString(R.string.str_deposit_label));
            depositStatusText.setText(getString(R.string.str_to_payment_deposit));
        } else {

            if(Float.parseFloat(user.deposit) == 0 || StringUtil.isEmpty(user.deposit)) {
                user.deposit = "0";
            } else  {
                // Trims a trailing ".0", so "199.0" becomes "199", and saves the result before it
                // is formatted into the label.
                if (user.deposit.endsWith(".0")) {
                    user.deposit = user.deposit.substring(0, user.deposit.length() - 2);
                }
            }

            userManager.saveUser(user);

            // The formatted text gets one span over the first character and one over the rest,
            // both font_size_5 here.
            String rawStr = context.getString(R.string.str_my_deposit_with_value);
            String formatedDepositStr = String.format(rawStr, user.deposit);
            SpannableString sp = new SpannableString(formatedDepositStr);
            float size = getResources().getDimension(R.dimen.font_size_5);
            float depositTextSize = getResources().getDimension(R.dimen.font_size_5);
            sp.setSpan(new AbsoluteSizeSpan((int) size), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sp.setSpan(new AbsoluteSizeSpan((int) depositTextSize), 1, sp.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            depositText.setText(sp);

        }
    }

    /**
     * 显示实名认证状态
     */
    private void showAuthenticationStatus() {

        // certification values 1 to 4 each map to one label, and other values leave the text
        // unchanged. The same codes drive onAuthenticationClick and the 10042 branch of onResult.
        switch (user.certification){
            case 1://未认证
                authenticationText.setText(getString(R.string.str_authentication_not_apply));
                break;
            case 2://认证中
                authenticationText.setText(getString(R.string.str_authentication_applying));
                break;
            case 3://认证通过
                authenticationText.setText(getString(R.string.str_authentication_had_authentic));
                break;
            case 4://认证失败
                authenticationText.setText(getString(R.string.str_authentication_not_through));
                break;
            default:
                break;
        }
    }

    /**
     * Uses the local cache file when the stored portrait URL equals user.headimg and the file has
     * content. Otherwise it stores the new URL and downloads the image as request 10026, whose
     * Bitmap reply onResult writes to disk and shows.
     */
    private void loadHeadPortrait(){
        //获取用户对象
        user = userManager.getUser();
        Logger.debug(TAG, "user.headimg = " + user.headimg);
        Logger.debug(TAG, "sp.getString(BikeConstant.USER_HEAD_PORTRAIT_PIC_URL_KEY) = " + userManager.getString("user_head_portrait_pic_url"));

        // Without a headimg URL there is nothing to fetch, and the view keeps its current image.
        if (user==null||StringUtil.isEmpty(user.headimg)) {
            return;
        }
        //判断网络上头像二进制文件是否已经改变
        if (user.headimg.equals(userManager.getString("user_head_portrait_pic_url")) && !TextUtils.isEmpty(userManager.getString("user_head_portrait_pic_url"))) {
            //若网络上头像二进制文件未改变，再判断本地缓存文件是否已经不存在
            File file=new File(userManager.getString("user_head_portrait_pic_local_file_path"));
            try {
                // On a cache hit the image is decoded from the saved file and the network is
                // skipped. When hasContent reports false, control falls through to the download
                // below.
                if (FileUtil.hasContent(file)){
                    imageView.setSrcDrawable(BitmapUtil.loadBitmap(file));
                    return;
                }
            } catch (IOException e) {
                // A read failure returns without downloading, so the portrait stays as it was
                // until the next load.
                e.printStackTrace();
                return;
            }
        } else {
            //若网络上头像二进制文件已经改变，更新sp中头像url
            userManager.putString("user_head_portrait_pic_url", user.headimg);
        }
        //本地缓存头像文件不可用或头像url已改变，则重新请求加载头像
        ApiClient.loadImage(MyInformationActivity.this, 10026, user.headimg, imageView,progressDialog,true);
    }

    /**
     * Removes the user's cached preference keys and the image files written for the bike,
     * authentication and head portrait. In this class it runs only after a successful 10019
     * logout.
     */
    private void clearLocalCache(){
        userManager.remove("userInfo");
        userManager.remove("bike");
        userManager.remove("bike_pic_url");
        userManager.remove("bike_pic_local_file_path");
        userManager.remove("authentication_pic_url");
        userManager.remove("authentication_pic_local_file_path");
        userManager.remove("user_head_portrait_pic_url");
        userManager.remove("user_head_portrait_pic_local_file_path");
        userManager.remove("latest_push_msg");
        // 删除缓存的图片文件
        FileUtil.deleteFile(AppConstants.tempDir + ".jpg");
        FileUtil.deleteFile(AppConstants.bikePicPath);
        FileUtil.deleteFile(AppConstants.authPicPath);
        FileUtil.deleteFile(AppConstants.headPortraitPicPath);
    }

    /**
     *  未进行实名认证提示框
     */
    private void showCertificateDialog() {
        if (progressDialog!=null&&progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        String msg=getString(R.string.str_my_deposit_to_certificate);
        String confirm=getString(R.string.str_dialog_certificate_now);
        String cancel=getString(R.string.str_dialog_btn_cancel);
        // Confirm opens AuthenticationActivity to start real-name verification, and cancel only
        // closes the dialog.
        final CommonDialog dialog=new CommonDialog(this, msg, confirm, cancel, 60);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                Intent intent = new Intent(context, AuthenticationActivity.class);
                startActivity(intent);
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     *  已进行实名认证正在认证提示框
     */
    private void showCertificatingDialog() {
        if (progressDialog!=null&&progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        String msg=getString(R.string.str_my_deposit_to_certificating);
        String confirm=getString(R.string.str_dialog_btn_show_info);
        String cancel=getString(R.string.str_dialog_btn_ok);
        // Used for certification 2. Confirm opens AuthenticationResultActivity to view the pending
        // submission, and the other button just closes the dialog.
        final CommonDialog dialog=new CommonDialog(this, msg, confirm, cancel, 60);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                Intent intent = new Intent(context, AuthenticationResultActivity.class);
                startActivity(intent);
            }

            @Override
            public void onCancel() {
                dialog.dismiss();

            }
        });
    }

    /**
     * 实名认证被驳回提示框
     */
    private void showCertificateFailureDialog() {
        if (progressDialog!=null&&progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        String msg=getString(R.string.str_my_deposit_to_certificate_failure);
        String confirm=getString(R.string.str_dialog_reSubmit);
        String cancel=getString(R.string.str_dialog_btn_cancel);
        // Used for certification 4. Confirm also opens AuthenticationResultActivity, while the
        // button text offers to resubmit.
        final CommonDialog dialog=new CommonDialog(this, msg, confirm, cancel, 60);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                Intent intent = new Intent(context, AuthenticationResultActivity.class);
                startActivity(intent);
            }

            @Override
            public void onCancel() {
                dialog.dismiss();

            }
        });
    }

    /**
     * 退押金提示框
     */
    private void showRefundDialog() {
        if (progressDialog!=null&&progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        String msg=getString(R.string.str_refund_deposit_dialog_prompt);
        String confirm=getString(R.string.str_refund_deposit_dialog_prompt_close);
        // An empty cancel text is passed, and both callbacks only close the dialog. It serves as a
        // notice after a 10060 or 10063 refund reply succeeds.
        final CommonDialog dialog=new CommonDialog(this, msg, confirm, "", 60);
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
     * 退押金确认框
     */
    private void showRefundConfirmDialog() {
        if (progressDialog!=null&&progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // This constructor takes the deposit text and type 4. Confirm re-reads the cached user and
        // sends refund request 10063, and a successful reply zeroes the deposit and sets
        // refound_status to 4.
        final CommonDialog dialog = new CommonDialog(this, user.deposit, 4);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                User user = userManager.getUser();
                if (user != null) {
                    ApiClient.refundDeposit(context, 10063, user.id, progressDialog);
                }

            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }

        });
    }

    /**
     * 有行程未完成提示框
     */
    private void showRentNotFinishDialog(final int status, final String tradeNo) {
        if (progressDialog!=null&&progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        String msg=getString(R.string.str_have_a_rent_not_finish);
        String confirm=getString(R.string.str_dialog_rent_not_finish_right);
        String cancel=getString(R.string.str_dialog_rent_not_finish_left);
        final CommonDialog dialog=new CommonDialog(this, msg, confirm, cancel, 60);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                Intent intent;
                // status is payStatus from the 10055 reply. Status 1 opens UsingBikeActivity with
                // clickItemStatus 5 and the trade number. Status 2 fetches payment info as 10051,
                // and its success opens RouteSettlementActivity. Any other value only closes the
                // dialog.
                switch(status) {
                    case 1:
                        intent = new Intent(context, UsingBikeActivity.class);
                        intent.putExtra("clickItemStatus", 5);
                        intent.putExtra("out_trade_no", tradeNo);
                        startActivity(intent);
                        break;
                    case 2:
                        // Takes the id from the field user, not from a freshly re-read copy.
                        ApiClient.fetchPaymentInfo(context, 10051, tradeNo, user.id, progressDialog);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onCancel() {
                dialog.dismiss();

            }
        });
    }

    /**
     * 显示绑定的单车
     */
    private void openBikeCardActivity(BoundBikeInfo info) {
        // Passes the bike as a Serializable extra under "BindBikeInfo", the same key openLockBike
        // uses.
        Intent intent = new Intent(this, MyBikeNumberCardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("BindBikeInfo", info);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 开微信支付
     */
    private void startWechatPay(JSONObject result) {
        // When isWeixinInstalled reports false, nothing happens and no message is shown here.
        if (isWeixinInstalled()) {
            String appid = "";
            String partnerid = "";
            String prepayid = "";
            String packageS = "";
            String noncestr = "";
            String timestamp = "";
            String sign = "";
            // Every PayReq field is copied verbatim from the server's result object, so its keys
            // must match exactly; a missing key leaves the field null.
            appid = result.getString("appid");
            partnerid = result.getString("partnerid");
            prepayid = result.getString("prepayid");
            packageS = result.getString("package");
            noncestr = result.getString("noncestr");
            timestamp = result.getString("timestamp");
            sign = result.getString("sign");
            // The API is created and registered with the app id from ActivityHelper, while the
            // request itself carries the appid returned by the server.
            String APP_ID =ActivityHelper.getWeixinAppId(this);
            IWXAPI api = WXAPIFactory.createWXAPI(MyInformationActivity.this,
                    APP_ID);
            api.registerApp(APP_ID);
            PayReq request = new PayReq();
            request.appId = appid;
            request.partnerId = partnerid;
            request.prepayId = prepayid;
            request.packageValue = packageS;
            request.nonceStr = noncestr;
            request.timeStamp = timestamp;
            request.sign = sign;

            api.sendReq(request);

            // Set only after a request has been sent. onDestroy resets it to null, so readers of
            // the static field must check for null.
            instance = this;
        }
    }

    /**
     * 去开锁界面或者其他相应界面
     */
    private void openLockBike(BoundBikeInfo bikeInfo) {
        // vlock_status 3 or 4 shows BikeStatusDialog type 3, and 5 shows type 4. Values 0 and 2
        // open LockBikeActivity with lockPageType 1 unless insite_status is 2, which shows dialog
        // type 5 instead, and 1 uses lockPageType 2. Any other value opens LockBikeActivity
        // without a lockPageType extra.
        int vlock_status=bikeInfo.vlock_status;
        if(vlock_status == 3 || vlock_status == 4) {
            new BikeStatusDialog(MyInformationActivity.this, bikeInfo,3).show();
        } else if(vlock_status == 5) {
            new BikeStatusDialog(MyInformationActivity.this, bikeInfo,4).show();
        } else {
            Intent intent=new Intent(context, LockBikeActivity.class);
            switch (vlock_status){
                case 0:
                    if(bikeInfo.insite_status == 2) {
                        new BikeStatusDialog(MyInformationActivity.this, bikeInfo,5).show();
                        return;
                    }
                    intent.putExtra("lockPageType", 1);
                    break;
                case 1:
                    intent.putExtra("lockPageType", 2);
                    break;
                case 2:
                    if(bikeInfo.insite_status == 2) {
                        new BikeStatusDialog(MyInformationActivity.this, bikeInfo,5).show();
                        return;
                    }
                    intent.putExtra("lockPageType", 1);
                    break;
                default:
                    break;
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("BindBikeInfo", bikeInfo);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * 开支付宝支付
     */
    private void startAlipayPay(final String payInfo) {

        // PayTask.pay blocks until the payment flow ends, so it runs on a new thread. The result
        // string goes back through paymentHandler with what 1 so the UI is updated on the main
        // thread.
        final Runnable alipay = new Runnable() {

            @Override
            public void run() {

                PayTask alipay = new PayTask(MyInformationActivity.this.context);
                String result = alipay.pay(payInfo, true);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                paymentHandler.sendMessage(msg);
            }
        };
        // 在子线程中调用
        Thread payThread = new Thread(alipay);
        payThread.start();
    }

    /**
     * 押金功能按钮的监听函数
     */
    public void onDepositClick() {
        // A deposit of zero or less first queries authentication status as 10042, and the reply
        // chooses between a verification dialog and RealNameAuthenticationPayActivity. Otherwise
        // refound_status 0 or 2 offers the refund only when refundEnabled and shows the
        // unfinished-trip dialog when it is false. Status 1 or 3 shows a refunding toast, and 4 or
        // any other value does nothing.
        if (Float.parseFloat(user.deposit) <= 0) {
            ApiClient.queryAuthenticationStatus(this, 10042, user.id, progressDialog);
        } else {
            switch (user.refound_status) {
                case 0://可申请退款
                    if (refundEnabled) {
                        showRefundConfirmDialog();
                    } else {
                        showRentNotFinishDialog(payStatus, outTradeNo);
                    }
                    break;
                case 1://退款中
                    ToastUtils.showShort(context, getString(R.string.str_deposit_refunding));
                    break;
                case 2://可申请退款
                    if (refundEnabled) {
                        showRefundConfirmDialog();
                    } else {
                        showRentNotFinishDialog(payStatus, outTradeNo);
                    }
                    break;
                case 3://退款中
                    ToastUtils.showShort(context, getString(R.string.str_deposit_refunding));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 头像功能按钮的监听函数
     */
    public void onHeadPortraitClick() {
        // Sets the inherited uploadType to 3 before requestPhotoPick starts picking a photo.
        uploadType = 3;
        requestPhotoPick();
    }


    @Override
    public void onResult(Object... objs) {
        // objs[0] is the payload (a Bitmap for 10026, otherwise a response string or null),
        // objs[1] is the request id and objs[2] is the error text when the payload is null.
        super.onResult(objs);
        // Replies that arrive while the activity is finishing are dropped, so no dialogs or
        // activities start from a closing screen.
        if (isFinishing()) {
            return;
        }
        // Image replies are handled before the String cast below. A 10026 payload that is not a
        // Bitmap falls through to the string handling.
        if (objs.length > 1 && Integer.parseInt(objs[1].toString()) == 10026) {
            //获取头像接口返回的数据为图片 bitmap
            if ( objs[0]==null) {
                Logger.debug(TAG, "image download error!");
                return;
            }
            if (objs[0] instanceof Bitmap) {
                // The first download records the default path from AppConstants, so
                // loadHeadPortrait finds the cached file next time.
                if (TextUtils.isEmpty(userManager.getString("user_head_portrait_pic_local_file_path"))) {
                    userManager.putString("user_head_portrait_pic_local_file_path", AppConstants.headPortraitPicPath);
                }
                File file = new File(userManager.getString("user_head_portrait_pic_local_file_path"));
                if (file.exists()) {
                    file.delete();
                } else {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                //将图片文件保存到本地
                BitmapUtil.saveBitmap((Bitmap) objs[0], file);
                // The same Bitmap is shown right after it is written, so no decode from disk is
                // needed.
                imageView.setSrcDrawable((Bitmap) objs[0]);
                return;
            }
        }

        // From here on, objs[0] must be a String or null.
        String result =(String) objs[0];
        Logger.debug(TAG, TAG+"request-> "+Integer.parseInt(objs[1].toString())+" result ="+result);
        if (result == null) {
            // On failure objs[2] carries the message, and an empty one falls back to the generic
            // network-failure text.
            String error_message=(String) objs[2];
            Toast.makeText(this, StringUtil.isEmpty(error_message)?getString(R.string.str_net_request_fail):error_message, Toast.LENGTH_SHORT).show();
        } else {
            // An expired session closes this screen without reading the rest of the reply.
            if(ActivityHelper.isSessionExpired(this,result)){
                finish();
            }else {
                JSONObject o = JSON.parseObject(result);
                int requestId = Integer.parseInt(objs[1].toString());
                switch (requestId) {
                    case 10019://请求退出登录
                        // On success the caches are cleared, MapViewActivity's active instance is
                        // removed from ActivityHelper and finished, and LoginActivity is started
                        // before this screen closes.
                        if (o.containsKey("success")) {
                            boolean success = o.getBoolean("success");
                            if (success) {//退出登录
                                clearLocalCache();
                                ActivityHelper.removeActivity(MapViewActivity.activeInstance);
                                Intent intent = new Intent(this, LoginActivity.class);
                                startActivity(intent);
                                MapViewActivity.activeInstance.finish();
                                finish();
                            } else {
                                showError(o);
                            }
                        }
                        break;
                    // onDepositClick sends 10042 and onAuthenticationClick sends 10041, and both
                    // store authenticationStatus. For 10042, certification 1, 2 and 4 show their
                    // dialogs, and any other value, such as 3, opens
                    // RealNameAuthenticationPayActivity with the status. For 10041,
                    // AuthenticationActivity always opens.
                    case 10042://请求是否交过押金处理结果
                    case 10041:
                        if (o.containsKey("success")) {
                            boolean success = o.getBoolean("success");
                            if (success) {
                                authenticationStatus = JSON.parseObject(o.getJSONObject("result").toJSONString(), AuthenticationStatus.class);
                                if(requestId == 10042) {
                                    if(user.certification == 1) {//未实名认证时显示去认证页面
                                        showCertificateDialog();
                                    } else if (user.certification == 2) {//正在认证中
                                        showCertificatingDialog();
                                    } else if (user.certification == 4) {//验证不通过
                                        showCertificateFailureDialog();
                                    } else {
                                        startActivity(new Intent(this, RealNameAuthenticationPayActivity.class).putExtra("authenticationStatus", authenticationStatus));
                                    }
                                } else {
                                    startActivity(new Intent(this, AuthenticationActivity.class).putExtra("authenticationStatus", authenticationStatus));
                                }
                            } else {
                                showError(o);
                            }
                        }



                        break;
                    // No out_trade_no key, an empty value or a failed reply enables refunds. A
                    // non-empty value disables them only while a deposit is held and records
                    // pay_status. For example, out_trade_no "T1" with deposit "99" and pay_status
                    // 2 gives refundEnabled false and payStatus 2. With deposit "0", refundEnabled
                    // keeps its previous value.
                    case 10055:
                        if (o.containsKey("success") && o.getBoolean("success") && o.containsKey("result")) {
                            JSONObject result1 = o.getJSONObject("result");
                            outTradeNo = "";

                            if (result1.containsKey("out_trade_no")) {
                                outTradeNo = result1.getString("out_trade_no");
                            } else {
                                refundEnabled = true;
                                // This break leaves the whole switch, so the trade-number checks
                                // below are skipped.
                                break;
                            }

                            if (!StringUtil.isEmpty(outTradeNo)) {
                                if (Float.parseFloat(user.deposit) > 0) {
                                    refundEnabled = false;
                                }
                                if (result1.containsKey("pay_status")) {
                                    payStatus = result1.getInteger("pay_status");
                                }
                            } else {
                                refundEnabled = true;
                            }
                        } else {
                            refundEnabled = true;
                        }

                        break;


                    case 10051://请求有行程未完成处理结果
                        if (o.containsKey("success")) {
                            boolean success=o.getBoolean("success");
                            if (success) {
                                // The result string is parsed into PaymentInfo and passed as the
                                // "paymentInfo" extra to the settlement screen.
                                PaymentInfo payInfo = JSON.parseObject(o.getString("result"), PaymentInfo.class);
                                Intent intent=new Intent(context, RouteSettlementActivity.class);
                                intent.putExtra("paymentInfo", payInfo);
                                startActivity(intent);
                            } else {
                                showError(o);
                            }

                        }
                        break;
                    // On success it marks the refund as in progress (1), saves and redraws the
                    // deposit row, then shows the refund notice.
                    case 10060:
                        if (o.containsKey("success")) {
                            boolean success=o.getBoolean("success");
                            if (success) {
                                user.refound_status = 1;
                                userManager.saveUser(user);
                                showDepositStatus();
                                showRefundDialog();
                            } else {
                                showError(o);
                            }
                        }
                        break;
                    case 10063://申请退押金
                        if (o.containsKey("success")) {
                            boolean success=o.getBoolean("success");
                            if (success) {
                                // After a refund the zeroed deposit makes showDepositStatus show
                                // the pay-deposit prompt, because the deposit check overrides the
                                // status label.
                                user.refound_status = 4;
                                user.deposit="0";
                                userManager.saveUser(user);
                                showDepositStatus();
                                showRefundDialog();
                            } else {
                                showError(o);
                            }
                        }
                        break;
                    // A bound bike opens the bike card screen, and an unbound account is sent to
                    // BindBikeLockActivity. A success without a result key does nothing.
                    case 10017://获取设备绑定的单车（包括绑定锁状态）
                        if (o.containsKey("success")) {
                            if (o.getBoolean("success")) {
                                if (o.containsKey("result")) {
                                    JSONObject rawResult = o.getJSONObject("result");
                                    boolean isBindBike = rawResult.getBoolean("isBindBike");
                                    if (isBindBike) {
                                        BoundBikeInfo bikeInfo = JSON.parseObject(rawResult.getString("bike"), BoundBikeInfo.class);
                                        if (requestId == 10017) {
                                            openBikeCardActivity(bikeInfo);
                                        } else {
                                            openLockBike(bikeInfo);
                                        }
                                    } else {
                                        //显示绑定单车
                                        Intent intent = new Intent(context, BindBikeLockActivity.class);
                                        context.startActivity(intent);
                                    }
                                }
                            } else {
                                showError(o);
                            }
                        }
                        break;
                    // Bitmap replies for this id were handled above, and a string reply with this
                    // id is ignored.
                    case 10026://加载头像
                        break;


                    // On success this id only logs the result object.
                    case 10048://押金充值
                    {
                        if (o.containsKey("success")) {
                            boolean success=o.getBoolean("success");
                            if (success) {
                                JSONObject result1 = o.getJSONObject("result");
                                Logger.debug(TAG, "responseStr = "+ result1.toString());
                            } else {
                                showError(o);
                            }
                        }
                    }
                    break;
                    case 10035://支付宝支付
                    {
                        if (o.containsKey("success")) {
                            boolean success=o.getBoolean("success");
                            if (success) {
                                JSONObject result1 = o.getJSONObject("result");
                                Logger.debug(TAG, "responseStr = "+ result1.toString());
                                // The result's data string is the order info handed to
                                // startAlipayPay, which runs PayTask on a worker thread.
                                startAlipayPay(result1.getString("data"));
                            } else {
                                showError(o);
                            }
                        }
                    }
                    break;

                    case 10058:
                        //微信支付
                        if (o.containsKey("success")) {
                            boolean success=o.getBoolean("success");
                            if (success) {
                                JSONObject result1 = o.getJSONObject("result");
                                Logger.debug(TAG, "responseStr = "+ result1.toString());
                                // The result object must hold the keys that startWechatPay copies
                                // into the PayReq.
                                startWechatPay(result1);
                            } else {
                                showError(o);
                            }
                        }
                        break;

                    // onResume sends this request every time the screen resumes. parseUserResult
                    // receives the reply and the current user, and its return replaces o. The user
                    // is then re-read from userManager before redrawing, and on failure showError
                    // gets the returned object.
                    case 10066://更新用户信息
                        if(o.containsKey("success")){
                            boolean success=o.getBoolean("success");
                            o = parseUserResult(o, user);
                            user = userManager.getUser();
                            if(success){
                                showUserInfo();
                            }else{
                                showError(o);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        // imageView is inherited, and it must be bound before loadHeadPortrait or a 10026 reply
        // draws into it.
        imageView =(CustomImageView) findViewById(R.id.my_information_head_portrait);
        nicknameText = (TextView) findViewById(R.id.my_information_nickname);
        nicknameText.setOnClickListener(this);
        creditText = (TextView) findViewById(R.id.my_credit_score);
        mobileText = (TextView) findViewById(R.id.my_information_textView_mobile);
        depositStatusText = (TextView) findViewById(R.id.my_information_deposit_status);
        balanceText = (TextView) findViewById(R.id.my_information_account_balance);
        bikeCardText = (TextView) findViewById(R.id.my_information_textView_bike_card);
        authenticationText = (TextView) findViewById(R.id.my_information_textView_authentication_status);
        depositText = (TextView) findViewById(R.id.my_information_deposit_des);

        // The "refund" extra seeds refundEnabled, defaulting to true, until the 10055 reply
        // overwrites it.
        refundEnabled = getIntent().getBooleanExtra("refund", true);
    }

    @Override
    protected void initData() {
        super.initData();
        // showUserInfo and loadHeadPortrait write into the views bound in initViews, so those
        // views must exist first.
        showUserInfo();
        loadHeadPortrait();
    }

    public AuthenticationStatus showPermissionDeniedDialog() {

        // Holds the status from the last successful 10041 or 10042 reply, or null before one has
        // arrived.
        return authenticationStatus;
    }


    public void onLogoutClick() {
        showLogoutDialog();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // 防止重复点击

        if(isFastClick()) {  return; }
        // Each handled view id routes to one handler, and any other id does nothing.
        switch (v.getId()) {
            case R.id.my_information_btn_back:
                finish();
                break;
            case R.id.my_information_head_portrait:
                onHeadPortraitClick();
                break;
            case R.id.my_information_nickname:
                startActivity(new Intent(this, ModifyNicknameActivity.class));
                break;
            case R.id.my_information_balance_part:
                onBalanceClick();
                break;
            case R.id.my_information_authentication_part:
                onAuthenticationClick();
                break;
            case R.id.my_information_deposit_part:
                onDepositClick();
                break;
            case R.id.my_information_bike_card_part:
                onBikeCardClick();
                break;
            case R.id.my_information_logout_part:
                this.onLogoutClick();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_information);
        // The layout must be set before init so the later findViewById lookups find the views.
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference set by startWechatPay so the destroyed activity is no longer
        // reachable through it.
        instance = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads user.phone, so user must already be loaded by initData before the first resume.
        // The 10066 reply redraws the screen through showUserInfo.
        ApiClient.queryUserInfo(MyInformationActivity.this, 10066, null, user.phone);
    }

    public void onBikeCardClick() {
        // Without network, or without both remember_token and id, the tap does nothing. Otherwise
        // 10017 fetches the bound bike, and its reply opens either the bike card or the binding
        // screen.
        if(NetworkUtils.isNetworkAvailable(this)) {
            if (!TextUtils.isEmpty(user.remember_token) && !TextUtils.isEmpty(user.id))
                ApiClient.queryBoundBike(this, 10017, user.id, progressDialog, true);
        }
    }

    public void onBalanceClick() {
        startActivity(new Intent(context, MyWalletActivity.class));
    }

    public void onAuthenticationClick() {
        // Reads certification from a fresh userManager copy. Values 2, 3 or 4 open the result
        // screen directly, while 1 and any other value first query status as 10041, whose reply
        // opens AuthenticationActivity.
        int certification = userManager.getUser().certification;

        if(certification == 3 || certification == 4 || certification == 2) {
            startActivity(new Intent(this, AuthenticationResultActivity.class));
        } else  {
            ApiClient.queryAuthenticationStatus(this, 10041, user.id, progressDialog);
        }
    }
}

/*
 * Receives WeChat payment results and applies them to the payment screens that are still open.
 * Both onCreate and onNewIntent pass the incoming intent to the WeChat API, which calls back into
 * onResp. On success, each open screen, found through its static instance field, is updated or
 * finished, and deposit payments also save the new deposit on the stored user.
 */
package com.welrotec.bms.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.welrotec.bms.R;
import com.welrotec.bms.activity.ActivityHelper;
import com.welrotec.bms.activity.BaseActivity;
import com.welrotec.bms.activity.MyInformationActivity;
import com.welrotec.bms.activity.MyTripsActivity;
import com.welrotec.bms.activity.RealNameAuthenticationPayActivity;
import com.welrotec.bms.activity.RechargeActivity;
import com.welrotec.bms.activity.RouteSettlementActivity;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.model.User;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.OrderApi;
import com.welrotec.bms.widget.ToastUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付回调类,务必保持与包名一致.
 */
public class WXPayEntryActivity extends BaseActivity implements
        IWXAPIEventHandler {

    private static final String TAG = WXPayEntryActivity.class.getSimpleName();
    private IWXAPI wxApi;
    /**
     * Copied from AppConstants.isReady once in onCreate, and a later onNewIntent keeps that value.
     * It decides whether the route settlement screen stays open after payment.
     */
    private boolean useRouteRefresh;

    /**
     * Writes the paid deposit to the stored user and resets refound_status to 0. It creates an
     * OrderApi from context first if userManager is still null.
     */
    private void saveDeposit(String deposit){
    	if (userManager == null) {
			userManager = new OrderApi(context);
		}
		if (userManager != null) {
			User user = userManager.getUser();
			user.deposit = deposit;
			user.refound_status = 0;
			userManager.saveUser(user);
		}
    }
    
    private String depositAmount; //押金金额
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useRouteRefresh = AppConstants.isReady;
        wxApi = WXAPIFactory.createWXAPI(this, ActivityHelper.getWeixinAppId(this));
        wxApi.handleIntent(getIntent(), this);
        init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent when this activity is reused
        // for another result.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
        init();
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        Logger.debug(TAG, "onPayFinish, errCode= " + resp.errCode);
        // 5: 微信支付结果
        if (resp.getType() == 5) {
            Logger.debug(TAG, "onPayFinish,errCode=" + resp.errCode);
            // Each open screen below is checked on its own, so more than one success toast can
            // appear when several are open.
            if (resp.errCode == 0) {
                if (RealNameAuthenticationPayActivity.instance != null) {
                    ToastUtils.showLong(this, getString(R.string.str_deposit_pay_success));
                    
                    // The deposit is read from the payment screen's status before that screen is
                    // finished.
                    depositAmount = RealNameAuthenticationPayActivity.instance.getAuthenticationStatus().deposit;
                    
                    saveDeposit(depositAmount);
                    
                    RealNameAuthenticationPayActivity.instance.finish();
                }
                if (MyInformationActivity.instance != null) {
                    ToastUtils.showLong(this, getString(R.string.str_deposit_pay_success));
                   
                    // Here the deposit comes from the object that showPermissionDeniedDialog
                    // returns.
                    depositAmount = MyInformationActivity.instance.showPermissionDeniedDialog().deposit;
                    
                    saveDeposit(depositAmount);
                    
                    
                    MyInformationActivity.instance.finish();

                }
                
                if (RechargeActivity.instance != null) {
                    ToastUtils.showLong(this, getString(R.string.str_recharge_pay_success));
                    RechargeActivity.instance.finish();
                }
                if (RouteSettlementActivity.activeInstance != null) {
                    ToastUtils.showLong(this, getString(R.string.str_payment_pay_success));
                    // Flags the trips list for reload. When useRouteRefresh is true, the
                    // settlement screen stays open, reports coupon use and shows its success
                    // dialog instead of closing.
                    MyTripsActivity.needsReload = true;
                    if (useRouteRefresh) {
                        RouteSettlementActivity.activeInstance.reportCouponUse();
                        RouteSettlementActivity.activeInstance.showPaySuccessDialog();
                    } else {
                        RouteSettlementActivity.activeInstance.finish();
                    }
                }
                finish();
            } else if (resp.errCode == -2) {
                ToastUtils.showLongCentered(this,
                        getString(R.string.str_cancel_pay_by_weixin), true);
                finish();
            } else if (resp.errCode == -1) {
                ToastUtils.showLongCentered(this,
                        getString(R.string.str_weixin_pay_error), true);
                finish();
            }
        }
    }
}

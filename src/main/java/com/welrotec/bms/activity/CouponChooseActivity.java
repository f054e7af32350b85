/*
 * Lists the coupons usable for one payment, with a "do not use a coupon" option. The payment comes
 * from the intent extra "paymentInfo". onCreate loads page 1 as request 10074, and pulling from
 * the end of the list loads pageNumber + 1 as request 10075. Both pass the payment's shouldpay
 * amount. onResult replaces the list for 10074 and appends for 10075. The "do not use" choice and
 * the checkbox state go through the static RouteSettlementActivity.selectedCoupon.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.adapter.CouponAdapter;
import com.welrotec.bms.model.Coupon;
import com.welrotec.bms.model.PaymentInfo;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class CouponChooseActivity extends BaseActivity {
    private static final String TAG = CouponChooseActivity.class.getSimpleName();
    private PaymentInfo paymentInfo;
    private String allPayText;

    private CouponAdapter couponAdapter;
    private ArrayList<Coupon> coupons = new ArrayList<Coupon>();
    /**
     * Last page shown. It starts at 1 in onCreate and grows only when a 10075 page returns
     * coupons.
     */
    private int pageNumber = 0;
    private PullToRefreshListView couponListView = null;

    /**
     * 刷新优惠券列表
     */
    private void refreshCouponList() {
        // The adapter is built once, with paymentInfo; later calls only notify it of changes.
        if (couponAdapter == null) {
            couponAdapter = new CouponAdapter(context, coupons, paymentInfo);
            couponListView.setAdapter(couponAdapter);
        }
        couponAdapter.notifyDataSetChanged();
        couponListView.onRefreshComplete();
    }

    @Override
    public void onResult(Object... params) {
        super.onResult(params);
        if (isFinishing()) {
            return;
        }
        String result = (String) params[0];
        // Called before any check, so a failed request still ends the pull and the page can be
        // pulled again.
        couponListView.onRefreshComplete(); // a failed pull ends too, so the page can be pulled again
        Logger.debug(TAG, TAG + "request-> "
                + Integer.parseInt(params[1].toString()) + " result =" + result);
        if (result == null) {
            String message = (String) params[2];
            Toast.makeText(this,
                    StringUtil.isBlank(message) ? getString(R.string.str_net_request_fail) : message,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (ActivityHelper.isSessionExpired(this, result)) {
            finish();
            return;
        }

        JSONObject json = JSON.parseObject(result);
        int request_type = Integer.parseInt(params[1].toString());
        switch (request_type) {
            case 10074:
            case 10075:
                // A response without a "success" key is ignored without any message.
                if (json.containsKey("success")) {
                    if (json.getBoolean("success")) {
                        JSONObject couponsJson = json.getJSONObject("result");
                        ArrayList<Coupon> couponsList = (ArrayList<Coupon>) JSON.parseArray(couponsJson.getString("canuse"), Coupon.class);
                        for (Coupon coupon : couponsList) {
                            // Every coupon here is shown with a checkbox and treated as usable
                            // (status 1).
                            coupon.showCheckBox = true;
                            coupon.status = 1;
                        }
                        if (request_type == 10074) {
                            coupons.clear();
                        } else {
                            // An empty next page leaves pageNumber unchanged and turns off
                            // pulling, so no further pages are requested.
                            if (couponsList.size() > 0) {
                                pageNumber++;
                            } else {
                                couponListView.onRefreshComplete();
                                couponListView.setMode(PullToRefreshBase.Mode.DISABLED);
                            }
                        }
                        coupons.addAll(couponsList);
                        refreshCouponList();
                    } else {
                        showError(json);
                    }
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void initViews() {
        super.initViews();
        couponListView = (PullToRefreshListView) findViewById(R.id.choose_can_used_coupon_list_view);
        couponListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        couponListView.setShowIndicator(false);
        couponListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                if (currentUser != null) {
                    // The page number advances only after a non-empty reply, so a failed pull asks
                    // for the same page again.
                    ApiClient.requestUsableCoupons(context, 10075, currentUser.id, pageNumber + 1, paymentInfo.shouldpay, resultCallback);
                }
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        // Pre-checks "do not use" when the shared selection has couponUserid -1.
        if (RouteSettlementActivity.selectedCoupon != null && RouteSettlementActivity.selectedCoupon.couponUserid == -1) {
            ((CheckBox) findViewById(R.id.do_not_use_coupon_checkbox)).setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.coupon_choose_back_btn:
                this.finish();
                break;

            case R.id.coupon_use_control:
                // Stores Coupon(-1) in the static field, then returns RESULT_OK and closes.
                RouteSettlementActivity.selectedCoupon = new Coupon(-1);
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must supply this extra. allpay is read from it right away, and the list's
        // pull handler and adapter use it later.
        paymentInfo = (PaymentInfo) getIntent().getSerializableExtra("paymentInfo");
        allPayText = paymentInfo.allpay;
        setContentView(R.layout.activity_coupon_choose);
        // Set before init, so the first pull from the end asks for page 2.
        pageNumber = 1;
        init();
        if (currentUser != null) {
            ApiClient.requestUsableCoupons(context, 10074, currentUser.id, pageNumber, paymentInfo.shouldpay, resultCallback);
        }

    }

}

/*
 * Shows the user's coupons on three ViewPager pages (usable, used, expired), with three tab
 * buttons and a cursor image that sits under the selected tab. onCreate loads page 1 as request
 * 10070. Its success clears and refills all three lists and creates each adapter once.
 * loadNextPage asks for the next page as request 10071, which appends only usable coupons and
 * advances pageIndex. Swipes (onPageSelected) and tab taps (onClick) both move the cursor, and
 * swipes also recolor the tabs. Both depend on tabButtons and tabWidths following page order 0, 1,
 * 2.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.adapter.CouponAdapter;
import com.welrotec.bms.adapter.FragmentListPagerAdapter;
import com.welrotec.bms.coupon.CanUsedCouponFragment;
import com.welrotec.bms.coupon.ExpiredCouponFragment;
import com.welrotec.bms.coupon.HadUsedCouponFragment;
import com.welrotec.bms.model.Coupon;
import com.welrotec.bms.model.User;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;

public class CouponActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private static final String TAG = CouponActivity.class.getSimpleName();
    private ViewPager viewPager;

    private ArrayList<Fragment> fragments;


    // 按钮
    private TextView notUsedBtn;
    private TextView alreadyUsedBtn;
    private TextView expiredBtn;

    // 顶部光标
    private ImageView cursorImage;
    /**
     * Filled on the first cursor move (a page change or a tab tap), once the tabs have been laid
     * out. Later width changes are not picked up.
     */
    private int[] tabWidths;
    /**
     * Same order as the pager's fragments, so a page index picks its tab.
     */
    private TextView[] tabButtons;
    /**
     * Left edge of the selected tab, rebuilt on every moveCursor call as the sum of the widths of
     * the tabs before it.
     */
    float cursorOffset = 0;

    private User user = null;

    // 数据支持
    private ArrayList<Coupon> unusedCoupons = new ArrayList<Coupon>(); // 可用
    private ArrayList<Coupon> usedCoupons = new ArrayList<Coupon>(); // 已用
    private ArrayList<Coupon> expiredCoupons = new ArrayList<Coupon>(); // 过期

    // 适配器
    public CouponAdapter unusedAdapter = null;
    public CouponAdapter usedAdapter = null;
    public CouponAdapter expiredAdapter = null;

    // Fragment
    private CanUsedCouponFragment unusedFragment;
    private HadUsedCouponFragment usedFragment;
    private ExpiredCouponFragment expiredFragment;

    /**
     * Last page loaded. onCreate sets it to 1 before the first request, and each successful 10071
     * adds one.
     */
    private int pageIndex = 0;

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                                int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        resetTabColors();
        // Highlight color for the selected tab. All tabs are first reset to grey.
        tabButtons[position].setTextColor(Color.parseColor("#f58400"));
        moveCursor(position);
    }

    @Override
    public void onResult(Object... params) {
        super.onResult(params);
        if (isFinishing()) {
            return;
        }
        String result = (String) params[0];
        // The pull-to-refresh is ended for 10071 before the null check, so a failed load also
        // stops the spinner.
        if (Integer.parseInt(params[1].toString()) == 10071) {
            unusedFragment.getListView().onRefreshComplete(); // a failed pull ends too
        }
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
            case 10070:
            case 10071:
                // A response without a "success" key is ignored without any message.
                if (json.containsKey("success")) {
                    if (json.getBoolean("success")) {
                        if (request_type == 10070) {
                            unusedCoupons.clear();
                            usedCoupons.clear();
                            expiredCoupons.clear();
                        } else {
                            pageIndex++;
                        }

                        // The result object holds three arrays: "canuse", "beused" and "overdue".
                        // Status 1, 2 and 3 is set on each coupon here, by list.
                        JSONObject couponsJSON = json.getJSONObject("result");
                        ArrayList<Coupon> unusedCouponsList = (ArrayList<Coupon>) JSON.parseArray(
                                couponsJSON.getString("canuse"), Coupon.class);
                        for (Coupon coupon : unusedCouponsList) {
                            coupon.status = 1;
                        }
                        unusedCoupons.addAll(unusedCouponsList); // 可用加入缓存列表
                        // The adapter is made only on the first success. The "not used" tab label
                        // is set then from user.coupons, not from the list size, and is not
                        // updated by later pages.
                        if (unusedAdapter == null) {
                            unusedAdapter = new CouponAdapter(context, unusedCoupons);
                            unusedFragment.updateEmptyState();
                            String notUsedString = String.format(
                                    getString(R.string.str_coupon_not_used), user.coupons);
                            notUsedBtn.setText(notUsedString);
                        }
                        // Used and expired coupons are read only on the first-page request, so
                        // they come from page 1 alone.
                        if (request_type == 10070) {
                            // 获得已用优惠券
                            ArrayList<Coupon> usedCouponsList = (ArrayList<Coupon>) JSON
                                    .parseArray(couponsJSON.getString("beused"),
                                            Coupon.class);
                            for (Coupon coupon : usedCouponsList) {
                                coupon.status = 2;
                            }
                            usedCoupons.addAll(usedCouponsList);// 已用加入缓存列表
                            if (usedAdapter == null) {
                                usedAdapter = new CouponAdapter(context, usedCoupons);
                                usedFragment.updateEmptyState();
                            }
                            // 获得过期优惠券
                            ArrayList<Coupon> expiredCouponsList = (ArrayList<Coupon>) JSON
                                    .parseArray(couponsJSON.getString("overdue"),
                                            Coupon.class);
                            for (Coupon coupon : expiredCouponsList) {
                                coupon.status = 3;
                            }
                            expiredCoupons.addAll(expiredCouponsList);// 过期加入缓存列表
                            if (expiredAdapter == null) {
                                expiredAdapter = new CouponAdapter(context, expiredCoupons);
                                expiredFragment.updateEmptyState();
                            }
                        }
                        // Only the paged request redraws the usable list through refreshCoupons.
                        if (request_type == 10071) {
                            unusedFragment.refreshCoupons();
                        }

                        // An empty usable page turns off pulling on the usable list, including on
                        // the first load. Nothing in this class turns it back on.
                        if (unusedCouponsList == null || unusedCouponsList.size() == 0) {
                            unusedFragment.getListView().setMode(PullToRefreshBase.Mode.DISABLED);
                        }

                    } else {
                        showError(json);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Example: tab widths 300, 320, 280 with 20 px left padding. For position 2 the cursor width
     * is 280 - 40 = 240, and x = 300 + 320 + 20 = 640. The cursor width uses the cached widths,
     * while the offset reads the current ones.
     */
    public void moveCursor(int position) {
        if (tabWidths == null) {
            tabWidths = new int[]{notUsedBtn.getWidth(),
                    alreadyUsedBtn.getWidth(), expiredBtn.getWidth()};
        }
        cursorOffset = 0;
        LinearLayout.LayoutParams cursor_Params = (LinearLayout.LayoutParams) cursorImage
                .getLayoutParams();
        // Trims twice the first tab's left padding from every tab's width.
        cursor_Params.width = tabWidths[position] - tabButtons[0].getPaddingLeft() * 2;
        cursorImage.setLayoutParams(cursor_Params);

        for (int i = 0; i < position; i++) {
            cursorOffset += tabButtons[i].getWidth();
        }
        cursorImage.setX(cursorOffset + tabButtons[position].getPaddingLeft());
    }

    @Override
    protected void initViews() {
        super.initViews();
        viewPager = (ViewPager) findViewById(R.id.myviewpager);

        notUsedBtn = (TextView) findViewById(R.id.btn_not_used);
        alreadyUsedBtn = (TextView) findViewById(R.id.btn_already_used);
        expiredBtn = (TextView) findViewById(R.id.btn_expired);
        tabButtons = new TextView[]{notUsedBtn, alreadyUsedBtn, expiredBtn};
        cursorImage = (ImageView) findViewById(R.id.cursor_btn);
        cursorImage.setBackgroundColor(Color.parseColor("#f58400"));

        // Posted so it runs after layout, when the tab has a real width. It places the cursor
        // under the first tab without filling tabWidths.
        notUsedBtn.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams cursor_Params = (LinearLayout.LayoutParams) cursorImage
                        .getLayoutParams();
                cursor_Params.width = notUsedBtn.getWidth() - notUsedBtn.getPaddingLeft() * 2;
                cursorImage.setLayoutParams(cursor_Params);
                cursorImage.setX(notUsedBtn.getPaddingLeft());
            }
        });

        viewPager.addOnPageChangeListener(this);
        notUsedBtn.setOnClickListener(this);
        alreadyUsedBtn.setOnClickListener(this);
        expiredBtn.setOnClickListener(this);

        fragments = new ArrayList<Fragment>();

        unusedFragment = new CanUsedCouponFragment();
        usedFragment = new HadUsedCouponFragment();
        expiredFragment = new ExpiredCouponFragment();

        fragments.add(unusedFragment);
        fragments.add(usedFragment);
        fragments.add(expiredFragment);

        FragmentListPagerAdapter pagerAdapter = new FragmentListPagerAdapter(
                getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        // Starting state: page 0 highlighted, which matches the cursor placed by the post above.
        resetTabColors();
        notUsedBtn.setTextColor(Color.parseColor("#f58400"));
    }

    @Override
    protected void initData() {
        super.initData();
    }

    public void resetTabColors() {
        notUsedBtn.setTextColor(Color.parseColor("#999999"));
        alreadyUsedBtn.setTextColor(Color.parseColor("#999999"));
        expiredBtn.setTextColor(Color.parseColor("#999999"));
    }

    public void loadNextPage() {
        // Requests page pageIndex + 1. pageIndex changes only on success, so a failed load asks
        // for the same page again.
        ApiClient.requestCoupons(context, 10071, user.id, pageIndex + 1,
                resultCallback);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.coupon_back_btn: {
                this.finish();
            }
            break;
            case R.id.btn_not_used:
                // setCurrentItem fires onPageSelected when the page changes, which recolors the
                // tabs and moves the cursor. The direct moveCursor call repeats that move, and
                // also runs when the tab is already current.
                viewPager.setCurrentItem(0);
                moveCursor(0);
                break;
            case R.id.btn_already_used:
                viewPager.setCurrentItem(1);
                moveCursor(1);
                break;
            case R.id.btn_expired:
                viewPager.setCurrentItem(2);
                moveCursor(2);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);

        init();

        // Without a user no request is sent and all lists stay empty.
        if (userManager != null) {
            user = userManager.getUser();
        }
        if (user != null) {
            // Set before the request so that the next-page request asks for page 2.
            pageIndex = 1;
            ApiClient.requestCoupons(context, 10070, user.id, pageIndex,
                    resultCallback);
        }

    }
}

/*
 * Lists the user's trips ten per page and opens the matching detail screen when a trip is tapped.
 * onCreate requests page 1 with code 10044, and its reply replaces the list and builds the
 * adapter. After that, pulling up from the end requests the next page with code 10045 and appends
 * it. pageIndex is shared by these calls and is stepped back when a page fails. A tap picks
 * clickItemStatus from the trip's pay and remark status, and the later 10050 reply passes that
 * value on to RouteSettlementActivity. Detail screens are started with code 20001, and their
 * return reloads page 1 when the static needsReload flag is set.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.adapter.TripListAdapter;
import com.welrotec.bms.model.PaymentInfo;
import com.welrotec.bms.model.RentInfo;
import com.welrotec.bms.model.TripInfo;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class MyTripsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to the latest created instance in onCreate and never cleared in this class.
     */
    public static MyTripsActivity instance;
    private static final String TAG = MyTripsActivity.class.getSimpleName();
    /**
     * Public and static, so any class can set it. It is cleared in onCreate and when a 20001
     * result triggers the reload.
     */
    public static boolean needsReload = false; // 需要刷新数据

    private PullToRefreshListView tripList = null;

    private TripListAdapter tripAdapter = null;
    private ArrayList<TripInfo> trips = new ArrayList<TripInfo>();

    /**
     * Holds the number of the last page requested. It is 0 before the first request and 1 after
     * onCreate, then is raised by each pull and lowered again by a failed page.
     */
    private int pageIndex = 0;

    /**
     * Set by a tap and read when the asynchronous 10050 or 10046 reply arrives, so it carries the
     * tap's choice across the request.
     */
    private int clickItemStatus = 0;

    /**
     * Runs only after a non-empty first page. The new adapter wraps the list object assigned in
     * the 10044 reply, which is why appending to trips later is enough for notifyDataSetChanged.
     */
    private void setupList() {

        tripAdapter = new TripListAdapter(MyTripsActivity.this, trips);
        tripList.setAdapter(tripAdapter);
        tripList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // pageIndex is raised before the request. For example, after page 2 the next pull
                // asks for page 3, and a failure brings it back to 2.
                pageIndex++;
                ApiClient.fetchTrips(MyTripsActivity.this, 10045, userManager.getUser().id, pageIndex, 10,
                        resultCallback, true);
            }
        });

    }

    @Override
    public void onResult(Object... params) {
        if (isFinishing()) {
            return;
        }

        String result = (String) params[0];
        Logger.debug(TAG, TAG + " result =" + result);

        // A null result is a network failure, with the message in params[2]. The refresh spinner
        // is stopped before the toast.
        if (result == null) {
            String errorMsg = (String) params[2];
            if (StringUtil.isBlank(errorMsg)) {
                errorMsg = getString(R.string.str_net_request_fail);
            }
            if (Integer.parseInt(params[1].toString()) == 10045) {
                pageIndex--; // the page that failed is asked for again on the next pull
            }
            tripList.onRefreshComplete();
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        } else if (ActivityHelper.isSessionExpired(this, result)) {
            finish();
        } else {
            JSONObject json = JSON.parseObject(result);

            switch (Integer.parseInt(params[1].toString())) {
                case 10044:
                    if (json.containsKey("success")) {
                        if (json.getBoolean("success")) {
                            // The old list is cleared and then replaced by the parsed one. Any
                            // adapter built afterwards by setupList is bound to this new list
                            // object.
                            trips.clear();
                            trips = (ArrayList<TripInfo>) JSON.parseArray(json.getString("result"), TripInfo.class);
                            // An empty first page shows the empty view and returns, so no adapter
                            // or pull listener is set up and the list's visibility is left
                            // unchanged.
                            if (trips.size() == 0) {
                                findViewById(R.id.my_trips_empty).setVisibility(View.VISIBLE);
                                return;
                            }
                            tripList.setVisibility(View.VISIBLE);
                            tripList.setMode(PullToRefreshBase.Mode.PULL_FROM_END); // a reload may follow the last page
                            // setupList runs 100 ms later on this thread's looper, creating the
                            // adapter and the pull listener only once a first page exists.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    setupList();
                                }
                            }, 100);
                        } else {
                            showError(json);
                        }
                    }
                    break;
                case 10050:
                    if (json.containsKey("success")) {
                        if (json.getBoolean("success")) {
                            // The payment details and clickItemStatus open RouteSettlementActivity
                            // with gotoMapView false. It is started under request code 20001 so
                            // that its return can reload the list.
                            PaymentInfo paymentInfo = JSON
                                    .parseObject(json.getString("result"), PaymentInfo.class);
                            Intent paymentIntent = new Intent(MyTripsActivity.this, RouteSettlementActivity.class);
                            paymentIntent.putExtra("paymentInfo", paymentInfo);
                            paymentIntent.putExtra("clickItemStatus", clickItemStatus);
                            paymentIntent.putExtra("gotoMapView", false);
                            startActivityForResult(paymentIntent, 20001);
                        } else {
                            showError(json);
                        }
                    }

                    break;
                case 10046:
                    if (json.containsKey("success")) {
                        if (json.getBoolean("success")) {
                            RentInfo mRentInfo = (RentInfo) JSON.parseArray(json.getString("result"), RentInfo.class);

                            // Opens UsingBikeActivity with the status from the last tap, also
                            // under request code 20001.
                            Intent intent = new Intent(MyTripsActivity.this, UsingBikeActivity.class);
                            intent.putExtra("clickItemStatus", clickItemStatus);
                            startActivityForResult(intent, 20001);
                        } else {
                            showError(json);
                        }
                    }

                    break;
                // An empty page shows the "no more" footer and turns pulling off. A non-empty one
                // is appended; a failed one is asked for again. The refresh spinner is stopped in
                // every case.
                case 10045:
                    if (json.containsKey("success")) {

                        if (json.getBoolean("success")) {
                            ArrayList<TripInfo> page = (ArrayList<TripInfo>) JSON.parseArray(
                                    json.getString("result"), TripInfo.class);
                            if (page.size() == 0) {
                                tripAdapter.setShowNoMore(true);
                                tripAdapter.notifyDataSetChanged();
                                tripList.onRefreshComplete();
                                tripList.setMode(PullToRefreshBase.Mode.DISABLED);
                            } else {
                                trips.addAll(page);
                                tripAdapter.notifyDataSetChanged();
                            }
                        } else {
                            pageIndex--;
                            showError(json);
                        }
                    }
                    tripList.onRefreshComplete();
                    break;
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        findViewById(R.id.my_trips_back_btn).setOnClickListener(this);
        tripList = (PullToRefreshListView) findViewById(R.id.my_trips_list_view);
        tripList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        tripList.setShowIndicator(false);
    }

    @Override
    protected void initData() {
        super.initData();
        tripList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isFastClick()) {
                    return;
                }
                // 列表带有头部, 位置需要减一
                TripInfo tripItemInfo = trips.get(position - 1);
                // pay_status 3 and 2 fetch the payment details first (code 10050), and the
                // settlement screen opens from the reply. Status 3 sets 4 or 3 from remarkstatus
                // and keeps the previous value for any other remarkstatus, while status 2 sets 0.
                // Status 1 opens UsingBikeActivity at once with status 2 and the trade number. Any
                // other pay_status does nothing.
                if (tripItemInfo.pay_status == 3) {
                    if (tripItemInfo.remarkstatus == 1) {
                        clickItemStatus = 4;
                    } else if (tripItemInfo.remarkstatus == 0) {
                        clickItemStatus = 3;
                    }
                    ApiClient.fetchPaymentInfo(MyTripsActivity.this, 10050,
                            tripItemInfo.out_trade_no, currentUser.id, resultCallback);
                } else if (tripItemInfo.pay_status == 1) {
                    clickItemStatus = 2;
                    Intent intent = new Intent(MyTripsActivity.this, UsingBikeActivity.class);
                    intent.putExtra("clickItemStatus", clickItemStatus);
                    intent.putExtra("out_trade_no", tripItemInfo.out_trade_no);
                    startActivityForResult(intent, 20001);
                } else if (tripItemInfo.pay_status == 2) {
                    clickItemStatus = 0;
                    ApiClient.fetchPaymentInfo(MyTripsActivity.this, 10050,
                            tripItemInfo.out_trade_no, currentUser.id, resultCallback);
                }

            }
        });

    }

    public void loadTrips() {
        // Restarts paging: pageIndex ends at 1, and page 1 is requested with code 10044, whose
        // reply replaces the list.
        pageIndex = 0;
        pageIndex++;
        ApiClient.fetchTrips(this, 10044, userManager.getUser().id, pageIndex, 10,
                resultCallback, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return from a 20001 detail screen with needsReload set triggers a reload. The
        // flag is cleared first, so each set causes a single reload, and paging restarts at page
        // 1.
        if (requestCode == 20001 && needsReload) {
            needsReload = false;
            pageIndex = 1;
            ApiClient.fetchTrips(this, 10044, userManager.getUser().id, pageIndex, 10,
                    resultCallback, true);

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_trips_back_btn:
                finish();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_trips);
        instance = this;
        // Reset on creation, so a value left over from before does not trigger a reload.
        needsReload = false;
        init();

        // pageIndex goes from 0 to 1 for the first page request.
        pageIndex++;
        ApiClient.fetchTrips(this, 10044, userManager.getUser().id, pageIndex, 10,
                resultCallback, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

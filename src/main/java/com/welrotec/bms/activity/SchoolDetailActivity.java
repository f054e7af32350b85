/*
 * Shows one school's name, bike-site count and bike count, and lists its bike sites. The
 * SchoolInfo passed in the intent fills the header. Request 10020 then fetches the sites, and its
 * reply replaces the list, rebuilds the adapter and overwrites the site count with the number of
 * sites actually returned. Tapping the header returns to the map centred on the school area.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.adapter.BikeSiteAdapter;
import com.welrotec.bms.model.BikeSite;
import com.welrotec.bms.model.SchoolInfo;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class SchoolDetailActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = SchoolDetailActivity.class.getSimpleName();
    /**
     * Replaced wholesale on each successful 10020 reply rather than appended to.
     */
    private ArrayList<BikeSite> siteList = new ArrayList<>();
    private PullToRefreshListView listView = null;
    private BikeSiteAdapter adapter = null;
    private TextView campusNameView = null;
    private TextView siteCountView = null;
    private TextView bikeCountView = null;
    /**
     * Read from the "school_info" extra in onCreate before init; initData, the header click and
     * the site request all dereference it, so the extra is required.
     */
    private SchoolInfo schoolInfo = null;

    /**
     * Called once per successful reply. It builds a new adapter around the current siteList, which
     * is needed because onResult swaps in a new list object.
     */
    private void initListView() {
        adapter = new BikeSiteAdapter(this,siteList);
        listView.setAdapter(adapter);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Only redraws the existing rows; no new request is sent.
                adapter.notifyDataSetChanged();
            }});
    }

    @Override
    public void onResult(Object... objects) {

        // Skips replies that arrive while the screen is closing.
        if (isFinishing()) {
            return;
        }
        String result = (String) objects[0];
        Logger.debug(TAG,TAG+"result ="+result);
        if( result == null ) {
            String errorStr = (String) objects[2];
            Toast.makeText(this,StringUtil.isBlank(errorStr) ?
                    getString(R.string.str_net_request_fail):errorStr, Toast.LENGTH_SHORT).show();
            return;
        }
        if (ActivityHelper.isSessionExpired(this, result)) {
            finish();
            return;
        }
        JSONObject jsonObject = JSON.parseObject(result);
        // Only request 10020 is handled. A reply without a "success" key does nothing, and
        // "success": false shows the server's error.
        switch (Integer.parseInt(objects[1].toString())) {
            // bike sites of the school
            case 10020:
                if (jsonObject.containsKey("success")) {

                    boolean success = jsonObject.getBoolean("success");
                    if (success) {

                    	siteList.clear();
                        // The parsed array becomes the new list that the next initListView call
                        // hands to the adapter.
                        siteList = (ArrayList<BikeSite>) JSON.parseArray(jsonObject.getString("result"), BikeSite.class);

                        initListView();
                        // Overwrites the site_count shown by initData with the real number of
                        // sites; for example, an info value of 5 with 3 returned sites displays 3.
                        siteCountView.setText(String.valueOf(siteList.size()));
                    }else{
                        showError(jsonObject);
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
        campusNameView = (TextView) findViewById(R.id.school_detail_campus_name);
        siteCountView = (TextView) findViewById(R.id.school_detail_bike_site_count);
        bikeCountView = (TextView) findViewById(R.id.school_detail_bike_count);
        bikeCountView.setVisibility(View.VISIBLE);

        findViewById(R.id.school_detail_back_btn).setOnClickListener(this);

        findViewById(R.id.detail_header_part).setOnClickListener(this);

        listView = (PullToRefreshListView) findViewById(R.id.bike_site_list_view);
        // Pull gestures are turned off, so the list only changes when a 10020 reply arrives.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setShowIndicator(false);
    }

    @Override
    protected void initData() {
        super.initData();
        // Header values come straight from the intent's SchoolInfo, before any server reply.
        campusNameView.setText(schoolInfo.name);
        siteCountView.setText(String.valueOf(schoolInfo.site_count));
        bikeCountView.setText(String.valueOf(schoolInfo.bike_count));
    }

    @Override
    public void onClick(View v) {
    	if (isFastClick()) {
	        return;
	    }
        switch (v.getId()){

            case R.id.school_detail_back_btn:
                finish();
                break;
            case R.id.detail_header_part:
                // CLEAR_TOP reuses an existing map activity lower in the stack and closes the
                // screens above it. The school's gps_point is passed as "gps_schoolarea", and this
                // screen then finishes.
                Intent intent = new Intent(this, MapViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("gps_schoolarea", schoolInfo.gps_point);
                startActivity(intent);
                finish();

                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_detail);
        // This must be read before init, because initData uses schoolInfo.
        schoolInfo=(SchoolInfo) getIntent().getSerializableExtra("school_info");
        init();
        // The school id is sent as a string; the reply comes back through onResult as request
        // 10020.
        ApiClient.requestBikeSites(this,
                10020,
                    String.valueOf(schoolInfo.id),resultCallback,true);
    }

}

/*
 * Searches for places near the user by keyword and lists them. Pressing the keyboard's search
 * action sends a nearby search through Baidu's PoiSearch, centred on the location or map held by
 * MapViewActivity.activeInstance. The asynchronous reply in poiResultListener fills poiResults,
 * shows or hides the list and the prompt, and closes the progress dialog. poiResults is the one
 * list the adapter is built on, and it is cleared by the delete button, by a delete key in an
 * empty field and by failed searches. Server replies come through onResult, which handles only
 * request 10020.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.adapter.PoiSearchAdapter;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.ProgressUtils;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.ToastUtils;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

/**
 * Needs MapViewActivity.activeInstance to be set while this screen is open, since initData and
 * each search read the map and location from it.
 */
public class MapSearchActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = MapSearchActivity.class.getSimpleName();
    private EditText searchInput = null;
    private BaiduMap baiduMap = null;
    private View rootView;
    private PullToRefreshListView resultList = null;
    private TextView promptText;
    private PoiSearchAdapter resultAdapter = null;
    private PoiSearch poiSearch;
    /**
     * Replaced wholesale on each successful search; every change is followed by
     * notifyDataSetChanged when an adapter exists.
     */
    private ArrayList<PoiInfo> poiResults = new ArrayList<>();
    /**
     * Characters of the last submitted query, from StringUtil.splitChars, exposed through
     * getKeywords.
     */
    private String[] keywords = null;
    OnGetPoiSearchResultListener poiResultListener = new OnGetPoiSearchResultListener() {

        @Override
        public void onGetPoiResult(PoiResult result) {
            // A null result, RESULT_NOT_FOUND and any other error are treated alike: a toast, a
            // prompt, and the old results cleared.
            if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                    // Clearing before addAll keeps only the newest result page instead of adding
                    // to earlier searches.
                    poiResults.clear();
                    poiResults.addAll(result.getAllPoi());
                    if (poiResults != null && poiResults.size() > 0) {
                        resultList.setVisibility(View.VISIBLE);
                        promptText.setVisibility(View.GONE);
                        updateAdapter(poiResults);
                    } else {
                        // A successful search with zero places hides the list and shows the
                        // no-position prompt, with poiResults left empty.
                        resultList.setVisibility(View.GONE);
                        promptText.setText(R.string.str_start_search_prompt_no_position);
                        promptText.setVisibility(View.VISIBLE);
                    }
                    // The progress dialog is closed on NO_ERROR here, or in the branch below.
                    ProgressUtils.dismiss(progressDialog);
                }
            } else {
                ToastUtils.showShort(context, getString(R.string.str_start_search_prompt_no_position));
                promptText.setText(R.string.str_start_search_prompt_no_position);
                promptText.setVisibility(View.VISIBLE);
                // Only a non-empty list is cleared and redrawn; an empty one is left as it is.
                if (poiResults != null && poiResults.size() > 0) {
                    poiResults.clear();
                    if (resultAdapter != null)
                        resultAdapter.notifyDataSetChanged();
                }
                ProgressUtils.dismiss(progressDialog);
            }
        }

        @Override
        public void onGetPoiDetailResult(PoiDetailResult result) {
        }
    };

    private void updateAdapter(ArrayList<PoiInfo> objects) {
        // The adapter is created on the first non-empty result and reused after that, so later
        // calls only notify it; until then resultAdapter is null, which is why the clear paths
        // check it.
        if (resultAdapter == null) {
            resultAdapter = new PoiSearchAdapter(MapSearchActivity.this, objects);
            resultList.setAdapter(resultAdapter);

            // The listener only redraws. With the mode set to DISABLED in initViews, pulling does
            // not start a refresh.
            resultList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    resultAdapter.notifyDataSetChanged();
                }
            });
        }
        resultAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void initViews() {
        super.initViews();
        findViewById(R.id.map_search_btn_cancel).setOnClickListener(this);
        findViewById(R.id.map_search_btn_delete).setOnClickListener(this);
        searchInput = (EditText) findViewById(R.id.map_search_editText);
        // Makes the keyboard show a search action, which the editor listener in initData waits
        // for.
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        rootView = findViewById(R.id.activity_map_search);
        promptText = (TextView) findViewById(R.id.map_search_prompt);
        resultList = (PullToRefreshListView) findViewById(R.id.map_search_result_list_view);
        resultList.setMode(PullToRefreshBase.Mode.DISABLED);
        resultList.setShowIndicator(false);
    }

    @Override
    protected void initData() {
        super.initData();
        // The map is read once here and serves in searchNearby as the fallback centre.
        baiduMap = MapViewActivity.activeInstance.getBaiduMap();
        poiSearch = PoiSearch.newInstance();
        // Results of every search from this screen go to poiResultListener.
        poiSearch.setOnGetPoiSearchResultListener(poiResultListener);
        // 点击键盘搜索按钮时
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = true;
                // Blank text still consumes the search action but sends nothing; other actions
                // return false and get the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!StringUtil.isBlank(searchInput.getText().toString())) {
                        keywords = StringUtil.splitChars(searchInput.getText().toString());
                        searchNearby(1);
                        // The progress dialog opens after the request is sent and is closed by
                        // poiResultListener in both its branches.
                        ProgressUtils.show(progressDialog, context);
                    }
                } else {
                    ret = false;
                }
                return ret;
            }
        });
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = true;
                // A delete key in an already empty field clears the results one second later. The
                // key is consumed only in that case, and all other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_DEL
                        && StringUtil.isBlank(searchInput.getText().toString())) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 输入框已清空，清除搜索结果
                            poiResults.clear();
                            if (resultAdapter != null)
                                resultAdapter.notifyDataSetChanged();
                        }
                    }, 1000);

                } else {
                    ret = false;
                }
                return ret;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.map_search_btn_cancel:// 返回
            finish();
            break;
        case R.id.map_search_btn_delete:
            // Clears the text and the results at once, without the one-second delay used for the
            // delete key.
            searchInput.setText("");
            poiResults.clear();
            if (resultAdapter != null)
                resultAdapter.notifyDataSetChanged();
            break;
        case R.id.activity_map_search:// 点击搜索其它区域
            // Moves focus to the root view, away from the search field.
            requestRootFocus();
            break;
        default:
            break;
        }
    }

    @Override
    public void onResult(Object... params) {
        if (isFinishing())
            return;
        String result = (String) params[0];
        Logger.debug(TAG, TAG + "result =" + result);
        // A request with no reply shows the message in params[2] when it is not blank, and the
        // generic failure text otherwise.
        if (result == null) {
            String strMsg = (String) params[2];
            Toast.makeText(this, StringUtil.isBlank(strMsg) ? getString(R.string.str_net_request_fail) : strMsg,
                    Toast.LENGTH_SHORT).show();
        } else if (ActivityHelper.isSessionExpired(this, result)) {
            finish();
            return;
        } else {
            JSONObject resultObj = JSON.parseObject(result);
            switch (Integer.parseInt(params[1].toString()))// 根据不同的返回数据进行分类解析
            {
            // Only a reply with success false is acted on, by showing its error.
            case 10020:
                if (resultObj.containsKey("success")) {
                    if (!resultObj.getBoolean("success")) {
                        showError(resultObj);
                    }
                }
                break;
            }
        }
    }

    public String[] getKeywords() {
        return keywords;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_search);
        init();
    }

    private void requestRootFocus() {
        rootView.setOnClickListener(this);
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.requestFocusFromTouch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null)
            progressDialog.dismiss();
        // The search is destroyed so it no longer holds this screen through its listener.
        poiSearch.destroy();
    }

    /**
     * pageNo selects the result page, with each page holding up to 50 places sorted nearest first;
     * the only caller asks for page 1.
     */
    private void searchNearby(int pageNo) {
        PoiNearbySearchOption option = new PoiNearbySearchOption();
        BDLocation location = MapViewActivity.activeInstance.getCurrentLocation();
        // Before the first fix the search centres on the map's current centre.
        option.location(location != null ? new LatLng(location.getLatitude(), location.getLongitude())
                : baiduMap.getMapStatus().target);
        // The keyword is the raw field text, not the split keywords array.
        option.keyword(searchInput.getText().toString());
        option.radius(3000000);// 检索半径
        option.pageNum(pageNo);
        option.pageCapacity(50);
        option.sortType(PoiSortType.distance_from_near_to_far);// 设置排序规则
        poiSearch.searchNearby(option);// 发起检索请求
    }
}

/*
 * Lists the current user's bills page by page in a pull-from-end list. onCreate requests page 1
 * under id 10072, and each pull requests pageIndex + 1 under id 10073. onResult parses the JSON
 * reply: 10072 replaces the list contents, 10073 appends them and advances pageIndex only for a
 * non-empty page, and an empty page turns pulling off. Failures become a toast or showError, and
 * an expired session closes the screen.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.adapter.BillAdapter;
import com.welrotec.bms.model.Bill;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class BillDetailActivity extends BaseActivity {
	private static final String TAG = BillDetailActivity.class.getSimpleName();
	private PullToRefreshListView listView = null;
	private BillAdapter adapter;
	private ArrayList<Bill> bills = new ArrayList<>();
	/**
	 * Last page loaded; 0 until onCreate sets it to 1 before the first request.
	 */
	private int pageIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_detail);
		init();
		pageIndex = 1;
		if (currentUser != null) {
			ApiClient.requestBills(context, 10072, currentUser.id, pageIndex,
					resultCallback);
		}
	}

	private void refreshList() {
		// The adapter is made once around the bills list itself, so later clear and addAll calls
		// show up through notifyDataSetChanged.
		if (adapter == null) {
			adapter = new BillAdapter(context, bills);
			listView.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();
		listView.onRefreshComplete();
	}

	@Override
	public void onResult(Object... values) {
		super.onResult(values);
		if (isFinishing())
			return;
		String result = (String) values[0];
		listView.onRefreshComplete(); // a failed pull ends too, so the page can be pulled again
		int requestId = Integer.parseInt(values[1].toString());
		Logger.debug(TAG, "" + TAG + "request-> " + requestId + " result ="
				+ result);
		if (result == null) {
			// With a null result, values[2] may hold a message; a blank one falls back to
			// str_net_request_fail.
			String msg = (String) values[2];
			Toast.makeText(
					this,
					StringUtil.isBlank(msg) ? getString(R.string.str_net_request_fail)
							: msg, Toast.LENGTH_SHORT).show();
		} else {
			if (ActivityHelper.isSessionExpired(this, result)) {
				finish();
				return;
			}
			JSONObject json = JSON.parseObject(result);
			switch (requestId) {
			case 10072:
			case 10073:
				// A reply without a success key is ignored and the list stays as it was.
				if (json.containsKey("success")) {
					if (json.getBoolean("success")) {
						ArrayList<Bill> pageBills = (ArrayList<Bill>) JSON
								.parseArray(json.getString("result"),
										Bill.class);
						if (requestId == 10072) {
							bills.clear();
						} else {
							// Example: after page 1 a pull asks for page 2; if it has bills
							// pageIndex becomes 2 and the next pull asks for page 3, while an
							// empty page disables pulling.
							if (pageBills.size() > 0) {
								pageIndex += 1;
							} else {
								listView.setMode(Mode.DISABLED);
							}
						}
						bills.addAll(pageBills);
						refreshList();
					} else {
						showError(json);
					}
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		listView = (PullToRefreshListView) findViewById(R.id.bill_detail_list_view);
		listView.setMode(Mode.PULL_FROM_END);
		listView.setShowIndicator(false);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The index is advanced only in onResult, so a failed pull asks for the same page
				// again.
				if (currentUser != null) {
					ApiClient.requestBills(context, 10073, currentUser.id,
							pageIndex + 1, resultCallback);
				}
			}
		});
	}

	@Override
	protected void initData() {
		super.initData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bill_detail_back_btn:
			finish();
			break;

		default:
			break;
		}
	}
}

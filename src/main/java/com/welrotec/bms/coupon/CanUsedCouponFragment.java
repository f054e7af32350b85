/*
 * Shows the coupons not yet used, drawn from the unusedAdapter owned by the hosting
 * CouponActivity, so this fragment renders the data but never holds it. onCreate captures the host
 * before onCreateView runs initView, which binds the list and sets the first empty state. Pulling
 * up at the bottom asks the activity for the next page, and the activity then calls refreshCoupons
 * to redraw and end the pull.
 */
package com.welrotec.bms.coupon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrotec.bms.R;
import com.welrotec.bms.activity.CouponActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * 尚未使用
 */
public class CanUsedCouponFragment extends Fragment {
    /**
     * Stays null when the host is not a CouponActivity, and initView reads it without a check, so
     * this fragment only works in that host.
     */
    private CouponActivity activity = null;
    private PullToRefreshListView listView;
    private ImageView emptyImage;
    private TextView emptyText;

    private void initView(View v) {
        emptyImage = (ImageView) v.findViewById(R.id.can_used_coupon_empty_img);
        emptyText = (TextView) v.findViewById(R.id.can_used_coupon_empty_str);
        listView = (PullToRefreshListView) v.findViewById(R.id.can_used_coupon_list_view);

        // Pulling is allowed only from the end, so the gesture always means load the next page and
        // never reloads from the top.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setShowIndicator(false);

        listView.setAdapter(activity.unusedAdapter);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The loading indicator stays visible until onRefreshComplete, which the
                // activity calls on the answer, failed or not.
                activity.loadNextPage();
            }
        });

        updateEmptyState();
    }

    public PullToRefreshListView getListView() {
        return listView;
    }

    public void refreshCoupons() {
        // Redraws from the shared adapter first, then ends the pull so the loading indicator
        // hides.
        activity.unusedAdapter.notifyDataSetChanged();
        listView.onRefreshComplete();
    }

    public void updateEmptyState() {
        if (listView != null && activity != null) {
            // Binds the adapter again on each call, so the list shows whatever the activity holds
            // now.
            listView.setAdapter(activity.unusedAdapter);
        }
        // With 0 coupons the list is hidden and the empty image shown; with 3, or with no adapter
        // yet, the list is made visible.
        if (activity != null && activity.unusedAdapter != null && activity.unusedAdapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            emptyImage.setVisibility(View.VISIBLE);
        } else if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() instanceof CouponActivity) {
            activity = (CouponActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_not_used_coupon, container, false);
        initView(rootView);
        return rootView;
    }
}

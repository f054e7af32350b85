/*
 * Shows expired coupons from the expiredAdapter owned by the hosting CouponActivity. onCreate
 * captures the host, then onCreateView inflates the layout and initView binds the list and sets
 * the first empty state. The activity can call updateEmptyState again whenever the data changes.
 */
package com.welrotec.bms.coupon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrotec.bms.R;
import com.welrotec.bms.activity.CouponActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * 已经过期
 */
public class ExpiredCouponFragment extends Fragment {
    /**
     * Stays null when the host is not a CouponActivity, and initView reads it without a check.
     */
    private CouponActivity activity = null;
    private PullToRefreshListView listView;
    private ImageView emptyImage;

    private void initView(View v) {
        emptyImage = (ImageView) v.findViewById(R.id.expired_coupon_empty_img);
        listView = (PullToRefreshListView) v.findViewById(R.id.expired_coupon_list_view);

        // Pulling is turned off, so this list never pages or reloads by gesture; it changes only
        // through the activity's adapter.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setShowIndicator(false);

        listView.setAdapter(activity.expiredAdapter);

        updateEmptyState();
    }

    public void updateEmptyState() {
        if (listView != null && activity != null) {
            listView.setAdapter(activity.expiredAdapter);
        }
        // With 0 items the list is hidden and the empty image shown; any other count, or no
        // adapter yet, shows the list.
        if (activity != null && activity.expiredAdapter != null && activity.expiredAdapter.getCount() == 0) {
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
        View rootView = inflater.inflate(R.layout.layout_expried_coupon, container, false);
        initView(rootView);
        return rootView;
    }
}

// Stand-in for handmark's Android-PullToRefresh PullToRefreshListView, not the library itself: a
// small working replacement written from this app's calls only (see PullToRefreshBase). The
// ListView inside (getRefreshableView(), id android.R.id.list, made from this view's
// attributes) has one header row and one footer row, as in the library, so item positions given
// to an OnItemClickListener count the header: the first item is position 1. The footer shows
// "Loading…" while a refresh runs.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private TextView loadingRow;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context, attrs);
        list.setId(android.R.id.list);
        list.addHeaderView(new FrameLayout(context), null, false);
        FrameLayout footer = new FrameLayout(context);
        loadingRow = new TextView(context);
        loadingRow.setText("Loading…");
        loadingRow.setGravity(Gravity.CENTER);
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        loadingRow.setPadding(pad, pad, pad, pad);
        loadingRow.setVisibility(View.GONE);
        footer.addView(loadingRow, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        list.addFooterView(footer, null, false);
        return list;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    @Override
    boolean isShowingEnd() {
        ListView list = getRefreshableView();
        ListAdapter adapter = list.getAdapter();
        if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
            return true;
        }
        // The last row is the footer: the end shows when the last item row is on screen and
        // its bottom is inside the list.
        int lastItem = adapter.getCount() - 1 - list.getFooterViewsCount();
        int first = list.getFirstVisiblePosition();
        if (list.getLastVisiblePosition() < lastItem) {
            return false;
        }
        View row = list.getChildAt(lastItem - first);
        return row == null || row.getBottom() <= list.getHeight() - list.getPaddingBottom();
    }

    @Override
    void showRefreshing(boolean shown) {
        if (loadingRow != null) {
            loadingRow.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }
}

/*
 * Shows a user's trips in a list. Each row shows a start time cut from start_time, the start and
 * end site names, a pay status label and an amount whose last character is drawn smaller. Rows are
 * recycled, so resetViews puts every view back to its default before bindView fills it. Only the
 * last row shows the end line and, when setShowNoMore(true) was called, the no-more footer.
 */
package com.welrotec.bms.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrotec.bms.R;
import com.welrotec.bms.activity.ActivityHelper;
import com.welrotec.bms.model.TripInfo;
import com.welrotec.bms.util.DisplayUtil;

import java.util.ArrayList;

public class TripListAdapter extends BaseAdapter {
    
    private static final String TAG = TripListAdapter.class.getSimpleName();
    public ArrayList<TripInfo> trips = null;
    private final Context context;
    /**
     * Read only when the last row is bound, so a change shows once that row is redrawn.
     */
    private boolean showNoMore = false;

    public TripListAdapter(Context context, ArrayList<TripInfo> trips) {
        this.context = context;
        this.trips = trips;
    }
    
    private class TripViewHolder {
        public TextView startTimeView = null;
        public TextView statusView = null;
        public TextView startSiteView = null;
        public TextView endSiteView = null;
        public TextView expensesView = null;
        public View endLineView;
        public View noMoreView;
        public View itemView;
    }
    
    private TripViewHolder createViewHolder(View view) {
        TripViewHolder holder = new TripViewHolder();
        holder.startTimeView = (TextView) view.findViewById(R.id.trip_start_time);
        holder.statusView = (TextView) view.findViewById(R.id.trip_status);
        holder.startSiteView = (TextView) view.findViewById(R.id.trip_start);
        holder.endSiteView = (TextView) view.findViewById(R.id.trip_end);
        holder.expensesView = (TextView) view.findViewById(R.id.trip_item_expenses);
        holder.endLineView = view.findViewById(R.id.trip_end_line);
        holder.noMoreView = view.findViewById(R.id.trip_no_more);
        holder.itemView = view.findViewById(R.id.trips_list_view_item);
        prepareHolder(holder);
        return holder;
    }
    
    private void prepareHolder(TripViewHolder holder) {
    }
    
    /**
     * Restores defaults for recycled rows: texts empty, end site and amount visible, footer and
     * end line hidden.
     */
    private void resetViews(TripViewHolder holder) {
        holder.startTimeView.setText("");
        holder.statusView.setText("");
        holder.startSiteView.setText("");
        holder.endSiteView.setText("");
        holder.endSiteView.setVisibility(View.VISIBLE);
        holder.expensesView.setText("");
        holder.noMoreView.setVisibility(View.GONE);
        holder.expensesView.setVisibility(View.VISIBLE);
        holder.endLineView.setVisibility(View.GONE);
    }
    
    private void bindView(TripViewHolder holder, ArrayList<TripInfo> trips, int position) {
        if (holder == null || holder.startTimeView == null) {
            return;
        }
        
        resetViews(holder);

        TripInfo trip = trips.get(position);

        // Fixed character offsets into start_time: month is characters 5 and 6, day 8 and 9, hour
        // 11 to 13 and minute 14 and 15, as in a yyyy-MM-dd HH:mm layout. A string shorter than 16
        // characters throws StringIndexOutOfBoundsException.
        String month = trip.start_time.substring(5, 7) + context.getString(R.string.str_month);
        String day = trip.start_time.substring(8, 10) + context.getString(R.string.str_day);
        String hour = trip.start_time.substring(11, 14);
        String minute = trip.start_time.substring(14, 16);
        holder.startTimeView.setText(month + day + context.getString(R.string.str_blank_space) + hour + context.getString(R.string.str_blank_space) + minute);
        holder.startSiteView.setText(trip.start_site_name);

        // The trip is attached to the status view as its tag.
        holder.statusView.setTag(trip);
        // An empty or null end site name hides the end site view for this row.
        if (TextUtils.isEmpty(trip.end_site_name)) {
            holder.endSiteView.setVisibility(View.GONE);
        } else {
            holder.endSiteView.setText(trip.end_site_name);
        }
        // The colour is set on every bind. pay_status 3 leaves the status blank, 2 shows the
        // need-to-pay label, and 1 shows the need-to-return label and hides the amount.
        holder.statusView.setTextColor(0xfff58400);
        if (trip.pay_status != 3) {
            if (trip.pay_status == 2) {
                holder.statusView.setText(context.getString(R.string.str_my_trips_status_need_pay));
            } else if (trip.pay_status == 1) {
                holder.statusView.setText(context.getString(R.string.str_my_trips_status_need_sendback));
                holder.expensesView.setVisibility(View.GONE);
            }
        }
        
        String moneyFormat = context.getString(R.string.str_my_trips_pay_money);
        String money = "";
        // Unpaid trips (status 2) show should_pay and all others show payment, both formatted to
        // two decimals.
        if (trip.pay_status == 2) {
            money = String.format(moneyFormat, ActivityHelper.formatDecimal(String.valueOf(trip.should_pay), 2));
        } else {
            money =  String.format(moneyFormat, ActivityHelper.formatDecimal(String.valueOf(trip.payment), 2));
        }
        SpannableString ss = new SpannableString(money);
        // All but the last character get 24 scaled by density and the last one gets 14. Example: a
        // 6 character string has characters 0 to 4 large and character 5 small.
        ss.setSpan(new AbsoluteSizeSpan((int)(24 * DisplayUtil.density)), 0, ss.length()-1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan((int)(14 * DisplayUtil.density)), ss.length()-1, ss.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        holder.expensesView.setText(ss);
        
        // Only the last position shows the end line and the optional footer; all other rows keep
        // the hidden state set by resetViews.
        if (position == trips.size()-1) {
            holder.endLineView.setVisibility(View.VISIBLE);
            if (showNoMore) {
                holder.noMoreView.setVisibility(View.VISIBLE);
            } else {
                holder.noMoreView.setVisibility(View.GONE);
            }
        }
        
    }
    
    public void setShowNoMore(boolean showNoMore) {
        this.showNoMore = showNoMore;
    }
    
    @Override
    public int getCount() {
        return trips.size();
    }

    @Override
    public Object getItem(int position) {
        return trips.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        
        TripViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.activity_my_trips_listview_item, null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TripViewHolder) convertView.getTag();
        }
        
        bindView(holder, trips, position);
        
		return convertView;
	}
    
}

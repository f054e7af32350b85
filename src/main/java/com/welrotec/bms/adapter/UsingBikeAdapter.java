/*
 * Shows the bike currently rented as one or two rows built from a single RentInfo. Row 0 shows the
 * start time and start site. Row 1 appears when end_site_name is set or
 * UsingBikeActivity.bikeInfoLoaded is true. It shows either the stop site with the normal
 * send-back button, or the cannot-stop text with the force send-back button. Both buttons use the
 * same click listener that the caller passed in.
 */
package com.welrotec.bms.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrotec.bms.R;
import com.welrotec.bms.activity.UsingBikeActivity;
import com.welrotec.bms.model.RentInfo;

public class UsingBikeAdapter extends BaseAdapter {
    
    private static final String TAG = UsingBikeAdapter.class.getSimpleName();

    private final Context context;
    /**
     * A single rental backs every row, and position alone decides what each row shows.
     */
    private RentInfo rentInfo = null;
    private final View.OnClickListener clickListener;
    
    public UsingBikeAdapter(Context context, RentInfo rentInfo, View.OnClickListener clickListener) {
        this.context = context;
        this.rentInfo = rentInfo;
        this.clickListener = clickListener;
    }

    private class UsingBikeViewHolder {
        public TextView startTimeView = null;
        public TextView startNameView = null;
        public TextView stopView = null;
        public TextView cannotStopView = null;
        public Button forceSendBackButton;
		public Button sendBackButton;
		public TextView forceSendBackPrompt;
		public TextView canSendBackView;
		public LinearLayout startContainer;
    }
    
    private UsingBikeViewHolder createViewHolder(View view) {
        UsingBikeViewHolder holder = new UsingBikeViewHolder();
        
        holder.startTimeView = (TextView) view.findViewById(R.id.using_bike_start_time);
        holder.startNameView = (TextView) view.findViewById(R.id.using_bike_start_name);
        holder.cannotStopView = (TextView) view.findViewById(R.id.using_bike_can_not_stop);
        holder.stopView = (TextView) view.findViewById(R.id.using_bike_stop);
        holder.forceSendBackButton = (Button) view.findViewById(R.id.force_send_back_btn);
        holder.sendBackButton = (Button) view.findViewById(R.id.send_back_btn);
        holder.forceSendBackPrompt = (TextView) view.findViewById(R.id.textView_force_send_back_prompt);
        holder.canSendBackView = (TextView) view.findViewById(R.id.using_bike_can_send_back);
        holder.startContainer = (LinearLayout) view.findViewById(R.id.using_bike_start);

        return holder;
    }
    
    /**
     * Resets only the texts, the stop and cannot-stop views and the start block. Button and prompt
     * visibility are set only in the second-row branches of bindView.
     */
    private void resetViews(UsingBikeViewHolder holder) {
        holder.startTimeView.setText("");
        holder.startNameView.setText("");
        holder.stopView.setText("");
        holder.cannotStopView.setVisibility(View.GONE);
        holder.stopView.setVisibility(View.GONE);
        holder.startContainer.setVisibility(View.VISIBLE);
    }
    
    private void bindView(UsingBikeViewHolder holder, RentInfo rentInfo, int position) {
        if (holder == null || holder.startTimeView == null) {
            return;
        }
        
        resetViews(holder);
        
        // Row 0 always shows the start block; every later row hides it.
        if (position == 0) {
            holder.startTimeView.setText(rentInfo.start_time);
            holder.startNameView.setText(rentInfo.start_site_name);
        } else {
            holder.startContainer.setVisibility(View.GONE);
            // While bikeInfoLoaded is false, the second row only hides its start block and sets
            // nothing else.
            if (UsingBikeActivity.bikeInfoLoaded) {
                if (TextUtils.isEmpty(rentInfo.end_site_name)) {
                    holder.cannotStopView.setVisibility(View.VISIBLE);
                    holder.stopView.setVisibility(View.GONE);

					holder.forceSendBackButton.setVisibility(View.VISIBLE);
					holder.sendBackButton.setVisibility(View.GONE);
					holder.forceSendBackButton.setOnClickListener(clickListener);
					holder.forceSendBackPrompt.setVisibility(View.VISIBLE);
					holder.canSendBackView.setVisibility(View.GONE);
                } else {
                    holder.cannotStopView.setVisibility(View.GONE);
                    holder.stopView.setVisibility(View.VISIBLE);
                    holder.stopView.setText(rentInfo.end_site_name);

					holder.forceSendBackButton.setVisibility(View.GONE);
					holder.sendBackButton.setVisibility(View.VISIBLE);
					holder.sendBackButton.setOnClickListener(clickListener);
					holder.canSendBackView.setVisibility(View.VISIBLE);
					holder.forceSendBackPrompt.setVisibility(View.GONE);
                }
            }
        }
        
    }

    @Override
    public int getCount() {
		// Example: an empty end site before bike info loads gives 1 row. A set end site, or loaded
		// bike info, gives 2 rows.
		boolean noEndSite = TextUtils.isEmpty(rentInfo.end_site_name);
		if (noEndSite && !UsingBikeActivity.bikeInfoLoaded) {
			return 1;
		}
		return 2;
    }

    @Override
    public Object getItem(int position) {
        // No item object is returned; rows read rentInfo directly instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        UsingBikeViewHolder holder = null;
		if (convertView == null) {
            convertView = View.inflate(context, R.layout.activity_using_bike_listview_item, null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (UsingBikeViewHolder) convertView.getTag();
        }
        
        bindView(holder, rentInfo, position);
        
		return convertView;
	}
    
}

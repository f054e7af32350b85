/*
 * Lists bike sites using the view holder pattern. getView inflates a row or reuses a recycled one,
 * then stores that row in holder.itemView on every call. bindView fills the name, icon and label
 * according to the site type. Tapping a row opens MapViewActivity with the site's gps_point,
 * clearing the activities above it, and finishes the hosting activity.
 */
package com.welrotec.bms.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrotec.bms.R;
import com.welrotec.bms.activity.MapViewActivity;
import com.welrotec.bms.model.BikeSite;

import java.util.ArrayList;

public class BikeSiteAdapter extends BaseAdapter {
    
    /**
     * This list is read on every getCount and getView call; changes to it appear only after the
     * adapter is notified.
     */
    public ArrayList<BikeSite> bikeSites = null;
    private final Activity activity;

    public BikeSiteAdapter(Activity activity, ArrayList<BikeSite> bikeSites) {
        this.activity = activity;
        this.bikeSites = bikeSites;
    }
    
    private class BikeSiteViewHolder {
        public TextView nameView = null;
        public TextView rentCountView = null;
        public ImageView iconView = null;
        public View itemView = null;
    }
    
    private BikeSiteViewHolder createViewHolder(View view) {
        BikeSiteViewHolder holder = new BikeSiteViewHolder();
        
        holder.nameView = (TextView) view.findViewById(R.id.listview_item_bike_site_name_tv);
        holder.rentCountView = (TextView) view.findViewById(R.id.listview_item_bike_site_rent_count);
        holder.iconView = (ImageView) view.findViewById(R.id.listview_item_bike_site_icon);

        return holder;
    }
    
    /**
     * Labels are cleared first because rows are recycled and site types other than 2 and 3 set no
     * label of their own.
     */
    private void resetViews(BikeSiteViewHolder holder) {
        holder.nameView.setText("");
        holder.rentCountView.setText("");
    }
    
    private void bindView(BikeSiteViewHolder holder, ArrayList<BikeSite> resStations, int position) {
        if (holder == null || holder.nameView == null) {
            return;
        }
        
        resetViews(holder);
        
        final BikeSite site = resStations.get(position);
        holder.nameView.setText(site.name);
        
        // Type 3 shows the rent bay text and type 2 the guard text, both with the same icon. Any
        // other type keeps the cleared label and whatever icon the recycled row last showed.
        if (site.type == 3) {
        	holder.iconView.setImageResource(R.drawable.harborlist_icon_harborpoint_normal);
            String rentCountFormat = activity.getString(R.string.str_bite_site_type_rent_count);
            String rentBayText = activity.getString(R.string.str_bite_site_type_rent_bay);
            holder.rentCountView.setText(rentBayText);
        } else if (site.type == 2) {
        	holder.iconView.setImageResource(R.drawable.harborlist_icon_harborpoint_normal);
            String guardControlString = activity.getString(R.string.str_bite_site_type_guard);
            holder.rentCountView.setText(guardControlString);
        }
        // A new listener is made on each bind so that a recycled row opens the site it now shows,
        // not the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	        	Intent intent = new Intent(activity, MapViewActivity.class);
	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	intent.putExtra("gps_bikesite", site.gps_point);
	        	activity.startActivity(intent);
	        	activity.finish();
			}
		});
    }

    @Override
    public int getCount() {
        return bikeSites.size();
    }

    @Override
    public Object getItem(int position) {
        return bikeSites.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        BikeSiteViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.school_detail_bite_site_item, null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BikeSiteViewHolder) convertView.getTag();
        }
        
        // itemView is set here on every call rather than in createViewHolder, so bindView attaches
        // its listener to the row actually being returned.
        holder.itemView = convertView;
        bindView(holder, bikeSites, position);
        
		return convertView;
	}
    
}

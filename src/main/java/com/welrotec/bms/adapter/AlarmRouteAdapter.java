/*
 * Draws a route of alarm sites as a list, with one row per AlarmSite. getView either inflates a
 * new row or reuses an old one through a holder stored in the view tag. bindHolder then resets the
 * row and fills it from the shared sites list. The icon and connecting line of a row depend on
 * whether its site equals the first or the last element.
 */
package com.welrotec.bms.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrotec.bms.R;
import com.welrotec.bms.model.AlarmSite;

import java.util.ArrayList;

public class AlarmRouteAdapter extends BaseAdapter {
	/**
	 * Public, and read directly by getCount, getItem and getView, so after changing or replacing
	 * it the list needs notifyDataSetChanged to redraw.
	 */
	public ArrayList<AlarmSite> sites = null;
	private final Context context;

	public AlarmRouteAdapter(Context context, ArrayList<AlarmSite> sites) {
		super();
		this.context = context;
		this.sites = sites;
	}
	
	private SiteViewHolder createHolder(View v){
		SiteViewHolder holder = new SiteViewHolder();
		holder.nameView = (TextView) v.findViewById(R.id.alarm_route_list_item_time_name_tv);
		holder.timeView = (TextView) v.findViewById(R.id.alarm_route_list_item_time_tv);
		holder.iconView = (ImageView) v.findViewById(R.id.alarm_route_list_item_icon);
		holder.lineView = (LinearLayout) v.findViewById(R.id.connecting_line);
		return holder;
	}
	
	/**
	 * Clears texts and icon so a reused row shows nothing of its previous site; the connecting
	 * line is not reset because bindHolder always sets its visibility.
	 */
	private void clearHolder(SiteViewHolder holder){
		holder.nameView.setText("");
		holder.timeView.setText("");
		holder.iconView.setImageBitmap(null);
	}
	
	private void bindHolder(SiteViewHolder holder, ArrayList<AlarmSite> sites, int pos){
		if (null == holder || null == holder.nameView) {
			return;
		}
		
		clearHolder(holder);
		
		AlarmSite site = sites.get(pos);
		holder.nameView.setText(site.sitename);
		// Dashes become dots and only the first 16 characters are shown, so alarmtime must hold at
		// least 16 characters or substring throws StringIndexOutOfBoundsException.
		String timeText = site.alarmtime.replace("-", ".");
		holder.timeView.setText(timeText.substring(0, 16));
		// The last row is found by equals against the final element, so the choice depends on
		// AlarmSite's equals.
		if(sites.get(sites.size()-1).equals(site)){//判断是否为最后一项
			holder.iconView.setImageResource(R.drawable.abnormal_bikesite_icon);// 最后一项使用异常站点图标
		} else {
			holder.iconView.setImageResource(R.drawable.alarm_bikesite_icon);
		}
		
		// 第一项不显示连接线
		if(sites.get(0).equals(site)){
			holder.lineView.setVisibility(View.GONE);
		}else{
			holder.lineView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getCount() {
		return sites.size();
	}

	@Override
	public Object getItem(int position) {
		return sites.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		SiteViewHolder holder;
		// A null view means there is nothing to reuse, so a row is inflated and its holder is
		// saved as the tag that later calls read back.
		if (null == v) {
			v = View.inflate(context, R.layout.alarm_route_detail_item, null);
			holder = createHolder(v);
			v.setTag(holder);
		} else {
			holder = (SiteViewHolder) v.getTag();
		}
		
		bindHolder(holder, sites, pos);
		
		return v;
	}
	
	/**
	 * Keeps the four child views of a row so that findViewById runs only once per inflated row.
	 */
	private class SiteViewHolder {
		public TextView nameView = null;
		public TextView timeView = null;
		public ImageView iconView = null;
		public LinearLayout lineView = null;
	}
}

/*
 * Lists POI search results for the map, colours the search keywords inside each name, and goes
 * back to the map when a result is tapped. getView reuses rows, sets the holder's itemView and
 * then calls bindHolder. bindHolder builds the coloured name from the owning activity's keywords
 * and installs the click listener. A click opens MapViewActivity with the POI's coordinates and
 * ends the search screen.
 */
package com.welrotec.bms.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrotec.bms.R;
import com.welrotec.bms.activity.MapSearchActivity;
import com.welrotec.bms.activity.MapViewActivity;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;

/**
 * 地图POI搜索结果 ListView适配器
 */
public class PoiSearchAdapter extends BaseAdapter {
	/**
	 * Public and read by getCount, getItem and getView; new results show only after
	 * notifyDataSetChanged.
	 */
	public ArrayList<PoiInfo> poiList = null;
	private final MapSearchActivity activity;

	public PoiSearchAdapter(MapSearchActivity activity, ArrayList<PoiInfo> poiList) {
		super();
		this.activity = activity;
		this.poiList = poiList;
	}
	
	private PoiViewHolder createHolder(View convertView) {
		PoiViewHolder holder = new PoiViewHolder();
		holder.nameView = (TextView) convertView.findViewById(R.id.map_search_item_position_name);
		holder.addressView = (TextView) convertView.findViewById(R.id.map_search_item_position_address);
		return holder;
	}
	
	private void clearHolder(PoiViewHolder holder){
		holder.nameView.setText("");
		holder.addressView.setText("");
	}
	
	private void bindHolder(PoiViewHolder holder, final ArrayList<PoiInfo> list, int pos){
		if (null == holder || null == holder.nameView) {
			return;
		}
		
		clearHolder(holder);
		
		final PoiInfo poi = list.get(pos);
		//子字符串颜色变化
		SpannableStringBuilder style = new SpannableStringBuilder(poi.name);
		// The keywords are fetched from the activity on every bind, so rows drawn after a new
		// search use the new words.
		String keywords[] = activity.getKeywords();				
		for (String keyword : keywords) {
			// Each keyword is tested on its own, so several keywords can colour different parts of
			// one name.
			if (poi.name.contains(keyword)) {
				// Only the first occurrence is marked, the whole keyword. For example, keyword "BC"
				// in "ABCB" colours the "BC" at index 1.
				int start = poi.name.indexOf(keyword);
				int end = start + keyword.length();
				style.setSpan(new ForegroundColorSpan(Color.parseColor("#FFF58400")), 
						start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}			
		}
		
		holder.nameView.setText(style);
		holder.addressView.setText(poi.address);
		
		//条目点击事件
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, MapViewActivity.class);
				// CLEAR_TOP closes the activities above an existing MapViewActivity and reuses it
				// instead of stacking a second map.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The coordinates travel as one string with longitude first, for example
				// "120.1,30.2", and the receiver must split them in that order.
				i.putExtra("gps_bikesite", poi.location.longitude + "," + poi.location.latitude);
				activity.startActivity(i);
				activity.finish();// 搜索结束就退出
			}
		});
	}

	@Override
	public int getCount() {
		return poiList.size();
	}

	@Override
	public Object getItem(int position) {
		return poiList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		PoiViewHolder holder;
    	if (null == convertView){
    		convertView = View.inflate(activity, R.layout.map_search_position_item, null);
    		holder = createHolder(convertView);	
    		convertView.setTag(holder);
    	}else{
    		holder = (PoiViewHolder)convertView.getTag();
    	}
    	
    	//条目视图
    	holder.itemView = convertView;
    	
		// itemView was set just above because bindHolder attaches the click listener to it.
		bindHolder(holder, poiList, pos);
		
		return convertView;
	}

	/**
	 * 搜索结果ViewHolder
	 */
	private class PoiViewHolder{
		public TextView nameView = null;
		public TextView addressView = null;
		public View itemView = null;
	}
}

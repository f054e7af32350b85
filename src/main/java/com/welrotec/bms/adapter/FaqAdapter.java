/*
 * Shows FAQ titles in a list and opens a detail screen for the tapped one. getView inflates or
 * reuses a row and puts the row view into the holder's itemView. bindHolder then writes the title
 * and replaces the click listener on that view. The listener starts ProtocolActivity with the
 * FaqInfo as a Serializable extra and "guide_faq" as its type.
 */
package com.welrotec.bms.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrotec.bms.R;
import com.welrotec.bms.activity.ProtocolActivity;
import com.welrotec.bms.model.FaqInfo;

import java.util.ArrayList;

/**
 * 常见问题ListView适配器
 */
public class FaqAdapter extends BaseAdapter {
	/**
	 * Public and read by getCount, getItem and getView; changes show only after
	 * notifyDataSetChanged.
	 */
	public ArrayList<FaqInfo> faqs = null;
	private final Activity activity;

	public FaqAdapter(Activity activity, ArrayList<FaqInfo> faqs) {
		this.activity = activity;
		this.faqs = faqs;
	}
	
	private FaqViewHolder createHolder(View convertView) {
		FaqViewHolder holder = new FaqViewHolder();
		holder.nameView = (TextView) convertView.findViewById(R.id.guide_faq_listview_item_name);
		return holder;
	}
	
	private void clearHolder(FaqViewHolder holder){
		holder.nameView.setText("");
	}
	
	private void bindHolder(FaqViewHolder holder, final ArrayList<FaqInfo> list, int pos){
		if (null == holder || null == holder.nameView) {
			return;
		}
		
		clearHolder(holder);
		// The click handler captures this faq, so each bind installs a listener for the item the
		// row shows now.
		final FaqInfo faq = list.get(pos);
		holder.nameView.setText(faq.name);
		//条目点击事件
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The detail screen gets the FaqInfo under "faqInfo" and the string "guide_faq"
				// under "type".
				Intent intent=new Intent(activity, ProtocolActivity.class);
				Bundle bundle = new Bundle();
		        bundle.putSerializable("faqInfo", faq);
		        intent.putExtras(bundle);
		        intent.putExtra("type", "guide_faq");
				activity.startActivity(intent);
			}
		});
	}

	@Override
	public int getCount() {
		return faqs.size();
	}

	@Override
	public Object getItem(int position) {
		return faqs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		FaqViewHolder holder;
    	if (null == convertView){
    		convertView = View.inflate(activity, R.layout.faq_listview_item, null);
    		holder = createHolder(convertView);	
    		convertView.setTag(holder);
    	}else{
    		holder = (FaqViewHolder)convertView.getTag();
    	}
    	
    	//条目视图
    	holder.itemView = convertView;
    	
		// itemView must be set before this call, because bindHolder attaches the listener to it
		// and would hit a null view on a freshly inflated row.
		bindHolder(holder, faqs, pos);
		
		return convertView;
	}

	/**
	 * 常见问题ViewHolder
	 */
	private class FaqViewHolder{
		public TextView nameView = null;
		public View itemView = null;
	}
}

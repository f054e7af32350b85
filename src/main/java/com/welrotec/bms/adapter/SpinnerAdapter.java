/*
 * Fills the option list of a SpinnerDialog and marks the option equal to the dialog's current
 * choice with a checked icon. getView reuses rows, sets the holder's itemView and calls
 * bindHolder. bindHolder resets the icon to unchecked before comparing. Tapping a row checks its
 * icon, stores the row's text as the dialog's choice and dismisses the dialog.
 */
package com.welrotec.bms.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrotec.bms.R;
import com.welrotec.bms.widget.SpinnerDialog;

import java.util.ArrayList;

public class SpinnerAdapter extends BaseAdapter {
	/**
	 * Public and read by getCount, getItem and getView; changes show only after
	 * notifyDataSetChanged.
	 */
	public ArrayList<String> items = null;
	private final Context context;
	//点击后的弹框
	private final SpinnerDialog popup;

	public SpinnerAdapter(Context context, ArrayList<String> items, SpinnerDialog popup) {
		super();
		this.context = context;
		this.items = items;
		this.popup = popup;
	}
	
	private SpinnerViewHolder createHolder(View convertView) {
		SpinnerViewHolder holder = new SpinnerViewHolder();
		holder.contentView = (TextView) convertView.findViewById(R.id.my_spinner_listView_content);
		holder.iconView = (ImageView) convertView.findViewById(R.id.my_spinner_listView_icon);
		return holder;
	}
	
	/**
	 * Every row starts unchecked so a reused row that showed the old choice does not stay checked.
	 */
	private void clearHolder(SpinnerViewHolder holder){
		holder.contentView.setText("");
		holder.iconView.setImageResource(R.drawable.icon_select_unselect_normal);
	}
	
	private void bindHolder(final SpinnerViewHolder holder, final ArrayList<String> list, int pos){
		if (null == holder || null == holder.contentView) {
			return;
		}
		
		clearHolder(holder);
		
		final String item = list.get(pos);
		holder.contentView.setText(item);
		
		//选中状态
		if(popup.getSelected().equals(item)){
			// Matching uses equals on popup.getSelected(), which must not be null here; options
			// with equal text would all show as checked.
			holder.iconView.setImageResource(R.drawable.icon_select_select_normal);
		}
		
		//条目点击事件
		holder.itemView.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				holder.iconView.setImageResource(R.drawable.icon_select_select_normal);
				// The choice is read back from the row's text, which bindHolder set to the bound
				// item, so getSelected then returns that option string.
				popup.setSelected(holder.contentView.getText().toString());
				popup.dismiss();
			}
		});
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		SpinnerViewHolder holder;
    	if (null == convertView){
    		convertView = View.inflate(context, R.layout.my_spinner_listview_item, null);
    		holder = createHolder(convertView);	
    		convertView.setTag(holder);
    	}else{
    		holder = (SpinnerViewHolder)convertView.getTag();
    	}
    	
    	//条目视图
    	holder.itemView = convertView;
    	
		// itemView is set just before this call because bindHolder attaches the click listener to
		// it.
		bindHolder(holder, items, pos);
		
		return convertView;
	}

	/**
	 * ViewHolder
	 */
	private class SpinnerViewHolder{
		public TextView contentView = null;
		public ImageView iconView = null;
		public View itemView = null;
	}
}

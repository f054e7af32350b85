/*
 * Shows a list of bill records, one row per Bill, with type, pay method, trade number, time and a
 * signed, coloured amount. getView inflates or reuses a row whose holder lives in the view tag.
 * bindHolder clears the five text views and then writes the bill's values. The sign and colour of
 * the amount are chosen by comparing typeName with localized strings from the activity, so
 * typeName must match those strings exactly for an amount to appear.
 */
package com.welrotec.bms.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrotec.bms.R;
import com.welrotec.bms.model.Bill;

import java.util.ArrayList;

public class BillAdapter extends BaseAdapter {
	/**
	 * Public and read by getCount, getItem and getView; changes to it reach the screen only after
	 * notifyDataSetChanged.
	 */
	public ArrayList<Bill> bills = null;
	private final Activity activity;

	public BillAdapter(Activity activity, ArrayList<Bill> bills) {
		this.activity = activity;
		this.bills = bills;
	}
	
	private BillViewHolder createHolder(View convertView) {
		BillViewHolder holder = new BillViewHolder();
		holder.typeView = (TextView) convertView.findViewById(R.id.bill_type_textView);
		holder.payMethodView = (TextView) convertView.findViewById(R.id.bill_payMethod_textView);
		holder.orderNoView = (TextView) convertView.findViewById(R.id.bill_orderNo_textView);
		holder.amountView = (TextView) convertView.findViewById(R.id.bill_amount_textView);
		holder.dateView = (TextView) convertView.findViewById(R.id.bill_date_textView);
		return holder;
	}
	
	/**
	 * Empties every text so a reused row never keeps a field of the bill it showed before.
	 */
	private void clearHolder(BillViewHolder holder){
		holder.typeView.setText("");
		holder.payMethodView.setText("");
		holder.orderNoView.setText("");
		holder.amountView.setText("");
		holder.dateView.setText("");
	}
	
	private void bindHolder(BillViewHolder holder, final ArrayList<Bill> list, int pos){
		if (null == holder) {
			return;
		}
		
		clearHolder(holder);
		
		final Bill bill = list.get(pos);
		
		holder.typeView.setText(bill.typeName);
		holder.payMethodView.setText(bill.payMethod);
		// The trade number is shown after the localized label taken from str_trade_no.
		holder.orderNoView.setText(activity.getString(R.string.str_trade_no) + bill.docno);
		// Replacing slashes with dashes keeps the length, then the last three characters are cut.
		// A payTime of 19 characters therefore shows 16, and one shorter than three makes
		// substring throw.
		holder.dateView.setText(bill.payTime.replace("/", "-").substring(0, bill.payTime.length() - 3));
				
		// Recharges show the amount with no sign, deposits and rent payments with a minus; each
		// carries the localized money unit and its own colour.
		if (bill.typeName.equals(activity.getString(R.string.str_bill_type_recharge))) {//充值
			holder.amountView.setText("" + bill.payment + activity.getString(R.string.str_money_unit));
			holder.amountView.setTextColor(Color.parseColor("#f8a220"));
		} else if (bill.typeName.equals(activity.getString(R.string.str_bill_type_deposit)) || 
				bill.typeName.equals(activity.getString(R.string.str_bill_type_rent_payment))) {
			holder.amountView.setText("-" + bill.payment + activity.getString(R.string.str_money_unit));
			holder.amountView.setTextColor(Color.parseColor("#5ac1ff"));
		}
		//退押金
		if (bill.typeName.equals(activity.getString(R.string.str_bill_type_deposit_refund))) {
			// This check stands apart from the chain above and only fires for the deposit-refund
			// string, which gets a plus sign; a typeName matching none of the four strings leaves
			// the amount text empty.
			holder.amountView.setText("+" + bill.payment + activity.getString(R.string.str_money_unit));
			holder.amountView.setTextColor(Color.parseColor("#f69192"));
			
		}
	}

	@Override
	public int getCount() {
		return bills.size();
	}

	@Override
	public Object getItem(int position) {
		return bills.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		BillViewHolder holder;
    	// A null view means a fresh inflate and a new holder; otherwise the holder saved in the
    	// tag is reused.
    	if (null == view){
    		view = View.inflate(activity, R.layout.item_bill_listview, null);
    		holder = createHolder(view);	
    		view.setTag(holder);
    	}else{
    		holder = (BillViewHolder)view.getTag();
    	}
    	
		bindHolder(holder, bills, pos);
		
		return view;
	}
	
	private class BillViewHolder{
		public TextView typeView = null;
		public TextView payMethodView = null;
		public TextView orderNoView = null;
		public TextView amountView = null;
		public TextView dateView = null;
	}
}

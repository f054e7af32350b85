/*
 * Shows coupons as styled cards and, on the choose screen, lets the user pick one and return with
 * it. createHolder finds the views of a row once; bindHolder resets the card, writes value, expiry
 * and description, then picks colours and backgrounds by coupon type (1 or 2) and status. The
 * choice is kept in selectedCoupon and shared through the static
 * RouteSettlementActivity.selectedCoupon. The three-argument constructor reads that static field,
 * and clicking a selectable card writes it and finishes the activity with RESULT_OK.
 */
package com.welrotec.bms.adapter;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrotec.bms.R;
import com.welrotec.bms.activity.ActivityHelper;
import com.welrotec.bms.activity.CouponChooseActivity;
import com.welrotec.bms.activity.RouteSettlementActivity;
import com.welrotec.bms.model.Coupon;
import com.welrotec.bms.model.PaymentInfo;
import com.welrotec.bms.util.DisplayUtil;
import com.welrotec.bms.widget.CommonDialog;

import java.util.ArrayList;

public class CouponAdapter extends BaseAdapter {
	private final static String TAG = CouponAdapter.class.getSimpleName();
	/**
	 * Read by getCount, getItem and getView; the same list is handed to bindHolder so click
	 * handlers look their coupon up in it.
	 */
	public ArrayList<Coupon> coupons = null;
	//选择中的优惠券
	public Coupon selectedCoupon = null;
	private Activity activity = null;
	//支付相关信息
	private PaymentInfo paymentInfo = null;
	
	/**
	 * This form leaves selectedCoupon and paymentInfo null, so no card starts out checked.
	 */
	public CouponAdapter(Activity activity, ArrayList<Coupon> coupons) {
		super();
		this.activity = activity;
		this.coupons = coupons;
	}
	
	public CouponAdapter(Activity activity, ArrayList<Coupon> coupons, PaymentInfo paymentInfo){
		super();
		this.activity = activity;
		this.paymentInfo = paymentInfo;
		
		// A preselection is made only on the choose screen. A coupon already chosen there wins; if
		// none is chosen yet, the one in paymentInfo is used, so paymentInfo must be non-null in
		// that case.
		if(this.activity instanceof CouponChooseActivity){ 
			//当前页为优惠券选择页
			if(RouteSettlementActivity.selectedCoupon == null){
				//优惠券选择页面没有选择优惠券时，默认为结算页面选择的优惠券
				this.selectedCoupon = paymentInfo.coupon;
			}else{
				//优惠券选择页面选择的优惠券
				this.selectedCoupon = RouteSettlementActivity.selectedCoupon;
			}
		}
		
		this.coupons = coupons;
	}
	
	private CouponViewHolder createHolder(View convertView) {
		CouponViewHolder holder = new CouponViewHolder();
		holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.coupon_listview_item);
		holder.expiredView = (TextView) convertView.findViewById(R.id.item_coupon_expired_textView);
		holder.ruleView = (TextView) convertView.findViewById(R.id.item_coupon_rule_textView);
		holder.valueView = (TextView) convertView.findViewById(R.id.coupon_value);
		holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_coupon_choose_checkbox);
		holder.descView = (TextView) convertView.findViewById(R.id.item_coupon_des_textView);
		holder.statusView = (ImageView) convertView.findViewById(R.id.coupon_status_imageView);
		return holder;
	}
	
	/**
	 * Type 1 shows the amount with two decimals; type 2 multiplies by ten and shows one decimal,
	 * so a value of 0.8 is formatted from "8.0". Any other type leaves format null, so only types
	 * 1 and 2 may reach here.
	 */
	private void bindValueText(TextView valueTextView, Coupon coupon){
		String valueText = null;
		String format = null;
		
		if (coupon.type == 1) {// 金额
			format = activity.getString(R.string.str_coupon_value);
			valueText = ActivityHelper.formatDecimal(String.valueOf(coupon.value), 2);
		} else if (coupon.type == 2) {// 折扣
			format = activity.getString(R.string.str_coupon_discount_value);
			valueText = ActivityHelper.formatDecimal(String.valueOf(coupon.value * 10), 1);
		}
		// The span below enlarges or shrinks only the last character of the formatted text, scaled
		// by DisplayUtil.density, so at density 2 it is drawn at 24 pixels.
		String formatedStr = String.format(format, valueText);
		SpannableString spannableString = new SpannableString(formatedStr);
		// 最后一个字符使用12dp字号
		spannableString.setSpan(new AbsoluteSizeSpan((int)(12 * DisplayUtil.density)), formatedStr.length() - 1,
				formatedStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		
        valueTextView.setText(spannableString);
	}
	
	/**
	 * A reused card may still show a status badge, a checked box or a click handler, so all of
	 * these go back to their defaults before binding.
	 */
	private void clearHolder(CouponViewHolder holder){
		holder.expiredView.setText("");
		holder.valueView.setText("");
		holder.descView.setText("");
		holder.statusView.setVisibility(View.GONE);
		holder.ruleView.setVisibility(View.VISIBLE);
		holder.checkBox.setVisibility(View.GONE);
		holder.checkBox.setChecked(false);
		holder.itemLayout.setOnClickListener(null);
	}
	
	private void bindHolder(final CouponViewHolder holder, final ArrayList<Coupon> list, int pos){
		if (null == holder) {
			return;
		}
		
		clearHolder(holder);
		
		final Coupon coupon = list.get(pos);
		
		//优惠券面值
		bindValueText(holder.valueView, coupon);
		
		//优惠券过期时间
		String formatedStr = String.format(activity.getString(R.string.str_coupon_expired_text), coupon.endTime.substring(0, 10));
		holder.expiredView.setText(formatedStr);
		
		//优惠券描述
		holder.descView.setText(coupon.couponpkgname);
		//存放ListView的位置
		holder.position = pos;
		
		//不同的优惠券，显示不同的颜色
		if(coupon.type == 1){
			holder.valueView.setTextColor(activity.getResources().getColor(R.color.color_coupon_voucher_1));
			holder.descView.setTextColor(activity.getResources().getColor(R.color.color_coupon_voucher_2));
		} else if(coupon.type == 2){
			holder.valueView.setTextColor(activity.getResources().getColor(R.color.color_coupon_discount_1));
			holder.descView.setTextColor(activity.getResources().getColor(R.color.color_coupon_discount_2));
		}
		
		//优惠券使用状态：可用/已使用/已过期
		if(coupon.status == 1){//可用
			holder.expiredView.setTextColor(activity.getResources().getColor(R.color.color_coupon_can_used));
			
			if(coupon.type == 1){
				holder.itemLayout.setBackgroundResource(R.drawable.coupon_voucher_bg);//可用-代金券
			} else if(coupon.type == 2){
				holder.itemLayout.setBackgroundResource(R.drawable.coupon_discount_bg);//可用-折扣券
			}
		} else {
			// Any status other than 1 lands here: 2 shows the used badge and every other value the
			// expired one, and the grey used colour overrides the type colours set above.
			holder.statusView.setVisibility(View.VISIBLE);
			if(coupon.status == 2){
				holder.statusView.setImageResource(R.drawable.coupon_icon_used);//已使用
			} else {
				holder.statusView.setImageResource(R.drawable.coupon_icon_expired);//已过期
			}
			
			holder.expiredView.setTextColor(activity.getResources().getColor(R.color.color_coupon_had_used));
			holder.descView.setTextColor(activity.getResources().getColor(R.color.color_coupon_had_used));
			holder.valueView.setTextColor(activity.getResources().getColor(R.color.color_coupon_had_used));
			
			if(coupon.type == 1){
				holder.itemLayout.setBackgroundResource(R.drawable.coupon_voucher_used_bg);//已使用/已过期-代金券
			} else if(coupon.type == 2){
				holder.itemLayout.setBackgroundResource(R.drawable.coupon_discount_used_bg);//已使用/已过期-折扣券
			}
		}
		
		//优惠券规则
		holder.ruleView.setOnClickListener(new View.OnClickListener() {					
			// The rule link gets a fresh listener on each bind, so it always opens the dialog with
			// the display text of the coupon now shown.
			@Override
			public void onClick(View v) {
				CommonDialog couponDialog = new CommonDialog(activity, 
						coupon.display, 500, 
						7, 60);
				couponDialog.show();
			}
		});
		
		//优惠券选择
		if (coupon.showCheckBox) {//点击可选择
			// Only coupons flagged showCheckBox can be picked; for them the rule link is hidden
			// and a checkbox takes its place.
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View v) {
					// The position is read from the holder when the click happens, so a reused row
					// selects the coupon it shows now.
					selectedCoupon = list.get(holder.position);
					RouteSettlementActivity.selectedCoupon = selectedCoupon;
					
					// The result code is set before finish; the caller finds the choice in
					// RouteSettlementActivity.selectedCoupon.
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				}
			});
			
			holder.ruleView.setVisibility(View.GONE);
			holder.checkBox.setVisibility(View.VISIBLE);
			
			//当前选中的优惠券显示为选中状态
			if(selectedCoupon != null){
				// A card counts as selected when its couponUserid equals the selected coupon's,
				// and it then gets the selected background for its type.
				if(selectedCoupon.couponUserid == coupon.couponUserid){
					holder.checkBox.setChecked(true);
					applySelectedBackground(coupon, holder);
				}
			}
		}
	}
	
	/**
	 * Swaps in the selected background for the type and requests a layout pass so the new drawable
	 * is measured and drawn.
	 */
	private void applySelectedBackground(Coupon coupon, CouponViewHolder holder){
		if(coupon.type == 1){
			holder.itemLayout.setBackgroundResource(R.drawable.coupon_voucher_selected_bg);//选中-代金券
		} else if(coupon.type == 2){
			holder.itemLayout.setBackgroundResource(R.drawable.coupon_discount_selected_bg);//选中-折扣券
		}
		
		holder.itemLayout.requestLayout();
	}

	@Override
	public int getCount() {
		return coupons.size();
	}

	@Override
	public Object getItem(int position) {
		return coupons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		CouponViewHolder holder;
    	if (null == view){
    		view = View.inflate(activity, R.layout.item_listview_coupon, null);
    		// New rows get full width and a fixed height of 97 dp in pixels, for example 194 at
    		// density 2.
    		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(97 * DisplayUtil.density)));
    		holder = createHolder(view);	
    		view.setTag(holder);
    	}else{
    		holder = (CouponViewHolder)view.getTag();
    	}
    	
		bindHolder(holder, coupons, pos);
		
		return view;
	}

	private class CouponViewHolder{
		public RelativeLayout itemLayout = null;
		public TextView expiredView = null;
		public TextView ruleView = null;
		public TextView valueView = null;
		public TextView descView = null;
		public ImageView statusView = null;
		public CheckBox checkBox = null;
		//存放ListView的位置
		public int position = 0;
	}
}

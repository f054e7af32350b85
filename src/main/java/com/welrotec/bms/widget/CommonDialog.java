/*
 * Shows one of several prompt dialogs, picked by the integer type that the constructor used either
 * sets or leaves at 0, along with the texts and vertical offset that dialog needs. On first show,
 * onCreate calls initLayout. It inflates the layout for the type, or the password layout when
 * pwdMode is set, lets bindContent fill in texts and attach listeners, and then sets the window
 * width and vertical shift. Presses on the default, rent confirm, share and deposit buttons go to
 * the caller's ConfirmCallback, and pay options go to PayCallback. The coupon layouts only
 * dismiss. In the pay-type dialog the three checkboxes act as one choice, kept in payType, and
 * Back dismisses and, over a RouteSettlementActivity, also finishes that activity.
 */
package com.welrotec.bms.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrotec.bms.R;
import com.welrotec.bms.activity.RouteSettlementActivity;
import com.welrotec.bms.model.User;
import com.welrotec.bms.util.DisplayUtil;
import com.welrotec.bms.util.OrderApi;
import com.welrotec.bms.util.StringUtil;

public class CommonDialog extends Dialog{
    
    private static final String TAG = CommonDialog.class.getSimpleName();
    private String description;
    private String amount;//押金金额
    private OrderApi userManager;
    private ConfirmCallback confirmCallback;
    private PayCallback payCallback;
    private String title;
    private String prompt;
    private String confirmText;
    private String cancelText;
    /**
	 * 自定义提示框的内容
	 */
	private String contentText;
    /**
     * Line count of the content text, written by the pre-draw listener in bindDefault before each
     * draw.
     */
    private int lineCount;
    /**
     * Selects both layout and binding: 1 to 5, 7 and 8 each inflate their own layout, and any
     * other value, including the default 0, gets dialog_custom bound by bindDefault.
     */
    private int type = 0;
    private Context context;
    private String message = null;
    /**
     * When true, initLayout inflates the password layout showing message instead of the type's
     * layout and uses two thirds of the screen width.
     */
    private boolean pwdMode = false;
    /**
     * Selected method for bindPayType: 1 checks alipayPay, 2 wechatPay, 3 balancePay; it starts at
     * 1 and is overwritten when the user checks a box.
     */
    private int payType = 1;
    private boolean balanceInsufficient;
    private String couponRule;
    /**
     * Vertical shift that initLayout multiplies by scaledDensity before moving the window.
     */
    private int offsetDp;
    private User user;
    private String shareNote;
    private String shareUser;
    private String shareTarget;
    /**
     * Width for the coupon rule dialog; initLayout halves it and scales it by DisplayUtil.density.
     */
    private int ruleWidth;
    
    /**
     * Exchange success dialog: type 8 with a 30 offset and no texts, since bindCouponButtons only
     * wires its two buttons to dismiss.
     */
    public CommonDialog(Context context) {
        super(context, R.style.dialog);
        this.context = context;
        setCancelable(false);
        offsetDp = 30;
        type = 8;
    }
    
    //提示确认类
    public CommonDialog(Context context, String prompt, String contentText,
			String confirmText) {
		// type and offsetDp stay 0, so this dialog gets dialog_custom through bindDefault with no
		// vertical shift, and the null cancelText hides the cancel button there.
		super(context, R.style.dialog);
		this.context = context;
		this.prompt = prompt;
		this.confirmText = confirmText;
		this.contentText = contentText;
		setCancelable(false);
	}
    
    //取消和确定类
	public CommonDialog(Context context, String contentText, final String confirmText,
            String cancelText, int offset) {
        // type stays 0, so bindDefault binds dialog_custom; a blank cancelText hides the cancel
        // button.
        super(context, R.style.dialog);
        this.context = context;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        this.contentText = contentText;
        this.offsetDp = offset;
        setCancelable(false);
    }
	
	//取消和确定类
	public CommonDialog(Context context, String contentText, final String confirmText,
            String cancelText, int offset, int type) {
        // Same as the previous constructor with an explicit type; a type without its own case in
        // bindContent, such as 5, is still bound by bindDefault.
        super(context, R.style.dialog);
        this.context = context;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        this.contentText = contentText;
        this.offsetDp = offset;
        this.type = type;
        setCancelable(false);
    }

    /**
     * title and description are read only by bindConfirm, so they take effect for type 1.
     */
    public CommonDialog(Context context, String title, String description,
            int type) {
        super(context, R.style.dialog);
        this.context = context;
        this.title = title;
        this.description = description;
        this.type = type;
        offsetDp = 60; 
        setCancelable(false);
    }
    
    /**
     * No setCancelable call here, so this dialog keeps Dialog's default of being cancelable;
     * couponRule is shown by bindCouponRule for type 7.
     */
    public CommonDialog(Context context, String couponRule, int ruleWidth, int type, int offsetDp) {
        super(context, R.style.dialog);
        this.context = context;
        this.couponRule = couponRule;
        this.type = type;
        this.offsetDp = offsetDp;
        this.ruleWidth = ruleWidth;
    }

    /**
     * amount is parsed only to normalize zero: "0.00" becomes "0" while "12.50" is kept as given;
     * a null or non-numeric amount makes Float.parseFloat throw here.
     */
    public CommonDialog(Context context, String amount, int type) {
        super(context, R.style.dialog);
        this.context = context;
        this.amount = amount;
        if(Float.parseFloat(amount) == 0){
            this.amount = "0";
        }
        this.type = type;
        offsetDp = 60;
        setCancelable(false);
    }
    
    /**
     * Pay-type dialog, left cancelable unlike most others; payType picks the pre-checked box and
     * balanceInsufficient disables the balance option.
     */
    public CommonDialog(Context context, int type, int payType, boolean balanceInsufficient) {
        super(context, R.style.dialog);
        this.context = context;
        this.type = type;
        setCancelable(true);
        this.payType = payType;
        offsetDp = 60;
        this.balanceInsufficient = balanceInsufficient;
    }
    
    public CommonDialog(Context context, String shareTarget, String shareNote,
            String shareUser, int type, User user, OrderApi userManager) {
        // Uses the shareDialog style and no vertical offset; bindShare formats shareUser,
        // shareTarget and shareNote, in that order, into the share text.
        super(context, R.style.shareDialog);
        this.context = context;
        this.shareNote = shareNote;
        this.shareTarget = shareTarget;
        this.shareUser = shareUser;
        this.type = type;
        this.user = user;
        this.userManager = userManager;
        offsetDp = 0;
        setCancelable(false);
    }
    
    /**
     * The share dialog for a ride of hours and minutes: the ride time is written with the unit
     * strings RouteSettlementActivity uses, hours first, and only the minutes under an hour.
     */
    public CommonDialog(Context context, String shareTarget, int hours, int minutes,
            String shareUser, int type, User user, OrderApi userManager) {
        this(context, shareTarget, rideTime(context, hours, minutes), shareUser, type, user,
                userManager);
    }

    /**
     * For 2 hours 5 minutes the text is 2, the hour unit, the str_empty string, then 5 and the
     * minute unit; for 0 hours 45 minutes it is only 45 and the minute unit.
     */
    private static String rideTime(Context context, int hours, int minutes) {
        String text = minutes + context.getString(R.string.str_time_unit_minute);
        if (hours > 0) {
            text = hours + context.getString(R.string.str_time_unit_hour)
                    + context.getString(R.string.str_empty) + text;
        }
        return text;
    }
    
    /**
     * Runs once from onCreate, so pwdMode, message and all texts must be set before the first
     * show; later changes to those fields are not displayed.
     */
    private void initLayout() {
        View view = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        if(pwdMode){
            view = inflater.inflate(R.layout.dialog_show_pwd, null);
            TextView tv = (TextView) view.findViewById(R.id.textview_str_3);
            tv.setText(message);
        }else{
	        switch (type) {
	            case 1:
	                view = inflater.inflate(R.layout.dialog_rent_bike_confirm, null);
	                break;
	            case 2:
	                view = inflater.inflate(R.layout.dialog_pay_type_select, null);
	                break;
	            case 3:
	                view = inflater.inflate(R.layout.dialog_share_new, null);
	                break;
	            case 4:
	                view = inflater.inflate(R.layout.dialog_show_deposit, null);
	                break;
	            case 5:
	                view = inflater.inflate(R.layout.dialog_logout, null);
	                break;
	            case 7:
	                view = inflater.inflate(R.layout.dialog_coupon_rule, null);
	                break;
	            case 8:
	                view = inflater.inflate(R.layout.dialog_exchange_coupon_sucess, null);
	                break;
	            default:
	                view = inflater.inflate(R.layout.dialog_custom, null);
	        }
        }
        bindContent(view, type);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// On a 1080 px wide screen this gives 720 px for the password layout and 756 px otherwise.
		if(pwdMode){
		    params.width = dm.widthPixels * 2 / 3;
		}else{
		    params.width = (int) (dm.widthPixels * 0.7);
		}
		
		// coupon rule and exchange success dialogs use their own widths
		if (type == 7) {
		    // Integer division comes first: a ruleWidth of 601 gives 300, which is then multiplied
		    // by DisplayUtil.density.
		    params.width = (int) (ruleWidth / 2 * DisplayUtil.density);
		} else if (type == 8) {
		    // Fixed 245 scaled by DisplayUtil.density, e.g. 735 px at density 3.
		    params.width = (int) (245f * DisplayUtil.density);
        }
		int x = params.x;
		float y = params.y;
		float density = dm.scaledDensity;
		// y begins as params.y and gains the offset, so params.y minus (int) y leaves about minus
		// offsetDp times scaledDensity: with params.y 0, offsetDp 60 and scaledDensity 2, params.y
		// ends at -120.
		y += offsetDp * density;
		params.y -= (int) y;
		window.setAttributes(params);
		
    }
    
    /**
     * Both buttons only dismiss and call no callback, so a ConfirmCallback set on a type 8 dialog
     * is never invoked.
     */
    private void bindCouponButtons(View view) {
        view.findViewById(R.id.dialog_exchange_coupon_cancel)
                .setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        view.findViewById(R.id.dialog_exchange_coupon_success_confirm)
                .setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        
                    }
                });
        
    }

    private void bindContent(View view, int type) {
        // Set first so later lookups, including the Dialog-level findViewById calls in
        // bindPayType, find views in this layout.
        setContentView(view);
        switch (type) {
            case 1:// 租车确认
                bindConfirm(view);
                break;
            case 2:// 选择支付方式
                bindPayType(view);
                break;
            case 3:// 分享
                bindShare(view);
                break;
            case 4:// 押金金额提示框
                bindDeposit(view);
                break;
            case 7:// 代金券规则
                bindCouponRule(view);
                break;
            case 8:// exchange coupon success
                bindCouponButtons(view);
                break;
            // Type 5, type 0 and any unmatched value land here, so their layouts must provide the
            // confirm, cancel and prompt_str_part views that bindDefault looks up.
            default:
                bindDefault(view);
                break;
        }
    }
	
	private void bindCouponRule(View view) {
	    TextView textView = (TextView) view.findViewById(R.id.dialog_coupon_rule_content);
	    textView.setText(couponRule);
	    view.findViewById(R.id.dialog_coupon_rule_close).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
	}
    
    /**
     * Formats amount into the deposit string; both buttons go through ButtonClickListener to the
     * ConfirmCallback, which must be set before either is pressed.
     */
    private void bindDeposit(View view) {
        TextView t = (TextView) view.findViewById(R.id.prompt_str_part);
        t.setText(String.format(context.getString(R.string.str_deposit_money), amount));
        view.findViewById(R.id.dialog_show_deposit_cancel).setOnClickListener(new ButtonClickListener());
        view.findViewById(R.id.dialog_show_deposit_confirm).setOnClickListener(new ButtonClickListener());
    }

    private void bindShare(View view) {
        TextView shareContentDetail = (TextView) view.findViewById(R.id.share_content);
        String text = String.format(context.getString(R.string.str_share_dialog_label_2), shareUser, shareTarget, shareNote);
        shareContentDetail.setText(text);
        view.findViewById(R.id.dialog_share_cancel).setOnClickListener(new ButtonClickListener());
        view.findViewById(R.id.dialog_share_confirm).setOnClickListener(new ButtonClickListener());
        
    }
    
    /**
     * Clicks on a row or checkbox report the method through PayCallback, while a change in a box's
     * checked state also records payType and dismisses the dialog.
     */
    private void bindPayType(View view) {
        view.findViewById(R.id.dialog_pay_balance_item).setOnClickListener(new ButtonClickListener());
        view.findViewById(R.id.dialog_pay_alipay_item).setOnClickListener(new ButtonClickListener());
        view.findViewById(R.id.dialog_pay_weixinPay_item).setOnClickListener(new ButtonClickListener());
        // Dialog.findViewById works here because bindContent already called setContentView with
        // this view.
        final CheckBox balancePay = (CheckBox) findViewById(R.id.payment_checkbox_pay_balancePay);
        final CheckBox wechatPay = (CheckBox) findViewById(R.id.payment_checkbox_pay_wechatPay);
        final CheckBox alipayPay = (CheckBox) findViewById(R.id.payment_checkbox_pay_alipayPay);
        balancePay.setOnClickListener(new ButtonClickListener());
        wechatPay.setOnClickListener(new ButtonClickListener());
        alipayPay.setOnClickListener(new ButtonClickListener());
        // The initial check state is set before the OnCheckedChangeListeners below are attached,
        // so it neither changes payType nor dismisses the dialog; a payType outside 1 to 3 leaves
        // the boxes as the layout has them.
        switch (payType) {
            case 1:
                balancePay.setChecked(false);
                alipayPay.setChecked(true);
                wechatPay.setChecked(false);
                break;
            case 2:
                balancePay.setChecked(false);
                alipayPay.setChecked(false);
                wechatPay.setChecked(true);
                break;
            case 3:
                balancePay.setChecked(true);
                alipayPay.setChecked(false);
                wechatPay.setChecked(false);
                break;
            default:
                break;
        }
        // Removes the balance row's click listener and hides its checkbox behind the hint, so
        // balance cannot be picked; the box is unchecked in case payType was 3.
        if (balanceInsufficient) {
            //disable use balance pay.
            view.findViewById(R.id.dialog_pay_balance_item).setOnClickListener(null);
            TextView hint = (TextView) view.findViewById(R.id.balance_pay_not_enough);
            hint.setVisibility(View.VISIBLE);
            hint.setText(context.getString(R.string.str_pay_type_balance_deficiency));
            view.findViewById(R.id.payment_checkbox_pay_balancePay).setVisibility(View.GONE);
            balancePay.setChecked(false);
        }
        // Each of the three listeners unchecks the other two boxes, stores its payType only when
        // its own box became checked, and then dismisses.
        balancePay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                alipayPay.setChecked(false);
                wechatPay.setChecked(false);
                if (isChecked) {
                    payType = 3;
                }
                dismiss();
            }
        });
        
        wechatPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                balancePay.setChecked(false);
                alipayPay.setChecked(false);
                if (isChecked) {
                    payType = 2;
                }
                dismiss();
            }
        });
        
        alipayPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                wechatPay.setChecked(false);
                balancePay.setChecked(false);
                if (isChecked) {
                    payType = 1;
                }
                dismiss();
            }
            
        });       
        
    }

    /**
     * Width 0 with weight 1 splits the row equally between confirm and cancel.
     */
    private void bindConfirm(View view) {
        TextView confirm = (TextView) view
                .findViewById(R.id.confirm);
        confirm.setOnClickListener(new ButtonClickListener());
        confirm.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView cancel = (TextView) view
                .findViewById(R.id.cancel);
        cancel.setOnClickListener(new ButtonClickListener());      
        cancel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView blename = (TextView) view
                .findViewById(R.id.textView_blename);
        TextView content = (TextView) view
                .findViewById(R.id.textview_description);
        blename.setText(title);
        content.setText(description);
    }
    
    /**
     * Buttons share the row equally as in bindConfirm; when cancelText is blank by
     * StringUtil.isBlank, cancel is hidden and confirm takes the whole row.
     */
    private void bindDefault(View view) {
        TextView confirm = (TextView) view
                .findViewById(R.id.confirm);
        confirm.setOnClickListener(new ButtonClickListener());
        confirm.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView cancel = (TextView) view
                .findViewById(R.id.cancel);
        cancel.setOnClickListener(new ButtonClickListener());      
        cancel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        confirm.setText(confirmText);
        if (StringUtil.isBlank(cancelText)) {
        	cancel.setVisibility(View.GONE);
		}else {
			cancel.setText(cancelText);
		}
        final TextView content = (TextView) view
                .findViewById(R.id.prompt_str_part);
        content.setText(contentText);
        ViewTreeObserver vto = content.getViewTreeObserver();
        // The listener returns true so drawing continues; it records the line count before each
        // draw, once the text is laid out, and left-aligns text that wraps.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            
            @Override
            public boolean onPreDraw() {
                lineCount = content.getLineCount();
                if (lineCount > 1) {
                    content.setGravity(Gravity.LEFT);
                }
                return true;
            }
        });
        
    }
    
    public void setPayCallback(PayCallback payCallback) {
        this.payCallback = payCallback;
    }

    public void setConfirmCallback(ConfirmCallback confirmCallback) {
        this.confirmCallback = confirmCallback;
    }

    /**
     * Shown only in password mode; like pwdMode it must be set before the first show.
     */
    public void setMessage(String message) {
        this.message = message;
    }


    public void setPwdMode(boolean pwdMode) {
        this.pwdMode = pwdMode;
    }



    public interface PayCallback{
        void onBalancePay();
        void onWechatPay();
        void onAlipayPay();
    }
    
    /**
     * Maps view ids to callbacks: pay rows and checkboxes go to PayCallback, and the cancel and
     * confirm ids of the default, share and deposit layouts go to ConfirmCallback. It never
     * dismisses, so closing is left to the callback, and the matching callback must be set because
     * it is called without a null check.
     */
    private class ButtonClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.payment_checkbox_pay_balancePay:
                case R.id.dialog_pay_balance_item:
                    payCallback.onBalancePay();
                    break;
                case R.id.payment_checkbox_pay_wechatPay:
                case R.id.dialog_pay_weixinPay_item:
                    payCallback.onWechatPay(); 
                    break;
                case R.id.payment_checkbox_pay_alipayPay:
                case R.id.dialog_pay_alipay_item:
                    payCallback.onAlipayPay();  
                    break;
                case R.id.cancel:
                case R.id.dialog_share_cancel:
                case R.id.dialog_show_deposit_cancel:
                    confirmCallback.onCancel();
                    break;
                case R.id.confirm:
                case R.id.dialog_share_confirm:
                case R.id.dialog_show_deposit_confirm:
                    confirmCallback.onConfirm();
                    break;
                default:
                    break;
            }
        }
        
    }
    
    public interface ConfirmCallback{
        void onConfirm();
        void onCancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always dismisses; over a RouteSettlementActivity it also finishes that activity and
        // consumes the key, otherwise the key still goes to Dialog's own handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            if (context instanceof RouteSettlementActivity) {
                ((RouteSettlementActivity)context).finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
}

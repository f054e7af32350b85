/*
 * Lets the user pick one string from items and writes the pick back into an anchor TextView. On
 * first show initView takes the anchor's current text as the starting selection, fills the
 * ListView with a SpinnerAdapter that is handed this dialog, and sizes the window. The selection
 * is read and replaced through getSelected and setSelected, and each dismiss copies it into the
 * anchor and calls updateConfirmButton on the AuthenticationActivity.
 */
package com.welrotec.bms.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.welrotec.bms.R;
import com.welrotec.bms.activity.AuthenticationActivity;
import com.welrotec.bms.adapter.SpinnerAdapter;
import com.welrotec.bms.util.StringUtil;

import java.util.ArrayList;

public class SpinnerDialog extends Dialog {

	private AuthenticationActivity activity = null;
	private ArrayList<String> items = null;
	private String title;
	private String selected = null;
	private final TextView anchorView;
	private SpinnerAdapter adapter;
	private ListView listView;
	private int offsetDp;

	public SpinnerDialog(AuthenticationActivity context, ArrayList<String> items,
			TextView anchor) {
		super(context, R.style.dialog);
		this.activity = context;
		this.items = items;
		this.anchorView = anchor;
		setCancelable(true);
	}

	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View v = inflater.inflate(R.layout.my_spinner, null);
		setContentView(v);
		TextView titleView = (TextView) v.findViewById(R.id.my_spinner_textView_prompt);
		titleView.setText(title);
		// A blank anchor text gives an empty selection; with no anchor, selected stays null.
		if (anchorView != null) {
			if (StringUtil.isBlank(anchorView.getText().toString())) {
				selected = "";
			}else {
				selected = anchorView.getText().toString();
			}
		}
		listView = (ListView) v.findViewById(R.id.my_spinner_listView);
		setupAdapter();
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		params.width = (int) (dm.widthPixels * 0.7f);
		// More than five items cap the height at half the screen, e.g. 960 px on a 1920 px screen;
		// five or fewer keep the layout's height.
		if (items != null) {
			if (items.size() > 5) {
				params.height = (int) (dm.heightPixels * 0.5f);
			}
		}
		float y = params.y;
		float density = dm.scaledDensity;
		y += offsetDp * density;
		params.y -= (int) y;
		window.setAttributes(params);
	}

	private void setupAdapter() {
		adapter = new SpinnerAdapter(activity, items, this);
		listView.setAdapter(adapter);
	}
	
	public String getSelected() {
		return selected;
	}
	
	public void setSelected(String text) {
		this.selected = text;
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		anchorView.setText(selected);
		activity.updateConfirmButton();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

}

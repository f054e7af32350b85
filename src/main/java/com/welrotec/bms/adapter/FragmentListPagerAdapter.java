package com.welrotec.bms.adapter;

import android.support.v4.app.l;
import android.support.v4.app.p;
import android.support.v4.app.s;

import java.util.ArrayList;
import java.util.List;

public class FragmentListPagerAdapter extends s {
	
	private List<l>  fragments;
	public FragmentListPagerAdapter(p fm, ArrayList<l> fragments) {
		super(fm);
		this.fragments = fragments;
	}
	/**
	 * Returns the fragment at position from the list passed in. position must be below the list
	 * size.
	 */
	@Override
	public l a(int position) {
		return fragments.get(position);
	}
	@Override
	public int b() {
		return fragments.size();
	}

}

package com.welrotec.bms.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The checkable row of the feedback form's fault list; a class of its own so the layout names
 * each list's rows apart.
 */
public class SettingItemView2 extends SettingItemView {

    public SettingItemView2(Context context) {
        super(context);
    }

    public SettingItemView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

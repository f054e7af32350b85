package com.welrotec.bms.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The checkable row of the feedback form's infraction list; a class of its own so the layout names
 * each list's rows apart.
 */
public class SettingItemView3 extends SettingItemView {

    public SettingItemView3(Context context) {
        super(context);
    }

    public SettingItemView3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.welrotec.bms.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A checkable row of the problem feedback form: a description on the left and a check mark on
 * the right. The row itself takes the tap (the layout routes it to the screen's onClick), and
 * the screen flips the mark with setCheck; the check box never takes a tap of its own.
 */
public class SettingItemView extends LinearLayout {

    private final TextView descView;
    private final CheckBox checkBox;

    public SettingItemView(Context context) {
        this(context, null);
    }

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        descView = new TextView(context);
        addView(descView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        checkBox = new CheckBox(context);
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setDesc(String desc) {
        descView.setText(desc);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setCheck(boolean checked) {
        checkBox.setChecked(checked);
    }
}

package com.welrotec.bms.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Holds a multi-line EditText inside a ScrollView. While a finger that went down on the edit
 * text moves, the parent ScrollView is kept from taking the gesture, so the comment scrolls its
 * own lines instead of the page. Without a parent set it is a plain LinearLayout.
 */
public class EditTextLinearLayout extends LinearLayout {

    private EditText editText;
    private ScrollView parentScrollview;

    public EditTextLinearLayout(Context context) {
        super(context);
    }

    public EditTextLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    public void setParentScrollview(ScrollView parentScrollview) {
        this.parentScrollview = parentScrollview;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (parentScrollview != null && editText != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (isOnEditText(ev) && canEditTextScroll()) {
                        parentScrollview.requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    parentScrollview.requestDisallowInterceptTouchEvent(false);
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isOnEditText(MotionEvent ev) {
        int[] location = new int[2];
        editText.getLocationOnScreen(location);
        float x = ev.getRawX() - location[0];
        float y = ev.getRawY() - location[1];
        return x >= 0 && y >= 0 && x < editText.getWidth() && y < editText.getHeight();
    }

    private boolean canEditTextScroll() {
        return editText.canScrollVertically(1) || editText.canScrollVertically(-1);
    }
}

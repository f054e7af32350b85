package com.welrotec.bms.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Slide to act: a knob at the left end of a track, a target at the right end, an arrow and a
 * prompt between them. Dragging the knob onto the target and letting go fires
 * SlideListener.onSlideComplete once; letting go short of it sends the knob back. A touch that
 * does not start on the knob is not taken. The knob returns to the left after firing, so a
 * failed action can be tried again.
 */
public class SlideButtonView extends View {

    public interface SlideListener {
        void onSlideComplete();
    }

    /** How far along the track, as a share of the whole, counts as reaching the target. */
    private static final float COMPLETE_RATIO = 0.9f;

    private SlideListener slideListener;
    private Drawable arrowDrawable;
    private Drawable leftDrawable;
    private Drawable leftPressedDrawable;
    private Drawable rightDrawable;
    private String promptString = "";
    private final Paint promptPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int leftMarginPx;
    private int rightMarginPx;

    private boolean dragging = false;
    private float knobOffset = 0;
    private float downOffsetX;

    public SlideButtonView(Context context) {
        this(context, null);
    }

    public SlideButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        promptPaint.setTextAlign(Paint.Align.CENTER);
        promptPaint.setColor(Color.GRAY);
        setPromptTextSize(16);
    }

    public void setSlideListener(SlideListener slideListener) {
        this.slideListener = slideListener;
    }

    /** In dp: the gap between the left edge and the knob's start. */
    public void setLeftMargin(int dp) {
        leftMarginPx = dpToPx(dp);
        invalidate();
    }

    /** In dp: the gap between the target and the right edge. */
    public void setRightMargin(int dp) {
        rightMarginPx = dpToPx(dp);
        invalidate();
    }

    /** In sp. */
    public void setPromptTextSize(int sp) {
        promptPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                getResources().getDisplayMetrics()));
        invalidate();
    }

    public void setPromptString(String promptString) {
        this.promptString = promptString == null ? "" : promptString;
        invalidate();
    }

    public void setPromptColor(int color) {
        promptPaint.setColor(color);
        invalidate();
    }

    public void setArrowDrawable(Drawable drawable) {
        arrowDrawable = drawable;
        invalidate();
    }

    public void setLeftDrawable(Drawable drawable) {
        leftDrawable = drawable;
        invalidate();
    }

    public void setLeftPressedDrawable(Drawable drawable) {
        leftPressedDrawable = drawable;
        invalidate();
    }

    public void setRightDrawable(Drawable drawable) {
        rightDrawable = drawable;
        invalidate();
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /** The knob and the target are squares as high as the view. */
    private int knobSize() {
        return getHeight();
    }

    private float maxOffset() {
        return Math.max(0, getWidth() - leftMarginPx - rightMarginPx - 2 * knobSize());
    }

    private float knobLeft() {
        return leftMarginPx + knobOffset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = knobSize();
        int targetLeft = getWidth() - rightMarginPx - size;
        if (!promptString.isEmpty()) {
            float baseline = getHeight() / 2f
                    - (promptPaint.descent() + promptPaint.ascent()) / 2f;
            canvas.drawText(promptString, getWidth() / 2f, baseline, promptPaint);
        }
        if (arrowDrawable != null) {
            int arrowWidth = arrowDrawable.getIntrinsicWidth() > 0
                    ? arrowDrawable.getIntrinsicWidth() : size / 2;
            int arrowLeft = (leftMarginPx + size + targetLeft - arrowWidth) / 2;
            arrowDrawable.setBounds(arrowLeft, size / 4, arrowLeft + arrowWidth, size - size / 4);
            arrowDrawable.draw(canvas);
        }
        if (rightDrawable != null) {
            rightDrawable.setBounds(targetLeft, 0, targetLeft + size, size);
            rightDrawable.draw(canvas);
        }
        Drawable knob = dragging && leftPressedDrawable != null ? leftPressedDrawable : leftDrawable;
        if (knob != null) {
            int left = (int) knobLeft();
            knob.setBounds(left, 0, left + size, size);
            knob.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (x < knobLeft() || x > knobLeft() + knobSize()) {
                    return false;
                }
                dragging = true;
                downOffsetX = x - knobOffset;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    knobOffset = Math.max(0, Math.min(maxOffset(), x - downOffsetX));
                    invalidate();
                }
                return dragging;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    return false;
                }
                boolean reached = maxOffset() > 0 && knobOffset >= maxOffset() * COMPLETE_RATIO;
                dragging = false;
                knobOffset = 0;
                invalidate();
                if (reached && slideListener != null) {
                    slideListener.onSlideComplete();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                knobOffset = 0;
                invalidate();
                return true;
            default:
                return dragging;
        }
    }
}

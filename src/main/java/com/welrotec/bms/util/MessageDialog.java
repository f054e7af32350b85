package com.welrotec.bms.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 车辆连接/开锁过程中的提示框: a title, an optional message, an optional loading indicator and
 * up to two buttons. A part whose text is "" is not shown; a button with no listener set just
 * closes the dialog. The views are built in code, so the setters work before show().
 */
public class MessageDialog extends Dialog {

    private final boolean loading;
    private final ProgressBar progressBar;
    private final ImageView iconView;
    private final TextView firstButton;
    private final TextView secondButton;

    /**
     * @param loading shows a spinning indicator above the title
     * @param widthDp the dialog's width in dp
     * @param height the dialog's height in pixels, or a ViewGroup.LayoutParams constant
     * @param offsetYDp how far below the centre the dialog sits, in dp
     */
    public MessageDialog(Context context, String title, String message, String firstText,
            String secondText, boolean loading, int widthDp, int height, int offsetYDp) {
        super(context);
        this.loading = loading;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(8 * density);
        root.setBackground(background);

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        iconView = new ImageView(context);
        LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams((int) (40 * density),
                (int) (40 * density));
        indicatorParams.topMargin = pad;
        root.addView(progressBar, indicatorParams);
        root.addView(iconView, new LinearLayout.LayoutParams(indicatorParams));

        TextView titleView = text(context, title, 17, Color.BLACK, pad, pad, 0);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(titleView);
        root.addView(text(context, message, 15, Color.DKGRAY, pad, pad / 2, 0));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        firstButton = button(context, firstText, pad);
        secondButton = button(context, secondText, pad);
        buttons.addView(firstButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(secondButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = pad;
        if (firstButton.getVisibility() == View.GONE && secondButton.getVisibility() == View.GONE) {
            buttons.setVisibility(View.GONE);
            root.setPadding(0, 0, 0, pad);
        }
        root.addView(buttons, buttonsParams);
        setContentView(root);

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (widthDp * density);
        params.height = height;
        params.y = (int) (offsetYDp * density);
        window.setAttributes(params);
        resetState();
    }

    private static TextView text(Context context, String value, int sp, int color, int pad, int top, int bottom) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setPadding(pad, top, pad, bottom);
        view.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        return view;
    }

    private TextView button(Context context, String value, int pad) {
        TextView view = text(context, value, 16, Color.rgb(0x33, 0x99, 0xff), 0, pad * 3 / 4, pad * 3 / 4);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    public void setFirstButtonListener(View.OnClickListener listener) {
        firstButton.setOnClickListener(listener);
    }

    public void setSecondButtonListener(View.OnClickListener listener) {
        secondButton.setOnClickListener(listener);
    }

    public void setFirstButtonColor(int color) {
        firstButton.setTextColor(color);
    }

    public void setSecondButtonColor(int color) {
        secondButton.setTextColor(color);
    }

    /** Shows this picture in place of the loading spinner. */
    public void setIcon(int drawableRes) {
        iconView.setImageResource(drawableRes);
        iconView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /** Turns the icon round once a second until the dialog closes; the spinner turns by itself. */
    public void startLoadingAnimation() {
        if (iconView.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            return;
        }
        RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        iconView.startAnimation(rotation);
    }

    /** Back to the look it was built with: the spinner if it is a loading dialog, no icon. */
    public void resetState() {
        iconView.clearAnimation();
        iconView.setVisibility(View.GONE);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void dismiss() {
        iconView.clearAnimation();
        super.dismiss();
    }
}

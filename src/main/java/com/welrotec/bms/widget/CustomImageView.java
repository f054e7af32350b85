/*
 * Shows a bitmap cropped to a circle by wrapping it in the support library's RoundedBitmapDrawable
 * and setting that as the ImageView's drawable.
 */
package com.welrotec.bms.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The round head portrait. setSrcDrawable shows a bitmap cropped to a circle; null clears it
 * back to the layout's image.
 */
public class CustomImageView extends ImageView {

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSrcDrawable(Bitmap bitmap) {
        // A null bitmap skips the factory and sets a null drawable, which removes whatever image
        // the view showed.
        if (bitmap == null) {
            setImageDrawable(null);
            return;
        }
        RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        // Circular mode replaces any corner radius with a full circle, and anti-aliasing smooths
        // its edge.
        round.setCircular(true);
        round.setAntiAlias(true);
        setImageDrawable(round);
    }
}

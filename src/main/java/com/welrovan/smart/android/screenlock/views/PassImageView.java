package com.welrovan.smart.android.screenlock.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welrovan.smart.android.diy.theme.LockInterface;

/**
 * A keypad button whose image can come from the lock theme.
 */
public class PassImageView extends ImageView {

    public PassImageView(Context context) {
        super(context);
    }

    public PassImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the theme's image for key; false when the theme has none, leaving the view unchanged.
     */
    public boolean loadThemeImage(LockInterface lp, String key) {
        // A drawable wins; a bitmap is tried only without one, and a recycled bitmap is skipped
        // because drawing it would throw.
        Drawable drawable = lp.loadDrawable(key);
        if (drawable != null) {
            setImageDrawable(drawable);
            return true;
        }
        Bitmap bitmap = lp.loadBitmap(key);
        if (bitmap != null && !bitmap.isRecycled()) {
            setImageBitmap(bitmap);
            return true;
        }
        return false;
    }
}

/*
 * Frame layout that shows a given bitmap as its background and remembers it weakly, so a plain
 * color can replace it only while that bitmap is still reachable.
 */
package com.welrovan.smart.android.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class SearchBlurLayout extends FrameLayout {


    /**
     * Weak, so this field alone does not keep the bitmap alive beyond what the background drawable
     * holds.
     */
    private WeakReference<Bitmap> mBitmapCache;

    public SearchBlurLayout(Context context) {
        this(context, null);
    }

    public SearchBlurLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        // A null bitmap is ignored and leaves the current background in place.
        if (bitmap != null) {
            mBitmapCache = new WeakReference<>(bitmap);
            setBackground(new BitmapDrawable(getResources(), bitmap));
        }
    }

    public void setBackground(int color) {
        // Does nothing before a bitmap is set or after it is collected; otherwise
        // setBackgroundColor replaces the bitmap background with the color.
        if (mBitmapCache != null && mBitmapCache.get() != null) {
            // apply the color only once a bitmap background is cached
            setBackgroundColor(color);
        }
    }
}

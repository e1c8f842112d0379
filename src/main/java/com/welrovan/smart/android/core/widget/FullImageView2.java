package com.welrovan.smart.android.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image view as wide as it is given, whose height is that width times the ratio of {@link #updateRatio(float)}. */
public class FullImageView2 extends ImageView {
    private float ratio;

    public FullImageView2(Context context) {
        this(context, null);
    }

    public FullImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void updateRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A ratio of 0, the default, or below keeps the normal measure.
        if (ratio > 0) {
            int width = getMeasuredWidth();
            // The height spec is ignored and the result is truncated. For example, width 1080 at
            // ratio 0.5625 gives 607.
            setMeasuredDimension(width, (int) (width * ratio));
        }
    }
}

/*
 * Frame layout that fills its whole bounds with a single-color rounded rectangle in place of a
 * normal background, with children drawn above it. The corner radius and color can be changed at
 * runtime, and each change triggers a redraw.
 */
package com.welrovan.smart.android.blur;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RoundedCornerFrameLayout extends FrameLayout {

    private Paint paint;
    private float cornerRadius;
    private RectF rectF;

    public RoundedCornerFrameLayout(Context context) {
        super(context);
        init();
    }

    public RoundedCornerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedCornerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Opaque default fill color; setBackgroundColor replaces it.
        paint.setColor(0xFF6200EE);
        // Radius in pixels, not dp.
        cornerRadius = 20f;
        rectF = new RectF();
        // A ViewGroup skips onDraw unless told otherwise, even without a background of its own.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rectF.set(0, 0, getWidth(), getHeight());
        // Children are drawn after onDraw, so they stay above this fill.
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Overridden so the color goes to the rounded fill instead of becoming a rectangular
        // background.
        paint.setColor(color);
        invalidate();
    }
}

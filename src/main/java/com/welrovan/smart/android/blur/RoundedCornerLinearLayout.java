/*
 * Linear layout that fills its whole bounds with a single-color rounded rectangle, with children
 * drawn above it. The fill starts in the shared INotificationController color, and the radius and
 * color can be changed later, each change triggering a redraw.
 */
package com.welrovan.smart.android.blur;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.welrovan.smart.android.screenlock.locker.INotificationController;

public class RoundedCornerLinearLayout extends LinearLayout {

    private Paint paint;
    private float cornerRadius;
    private RectF rectF;

    public RoundedCornerLinearLayout(Context context) {
        super(context);
        init();
    }

    public RoundedCornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedCornerLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Read once at construction, so later changes to that field do not reach existing layouts.
        paint.setColor(INotificationController.backgroundColor);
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

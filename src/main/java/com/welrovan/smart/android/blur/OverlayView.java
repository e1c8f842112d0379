package com.welrovan.smart.android.blur;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dims the whole view and punches a clear circle in the top-left square.
 */
public class OverlayView extends View {

    private Paint paint;
    private Paint transparentPaint;


    public OverlayView(Context context) {
        super(context);
        init();
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Paint for drawing the overlay
        paint = new Paint();
        paint.setColor(0xCC000000); // semi-transparent black overlay

        // Paint for making the circle transparent
        transparentPaint = new Paint();
        transparentPaint.setColor(0x00000000);
        // CLEAR erases pixels rather than painting a transparent color, which would change
        // nothing.
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The view draws into its own layer, so the clear opens the overlay onto the content below
        // instead of erasing the window to black.
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Size of the view
        int viewWidth = canvas.getWidth();
        int viewHeight = canvas.getHeight();

        // Size of the circle
        int circleSize = Math.min(viewWidth, viewHeight) ;
        // Diameter is the shorter side, so the circle touches both edges of that side.
        float circleRadius = circleSize / 2.0f;

        // Center coordinates of the circle
        float centerX = circleRadius;
        float centerY = circleRadius;

        // Draw the overlay with a transparent circle cut out of it
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        canvas.drawCircle(centerX, centerY, circleRadius, transparentPaint);

        super.onDraw(canvas);
    }
}

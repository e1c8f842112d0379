package com.welrovan.smart.android.screenlock.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a blurred copy of the lock wallpaper behind the security page and the control panel while
 * the blur is enabled. The blur comes from scaling the image down and drawing it back up filtered.
 */
public class BlurringView extends View {

    /**
     * Each side shrinks by 12: a 1080x1920 wallpaper becomes 90x160 before being stretched back.
     */
    private static final int DOWNSCALE = 12;
    /**
     * Bitmap filtering smooths the upscaled pixels; without it the small image would draw as
     * blocks.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix mMatrix = new Matrix();
    private Bitmap mBlurred;
    private boolean mBlurEnabled = false;

    public BlurringView(Context context) {
        super(context);
    }

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurEnabled(boolean enabled) {
        mBlurEnabled = enabled;
        invalidate();
    }

    public void setBlurredView(Bitmap source) {
        // Sides are clamped to at least 1, since a bitmap of zero width or height cannot be
        // created.
        mBlurred = source == null ? null : Bitmap.createScaledBitmap(source,
                Math.max(1, source.getWidth() / DOWNSCALE), Math.max(1, source.getHeight() / DOWNSCALE), true);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mBlurEnabled || mBlurred == null) return;
        // Centre-crop the small image over the whole view.
        float scale = Math.max(getWidth() / (float) mBlurred.getWidth(), getHeight() / (float) mBlurred.getHeight());
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - mBlurred.getWidth() * scale) / 2, (getHeight() - mBlurred.getHeight() * scale) / 2);
        canvas.drawBitmap(mBlurred, mMatrix, mPaint);
        canvas.drawColor(0x66000000);
    }
}

/*
 * Shows a wallpaper preview centred and scaled, with no cropping maths of its own. setTileSource
 * and setScale store state and invalidate. onDraw maps the source's preview bitmap onto a
 * rectangle sized from the full image's dimensions times the scale, so a subsampled preview still
 * appears at the full image's scaled size. Touches reach the base View only while touch is
 * enabled.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.photos.BitmapRegionTileSource;

/**
 * Wallpaper preview: draws the tile source's image centred, at a scale given in screen pixels per
 * image pixel.
 */
public class CropView extends View {
    private BitmapRegionTileSource mTileSource;
    private float mScale = 1f;
    private boolean mTouchEnabled = true;
    private final RectF mDest = new RectF();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTileSource(BitmapRegionTileSource source, Runnable isReadyCallback) {
        mTileSource = source;
        invalidate();
        // The callback runs synchronously right after the source is stored, before the redraw
        // actually happens.
        if (isReadyCallback != null) isReadyCallback.run();
    }

    public BitmapRegionTileSource getTileSource() {
        return mTileSource;
    }

    public void setScale(float scale) {
        mScale = scale;
        invalidate();
    }

    public float getScale() {
        return mScale;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When touch is disabled the event is reported as unhandled and the base View never sees
        // it.
        return mTouchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap preview = mTileSource == null ? null : mTileSource.getPreview();
        // Nothing is drawn until a source with a preview exists, so the view stays blank.
        if (preview == null) return;
        // The preview may be subsampled: it is drawn at the full image's size times the scale.
        float w = mScale * mTileSource.getImageWidth(), h = mScale * mTileSource.getImageHeight();
        // Example: a 2000x1000 image at scale 0.5 in a 1080x1920 view gives w=1000 and h=500, so
        // dest is (40,710)-(1040,1210). A rectangle larger than the view overflows equally on both
        // sides.
        mDest.set((getWidth() - w) / 2f, (getHeight() - h) / 2f, (getWidth() + w) / 2f, (getHeight() + h) / 2f);
        // A null source rectangle draws the whole preview, stretched into mDest.
        canvas.drawBitmap(preview, null, mDest, mPaint);
    }
}

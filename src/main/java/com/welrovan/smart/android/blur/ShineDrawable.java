/*
 * Wraps an icon drawable and, while the animator runs, draws a shine drawable over it, shifted
 * sideways by mOffset times the width and clipped to the bounds. The animator moves mOffset
 * linearly from -1 to 1 over 1500 ms, repeats forever and invalidates on each frame.
 * setIndeterminate starts or stops it. The icon's own invalidate and schedule calls are relayed
 * through this drawable.
 */
package com.welrovan.smart.android.blur;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * An icon with a shine that sweeps across it over and over while indeterminate, to draw the eye to
 * the icon (the theme shortcut after a new theme comes out).
 */
public class ShineDrawable extends Drawable implements Drawable.Callback {
    private final Drawable mIcon;
    private final Drawable mShine;
    /**
     * -1 puts the shine a full width left of the icon, 0 over it and 1 a full width right, so each
     * sweep starts and ends out of sight.
     */
    private final ValueAnimator mAnimator = ValueAnimator.ofFloat(-1f, 1f);
    private float mOffset = -1f;

    public ShineDrawable(Drawable icon, Drawable shine) {
        mIcon = icon;
        mShine = shine;
        mIcon.setCallback(this);
        mAnimator.setDuration(1500);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(animation -> {
            mOffset = (float) animation.getAnimatedValue();
            invalidateSelf();
        });
        // This goes through onBoundsChange, so the shine takes the icon's bounds as well.
        setBounds(icon.getBounds());
    }

    public void setIndeterminate(boolean indeterminate) {
        if (indeterminate) {
            mAnimator.start();
        } else {
            mAnimator.cancel();
            mOffset = -1f;
            invalidateSelf();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mIcon.setBounds(bounds);
        mShine.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        mIcon.draw(canvas);
        if (mAnimator.isRunning()) {
            Rect bounds = getBounds();
            int save = canvas.save();
            canvas.clipRect(bounds);
            // For a 100 px wide icon at offset -0.5 the shine sits 50 px to the left, and its left
            // half is clipped away.
            canvas.translate(mOffset * bounds.width(), 0);
            mShine.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mIcon.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mIcon.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter reach the icon only; the shine is drawn unchanged.
        mIcon.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mIcon.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}

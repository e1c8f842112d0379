/*
 * Tints the text with a three-stop gradient half the view's width wide, and slides that gradient
 * across with a repeating animator that invalidates on every frame. start builds the shader and
 * the animator only once. stop cancels the animator and restores plain text.
 */
package com.welrovan.smart.android.screenlock.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The "slide to unlock" hint: a bright band sweeps across the text while started.
 */
public class ShimmerTextView extends TextView {

    private final Matrix mMatrix = new Matrix();
    private ValueAnimator mAnimator;

    public ShimmerTextView(Context context) {
        super(context);
    }

    public ShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        if (mAnimator != null) return;
        int color = getCurrentTextColor();
        // Keeps the text colour's RGB and sets its alpha to 0x66 for the dim ends of the band.
        int dim = (color & 0x00ffffff) | 0x66000000;
        // The width is read once at start. Before layout it is taken as 1, so the band is tiny.
        float width = Math.max(1, getWidth());
        LinearGradient shader = new LinearGradient(0, 0, width / 2, 0,
                new int[]{dim, color, dim}, null, Shader.TileMode.CLAMP);
        getPaint().setShader(shader);
        // Running from -width/2 to width, the band starts fully left of the text and ends past its
        // right edge.
        mAnimator = ValueAnimator.ofFloat(-width / 2, width);
        mAnimator.setDuration(2000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(a -> {
            mMatrix.setTranslate((float) a.getAnimatedValue(), 0);
            shader.setLocalMatrix(mMatrix);
            invalidate();
        });
        mAnimator.start();
    }

    public void stop() {
        if (mAnimator == null) return;
        mAnimator.cancel();
        mAnimator = null;
        getPaint().setShader(null);
        invalidate();
    }
}

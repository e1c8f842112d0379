/*
 * Shows or hides an image by scaling and fading it together, either over 200 ms or at once; the
 * view keeps its place in the layout because its visibility is never changed.
 */
package com.welrovan.smart.android.news;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image floating over the news page; it shrinks away while the page is scrolled down and grows
 * back near the top.
 */
public class FloatingActionImage extends ImageView {
    private static final int DURATION = 200;
    private boolean hidden = false;

    public FloatingActionImage(Context context) {
        this(context, null);
    }

    public FloatingActionImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isHidden() {
        return hidden;
    }

    public void show(boolean animate) {
        // The hidden flag makes a repeated call do nothing, and cancelling first lets a show cut
        // into a running hide from wherever it has reached.
        if (!hidden) return;
        hidden = false;
        animate().cancel();
        if (animate) {
            animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(DURATION).start();
        } else {
            setScaleX(1f);
            setScaleY(1f);
            setAlpha(1f);
        }
    }

    public void hide(boolean animate) {
        if (hidden) return;
        hidden = true;
        animate().cancel();
        if (animate) {
            animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(DURATION).start();
        } else {
            setScaleX(0f);
            setScaleY(0f);
            setAlpha(0f);
        }
    }
}

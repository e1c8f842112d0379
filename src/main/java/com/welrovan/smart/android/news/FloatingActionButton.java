package com.welrovan.smart.android.news;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

/** The shared floating button, as the news and game pages use it: shown by flag, and recoloured. */
public class FloatingActionButton extends com.welrovan.smart.android.core.view.FloatingActionButton {

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Without animation, any running view animation is cancelled and the vertical offset reset, so
     * the button sits at rest at once.
     */
    public void show(boolean animate) {
        show();
        if (!animate) {
            animate().cancel();
            setTranslationY(0);
        }
    }

    public void setColor(int color) {
        // A new oval replaces the whole background on every call, so any earlier background
        // drawable is dropped.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        setBackground(circle);
    }
}

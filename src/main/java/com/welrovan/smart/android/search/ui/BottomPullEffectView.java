package com.welrovan.smart.android.search.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A glow at the bottom of the result list that grows as the list is pulled up past its end. */
public class BottomPullEffectView extends View {
    private final Paint paint = new Paint();
    private float pull;

    public BottomPullEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(90, 255, 255, 255));
    }

    /** From 0 (none) to 1 (the whole view). */
    public void setPull(float pull) {
        // Clamped so the rectangle stays inside the view; 1.6 becomes 1 and -0.2 becomes 0.
        this.pull = Math.max(0f, Math.min(1f, pull));
        invalidate();
    }

    public float getPull() {
        return pull;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The glow rises from the bottom: pull 0.25 on a 200px-high view fills y 150 to 200.
        if (pull > 0) canvas.drawRect(0, getHeight() * (1 - pull), getWidth(), getHeight(), paint);
    }
}

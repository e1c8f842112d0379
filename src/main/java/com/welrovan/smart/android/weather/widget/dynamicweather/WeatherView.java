/*
 * onResume marks the view running and asks for a frame. Each onDraw draws the current drawer at
 * the uptime clock and, while the view is running, asks for the next frame 40 ms later, about 25
 * frames a second. onPause and onDestroy only clear the flag, so the chain stops after the frame
 * already in hand.
 */
package com.welrovan.smart.android.weather.widget.dynamicweather;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/** The weather screen's moving background: draws the current BaseDrawer while resumed. */
public class WeatherView extends View {
    private BaseDrawer drawer = new BaseDrawer(BaseDrawer.Type.UNKNOWN_D);
    private boolean running;

    public WeatherView(Context context) {
        super(context);
    }

    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawerType(BaseDrawer.Type type) {
        // A null or unchanged type keeps the current drawer and skips the redraw.
        if (type != null && type != drawer.getType()) {
            drawer = new BaseDrawer(type);
            invalidate();
        }
    }

    public void onResume() {
        running = true;
        invalidate();
    }

    public void onPause() {
        running = false;
    }

    public void onDestroy() {
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawer.draw(canvas, SystemClock.uptimeMillis());
        if (running) postInvalidateDelayed(40);
    }
}

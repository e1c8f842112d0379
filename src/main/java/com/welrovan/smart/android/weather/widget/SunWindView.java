/*
 * setData stores the parsed answer and the night flag and asks for a redraw. onDraw splits the
 * width into two halves and draws the sun arc centred in the left one and the wind dial centred in
 * the right one. One radius r, worked out from the view's size, scales both halves, and the three
 * paints are shared between them, with the dot colour chosen on each draw. Nothing is drawn until
 * data with a sys part has been set.
 */
package com.welrovan.smart.android.weather.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.welrovan.smart.android.weather.common.CalendarUtils;
import com.welrovan.smart.android.weather.models.OneCallResults;
import com.welrovan.smart.android.weather.util.Units;
import com.welrovan.smart.android.weather.util.UnitsUtils;
import com.welrovan.smart.android.weather.util.WeatherIconMap;

import java.util.Locale;

/**
 * Left: the sun's arc from sunrise to sunset in the place's local time, with the sun (or, at
 * night, a pale dot) where it stands now. Right: the wind, an arrow pointing where it blows to,
 * its speed and the point it comes from.
 */
public class SunWindView extends View {
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private OneCallResults data;
    private boolean night;

    public SunWindView(Context context) {
        this(context, null);
    }

    public SunWindView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2 * d);
        line.setColor(0xccffffff);
        text.setColor(0xffffffff);
        text.setTextSize(13 * d);
        text.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(OneCallResults data, boolean isNight) {
        this.data = data;
        this.night = isNight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.getSys() == null) return;
        float w = getWidth(), h = getHeight(), half = w / 2;
        float offset = WeatherIconMap.getTextPaintOffset(text);
        long rise = data.getSys().getSunrise(), set = data.getSys().getSunset();
        // The radius is the smaller of 38% of a half width and 45% of the height, so the
        // semicircle and its labels fit both ways; for an 800×300 view, 152 and 135 give r = 135.
        float r = Math.min(half * 0.38f, h * 0.45f);
        float cx = half / 2, cy = h * 0.62f;
        arc.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(arc, 180, 180, false, line);
        long now = System.currentTimeMillis() / 1000;
        // f is the share of daylight gone, clamped to 0..1, so the sun sits at the left end before
        // sunrise and at the right end after sunset; f is 0 if sunset is not after sunrise. With
        // rise 1000, set 5000 and now 3000, f is 0.5.
        float f = set > rise ? Math.max(0, Math.min(1, (now - rise) / (float) (set - rise))) : 0;
        // The angle runs from π at sunrise to 0 at sunset, and the sine is subtracted from cy to
        // lift the dot; f = 0.5 gives a = π/2, which puts the dot at the top, (cx, cy − r).
        double a = Math.PI * (1 - f);
        dot.setColor(night ? 0xffb0b8c8 : 0xffffd54f);
        canvas.drawCircle(cx + (float) (r * Math.cos(a)), cy - (float) (r * Math.sin(a)), r * 0.14f, dot);
        float ty = cy + text.getTextSize() + offset;
        canvas.drawText(CalendarUtils.INSTANCE.getTime(rise, data.getTimezone()), cx - r, ty, text);
        canvas.drawText(CalendarUtils.INSTANCE.getTime(set, data.getTimezone()), cx + r, ty, text);

        OneCallResults.Wind wind = data.getWind();
        if (wind == null) return;
        float wx = half + half / 2, wy = h * 0.4f;
        // Screen y grows downward, hence the negated cosine. A wind from the north (0°) gives to =
        // 180°, dx = 0 and dy = +0.7r, so the line runs top to bottom with its head dot at the
        // bottom.
        double to = Math.toRadians(wind.getDeg() + 180);
        float dx = (float) (r * 0.7f * Math.sin(to)), dy = (float) (-r * 0.7f * Math.cos(to));
        canvas.drawCircle(wx, wy, r * 0.8f, line);
        canvas.drawLine(wx - dx, wy - dy, wx + dx, wy + dy, line);
        canvas.drawCircle(wx + dx, wy + dy, r * 0.08f, dot);
        boolean metric = UnitsUtils.INSTANCE.getPreferredUnits(getContext()) == Units.METRIC;
        // Speed is taken as miles per hour and is multiplied only for metric; 10 mph gives 16.09,
        // which the %.0f format shows as "16 km/h".
        String speed = metric ? String.format(Locale.getDefault(), "%.0f km/h", wind.getSpeed() * 1.609344)
                : String.format(Locale.getDefault(), "%.0f mph", wind.getSpeed());
        canvas.drawText(speed + " · " + WeatherIconMap.getFromByDegrees(wind.getDeg(), getContext()),
                wx, wy + r + text.getTextSize() + offset, text);
    }
}

/*
 * One instance serves one Type. The constructor fills seeds from a generator seeded by the type's
 * ordinal, and draw() reads them as fixed particle and cloud positions, so every drawer of a given
 * type lays out the same way. Each draw fills the sky gradient from skyColors(), then adds a sun
 * or moon, clouds, or falling streaks or flakes whose offsets grow with the time passed in. The
 * single Paint is reused for every shape, and its shader, colour and stroke are reset before each
 * use.
 */
package com.welrovan.smart.android.weather.widget.dynamicweather;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Draws one kind of weather as the screen's background: a day or night sky and, by kind, falling
 * rain or snow, drifting clouds or a sun. Positions move with the time given to draw().
 */
public class BaseDrawer {
    /**
     * isNight() reads only the name's suffix, so each constant must end in _D or _N for the night
     * colours to apply.
     */
    public enum Type {
        UNKNOWN_D, UNKNOWN_N, WIND_D, WIND_N, RAIN_D, RAIN_N, SNOW_D, SNOW_N, RAIN_SNOW_D, RAIN_SNOW_N,
        HAZE_D, HAZE_N, FOG_D, FOG_N, SAND_D, SAND_N, CLEAR_D, CLEAR_N, OVERCAST_D, OVERCAST_N,
        CLOUDY_D, CLOUDY_N;

        public boolean isNight() {
            return name().endsWith("_N");
        }
    }

    private static final int PARTICLES = 40;
    private final Type type;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Two fractions per particle, an x and a y; clouds() also reads the first eight seeds for its
     * positions and radii.
     */
    private final float[] seeds = new float[PARTICLES * 2];

    public BaseDrawer(Type type) {
        this.type = type;
        // Seeding with the ordinal makes a rebuilt drawer of the same type repeat its layout;
        // reordering the enum changes every layout.
        java.util.Random random = new java.util.Random(type.ordinal());
        for (int i = 0; i < seeds.length; i++) seeds[i] = random.nextFloat();
    }

    public Type getType() {
        return type;
    }

    /** Sky colours, top and bottom. */
    int[] skyColors() {
        boolean night = type.isNight();
        switch (type) {
            case RAIN_D: case RAIN_N: case RAIN_SNOW_D: case RAIN_SNOW_N: case WIND_D: case WIND_N:
                return night ? new int[]{0xff101820, 0xff2a3440} : new int[]{0xff4a5a6a, 0xff8a9aa8};
            case SNOW_D: case SNOW_N:
                return night ? new int[]{0xff1a2433, 0xff4a5870} : new int[]{0xff8fa7c0, 0xffd8e2ec};
            case HAZE_D: case HAZE_N: case FOG_D: case FOG_N: case SAND_D: case SAND_N:
                return night ? new int[]{0xff2a2a2e, 0xff55524c} : new int[]{0xff9a9588, 0xffc9c2b0};
            case OVERCAST_D: case OVERCAST_N: case CLOUDY_D: case CLOUDY_N:
                return night ? new int[]{0xff141c2c, 0xff3a4658} : new int[]{0xff5b7ea6, 0xff9fb6cc};
            default:
                return night ? new int[]{0xff07122b, 0xff23386b} : new int[]{0xff2e7bd6, 0xff8cc4f2};
        }
    }

    public void draw(Canvas canvas, long timeMs) {
        int w = canvas.getWidth(), h = canvas.getHeight();
        int[] sky = skyColors();
        paint.setShader(new LinearGradient(0, 0, 0, h, sky[0], sky[1], Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);
        // Time in seconds within a 100 s cycle: 123456 ms gives 23.456, and every motion jumps
        // back to its start when the cycle wraps.
        float t = (timeMs % 100000) / 1000f;
        switch (type) {
            case CLEAR_D: case CLEAR_N: case UNKNOWN_D: case UNKNOWN_N:
                paint.setColor(type.isNight() ? 0xffe8e8d0 : 0xffffd54f);
                canvas.drawCircle(w * 0.78f, h * 0.14f, w * 0.09f, paint);
                break;
            case RAIN_D: case RAIN_N: case RAIN_SNOW_D: case RAIN_SNOW_N: case WIND_D: case WIND_N:
                clouds(canvas, w, h, t);
                falling(canvas, w, h, t, 0x99c8d8ff, true);
                if (type == Type.RAIN_SNOW_D || type == Type.RAIN_SNOW_N) falling(canvas, w, h, t * 0.3f, 0xddffffff, false);
                break;
            case SNOW_D: case SNOW_N:
                falling(canvas, w, h, t * 0.3f, 0xeeffffff, false);
                break;
            default:
                clouds(canvas, w, h, t);
        }
    }

    private void clouds(Canvas canvas, int w, int h, float t) {
        paint.setColor(type.isNight() ? 0x55a0a8b8 : 0x88ffffff);
        for (int i = 0; i < 4; i++) {
            // Odd-numbered clouds drift 24 px per second and even ones 12. Positions wrap over 1.4
            // widths and are shifted left by 0.2 widths, so clouds pass off both edges; with w =
            // 1000, seed 0.5 and t = 10, cloud 0 is at 500 + 120 − 200 = 420.
            float x = ((seeds[i] * w + t * 12 * (1 + i % 2)) % (w * 1.4f)) - w * 0.2f;
            float y = h * (0.08f + 0.07f * i);
            float r = w * (0.08f + 0.04f * seeds[i + 4]);
            canvas.drawCircle(x, y, r, paint);
            canvas.drawCircle(x + r, y + r * 0.2f, r * 0.8f, paint);
            canvas.drawCircle(x - r, y + r * 0.25f, r * 0.7f, paint);
        }
    }

    private void falling(Canvas canvas, int w, int h, float t, int color, boolean streaks) {
        paint.setColor(color);
        paint.setStrokeWidth(streaks ? 2 : 0);
        for (int i = 0; i < PARTICLES; i++) {
            float x = seeds[2 * i] * w;
            // Each particle falls 0.4 heights per unit of t and wraps to the top; with h = 1000,
            // seed 0.9 and t = 1, it is at 1300 % 1000 = 300. Snow is passed t × 0.3, so it falls
            // 0.12 heights per second.
            float y = (seeds[2 * i + 1] * h + t * h * 0.4f) % h;
            if (streaks) canvas.drawLine(x, y, x - 4, y + 24, paint);
            else canvas.drawCircle(x, y, 4, paint);
        }
    }
}

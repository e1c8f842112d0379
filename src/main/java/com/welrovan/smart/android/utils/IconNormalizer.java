package com.welrovan.smart.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Keeps the launcher's icon size and scales icons so that their visible part, whatever empty
 * margin the drawable carries, fills the same share of that size.
 */
public final class IconNormalizer {
    /** Share of the icon size that the visible part of an icon may fill. */
    static final float MAX_VISIBLE = 0.92f;
    /** Alpha above which a pixel counts as visible. */
    private static final int ALPHA_THRESHOLD = 40;

    /**
     * 0 until a size is set; getIconSize then falls back to 48 dp.
     */
    private static int sIconSize;

    private IconNormalizer() {
    }

    /**
     * A size of 0 or less leaves the 48 dp fallback of getIconSize in force.
     */
    public static synchronized void initNormalizer(Context context, int iconSize) {
        sIconSize = iconSize;
    }

    public static synchronized void updateSize(int iconSize) {
        sIconSize = iconSize;
    }

    /** The set icon size, or 48 dp before the theme code sets one. */
    public static synchronized int getIconSize(Context context) {
        if (sIconSize > 0) {
            return sIconSize;
        }
        // At density 2.625 this gives 48 × 2.625 = 126 px.
        return Math.round(48 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Scale (at most 1) to draw the drawable with at the given size so that its visible bounds
     * fill no more than MAX_VISIBLE of it; 1 when nothing visible is found.
     */
    public static float getScale(Drawable d, int size) {
        if (size <= 0) {
            return 1f;
        }
        Bitmap probe = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(probe);
        // The caller's bounds are copied so they can be put back after the probe draw.
        Rect old = new Rect(d.getBounds());
        d.setBounds(0, 0, size, size);
        d.draw(canvas);
        d.setBounds(old);
        Rect visible = visibleBounds(probe);
        probe.recycle();
        if (visible == null) {
            return 1f;
        }
        // A size of 100 with 100 px visible gives 0.92; with 50 px visible, 1.84 is capped to 1.
        float ratio = Math.max(visible.width(), visible.height()) / (float) size;
        return Math.min(1f, MAX_VISIBLE / ratio);
    }

    /** Bounds of the pixels above the alpha threshold, or null when there are none. */
    static Rect visibleBounds(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] row = new int[w];
        // right stays -1 only when no pixel passes, which marks an empty result.
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                // The unsigned shift leaves the alpha as 0 to 255; exactly 40 still counts as
                // invisible.
                if ((row[x] >>> 24) > ALPHA_THRESHOLD) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    // Rows run top to bottom, so the last visible row seen is the lowest.
                    bottom = y;
                }
            }
        }
        // Rect's right and bottom are exclusive, so one pixel at (3,5) gives Rect(3,5,4,6).
        return right < 0 ? null : new Rect(left, top, right + 1, bottom + 1);
    }
}

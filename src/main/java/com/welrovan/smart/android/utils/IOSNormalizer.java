package com.welrovan.smart.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

/** Draws app icons in the rounded-square style of iOS icons. */
public final class IOSNormalizer {
    /** Corner radius as a share of the icon size. */
    static final float CORNER = 0.225f;
    /** Share of the square that a plain (not adaptive) icon fills on its white plate. */
    static final float PLAIN_ICON_SHARE = 0.7f;

    private IOSNormalizer() {
    }

    /**
     * An adaptive icon fills the rounded square with its two layers; any other icon sits on a white
     * rounded plate, scaled by its visible part.
     */
    public static Bitmap adaptiveIconToIosStyledBitmap(Context context, Drawable drawable, int size) {
        // A size of 0 or less takes the default icon size.
        if (size <= 0) {
            size = IconNormalizer.getIconSize(context);
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        if (drawable == null) {
            // No drawable gives a fully transparent square of that size.
            return bitmap;
        }
        Canvas canvas = new Canvas(bitmap);
        Path clip = new Path();
        // For size 192 the corner radius is 192 × 0.225 = 43.2 px.
        clip.addRoundRect(new RectF(0, 0, size, size), size * CORNER, size * CORNER, Path.Direction.CW);
        // Clipped first, so the layers and the white plate alike get the rounded corners.
        canvas.clipPath(clip);
        // The drawable's bounds are restored after drawing, so their holder finds them unchanged.
        Rect old = new Rect(drawable.getBounds());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable instanceof AdaptiveIconDrawable) {
            AdaptiveIconDrawable adaptive = (AdaptiveIconDrawable) drawable;
            // The layers are 108 units wide of which the middle 72 show: draw them half as large again.
            int extra = size / 4;
            drawLayer(canvas, adaptive.getBackground(), -extra, size + extra);
            drawLayer(canvas, adaptive.getForeground(), -extra, size + extra);
        } else {
            Paint plate = new Paint(Paint.ANTI_ALIAS_FLAG);
            plate.setColor(Color.WHITE);
            canvas.drawRect(0, 0, size, size, plate);
            float scale = IconNormalizer.getScale(drawable, size) * PLAIN_ICON_SHARE / IconNormalizer.MAX_VISIBLE;
            // Scale 0.7 on size 192 gives inset round(28.8) = 29. A scale above 1 makes the inset
            // negative, and the clip trims the icon.
            int inset = Math.round(size * (1 - scale) / 2f);
            drawable.setBounds(inset, inset, size - inset, size - inset);
            drawable.draw(canvas);
        }
        drawable.setBounds(old);
        // Detaches the bitmap from the canvas before returning it.
        canvas.setBitmap(null);
        return bitmap;
    }

    private static void drawLayer(Canvas canvas, Drawable layer, int from, int to) {
        if (layer != null) {
            layer.setBounds(from, from, to, to);
            layer.draw(canvas);
        }
    }
}

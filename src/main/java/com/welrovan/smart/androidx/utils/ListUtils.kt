package com.welrovan.smart.androidx.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

/**
 * Bitmap and drawable sizing used by the theme helpers; sizes are square, in pixels.
 */
object ListUtils {

    /** Null for a null drawable; a drawable without its own size is drawn at 1 px. */
    fun drawableToBitmap(drawable: Drawable?): Bitmap? {
        if (drawable == null) return null
        // Returned as it is, sharing the drawable's own bitmap at its own size.
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        // A drawable with no intrinsic size reports -1, which becomes 1 px.
        val w = drawable.intrinsicWidth.coerceAtLeast(1)
        val h = drawable.intrinsicHeight.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, w, h)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * Returns the same object when it already has the size; otherwise a new, filtered copy.
     */
    fun resizeBitmapToBitmap(bitmap: Bitmap, size: Int): Bitmap =
        if (bitmap.width == size && bitmap.height == size) bitmap
        else Bitmap.createScaledBitmap(bitmap, size, size, true)

    fun resizeDrawableToBitmap(drawable: Drawable, size: Int): Bitmap {
        // size must be positive, because createBitmap throws on 0 or less.
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // The bounds are saved so the drawable's placement elsewhere is unchanged afterwards.
        val old = drawable.copyBounds()
        drawable.setBounds(0, 0, size, size)
        drawable.draw(Canvas(bitmap))
        drawable.bounds = old
        return bitmap
    }

    fun resizeDrawable(drawable: Drawable, size: Int): Drawable =
        BitmapDrawable(Resources.getSystem(), resizeDrawableToBitmap(drawable, size))
}

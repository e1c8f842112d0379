/*
 * Blurs a bitmap for Glide by shrinking it to an eighth on each side, then replacing each pixel
 * with the average of its 5×5 neighbourhood. The small bitmap is returned from the pool. Every
 * instance is equal and writes the same cache key, so Glide shares cached results across them.
 */
package com.welrovan.smart.android.core.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Glide transformation that blurs: the image is shrunk to an eighth, box-blurred there, and the
 * view scales it back up.
 */
class BlurBitmapTransform(context: Context) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // A 1080×1920 image becomes 135×240, and a side under 8 pixels still keeps 1.
        val w = (toTransform.width / 8).coerceAtLeast(1)
        val h = (toTransform.height / 8).coerceAtLeast(1)
        val small = Bitmap.createScaledBitmap(toTransform, w, h, true)
        val src = IntArray(w * h)
        small.getPixels(src, 0, w, 0, 0, w, h)
        val out = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            var r = 0; var g = 0; var b = 0; var a = 0; var n = 0
            // Neighbours outside the image are skipped and n counts only those used, so a corner
            // pixel averages 9 values. n is never zero, since the pixel itself always counts.
            for (dy in -RADIUS..RADIUS) for (dx in -RADIUS..RADIUS) {
                val px = x + dx
                val py = y + dy
                if (px in 0 until w && py in 0 until h) {
                    val c = src[py * w + px]
                    a += Color.alpha(c); r += Color.red(c); g += Color.green(c); b += Color.blue(c); n++
                }
            }
            out[y * w + x] = Color.argb(a / n, r / n, g / n, b / n)
        }
        val result = pool.get(w, h, Bitmap.Config.ARGB_8888)
        result.setPixels(out, 0, w, 0, 0, w, h)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID)
    }

    override fun equals(other: Any?) = other is BlurBitmapTransform

    override fun hashCode() = ID.contentHashCode()

    private companion object {
        const val RADIUS = 2
        val ID = "com.welrovan.smart.android.core.image.BlurBitmapTransform".toByteArray()
    }
}

package com.welrovan.smart.android.core.image

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.welrovan.smart.android.core.blur.BlurKit
import java.security.MessageDigest

/**
 * Glide transformation that blurs: the image is shrunk to an eighth, which already smooths it,
 * then blurred with BlurKit; the view scales it back up.
 */
class BlurBitmapTransform(context: Context) : BitmapTransformation() {
    private val appContext = context.applicationContext

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val small = Bitmap.createScaledBitmap(
            toTransform, (toTransform.width / 8).coerceAtLeast(1), (toTransform.height / 8).coerceAtLeast(1), true
        ).copy(Bitmap.Config.ARGB_8888, true)
        return try {
            BlurKit.blur(appContext, small, 10)
        } catch (e: Throwable) {
            small
        }
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID)
    }

    override fun equals(other: Any?) = other is BlurBitmapTransform

    override fun hashCode() = ID.contentHashCode()

    private companion object {
        val ID = "com.welrovan.smart.android.core.image.BlurBitmapTransform".toByteArray()
    }
}

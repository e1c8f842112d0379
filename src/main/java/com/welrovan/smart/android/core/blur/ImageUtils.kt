/*
 * Manages the app's blurred and current wallpaper images, stored as JPEG files in a "blur" folder
 * under filesDir, and records whether the system wallpaper is the one this app set. setWallpaperId
 * stores the current system wallpaper ID in the "wallpaper" preferences on API 31+ and then passes
 * the bitmap to BlurImageTask.updateWallpaper. isMyWallpaperId compares that stored ID with the
 * live one. blurBitmap shrinks a bitmap by SCALE, blurs it with BlurKit and writes it through
 * saveBitmap. getBlurBitmap reads the stored blur back, and on API 33+ only while isMyWallpaperId
 * holds.
 */
package com.welrovan.smart.android.core.blur

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ImageUtils {
    @JvmField
    var isWallpaperBlurInProgress: Boolean = false

    @JvmStatic
    @JvmOverloads
    fun setWallpaperId(
        context: Context,
        bitmap: Bitmap?,
        runnable: Runnable = Runnable { }
    ) {
        // Update wallpaper ID tracking (Android 12+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = WallpaperManager.getInstance(context)
            val wallpaperId = manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)
            val prefs = context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE)
            // commit() writes synchronously, so the ID read before the update is on disk before
            // updateWallpaper starts.
            prefs.edit().putInt("wallpaper_id", wallpaperId).commit()
        }

        BlurImageTask.updateWallpaper(context, bitmap!!) { runnable.run() }
    }

    /**
     * This is the same as the Runnable form, but onComplete is passed on unchanged as a suspend
     * callback.
     */
    fun setWallpaperId(
        context: Context,
        bitmap: Bitmap?,
        onComplete: suspend (Boolean) -> Unit
    ) {
        // Update wallpaper ID tracking (Android 12+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = WallpaperManager.getInstance(context)
            val wallpaperId = manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)
            val prefs = context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE)
            prefs.edit().putInt("wallpaper_id", wallpaperId).commit()
        }

        BlurImageTask.updateWallpaper(context, bitmap!!, onComplete)
    }

    fun isMyWallpaperId(context: Context): Boolean {
        val prefs = context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE)
        val savedId = prefs.getInt("wallpaper_id", -1)
        // Never saved or Android < 12: the wallpaper cannot be confirmed as ours
        if (savedId == -1) return false
        // On API levels below 31 this returns false even when an ID was saved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = WallpaperManager.getInstance(context)
            val currentId = manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)
            return savedId == currentId
        }
        return false
    }

    fun blurBitmap(c: Context, bitmap: Bitmap?, dstPath: String): Boolean {
        try {
            if (bitmap == null || bitmap.isRecycled) return false

            // At SCALE 0.3, a 1080x2400 source becomes 324x720. A side that truncates to 0, such
            // as a width of 3, makes this null and the method returns false.
            val startBitmap = buildScaleBitmap(bitmap, SCALE) ?: return false
            if (!startBitmap.isMutable) return false

            val iRadius = BLUR_RADIO
            val after = BlurKit.blur(c, startBitmap, iRadius)
            if (after.isRecycled) return false

            val file = File(dstPath)
            val ok = saveBitmap(after, file)
            // Only the blurred result is recycled here. The caller still owns the input bitmap.
            if (!after.isRecycled) {
                after.recycle()
            }
            return ok
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    @JvmStatic
    fun buildScaleBitmap(startBitmap: Bitmap?, scale: Float): Bitmap? {
        if (startBitmap != null && !startBitmap.isRecycled) {
            val oWidth = startBitmap.width
            val oHeigh = startBitmap.height
            // toInt() truncates, so 333 * 0.3 = 99.9 gives 99.
            val sWidth = (oWidth * scale).toInt()
            val sHeigh = (oHeigh * scale).toInt()
            if (sWidth > 0 && sHeigh > 0) {
                // filter=false uses nearest-neighbour sampling. This is cheaper, and the blur
                // smooths it afterwards.
                return Bitmap.createScaledBitmap(startBitmap, sWidth, sHeigh, false)
            }
        }
        return null
    }

    @JvmStatic
    fun getBlurBitmap(c: Context): Bitmap? {
        // On API 33+ the stored blur is served only when the wallpaper ID still matches. Below
        // that, any existing file is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!isMyWallpaperId(c)) {
                return null
            }
        }
        val blurFile = File(getBlurFilePath(c))
        if (!blurFile.exists()) {
            return null
        }
        try {
            // decodeFile returns null rather than throwing for a file it cannot decode.
            return BitmapFactory.decodeFile(blurFile.absolutePath)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    @JvmStatic
    fun getWallpaperBitmap(c: Context): Bitmap? {
        val wallPaperFile = File(getWallpaperFilePath(c))
        if (!wallPaperFile.exists()) {
            return null
        }
        try {
            return BitmapFactory.decodeFile(getWallpaperFilePath(c))
        } catch (ex: Exception) {
        }
        return null
    }

    /**
     * Each path getter creates the blur folder as a side effect, so callers can write to the
     * returned path at once. The result of mkdirs is not checked.
     */
    fun getBlurFilePath(context: Context): String {
        val f = File(context.filesDir, "blur")
        if (!f.exists()) f.mkdirs()
        return File(f, "blur.jpg").absolutePath
    }

    fun getTempBlurFilepath(context: Context): String {
        val f = File(context.filesDir, "blur")
        if (!f.exists()) f.mkdirs()
        return File(f, "temp_blur.jpg").absolutePath
    }

    fun getTempWallpaperFilePath(c: Context): String {
        val f = File(c.filesDir, "blur")
        if (!f.exists()) f.mkdirs()
        return File(f, "temp_current_wallpaper.jpg").absolutePath
    }

    fun getWallpaperFilePath(c: Context): String {
        val f = File(c.filesDir, "blur")
        if (!f.exists()) f.mkdirs()

        return File(f, "current_wallpaper.jpg").absolutePath
    }

    fun removeBlurFilePath(c: Context) {
        val filePath = getBlurFilePath(c)
        if (filePath.isNotEmpty()) {
            val file = File(filePath)
            if (file.exists() && file.isFile) {
                file.delete()
            }
        }
    }

    fun removeWallpaperFilePath(c: Context) {
        val filePath = getWallpaperFilePath(c)
        if (filePath.isNotEmpty()) {
            val file = File(filePath)
            if (file.exists() && file.isFile) {
                file.delete()
            }
        }
    }

    /**
     * The bitmap is written as a JPEG at quality 100, replacing any existing file. The method
     * returns compress()'s result, or false if opening or writing throws.
     */
    fun saveBitmap(bitmap: Bitmap, file: File): Boolean {
        Log.d("ImageUtils", "Saving bitmap to " + file.absolutePath)
        var out: FileOutputStream? = null
        var saved = false
        try {
            out = FileOutputStream(file)
            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                // Closing in finally releases the stream even when compress throws.
                out?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return saved
    }

    /**
     * BLUR_RADIO is passed to BlurKit as the blur radius, and SCALE is the fraction kept of each
     * side before blurring.
     */
    const val BLUR_RADIO = 18
    const val SCALE = 0.3f
}

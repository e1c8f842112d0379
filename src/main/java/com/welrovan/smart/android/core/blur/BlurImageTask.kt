/*
 * Saves a copy of the current wallpaper and a blurred version of it on a background coroutine,
 * then tells local listeners. A task is built through the companion factories, either without a
 * bitmap, so it reads the system wallpaper, or with a supplied bitmap, so it also stores that
 * bitmap's dominant palette color in preferences. execute sets the shared
 * ImageUtils.isWallpaperBlurInProgress flag, writes the bitmap to a temp file and renames it, then
 * blurs into a second temp path and renames that too. Only the blur rename decides success. The
 * flag is cleared once the outcome is known, and on success only after the main-thread broadcast.
 */
package com.welrovan.smart.android.core.blur

import android.Manifest
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.util.Log
import android.view.WindowManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.palette.graphics.Palette

import com.welrovan.smart.android.common.ScreenMetricsCompat

import java.io.File
import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BlurImageTask {
    /**
     * Holds the application context, not the caller's, so a pending task never keeps an Activity
     * alive; each step re-reads it and stops if it has been collected.
     */
    private val weakContext: WeakReference<Context>
    /**
     * When this is null or recycled at execute time, the system wallpaper is loaded instead.
     */
    private var mBitmap: Bitmap? = null

    private constructor(context: Context) {
        weakContext = WeakReference(context.applicationContext)
    }

    private constructor(context: Context, bitmap: Bitmap) {
        weakContext = WeakReference(context.applicationContext)
        mBitmap = bitmap
    }

    /**
     * Returns at once; the work runs in GlobalScope, so it is not tied to any lifecycle and is not
     * cancelled with the caller.
     */
    fun execute(onComplete: suspend (Boolean) -> Unit) {
        ImageUtils.isWallpaperBlurInProgress = true
        GlobalScope.launch(Dispatchers.IO) {
            var isSuccess = false

            try {
                // The labelled run block lets each check leave with return@work, skipping the
                // remaining steps while still reaching onComplete and the flag reset below.
                run work@{
                    // Only a caller-supplied bitmap gets its palette color stored; a freshly
                    // loaded wallpaper skips setLockColor.
                    if (mBitmap == null || mBitmap!!.isRecycled) {
                        mBitmap = loadWallpaper()
                    } else {
                        val context = weakContext.get()
                        context?.let { setLockColor(it, mBitmap!!) }
                    }

                    if (mBitmap == null || (mBitmap?.isRecycled == true)) {
                        return@work
                    }

                    val context = weakContext.get() ?: return@work

                    ImageUtils.removeWallpaperFilePath(context)
                    ImageUtils.removeBlurFilePath(context)

                    var tempPath = ImageUtils.getTempWallpaperFilePath(context)
                    var tempWallpaperFile = File(tempPath)

                    if (tempWallpaperFile.exists()) {
                        tempWallpaperFile.delete()
                    }

                    // A failed save only skips the rename; blurring still proceeds from the
                    // in-memory bitmap.
                    if (ImageUtils.saveBitmap(mBitmap!!, tempWallpaperFile)) {
                        renameWallpaperFile()
                    }

                    val blurredTempPath = ImageUtils.getTempBlurFilepath(context)
                    if (ImageUtils.blurBitmap(context, mBitmap, blurredTempPath)) {
                        // isSuccess reflects only this rename; the outcome of renameWallpaperFile
                        // is never checked.
                        isSuccess = renameBlurFile(blurredTempPath)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Runs on the IO thread after every path, failure and early return included.
            onComplete(isSuccess)

            // On success the flag stays set until the broadcast has been attempted on the main
            // thread, so it is cleared only after listeners were notified.
            if (isSuccess) {
                launch(Dispatchers.Main) {
                    try {
                        LocalBroadcastManager.getInstance(weakContext.get()!!).sendBroadcast(Intent("com.welrovan.smart.android.action.ACTION_THEME_WALLPAPER_CHANGED"))
                    } catch (ignored: Exception) {
                    }

                    ImageUtils.isWallpaperBlurInProgress = false
                }
            } else {
                ImageUtils.isWallpaperBlurInProgress = false
            }
        }
    }

    private fun setLockColor(context: Context, bitmap: Bitmap) {
        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            val palette = Palette.from(bitmap).generate()
            // The argument is the color returned when the palette finds no dominant swatch.
            val color = palette.getDominantColor(-16104024)
            val sharedPreferences = context.getSharedPreferences("_pref_screenlock", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putInt("notification_bg_color", color)
            editor.apply()
        }
    }

    /**
     * Returns null on Android 13 and later, when the context is gone, when READ_EXTERNAL_STORAGE
     * is not granted on Android 6 and later, or when a live wallpaper is active; otherwise the
     * wallpaper is scaled and center-cropped to the screen size.
     */
    fun loadWallpaper(): Bitmap? {
        if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
            return null
        }

        val context = weakContext.get()

        return if (context != null && (VERSION.SDK_INT < VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            val win = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val p = ScreenMetricsCompat.getScreenSize(win)
            val wallpaperManager = WallpaperManager.getInstance(context)

            val wallpaperInfo = wallpaperManager.wallpaperInfo

            if (wallpaperInfo != null) {
                // A live wallpaper is set
                return null
            }

            val wallpaperDrawable = wallpaperManager.drawable
            val bitmap = drawableToBitmap(wallpaperDrawable)
            ThumbnailUtils.extractThumbnail(bitmap, p.x, p.y)
        } else {
            null
        }
    }

    /**
     * Moves the blurred temp file to the final blur path; returns false if the context is gone,
     * the rename fails or an exception is thrown.
     */
    private fun renameBlurFile(blurBitmapPath: String): Boolean {
        return try {
            val context = weakContext.get() ?: return false
            val blurPath = File(blurBitmapPath)
            val newBlurPath = File(ImageUtils.getBlurFilePath(context))
            Log.d("BlurImageTask", "renameBlurFile:" + newBlurPath.path)
            return blurPath.renameTo(newBlurPath)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * The renameTo result is ignored, so a failed move leaves the file at the temp path.
     */
    private fun renameWallpaperFile() {
        try {
            val context = weakContext.get() ?: return
            val wallpaperPath = File(ImageUtils.getTempWallpaperFilePath(context))
            wallpaperPath.renameTo(File(ImageUtils.getWallpaperFilePath(context)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        @JvmStatic
        fun fetchAndUpdateWallpaper(context: Context) {
            // Runs only below Android 13, matching loadWallpaper, which returns null from then on;
            // the empty callback discards the result.
            if (VERSION.SDK_INT < VERSION_CODES.TIRAMISU) {
                BlurImageTask(context).execute {}
            }
        }

        fun updateWallpaper(context: Context, bitmap: Bitmap, onComplete: suspend (Boolean) -> Unit) {
            BlurImageTask(context, bitmap).execute(onComplete)
        }

        /**
         * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn onto a new
         * ARGB_8888 bitmap at its intrinsic size, so a 1080x1920 drawable yields a 1080x1920
         * bitmap. A drawable reporting a width or height of zero or less, such as a
         * ColorDrawable's -1, gives null.
         */
        fun drawableToBitmap(drawable: Drawable?): Bitmap? {
            if (drawable == null || drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
                return null
            }

            if (drawable is BitmapDrawable) {
                return drawable.bitmap
            }

            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
    }
}

package com.welrovan.smart.android.dytheme.utils

import android.app.Activity
import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sets store wallpapers as the system wallpaper. The id the system gives each one is kept under
 * the wallpaper's uuid, so lists can mark the one that is applied.
 */
object ApplyWallpaper {
    /**
     * This preferences file maps each wallpaper uuid to the system id returned when it was set.
     */
    private const val PREF = "dy_applied_wallpapers"

    /**
     * Applies the downloaded file of the wallpaper; the callback runs on the main thread with
     * false when the file is missing, unreadable or refused.
     */
    fun setWallpaper(activity: Activity, wallpaper: DyWallpaperEntity, callback: (Boolean) -> Unit) {
        val context = activity.applicationContext
        // GlobalScope keeps the work running after the activity is gone; only the application
        // context is held.
        GlobalScope.launch(Dispatchers.IO) {
            val file = DyLocalPrefRepository.getDownloadedWallpaperFile(context, wallpaper.uuid)
            val bitmap = file?.let { BitmapFactory.decodeFile(it.absolutePath) }
            val id = if (bitmap != null) apply(context, bitmap) else -1
            // Ids of 0 and above count as success and are stored; below API 24 that id is always
            // 0.
            if (id >= 0) {
                context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(wallpaper.uuid, id).apply()
            }
            withContext(Dispatchers.Main) {
                callback(id >= 0)
            }
        }
    }

    /**
     * True when the wallpaper with this uuid was the last one applied under the system id wallId.
     */
    fun isCurrentWallpaper(context: Context, uuid: String, wallId: Int): Boolean {
        // A missing entry reads as -1 and wallId must be positive, so a stored 0 never matches.
        return wallId > 0 && context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(uuid, -1) == wallId
    }

    fun setWallpaperBitmap(activity: Activity, bitmap: Bitmap, onComplete: Runnable) {
        val context = activity.applicationContext
        GlobalScope.launch(Dispatchers.IO) {
            // The result of apply is ignored; onComplete runs on the main thread whether or not
            // the wallpaper was set.
            apply(context, bitmap)
            withContext(Dispatchers.Main) {
                onComplete.run()
            }
        }
    }

    /** Returns the system's id for the new wallpaper (0 below API 24), or -1 when it was refused. */
    private fun apply(context: Context, bitmap: Bitmap): Int {
        return try {
            val manager = WallpaperManager.getInstance(context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // A null crop hint uses the whole bitmap, true allows backup, and FLAG_SYSTEM
                // targets the home screen only.
                manager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM)
            } else {
                manager.setBitmap(bitmap)
                0
            }
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }
}

package com.welrovan.smart.android.dytheme.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Decodes the wallpaper file, or returns null when it is missing or not a regular file
internal class UIHelperLoadWallpaperWallClosure(
    private val file: File
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        // A directory or absent path yields null without calling the decoder.
        if (file.exists() && file.isFile) {
            // The decoder can still return null for an unreadable or non-image file.
            return BitmapFactory.decodeFile(file.absolutePath)
        }
        return null
    }
}

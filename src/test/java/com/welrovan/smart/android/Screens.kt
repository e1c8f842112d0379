package com.welrovan.smart.android

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManager
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Saves what a view draws as target/screenshots/<name>.png (tests run with GraphicsMode NATIVE). */
object Screens {
    @JvmStatic
    @JvmOverloads
    fun save(view: View, name: String, idle: Boolean = true): File {
        // idle = false keeps a running animation where it is (idling plays it to its end); the
        // view is laid out here instead.
        if (idle) ShadowLooper.idleMainLooper()
        else view.apply { measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)); layout(left, top, right, bottom) }
        // A view that was never laid out (width 0) is measured exactly and drawn at 480×800.
        val w = if (view.width > 0) view.width else 480
        val h = if (view.height > 0) view.height else 800
        if (view.width == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, w, h)
        }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val params = view.layoutParams as? WindowManager.LayoutParams
        // Only a window whose params ask for the wallpaper gets it drawn underneath; plain view
        // params skip this.
        if (params != null && params.flags and WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER != 0) {
            // A window over the wallpaper: the wallpaper first, or a dark stand-in where none is set.
            val wallpaper = try { WallpaperManager.getInstance(view.context).drawable } catch (e: Throwable) { null }
            // Any Throwable from the wallpaper lookup falls back to the flat colour.
            if (wallpaper != null) wallpaper.apply { setBounds(0, 0, w, h) }.draw(canvas) else canvas.drawColor(0xFF37474F.toInt())
        }
        view.draw(canvas)
        // The screenshots.dir system property overrides the folder, and mkdirs creates it on first
        // use.
        val dir = File(System.getProperty("screenshots.dir", "target/screenshots")).apply { mkdirs() }
        val file = File(dir, "$name.png")
        // PNG is lossless, so the quality value has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
        return file
    }
}

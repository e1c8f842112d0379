package com.welrovan.smart.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Saves what a view draws as target/screenshots/<name>.png (tests run with GraphicsMode NATIVE). */
object Screens {
    @JvmStatic
    fun save(view: View, name: String): File {
        ShadowLooper.idleMainLooper()
        val w = if (view.width > 0) view.width else 480
        val h = if (view.height > 0) view.height else 800
        if (view.width == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, w, h)
        }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val dir = File(System.getProperty("screenshots.dir", "target/screenshots")).apply { mkdirs() }
        val file = File(dir, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
        return file
    }
}

package com.welrovan.smart.android.launch

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welrovan.smart.android.Screens
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import standin.StandInServer

/**
 * The start command (README): starts the app as its users do, from the manifest's MAIN/LAUNCHER
 * activity (the HOME activity while no launcher entry is declared), with the stand-in server
 * running, walks to the home screen and saves a PNG of each screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun start() {
        val server = StandInServer.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.packageName)
            val info = (app.packageManager.queryIntentActivities(main, 0).firstOrNull()
                ?: app.packageManager.resolveActivity(home, 0))!!.activityInfo
            val intent = (if (app.packageManager.queryIntentActivities(main, 0).isEmpty()) home else main)
                .setClassName(app, info.name)
            println("starting ${info.name}")
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()
            shot(activity, "1-" + info.name.substringAfterLast('.'))
        } finally {
            server.stop()
        }
    }

    private fun shot(activity: Activity, name: String) {
        ShadowLooper.idleMainLooper()
        printTree(activity.window.decorView, 0)
        Screens.save(activity.window.decorView, name)
    }

    private fun printTree(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID) try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("  ".repeat(depth) + view.javaClass.simpleName + (if (id.isNotEmpty()) " #$id" else "") + text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTree(view.getChildAt(i), depth + 1)
    }
}

/*
 * Starts the app the way a user does, under Robolectric, and saves a picture of each screen it
 * reaches, with a StandInServer running until the finally block stops it. start resolves the entry
 * activity and builds it. If that activity is OnBoardingActivity, onboarding clicks through its
 * steps and returns the Intent the last step started, and that Intent then builds the Launcher.
 * Between actions, idle plays the paused main looper, and shot prints the visible view tree and
 * saves the decor view.
 */
package com.welrovan.smart.android.launch

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.os.Looper
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.OnBoardingActivity
import com.welrovan.smart.android.R
import com.welrovan.smart.android.Screens
import com.welrovan.smart.android.onboard.OnboardingTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import standin.StandInServer
import java.time.Duration

/**
 * The start command (README): starts the app as its users do, from the manifest's MAIN/LAUNCHER
 * activity (the HOME activity while no launcher entry is declared), with the stand-in server
 * running, walks to the home screen (through the onboarding's steps) and saves a PNG of each
 * screen it reaches.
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
            // The first LAUNCHER match wins, and the HOME intent is resolved only when that list
            // is empty. The !! throws if neither resolves.
            val info = (app.packageManager.queryIntentActivities(main, 0).firstOrNull()
                ?: app.packageManager.resolveActivity(home, 0))!!.activityInfo
            val intent = (if (app.packageManager.queryIntentActivities(main, 0).isEmpty()) home else main)
                .setClassName(app, info.name)
            println("starting ${info.name}")
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()
            if (activity is OnBoardingActivity) {
                // onboarding: the first screen's steps, then the home screen it opens
                val home = onboarding(activity)
                // Robolectric records started activities instead of launching them, so the
                // Launcher is built by hand from the Intent captured at the end of onboarding.
                val launcher = Robolectric.buildActivity(Launcher::class.java, home).setup().get()
                shot(launcher, "5-Launcher")
            } else {
                shot(activity, "1-" + info.name.substringAfterLast('.'))
            }
        } finally {
            server.stop()
        }
    }

    /** Walks the onboarding as a user does: agree, skip the permissions, keep the folders and the look. */
    private fun onboarding(activity: OnBoardingActivity): Intent {
        val app = activity.application
        OnboardingTest.installApps(app, "com.whatsapp" to "WhatsApp", "com.facebook.katana" to "Facebook",
            "com.instagram.android" to "Instagram", "com.android.chrome" to "Chrome",
            "com.google.android.youtube" to "YouTube", "com.spotify.music" to "Spotify")
        // idle { true } still plays the minimum 2.5 s of looper time, so entry animations finish
        // before the first shot.
        idle { true }
        shot(activity, "1-onboarding-agreement")
        activity.findViewById<CheckBox>(R.id.cb_agr).isChecked = true
        activity.findViewById<View>(R.id.btn_start).performClick()
        idle { activity.findViewById<View>(R.id.header_2).isShown }
        shot(activity, "2-onboarding-permissions")
        activity.findViewById<View>(R.id.btn_skip_permission).performClick()
        // findViewById can return null while the folder step is not inflated yet. The ?.let ... ==
        // true keeps the condition false until the list exists and has rows.
        idle { activity.findViewById<RecyclerView>(R.id.folderList)?.let { it.childCount > 0 } == true }
        shot(activity, "3-onboarding-folders")
        activity.findViewById<View>(R.id.btn_add_apps).performClick()
        idle { activity.findViewById<View>(R.id.btn_finish_wallpaper)?.isShown == true }
        shot(activity, "4-onboarding-look")
        activity.findViewById<View>(R.id.btn_finish_wallpaper).performClick()
        var home: Intent? = null
        // nextStartedActivity removes the intent it returns, so the lambda keeps the first
        // non-null one in home, and that also ends the loop.
        idle { home = shadowOf(app).nextStartedActivity; home != null }
        return home!!
    }

    /** Runs the main looper (animations, posted work) until done() holds, at least 2.5 s, at most 20 s. */
    private fun idle(done: () -> Boolean) {
        val start = System.currentTimeMillis()
        var played = 0L
        // Both limits must be met. A condition true after 700 ms still runs all 50 steps of 2500
        // ms, while one true only after 4 s stops after 80 steps.
        while (played < 2500 || !done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            played += 50
            // This counts wall-clock time, sleeps included, not played looper time. A condition
            // that never holds throws IllegalStateException after about 20 s.
            check(System.currentTimeMillis() - start < 20000) { "timed out" }
            Thread.sleep(5)
        }
    }

    private fun shot(activity: Activity, name: String) {
        ShadowLooper.idleMainLooper()
        printTree(activity.window.decorView, 0)
        Screens.save(activity.window.decorView, name)
    }

    private fun printTree(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        // getResourceEntryName throws for ids with no resource entry. The catch turns that into an
        // empty id, which is then left out of the printed line.
        val id = if (view.id != View.NO_ID) try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("  ".repeat(depth) + view.javaClass.simpleName + (if (id.isNotEmpty()) " #$id" else "") + text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTree(view.getChildAt(i), depth + 1)
    }
}

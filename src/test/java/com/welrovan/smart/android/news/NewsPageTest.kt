/*
 * Drives the Launcher under Robolectric to check the left-hand news page in three setups: no
 * country known yet, a stored country of JP with the game button, and the left page turned off.
 * Each test starts a StandInServer in start() and stops it in stop(). Every test builds its
 * Launcher through launcher(), which loads the app config and then sets up the activity from a
 * HOME intent. Background work is awaited with waitFor, which runs the main looper in 50 ms steps
 * for up to 20 s of wall-clock time.
 */
package com.welrovan.smart.android.news

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.core.utils.BannerHelper
import com.welrovan.smart.android.core.widget.FlowLayout
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.ui.BrowserActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer
import java.time.Duration

/** The page the Launcher picks where the config has no native feed: trends and Taboola, or none. */
@RunWith(RobolectricTestRunner::class)
class NewsPageTest {
    /**
     * Robolectric's application for the running test; preferences written through it before
     * launcher() are already stored when the activity is set up.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer.start()
    }

    @After
    fun stop() {
        server.stop()
    }

    /**
     * Alternates 50 ms of main-looper time with a 20 ms real sleep, so both posted tasks and
     * background threads move on. The condition is checked after each looper pass, and the test
     * fails with the given label once 20 s have passed.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    private fun launcher(): Launcher {
        // The config is loaded before the activity exists, so setup() runs with it already in
        // place.
        BannerHelper.loadAppConfig(app)
        // An explicit HOME intent naming the Launcher class, the way the system starts a home
        // screen.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClassName(app, Launcher::class.java.name)
        return Robolectric.buildActivity(Launcher::class.java, home).setup().get()
    }

    @Test
    fun withoutAFeedForTheCountryThePageShowsTrendsThatOpenASearch() {
        // A first start: no country yet, so no feed; the trends come once the lookup places it.
        val launcher = launcher()
        val page = launcher.newsLayout as NewsLayout
        // Moves the workspace to the news page without animation, using the position the adapter
        // reports for that page.
        launcher.workspace.setCurrentItem(launcher.workspace.adapter!!.getItemPosition(page), false)
        val trending = page.findViewById<TrendingLayout>(R.id.trending)
        // The trending block stays hidden until its words arrive, so its visibility marks the
        // point where the tags can be read.
        waitFor("trends") { trending.visibility == View.VISIBLE }
        val tags = trending.findViewById<FlowLayout>(R.id.flow_tag_layout)
        // Reads each tag's text in layout order; words[0] is the first tag, the one clicked below.
        val words = (0 until tags.childCount).map { (tags.getChildAt(it) as TextView).text.toString() }
        assertTrue(words.containsAll(listOf("Bundesliga", "Oktoberfest")))
        // Lets every queued main-looper task run before isTaboola is read, so a switch to that
        // content posted late would still be seen.
        waitFor("no Taboola content") { shadowOf(Looper.getMainLooper()).isIdle }
        assertFalse(page.isTaboola)

        tags.getChildAt(0).performClick()
        // nextStartedActivity takes the intent off the launcher's shadow queue; the tag's tap must
        // have started exactly this browser intent.
        val search = shadowOf(launcher).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, search.component!!.className)
        assertEquals(words[0], search.getStringExtra("news_title"))
        // The search URL ends with the tag word as its q parameter, encoded by Uri.encode; for
        // example, a space in the word becomes %20.
        assertTrue(search.getStringExtra("news_url")!!.endsWith("/search?q=" + android.net.Uri.encode(words[0])))
        // Opens a real connection to that URL, so the search page must be reachable while the test
        // runs and answer 200.
        assertEquals(200, (java.net.URL(search.getStringExtra("news_url")).openConnection() as java.net.HttpURLConnection).responseCode)
    }

    @Test
    fun gameButtonSwitchesToTheGamePageWhosePlayMoreOpensTheGameBehindItsNotice() {
        // commit() writes synchronously, so the stored country is there before launcher() builds
        // the activity.
        app.getSharedPreferences("GameZop", Context.MODE_PRIVATE).edit().putString("countryCode", "JP").commit()
        val launcher = launcher()
        val page = launcher.newsLayout
        page.findViewById<View>(R.id.fab_to_game).performClick()
        // The game button moves the workspace to position 0.
        assertEquals(0, launcher.workspace.currentItem)
        launcher.findViewById<View>(R.id.btn_play_more).performClick()
        // Play More first shows a notice dialog; the game starts only after Agree is tapped.
        val notice = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(notice.isShowing)
        notice.findViewById<View>(R.id.btn_agree).performClick()
        // The started game intent is read from the Launcher that owns the page's context.
        val game = shadowOf(page.context as Launcher).nextStartedActivity
        // One of the configured games, picked by weight, whose page the stand-in serves.
        val url = game.getStringExtra("news_url")!!
        // The URL is the server's base URL plus games.example/ and one of two names, for example
        // base + games.example/snake.
        assertTrue(url in setOf("play", "snake").map { server.url() + "games.example/" + it })
        assertEquals(200, (java.net.URL(url).openConnection() as java.net.HttpURLConnection).responseCode)
    }

    @Test
    fun withTheLeftPageOffThereIsNoNewsPage() {
        app.getSharedPreferences("GameZop", Context.MODE_PRIVATE).edit().putString("countryCode", "IN").commit()
        // The left page is turned off in AppSettings before the Launcher is built.
        AppSettings.get(app).setShowLeftPage(false)
        val launcher = launcher()
        assertTrue(launcher.newsLayout is DummyNewsFeed)
        // With the left page off, the workspace adapter holds a single page.
        assertEquals(1, launcher.workspace.adapter!!.count)
        // onShow must return false and never run the callback; the callback fails the test if it
        // is called.
        assertFalse(launcher.newsLayout.onShow(true) { fail("a page that is off runs nothing") })
    }
}

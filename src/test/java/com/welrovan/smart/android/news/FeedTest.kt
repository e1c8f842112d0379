/*
 * Drives the news page inside a real Launcher under Robolectric, against a StandInServer started
 * before and stopped after each test, and against NewsBackend, whose received reports a test reads
 * back. launcher() stores the country IN and loads the app config before building the Launcher.
 * loadedFeed waits for the NewsListLayout's view model to finish setting up, pages the workspace
 * to it and waits for the first 10 articles. Most assertions read the view model's uiState rather
 * than the views.
 */
package com.welrovan.smart.android.news

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.Screens
import com.welrovan.smart.android.core.utils.BannerHelper
import com.welrovan.smart.android.news.db.NewsDatabase
import com.welrovan.smart.android.news.db.NewsEntity
import com.welrovan.smart.android.news.model.NewsFeedConfig
import com.welrovan.smart.android.news.tbl.api.TblRepository
import com.welrovan.smart.android.settings.AppSettings
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import standin.NewsBackend
import standin.StandInServer
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The native news page as the Launcher hosts it, against the stand-in news backend. */
@RunWith(RobolectricTestRunner::class)
class FeedTest {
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
     * Unlike an idle with a minimum, this returns right after the first 50 ms looper step in which
     * done() holds. On timeout, fail names the wait by its label.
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

    /** The Launcher of a user in India, once the app config is stored. */
    private fun launcher(): Launcher {
        // commit() writes synchronously, so the country is stored before loadAppConfig runs. The
        // first test covers a start without a stored country.
        app.getSharedPreferences("GameZop", Context.MODE_PRIVATE).edit().putString("countryCode", "IN").commit()
        BannerHelper.loadAppConfig(app)
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClassName(app, Launcher::class.java.name)
        return Robolectric.buildActivity(Launcher::class.java, home).setup().get()
    }

    private fun show(launcher: Launcher, news: Boolean) {
        // The position is looked up from the adapter, so the order of the pages need not be known.
        // The false argument skips the smooth scroll.
        val page = if (news) launcher.newsLayout else launcher.workspace.homePage
        launcher.workspace.setCurrentItem(launcher.workspace.adapter!!.getItemPosition(page), false)
    }

    /** The feed of the news page, shown and loaded. */
    private fun loadedFeed(launcher: Launcher): NewsListLayout {
        val page = launcher.newsLayout as NewsListLayout
        // The first wait lets setup finish before the page is shown; the second waits for a
        // finished load of exactly 10 articles.
        waitFor("feed set up") { !page.viewModel.uiState.value.loading }
        show(launcher, true)
        waitFor("first page") { page.viewModel.uiState.value.run { !loading && news.size == 10 } }
        return page
    }

    private fun titles(page: NewsListLayout) = page.viewModel.uiState.value.news.map { it.heading }

    @Test
    fun aFirstStartLooksUpTheCountryThenFetchesTheAppConfigForTheFeed() {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClassName(app, Launcher::class.java.name)
        Robolectric.buildActivity(Launcher::class.java, home).setup()
        // A Launcher with no stored country is expected to fill NewsFeedConfig.feedData once the
        // lookup and the config fetch finish.
        waitFor("app config") { NewsFeedConfig.feedData != null }
        // The next start has the country (the stand-in places this machine in Germany): the feed.
        assertTrue(Robolectric.buildActivity(Launcher::class.java, home).setup().get().newsLayout is NewsListLayout)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun feedShowsArticlesRefreshesAndLoadsTheNextPage() {
        val launcher = launcher()
        val page = loadedFeed(launcher)
        assertEquals("Leaders agree on a plan to share river water", titles(page).first())
        val rv = page.findViewById<RecyclerView>(R.id.rv_news)
        // The view model's list can be ready before the RecyclerView binds its rows, so the first
        // row's title is awaited separately.
        waitFor("first row") { rv.findViewById<TextView>(R.id.textViewTitle)?.text == titles(page).first() }
        assertEquals("Daily Wire Desk | World", rv.findViewById<TextView>(R.id.textViewSource).text)
        // The config mixes in Taboola items for India; its stand-in has none to give.
        assertTrue(TblRepository.initialized)
        assertTrue(page.viewModel.uiState.value.tblList.isEmpty())
        // The check sleeps 200 ms of wall time and returns true, giving loaded pictures time to
        // arrive before the screenshot.
        waitFor("pictures") { Thread.sleep(200); true }
        Screens.save(launcher.window.decorView, "news-page")

        // SwipeRefreshLayout offers no public way to fire its listener, so reflection reads the
        // private mListener field and calls it as a swipe would.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(page.refreshLayout) as SwipeRefreshLayout.OnRefreshListener
        refresh.onRefresh()
        assertTrue(page.refreshLayout.isRefreshing)
        waitFor("refreshed") { !page.refreshLayout.isRefreshing && page.viewModel.uiState.value.news.size == 10 }

        // Scrolling to the last row is expected to load the next page, taking the list from 10 to
        // 12 articles.
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        waitFor("second page") { page.viewModel.uiState.value.news.size == 12 }
        assertEquals("Electric scooters get cheaper as battery prices fall", titles(page).last())
    }

    @Test
    fun storedArticlesShowWithoutNetwork() {
        val launcher = launcher()
        val page = loadedFeed(launcher)
        val online = titles(page)
        show(launcher, false)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Leaving the page, cutting the network, and then backdating the English timestamp by 11
        // minutes makes the return a visit with data old enough to reload. Without network, that
        // reload is expected to fall back to the stored rows.
        app.getSharedPreferences("news_prefs", Context.MODE_PRIVATE).edit()
            .putLong("lang_timestamp_en", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(11)).commit()
        show(launcher, true)
        waitFor("stored articles") { page.viewModel.uiState.value.news.isNotEmpty() }
        val stored = page.viewModel.uiState.value.news
        // Every row is expected to be marked isLocal, and the same titles in the same order show
        // they are the rows stored while online.
        assertTrue(stored.all { it.isLocal })
        assertEquals(online, stored.map { it.heading })
    }

    @Test
    fun leavingThePageDeletesRowsOlderThanFourDaysOnceADay() {
        val launcher = launcher()
        loadedFeed(launcher)
        val dao = NewsDatabase.getDatabase(app).newsDao()
        // Each DAO call runs inside runBlocking, so the helper returns only once the query is
        // done.
        fun stored() = runBlocking { dao.getAllNews().map { it.id } }
        fun addOld(id: Int) = runBlocking {
            // createdAt five days back puts the row past the four-day limit named by the test. The
            // other arguments only fill the entity.
            dao.insertInNotExist(NewsEntity(id, "t$id", "d", "", "/news/$id", 0L, listOf("World"), "s", "c", "en", "", 1, 1,
                createdAt = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(5)))
        }
        addOld(1)
        show(launcher, false)
        // The first leave is expected to delete the old row and keep the 10 fetched rows.
        waitFor("old row deleted") { 1 !in stored() }
        assertEquals(10, stored().size)

        addOld(2)
        show(launcher, true)
        show(launcher, false)
        // A second leave on the same day must not clean up, so after a second of looper time row 2
        // is still there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(2 in stored())
    }

    @Test
    fun languageChipReloadsTheFeedInThatLanguage() {
        val page = loadedFeed(launcher())
        val rv = page.findViewById<RecyclerView>(R.id.rv_news)
        waitFor("language chips") { rv.findViewById<LanguagesLayout>(R.id.flow_languages)?.visibility == View.VISIBLE }
        val chips = rv.findViewById<LanguagesLayout>(R.id.flow_languages).findViewById<android.widget.LinearLayout>(R.id.lin_layout_lang)
        // The chip is found by its visible text. Its click is expected to store hi under
        // news_language and reload the feed with 3 articles.
        val hindi = (0 until chips.childCount).map { chips.getChildAt(it) as TextView }.first { it.text == "Hindi" }
        hindi.performClick()
        assertEquals("hi", app.getSharedPreferences("pref_language", Context.MODE_PRIVATE).getString("news_language", null))
        waitFor("Hindi articles") { page.viewModel.uiState.value.run { !loading && news.size == 3 } }
        assertEquals("नई रेल लाइन का उद्घाटन", titles(page).first())
    }

    @Test
    fun reportedArticleIsSentDroppedAndBlacklisted() {
        val host = launcher()
        val page = loadedFeed(host)
        val rv = page.findViewById<RecyclerView>(R.id.rv_news)
        waitFor("first row") { rv.findViewById<View>(R.id.newsMore) != null }
        rv.findViewById<View>(R.id.newsMore).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The report item is chosen by calling the popup's item-click listener through its shadow.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menu_report))

        waitFor("reasons") { ShadowAlertDialog.getLatestAlertDialog()?.findViewById<RadioGroup>(R.id.dialog_radio_group)?.childCount == 4 }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val reasons = dialog.findViewById<RadioGroup>(R.id.dialog_radio_group)
        // Old news is picked by its text. The assertions below expect reasonId 3 for it and
        // articleId 101 for the first loaded article.
        val old = (0 until reasons.childCount).map { reasons.getChildAt(it) as RadioButton }.first { it.text == "Old news" }
        old.isChecked = true
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()

        // A sent report is expected to drop the article (10 to 9 rows), reach NewsBackend.REPORTS,
        // add its id to blacklisted_news and show the submitted toast.
        waitFor("report sent") { page.viewModel.uiState.value.news.size == 9 }
        assertFalse(page.viewModel.uiState.value.news.any { it.id == 101 })
        assertEquals(101, NewsBackend.REPORTS.last().get("articleId").asInt)
        assertEquals(3, NewsBackend.REPORTS.last().get("reasonId").asInt)
        assertEquals(setOf("101"), app.getSharedPreferences("news_prefs", Context.MODE_PRIVATE).getStringSet("blacklisted_news", null))
        assertEquals(app.getString(R.string.dy_msg_report_submitted), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aReportWithoutAReasonIsNotSent() {
        val page = loadedFeed(launcher())
        val rv = page.findViewById<RecyclerView>(R.id.rv_news)
        waitFor("first row") { rv.findViewById<View>(R.id.newsMore) != null }
        val sent = NewsBackend.REPORTS.size
        rv.findViewById<View>(R.id.newsMore).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menu_report))
        waitFor("reasons") { ShadowAlertDialog.getLatestAlertDialog()?.findViewById<RadioGroup>(R.id.dialog_radio_group)?.childCount == 4 }
        // Confirming with no reason checked is expected to send nothing. The report count taken
        // before the click is unchanged afterwards, and all 10 articles remain.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(sent, NewsBackend.REPORTS.size)
        assertEquals(10, page.viewModel.uiState.value.news.size)
    }
}

package com.welrovan.smart.android.dytheme

import android.app.Activity
import android.app.Application
import android.app.WallpaperManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.welrovan.smart.android.Screens
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.repository.DyRepository
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.dytheme.utils.ApplyWallpaper
import com.welrovan.smart.android.settings.ui.ThemesActivity
import android.content.Context
import android.net.ConnectivityManager
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

/** The theme store's screens, each started from its manifest intent against the stand-in store. */
@RunWith(RobolectricTestRunner::class)
class ThemeStoreScreensTest {
    private lateinit var server: StandInServer
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = StandInServer.start()
        // The store keeps its client, database and paging state for the process.
        DyApiService.apiService = null
        DyThemesDatabase::class.java.getDeclaredField("INSTANCE").apply {
            isAccessible = true
            (get(null) as DyThemesDatabase?)?.close()
            set(null, null)
        }
        ShadowEnvironment.addExternalDir("storage")
        app.obbDir.deleteRecursively()
        val db = DyApiService.getDatabase(app)
        for (repo in listOf(DyThemeRepository.getInstance(), DyWallpaperRepository.getInstance())) {
            repo.dispose(true)
            (repo as DyRepository<*>).database = db
        }
        DynamicThemesActivity.hasInitializedBefore = false
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /** Pumps the main looper until done() holds. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    private fun <T> call(block: suspend () -> T): T {
        val result = GlobalScope.async(Dispatchers.IO) { block() }
        waitFor { result.isCompleted }
        return runBlocking { result.await() }
    }

    /** What the store does on opening, before any detail screen: the client starts. */
    private fun startClient() {
        assertTrue(call { DyApiService.initAct(app) })
    }

    private fun <A : Activity> start(cls: Class<A>, intent: Intent): A =
        Robolectric.buildActivity(cls, intent.setClassName(app, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)).setup().get()

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(root: View) = views(root).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }

    private fun offline() {
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    }

    /** Starts the activity that the intent resolves to, as Android would. */
    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity {
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        return Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()
    }

    /** The store from its entry in the app drawer, once its spinner has made way for the tabs. */
    private fun openStore(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ThemesActivity {
        val info = app.packageManager.queryIntentActivities(intent.setPackage(app.packageName), 0)
            .first { it.activityInfo.name.endsWith(".ThemesActivity") }.activityInfo
        val activity = Robolectric.buildActivity(ThemesActivity::class.java, intent.setClassName(app, info.name)).setup().get()
        waitFor { activity.findViewById<View>(R.id.progress_dy).visibility == View.GONE }
        return activity
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun storeOpensOnThemesWallpapersAndMine() {
        val activity = openStore()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(3, pager.adapter!!.count)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottomBar).visibility)
        waitFor { texts(pager).containsAll(listOf("Neon Night", "Blue Peaks")) }
        // The Mine tab and the dark mode switch.
        assertTrue(texts(pager).contains(app.getString(R.string.theme_nav_mine)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        Screens.save(activity.window.decorView, "store")
    }

    @Test
    fun storeWithoutConnectionSaysSo() {
        offline()
        val activity = Robolectric.buildActivity(ThemesActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, ThemesActivity::class.java.name)).setup().get()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(app.getString(R.string.no_internet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress_dy).visibility)
    }

    @Test
    fun wallpaperDetailDownloadsSetsLikesAndWishlists() {
        startClient()
        val activity = start(DyWallpaperDetailActivity::class.java,
            Intent(app, DyWallpaperDetailActivity::class.java).putExtra("id", "wl0000000201").putExtra("src", "test"))
        val content = activity.findViewById<View>(R.id.content)
        waitFor { content.visibility == View.VISIBLE && texts(content).contains("Blue Peaks") }
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val header = { list.findViewHolderForAdapterPosition(0)!!.itemView }
        // Like: the server counts it and the screen shows the new count.
        header().findViewById<View>(R.id.item_btn_like).performClick()
        waitFor { header().findViewById<TextView>(R.id.item_theme_likes).text == "9 +" }
        val walls = DyWallpaperRepository.getInstance()
        assertEquals(listOf("Blue Peaks"), call { walls.loadLikedItems(app) }.map { it.name })
        // Download, then set as wallpaper.
        val button = { header().findViewById<TextView>(R.id.item_btn) }
        assertEquals(app.getString(R.string.btn_download_now), button().text)
        button().performClick()
        waitFor { button().text == app.getString(R.string.btn_set_wallpaper) }
        button().performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.dy_msg_wallpaper_success) }
        assertTrue(ApplyWallpaper.isCurrentWallpaper(app, "wl0000000201",
            WallpaperManager.getInstance(app).getWallpaperId(WallpaperManager.FLAG_SYSTEM)))
        // Wishlist through the menu.
        activity.findViewById<View>(R.id.btn_more).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.wish_list))
        waitFor { call { walls.loadWishlistItems(app) }.isNotEmpty() }
        assertEquals(listOf("Blue Peaks"), call { walls.loadDownloads(app) }.map { it.name })
    }

    @Test
    fun viewAllListsDownloadsWishlistAndLiked() {
        startClient()
        val themes = DyThemeRepository.getInstance()
        val neon = call { themes.getItem(app, "th0000000101", "test") }!!
        val retro = call { themes.getItem(app, "th0000000103", "test") }!!
        call { themes.likeItem(app, neon) }
        call { DyLocalPrefRepository.setInWishList(app, TagType.Theme, retro.id, true) }
        val activity = start(ViewAllActivity::class.java,
            Intent(app, ViewAllActivity::class.java).putExtra("wallpaper", false).putExtra("tab", 2))
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(2, pager.currentItem)
        assertEquals(listOf("Downloads", "Wishlist", "Liked"), (0..2).map { pager.adapter!!.getPageTitle(it).toString() })
        // Downloads always hold the launcher's own theme and the system theme.
        waitFor { texts(pager).containsAll(listOf("Neon Night", "Retro Wave", "Default theme", "System theme")) }
        assertEquals(app.getString(R.string.dy_nav_theme), activity.findViewById<TextView>(R.id.title_detail).text)
    }
}

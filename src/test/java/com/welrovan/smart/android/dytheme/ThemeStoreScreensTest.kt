/*
 * Drives the theme store's activities under Robolectric against a StandInServer started for each
 * test, reaching each activity through the intent the manifest would resolve. setUp resets the
 * same static client, database, obb folder and repositories as the data tests, and also the flag
 * that tells the store whether it has opened before. Helpers flatten the view tree to find the
 * texts on screen, climb from a label to its clickable ancestor to tap cards, and read from the
 * Robolectric shadows the activities a screen starts. Waits pump the main looper in small steps,
 * and the tests under NATIVE graphics save screenshots through Screens.save once images have had
 * time to load.
 */
package com.welrovan.smart.android.dytheme

import android.app.Activity
import android.app.AlertDialog
import android.util.Base64
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import com.google.gson.Gson
import com.welrovan.smart.android.core.widget.StickySwitch
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.repository.ProViewTracker
import com.welrovan.smart.android.dytheme.model.SearchModel
import com.welrovan.smart.android.settings.ui.SearchThemesActivity
import com.welrovan.smart.android.settings.ui.ThemesActivity
import standin.ThemeStoreBackend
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

/** The theme store's screens, each started from its manifest intent against the stand-in store. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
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
        // Cleared so each test's first store opening runs as a first opening; openStore(reveal =
        // false) sets it again.
        DynamicThemesActivity.hasInitializedBefore = false
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /** Pumps the main looper until done() holds. */
    private fun waitFor(done: () -> Boolean) {
        // Fails after 20 seconds. Each pass moves the paused main looper 50 ms ahead and sleeps
        // briefly so background threads can progress.
        val end = System.currentTimeMillis() + 20000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    /** Lets the images that are loading arrive (Glide fetches on its own threads). */
    private fun settle() {
        // Waits a fixed two seconds of wall time while pumping, for work that leaves no state to
        // poll.
        val end = System.currentTimeMillis() + 2000
        waitFor { System.currentTimeMillis() > end }
    }

    private fun <T> call(block: suspend () -> T): T {
        // Runs the block on an IO thread and pumps the main looper until it completes, so await
        // then returns at once or rethrows.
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

    /**
     * isShown needs the view and all its ancestors to be visible, so texts on hidden pages or tabs
     * drop out.
     */
    private fun texts(root: View) = views(root).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }

    private fun offline() {
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    }

    /** Starts the activity that the intent resolves to, as Android would. */
    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity {
        // The class is loaded by the resolved name, so the test reaches activities it does not
        // refer to directly.
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        return Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()
    }

    /** The store from its entry in the app drawer, once its spinner has made way for the tabs. */
    private fun openStore(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), reveal: Boolean = true): ThemesActivity {
        // The query is limited to this package and narrowed to ThemesActivity, because it can
        // match more than one entry.
        val info = app.packageManager.queryIntentActivities(intent.setPackage(app.packageName), 0)
            .first { it.activityInfo.name.endsWith(".ThemesActivity") }.activityInfo
        val activity = Robolectric.buildActivity(ThemesActivity::class.java, intent.setClassName(app, info.name)).setup().get()
        // As on a later opening in the process: the tabs show without the circular reveal, whose
        // animator never ends under NATIVE graphics.
        if (!reveal) DynamicThemesActivity.hasInitializedBefore = true
        // The spinner goes GONE once the store has loaded; offline it stays visible, as
        // storeWithoutConnectionSaysSo shows.
        waitFor { activity.findViewById<View>(R.id.progress_dy).visibility == View.GONE }
        return activity
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun storeOpensOnThemesWallpapersAndMine() {
        val activity = openStore(reveal = false)
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        // Three pages: themes, wallpapers and Mine.
        assertEquals(3, pager.adapter!!.count)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottomBar).visibility)
        waitFor { texts(pager).containsAll(listOf("Neon Night", "Blue Peaks")) }
        assertTrue(texts(pager).contains(app.getString(R.string.theme_nav_mine)))
        // Lets card images arrive before the screenshot named store is saved.
        settle()
        Screens.save(activity.window.decorView, "store")
    }

    @Test
    fun storeWithoutConnectionSaysSo() {
        offline()
        // Built directly rather than through openStore, because openStore's wait for the spinner
        // to go would time out here.
        val activity = Robolectric.buildActivity(ThemesActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, ThemesActivity::class.java.name)).setup().get()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(app.getString(R.string.no_internet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // The spinner stays visible behind the dialog.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress_dy).visibility)
    }

    /** Taps the store card (or list cell) that shows the given name. */
    private fun tapCard(root: View, name: String, id: Int = R.id.tv_theme_name) {
        // Waits until a shown TextView with that id holds the name, since cards fill in after
        // loading.
        waitFor { views(root).any { it.isShown && it.id == id && (it as TextView).text == name } }
        views(root).first { it.isShown && it.id == id && (it as TextView).text == name }
            .let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.hasOnClickListeners() } }.performClick()
    }

    private fun nextForResult(activity: Activity): Intent {
        var next: Intent? = null
        // The shadow hands over the next activity started for result, or null, so the wait polls
        // until one appears.
        waitFor { next = shadowOf(activity).nextStartedActivityForResult?.intent; next != null }
        return next!!
    }

    @Test
    fun browsingShowsSectionsTrendingAndCategories() {
        val activity = openStore()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        waitFor { texts(pager).containsAll(listOf("Neon Night", "Blue Peaks")) }
        // The pager's first child is the Themes page.
        val themesPage = pager.getChildAt(0)
        // Trending row and the category strip above the sections.
        assertEquals(12, themesPage.findViewById<RecyclerView>(R.id.recyclerViewFeatured).adapter!!.itemCount)
        val categories = themesPage.findViewById<RecyclerView>(R.id.hr_list)
        // Three categories, and tapping the first one opens the theme search for that category.
        assertEquals(3, categories.adapter!!.itemCount)
        categories.getChildAt(0).performClick()
        val search = shadowOf(activity).nextStartedActivity
        assertEquals("com.welrovan.smart.android.action.SEARCH_THEME", search.action)
        assertEquals(QueryType.CATEGORY, search.getSerializableExtra("qType"))
        // The bottom bar switches pages.
        activity.findViewById<View>(R.id.bottomBar).let {
            // A lone ACTION_UP at the bar's horizontal middle, 10 px down, lands on the middle of
            // three tabs and selects page 1.
            it.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, it.width / 2f, 10f, 0))
        }
        assertEquals(1, pager.currentItem)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeDetailLikesSharesReportsDownloadsAndApplies() {
        // REPORTS is shared across tests, so it is emptied first, which lets single() below hold.
        ThemeStoreBackend.REPORTS.clear()
        startClient()
        // What a theme card asks for (DyThemeDetailActivity.start).
        val (name, uuid, pack, downloads, likes) = listOf("Neon Night", "th0000000101", "_neon_night", "120", "30")
        val open = Intent().setClassName(app, "com.welrovan.smart.android.settings.ui.ThemeDetailActivity")
            .putExtra("pName", uuid).putExtra("themeType", 0).putExtra("src", "")
        val detail = launch(open)
        val list = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // Looked up on each use because the adapter may rebind the header row.
        val header = { list.findViewHolderForAdapterPosition(0)!!.itemView }
        // Counts show as the number followed by " +", so this waits for "120 +".
        waitFor { detail.findViewById<View>(R.id.content).visibility == View.VISIBLE && texts(header()).containsAll(listOf(name, "$downloads +")) }
        // Like: the server counts it.
        header().findViewById<View>(R.id.item_btn_like).performClick()
        // After the like the count reads "31 +".
        waitFor { texts(header()).contains("${likes.toInt() + 1} +") }
        // Share: a link to the theme.
        header().findViewById<View>(R.id.item_btn_share).performClick()
        // Share starts a chooser, and the share intent itself sits in the chooser's EXTRA_INTENT.
        val shared = shadowOf(detail).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("share.php?th=$uuid&src=launcher"))
        // Report: a reason, then the form, then the server has it.
        detail.findViewById<View>(R.id.btn_more).performClick()
        // The popup is not clicked on screen, so its listener is called directly with the report
        // item.
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(R.id.report)) }
        val reasons = ShadowAlertDialog.getLatestAlertDialog()
        // Picks the reason at index 5, then confirms it.
        shadowOf(reasons).clickOnItem(5)
        reasons.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the report form dialog open before it is read as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle()
        val form = ShadowAlertDialog.getLatestAlertDialog()
        form.findViewById<TextView>(R.id.et_name).text = "Jo"
        form.findViewById<TextView>(R.id.et_email).text = "jo@example.org"
        form.findViewById<TextView>(R.id.et_work).text = "My theme"
        form.findViewById<TextView>(R.id.et_issue).text = "It does not apply"
        form.findViewById<View>(R.id.btn_submit).performClick()
        waitFor { ThemeStoreBackend.REPORTS.isNotEmpty() }
        val report = ThemeStoreBackend.REPORTS.single()
        // Each report field arrives Base64 encoded; field decodes one by name from the report's
        // JSON.
        fun field(name: String) = String(Base64.decode(report.get(name).asString, Base64.DEFAULT))
        assertEquals(uuid, field("itemId"))
        assertEquals("Theme", field("itemType"))
        // The reason text starts with "Subject:" followed by the entry at index 5 of report_arr,
        // the one picked above.
        assertTrue(field("reason").startsWith("Subject:" + app.resources.getStringArray(R.array.report_arr)[5]))
        // Download, then apply: the launcher applies it and the store's screens close.
        val button = { header().findViewById<TextView>(R.id.item_btn) }
        // The first press downloads, and the label changes to apply once the download is done.
        button().performClick()
        waitFor { button().text == app.getString(R.string.btn_apply_theme) }
        Screens.save(detail.window.decorView, "theme-detail")
        // The second press applies: the launcher's ApplyThemeActivity receives the package and the
        // type, and the detail finishes.
        button().performClick()
        val apply = shadowOf(detail).nextStartedActivity
        assertEquals("com.welrovan.smart.android.ApplyThemeActivity", apply.component!!.className)
        assertEquals(pack, apply.getStringExtra("package"))
        assertEquals("dy_theme", apply.getStringExtra("type"))
        assertTrue(detail.isFinishing)
    }

    @Test
    fun themeDeleteAndWishlistFromTheMenu() {
        startClient()
        val deleted = mutableListOf<Intent>()
        // Registered before any action, so the delete broadcast is caught.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { deleted.add(intent) }
        }, android.content.IntentFilter("com.welrovan.smart.android.dytheme.action.ACTION_THEME_DELETE"))
        val detail = launch(Intent().setClassName(app, "com.welrovan.smart.android.settings.ui.ThemeDetailActivity")
            .putExtra("pName", "th0000000102").putExtra("themeType", 0).putExtra("src", "test"))
        val list = detail.findViewById<RecyclerView>(R.id.recyclerView)
        val header = { list.findViewHolderForAdapterPosition(0)!!.itemView }
        waitFor { detail.findViewById<View>(R.id.content).visibility == View.VISIBLE && texts(header()).contains("Forest Calm") }
        val button = { header().findViewById<TextView>(R.id.item_btn) }
        button().performClick()
        waitFor { button().text == app.getString(R.string.btn_apply_theme) }
        // Opens the overflow menu and calls its listener with the given item.
        fun menu(item: Int) {
            detail.findViewById<View>(R.id.btn_more).performClick()
            ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(item)) }
        }
        menu(R.id.wish_list)
        // The wishlist is written in the background, so the repository is polled.
        waitFor { call { DyThemeRepository.getInstance().loadWishlistItems(app) }.map { it.name } == listOf("Forest Calm") }
        menu(R.id.delete)
        // Confirms the delete in its dialog, and idle lets the result reach the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After the delete the button offers the download again.
        waitFor { button().text == app.getString(R.string.btn_download_now) }
        assertEquals("th0000000102", deleted.single().getStringExtra("extra_id"))
        // Only the two built-in themes remain among the downloads.
        assertEquals(listOf("Default theme", "System theme"), call { DyThemeRepository.getInstance().loadDownloads(app) }.map { it.name })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun searchByTextSuggestionsAndTags() {
        // The store's search button asks for the SEARCH_THEME action (DySearchThemeActivity.openSearch).
        startClient()
        // The store's Themes page has put its themes in the database (two pages of ten).
        repeat(2) { call { DyThemeRepository.getInstance().loadItems(app) { _, _ -> } } }
        // searchIntent needs only a context, so a bare Activity serves, and the intent resolves to
        // SearchThemesActivity.
        val search = launch(DySearchThemeActivity.searchIntent(Robolectric.buildActivity(Activity::class.java).get(), TagType.Theme))
        assertTrue(search is SearchThemesActivity)
        val tags = search.findViewById<ViewGroup>(R.id.flow_tag_layout)
        waitFor { tags.childCount > 0 && search.findViewById<ViewGroup>(R.id.colorLayout).childCount > 0 }
        // Tag chips show their names in capitals.
        assertTrue(texts(tags).contains("RETRO"))
        // Suggestions while typing.
        val field = search.findViewById<AutoCompleteTextView>(R.id.et_search_theme)
        field.setText("neon")
        // More than one entry means both the tag suggestion and the theme suggestion have come in.
        waitFor { field.adapter.count > 1 }
        assertEquals(setOf("Neon", "Neon Night"),
            (0 until field.adapter.count).map { (field.adapter.getItem(it) as SearchModel).name }.toSet())
        // The keyboard's search key looks the text up on the server.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = search.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { texts(results).contains("Neon Night") }
        settle()
        Screens.save(search.window.decorView, "search")
        // A tag chip searches by tag.
        search.findViewById<View>(R.id.ib_clear_query).performClick()
        views(tags).first { (it as? TextView)?.text == "RETRO" }.performClick()
        // Waits until the tag results have replaced the text results.
        waitFor { texts(results) .let { it.contains("Retro Wave") && !it.contains("Neon Night") } }
        field.dismissDropDown() // no suggestion popup left to lay out once the test's app is gone
        settle()
    }

    @Test
    fun searchByColourCategoryAndAuthor() {
        startClient()
        val caller = Robolectric.buildActivity(Activity::class.java).get()
        // Launches a fresh search screen for each query and returns its shown texts.
        fun results(type: QueryType, q: String): List<String> {
            val search = launch(DySearchThemeActivity.searchIntent(caller, TagType.Theme, type, q))
            val list = search.findViewById<RecyclerView>(R.id.recyclerView)
            waitFor { list.adapter!!.itemCount > 0 && list.adapter!!.getItemViewType(0) == 4 }
            return texts(list)
        }
        // Colour and category queries are passed as their entity turned into JSON by Gson.
        assertTrue(results(QueryType.COLOR, Gson().toJson(DyColorsEntity(remoteId = 4, name = "Red", hexCode = "#F44336", updatedAt = 0, createdAt = 0))).contains("Retro Wave"))
        assertTrue(results(QueryType.CATEGORY, Gson().toJson(DyCategoryEntity(remoteId = 3, name = "Minimal", imagePath = "", updatedAt = 0, createdAt = 0))).contains("Clean White"))
        // Author queries are the plain creator name.
        val byAuthor = results(QueryType.AUTHOR, "Orbit Lab")
        assertTrue(byAuthor.contains("Deep Space") && !byAuthor.contains("Neon Night"))
    }

    @Test
    fun deepLinksAndNotificationsOpenOrApply() {
        // A shared link's th parameter opens that theme's detail for result.
        val link = openStore(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://deeplink.example/?th=th0000000103&src=share")))
        assertEquals("th0000000103", nextForResult(link).getStringExtra("pName"))
        // A push's ID and TYPE extras open the wallpaper's detail, which receives the id under
        // "id".
        val push = openStore(Intent(Intent.ACTION_MAIN).putExtra("ID", "wl0000000202").putExtra("TYPE", "wallpaper").putExtra("FROM", "push"))
        assertEquals("wl0000000202", nextForResult(push).getStringExtra("id"))
        // The referrer is URL-encoded. Its utm_campaign of apply, with utm_content naming a theme,
        // makes the store apply that theme straight away.
        val apply = openStore(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://deeplink.example/?id=com.welrovan.smart.android&referrer="
            + android.net.Uri.encode("utm_term=theme&utm_content=th0000000104&utm_campaign=apply&utm_medium=ad"))))
        var started: Intent? = null
        // Reading nextStartedActivity consumes it, and it is null until something starts, so the
        // loop polls.
        waitFor { started = shadowOf(apply).nextStartedActivity; started != null }
        assertEquals("com.welrovan.smart.android.ApplyThemeActivity", started!!.component!!.className)
        assertEquals("_clean_white", started!!.getStringExtra("package"))
    }

    @Test
    fun proThemeAsksForTheVideoAndStaysLocked() {
        // A pro theme on the wishlist, shown in the Mine tab.
        startClient()
        // Loaded by uuid before the store opens, so its id can go on the wishlist.
        val retro = call { DyThemeRepository.getInstance().getItem(app, "th0000000103", "test") }!!
        call { DyLocalPrefRepository.setInWishList(app, TagType.Theme, retro.id, true) }
        val store = openStore()
        val pager = store.findViewById<ViewPager>(R.id.view_pager)
        // Page 2 is the Mine tab.
        pager.currentItem = 2
        waitFor { texts(pager.getChildAt(2)).contains("Retro Wave") }
        tapCard(pager.getChildAt(2), "Retro Wave")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // Tapping a pro theme shows a dialog first and starts nothing.
        assertEquals(null, shadowOf(store).peekNextStartedActivityForResult())
        // No video loads here; the code then lets the theme open, but it is not marked as watched.
        dialog.findViewById<View>(R.id.dialog_ok).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val open = nextForResult(store)
        // The detail opens with skip_openAd set.
        assertTrue(open.getBooleanExtra("skip_openAd", false))
        assertEquals(false, ProViewTracker(app).isViewed("th0000000103"))
        tapCard(pager.getChildAt(2), "Retro Wave")
        // A second tap shows a new dialog, because the theme was not marked as watched.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() !== dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun proTrendingThemeNotYetStoredAsksForTheVideo() {
        val store = openStore()
        // Cloud Nine, pro and last in the trending row, comes with the catalogue's second page.
        val row = store.findViewById<ViewPager>(R.id.view_pager).getChildAt(0).findViewById<RecyclerView>(R.id.recyclerViewFeatured)
        waitFor { row.adapter!!.itemCount == 12 }
        // The last of the twelve trending cards is at index 11; scrolling there binds it and shows
        // it.
        row.scrollToPosition(11)
        // Trending cards carry their name in top_title rather than tv_theme_name.
        tapCard(row, "Cloud Nine", R.id.top_title)
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // As with a stored pro theme, nothing is started before the dialog is answered.
        assertEquals(null, shadowOf(store).peekNextStartedActivityForResult())
    }

    @Test
    fun scrollingTheThemesPageLoadsItsNextPage() {
        val list = openStore().findViewById<ViewPager>(R.id.view_pager).getChildAt(0).findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.adapter!!.itemCount > 10 }
        // Cloud Nine is on the catalogue's second page, which the scroll to the end asks for.
        waitFor { list.scrollBy(0, 600); texts(list).contains("Cloud Nine") }
    }

    @Test
    fun recommendationComesAtMostEveryEightHours() {
        val prefs = app.getSharedPreferences("_theme", Context.MODE_PRIVATE)
        // The first visit only notes the time.
        openStore()
        val first = prefs.getLong("time_theme_dialog", 0)
        assertTrue(first > 0)
        assertEquals(emptySet<String>(), prefs.getStringSet("theme_packages_list", emptySet()))
        openStore()
        // A second opening within the interval leaves the time alone.
        assertEquals(first, prefs.getLong("time_theme_dialog", 0))
        // Nine hours later a theme is recommended, and not again.
        prefs.edit().putLong("time_theme_dialog", first - 9 * 3600_000L).commit()
        openStore()
        waitFor { prefs.getStringSet("theme_packages_list", emptySet())!!.isNotEmpty() }
        // Recording the recommendation does not move the time earlier.
        assertTrue(prefs.getLong("time_theme_dialog", 0) >= first)
        // Once the Play catalogue has synced, the maker's own theme comes in a dialog with its promo picture.
        val own = { call { DyApiService.getDatabase(app).dyThemesDao().getTheme("com.welrovan.smart.theme.dawnglow") } }
        (DyThemeRepository.getInstance() as DyRepository<*>).loadPlayThemes(app)
        waitFor { own() != null }
        // The promo picture is served by the test server.
        assertTrue(own()!!.promo.startsWith(server.url()))
        // A time of 1 ms puts the last dialog far enough back for another one.
        prefs.edit().putLong("time_theme_dialog", 1).commit()
        openStore()
        // Waits for a dialog whose promo image is shown.
        waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.image_promo)?.isShown == true }
    }

    @Test
    fun mineTabListsDownloadsAndSwitchesDarkMode() {
        val store = openStore()
        val pager = store.findViewById<ViewPager>(R.id.view_pager)
        pager.currentItem = 2
        val mine = pager.getChildAt(2)
        // The two built-in themes are listed even with nothing downloaded.
        waitFor { texts(mine).containsAll(listOf("Default theme", "System theme")) }
        // Show all opens ViewAllActivity for themes, not wallpapers.
        mine.findViewById<View>(R.id.txt_show_theme).performClick()
        val all = shadowOf(store).nextStartedActivity
        assertEquals(ViewAllActivity::class.java.name, all.component!!.className)
        assertEquals(false, all.getBooleanExtra("wallpaper", true))
        // Dark mode: kept in the "_theme" preferences and the store is rebuilt.
        mine.findViewById<StickySwitch>(R.id.stickySwitch).performClick()
        assertTrue(app.getSharedPreferences("_theme", Context.MODE_PRIVATE).getBoolean("dark", false))
        assertTrue(com.welrovan.smart.android.core.utils.ThemeUtils.isDark)
    }

    @Test
    fun mineTabMovesTheAppliedMarkToTheAppliedTheme() {
        startClient()
        val neon = call { DyThemeRepository.getInstance().getItem(app, "th0000000101", "test") }!!
        // Liked, so Neon Night has a row in the Mine tab.
        call { DyThemeRepository.getInstance().likeItem(app, neon) }
        val store = openStore()
        val pager = store.findViewById<ViewPager>(R.id.view_pager)
        pager.currentItem = 2
        // Checks that the mark is off, then records Neon Night's package as the applied theme.
        val mark = appliedMark(store, neon.packageName)
        // The mark is expected to show only after leaving the tab and coming back to it.
        pager.currentItem = 0
        pager.currentItem = 2
        waitFor { mark().visibility == View.VISIBLE }
    }

    @Test
    fun mineTabMovesTheAppliedMarkToTheWallpaperSetInItsDetail() {
        startClient()
        val store = openStore()
        val pager = store.findViewById<ViewPager>(R.id.view_pager)
        pager.currentItem = 2
        // The wallpaper detail is started directly, with the store still open behind it.
        val detail = start(DyWallpaperDetailActivity::class.java,
            Intent(app, DyWallpaperDetailActivity::class.java).putExtra("id", "wl0000000201").putExtra("src", "test"))
        val list = detail.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        val button = { list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.item_btn) }
        // The first press downloads, and the label then offers to set the wallpaper.
        button().performClick()
        waitFor { button().text == app.getString(R.string.btn_set_wallpaper) }
        // The mark is captured and checked unset before the wallpaper is set.
        val mark = unsetMark(store, "Blue Peaks")
        button().performClick()
        // The success toast shows the wallpaper has been set.
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.dy_msg_wallpaper_success) }
        pager.currentItem = 0
        pager.currentItem = 2
        waitFor { mark().visibility == View.VISIBLE }
    }

    /** The applied mark on the named row of the Mine tab, checked unset. */
    private fun unsetMark(store: ThemesActivity, name: String): () -> View {
        // The Mine tab's view, found through the fragment of that type.
        val mine = store.supportFragmentManager.fragments.first { it is com.welrovan.smart.android.dytheme.fragment.DyProfileFragment }.requireView()
        // The mark is a sibling of the name label, so it is looked up from the label's parent;
        // rows that lack the name give nothing.
        val mark = { views(mine).mapNotNull { v -> (v.parent as? View)?.findViewById<View>(R.id.im_theme_dl)?.takeIf { (v as? TextView)?.text == name } }.firstOrNull() }
        waitFor { mark() != null }
        // Once the counts the store writes have come in, the rows only change with the applied item.
        settle()
        // INVISIBLE, not GONE, is the unset state.
        assertEquals(View.INVISIBLE, mark()!!.visibility)
        // Returns a finder rather than the view, because the row may be rebound later.
        return { mark()!! }
    }

    /** The applied mark on Neon Night in the Mine tab, checked unset before the theme is applied. */
    private fun appliedMark(store: ThemesActivity, pack: String): () -> View {
        val mark = unsetMark(store, "Neon Night")
        // Records the pack as the current one with type dy_theme, as applying would.
        com.welrovan.smart.android.diy.themepack.CustomIconUtils.setCurrentPack(app, pack, "dy_theme")
        return mark
    }

    @Test
    fun storeRebuiltForDarkModeRefreshesTheTabOnReturn() {
        startClient()
        val neon = call { DyThemeRepository.getInstance().getItem(app, "th0000000101", "test") }!!
        call { DyThemeRepository.getInstance().likeItem(app, neon) }
        val intent = Intent(Intent.ACTION_MAIN).setClassName(app, ThemesActivity::class.java.name)
        // The controller is kept so the activity can be recreated below.
        val controller = Robolectric.buildActivity(ThemesActivity::class.java, intent).setup()
        waitFor { controller.get().findViewById<View>(R.id.progress_dy).visibility == View.GONE }
        // Rebuilt, as the dark-mode switch does, the store gets back the pages it had.
        val store = controller.recreate().get()
        waitFor { store.findViewById<View>(R.id.progress_dy).visibility == View.GONE }
        val pager = store.findViewById<ViewPager>(R.id.view_pager)
        pager.currentItem = 2
        tapCard(pager, "Neon Night")
        // Tapping the card opened the detail for result.
        val open = nextForResult(store)
        val mark = appliedMark(store, neon.packageName)
        // Returning RESULT_OK from the detail is what brings the mark up on the rebuilt store.
        shadowOf(store).receiveResult(open, Activity.RESULT_OK, null)
        waitFor { mark().visibility == View.VISIBLE }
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
        // After the like the count reads "9 +".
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
        // The set wallpaper's uuid matches the system wallpaper id the manager reports.
        assertTrue(ApplyWallpaper.isCurrentWallpaper(app, "wl0000000201",
            WallpaperManager.getInstance(app).getWallpaperId(WallpaperManager.FLAG_SYSTEM)))
        // Wishlist through the menu.
        activity.findViewById<View>(R.id.btn_more).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.wish_list))
        waitFor { call { walls.loadWishlistItems(app) }.isNotEmpty() }
        // The wallpaper downloads hold only Blue Peaks, with no built-in entries.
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
        // The title is the themes label because wallpaper is false.
        assertEquals(app.getString(R.string.dy_nav_theme), activity.findViewById<TextView>(R.id.title_detail).text)
    }
}

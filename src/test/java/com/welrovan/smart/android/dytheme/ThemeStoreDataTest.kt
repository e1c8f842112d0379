/*
 * Runs the theme store's view models, repositories and API client under Robolectric, against a
 * StandInServer started again for each test. setUp clears the static API client and database
 * instance, wipes the obb folder and points both repositories at the new database, so each test
 * starts from an empty store. Suspending calls go through call, which runs them on the IO
 * dispatcher while waitFor keeps pumping the main looper, because results and LiveData updates
 * arrive there. Most tests begin with openStore, which starts the client and hands the featured
 * items to both repositories, and then check what the screens would show.
 */
package com.welrovan.smart.android.dytheme

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.repository.DyRepository
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.dytheme.repository.ThemesRepository
import com.welrovan.smart.android.dytheme.utils.AppCategories
import com.welrovan.smart.android.dytheme.utils.DyWallpaper
import com.welrovan.smart.android.dytheme.utils.ProUtils
import com.welrovan.smart.android.dytheme.utils.WallpaperLoader
import com.welrovan.smart.android.dytheme.utils.WallpaperResource
import com.welrovan.smart.android.dytheme.utils.parseTimeToMs
import com.welrovan.smart.android.dytheme.vm.DyThemeDetailVM
import com.welrovan.smart.android.dytheme.vm.DyThemeVM
import com.welrovan.smart.android.dytheme.vm.DyWallpaperVM
import com.welrovan.smart.android.dytheme.vm.SearchThemeVM
import com.welrovan.smart.android.dytheme.vm.SearchWallVM
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import standin.StandInServer

/**
 * The theme store's data layer as the store screens use it: view models and repositories against
 * the stand-in store API, file storage and Play catalogue.
 */
@RunWith(RobolectricTestRunner::class)
class ThemeStoreDataTest {
    private lateinit var server: StandInServer
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Looked up through getInstance on every access rather than held in a field.
     */
    private val themes get() = DyThemeRepository.getInstance()
    private val wallpapers get() = DyWallpaperRepository.getInstance()

    @Before
    fun setUp() {
        server = StandInServer.start()
        // The store keeps its client, database and paging state for the process; each test is a
        // fresh process here.
        DyApiService.apiService = null
        // INSTANCE is not public, so reflection closes any open database and clears the field; the
        // getDatabase call below then has no held instance to return.
        DyThemesDatabase::class.java.getDeclaredField("INSTANCE").apply {
            isAccessible = true
            (get(null) as DyThemesDatabase?)?.close()
            set(null, null)
        }
        // Theme and wallpaper files go to the obb folder, which needs a storage volume.
        ShadowEnvironment.addExternalDir("storage")
        // Removes files downloaded by an earlier test, which would otherwise count as already
        // downloaded.
        app.obbDir.deleteRecursively()
        val db = DyApiService.getDatabase(app)
        // Both repositories drop their state and take the database just built. This has to follow
        // getDatabase, or they would keep the closed one.
        for (repo in listOf(themes, wallpapers)) {
            repo.dispose(true)
            (repo as DyRepository<*>).database = db
        }
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /** Pumps the main looper until done() holds. */
    private fun waitFor(done: () -> Boolean) {
        // Fails with an IllegalStateException after 15 seconds of wall time. Each pass moves the
        // paused main looper 50 ms ahead, running the tasks posted or delayed into that window,
        // then sleeps briefly so background threads can progress.
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    /** Runs a store call off the main thread, as the screens' coroutines do, and waits for it. */
    private fun <T> call(block: suspend () -> T): T {
        // The block runs on an IO thread while waitFor pumps the main looper. Blocking the test
        // thread in runBlocking from the start would leave unrun any main-thread posts the block
        // waits on.
        val result = GlobalScope.async(Dispatchers.IO) { block() }
        waitFor { result.isCompleted }
        // The deferred is already complete here, so await returns at once or rethrows the block's
        // exception into the test.
        return runBlocking { result.await() }
    }

    private fun offline() {
        // A null active network makes the store see no connection.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    }

    /** What the store's home screen does first: start the client and take the featured items. */
    private fun openStore() {
        // initAct has to succeed before getTopAll. The third part of getTopAll's result must be
        // true, and the first and second become the featured themes and wallpapers.
        assertTrue(call { DyApiService.initAct(app) })
        val top = call { DyApiService.getTopAll(app) }
        assertTrue(top.third)
        themes.setTopItems(top.first)
        wallpapers.setTopItems(top.second)
    }

    private fun broadcasts(action: String): MutableList<Intent> {
        val got = mutableListOf<Intent>()
        // The receiver is registered before the test acts, so the returned list misses none of the
        // broadcasts. The list fills in place as broadcasts arrive on the main looper.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                got.add(intent)
            }
        }, IntentFilter(action))
        return got
    }

    /**
     * Reads the stored theme by its server id; !! fails the test when no row exists.
     */
    private fun theme(serverId: Int): DyThemeEntity =
        call { DyApiService.getDatabase(app).dyThemesDao().getThemeByID(serverId) }!!

    @Test
    fun userRegistersAndSendsNewToken() {
        assertTrue(call { DyApiService.initAct(app) })
        assertTrue(DyApiService.isInitialized)
        val prefs = app.getSharedPreferences("GameZop", Context.MODE_PRIVATE)
        // Firebase gives no token here, so it is kept pending until one comes.
        assertTrue(prefs.getBoolean("pending_firebase", false))
        // A null result is the success case, and it clears the pending flag.
        assertNull(call { DyApiService.updateFirebaseToken(app, "token-1") })
        assertFalse(prefs.getBoolean("pending_firebase", true))
    }

    @Test
    fun tokenWithoutConnectionStaysPending() {
        offline()
        // Offline, initAct reports false and the client stays uninitialised, so the token update
        // answers with the error text and the token stays pending.
        assertFalse(call { DyApiService.initAct(app) })
        assertEquals("Not initialized", call { DyApiService.updateFirebaseToken(app, "token-2") })
        assertTrue(app.getSharedPreferences("GameZop", Context.MODE_PRIVATE).getBoolean("pending_firebase", false))
    }

    @Test
    fun storeOpenedOfflineHasTheBundledTagsAndColours() {
        offline()
        // There is no openStore call, so the tags and colours come without the server.
        val vm = SearchThemeVM()
        vm.init(app, TagType.Theme) {}
        // The two lists arrive separately, so the wait holds until each LiveData has a value;
        // comparing sets ignores order.
        waitFor { vm.tags.value != null && vm.colors.value != null }
        assertEquals(setOf("Neon", "Calm", "Retro", "Clean"), vm.tags.value!!.map { it.name }.toSet())
        assertEquals(setOf("Black", "Blue", "Green", "Red"), vm.colors.value!!.map { it.name }.toSet())
    }

    @Test
    fun catalogueFeedFillsSectionsAndPages() {
        openStore()
        val vm = DyThemeVM()
        var started: Boolean? = null
        // The callback receives whether the feed started, so the value stays null until it has
        // been called.
        vm.init(app, TagType.Theme) { started = it }
        waitFor { started != null && vm.trendingList.value != null }
        assertEquals(true, started)
        // The categories with more than one theme, and "Latest", which the server fills.
        assertEquals(listOf(1, 3, 24), vm.categories.value!!.map { it.remoteId })
        // The server's newer "Space" tag came with the masters.
        assertEquals("Space", call { DyApiService.getDatabase(app).dyTagsDao().getTags(TagType.Theme) }.last().name)
        val sections = vm.sections.value!!
        assertEquals(listOf(1, 2, 3), sections.map { it.index })
        // Featured everywhere, and in the user's country (the stand-in places this machine in DE).
        assertEquals(listOf("Neon Night", "Forest Calm"), sections[0].items.map { it.name })
        // The catalogue from its start, newest first, ten a page: the featured themes kept before
        // do not cut it short.
        assertEquals(listOf("Deep Space", "Clean White", "Retro Wave", "Forest Calm", "Neon Night"), sections[1].items.map { it.name }.take(5))
        assertEquals("Retro Wave", vm.trendingList.value!!.first().name)
        // One page is left. loadMore fetches it, and afterwards the repository reports neither
        // more pages nor a load in progress.
        assertTrue(vm.canLoadMore())
        vm.loadMore(app)
        waitFor { !themes.canLoadMoreItem() && !themes.isLoading() }
        // The last page.
        waitFor { vm.recentItems.value?.map { it.name } == listOf("Chalk Line", "Cloud Nine") }
    }

    @Test
    fun wallpaperFeedListsTheCatalogueBeyondTheFeatured() {
        openStore()
        val vm = DyWallpaperVM()
        vm.init(app, TagType.Wallpaper) {}
        // Three sections, as in the theme feed; the second holds the wider catalogue.
        waitFor { vm.sections.value?.size == 3 }
        assertTrue(vm.sections.value!![1].items.map { it.name }.containsAll(listOf("Sea Glass", "Shapes")))
        // createdAt is stored as the epoch milliseconds of the server's time string.
        assertEquals(Instant.parse("2024-01-05T08:00:00Z").toEpochMilli(),
            vm.sections.value!!.flatMap { it.items }.first { it.name == "Blue Peaks" }.createdAt)
    }

    @Test
    fun offlineFeedFallsBackToDatabase() {
        openStore()
        val first = DyThemeVM()
        first.init(app, TagType.Theme) {}
        waitFor { first.trendingList.value != null }
        // dispose(true) drops what the repository loaded, so the second view model has to load
        // again, this time offline.
        themes.dispose(true)
        offline()
        val vm = DyThemeVM()
        var started: Boolean? = null
        vm.init(app, TagType.Theme) { started = it }
        waitFor { started != null && vm.recentItems.value != null }
        // Offline, the recent list comes from the rows the first run left in the database, the
        // error state is set, and trending is an empty list rather than null.
        assertEquals(listOf("Deep Space"), vm.recentItems.value!!.map { it.name })
        assertEquals(true, vm.errorState.value)
        assertEquals(emptyList<Any>(), vm.trendingList.value)
    }

    @Test
    fun detailLoadsItemWithListsSizeAndRelated() {
        // Registered before the detail opens, so the update broadcast is caught.
        val updates = broadcasts("com.welrovan.smart.android.dytheme.action.ACTION_THEME_UPDATE")
        openStore()
        // null is the success result of loading the theme masters, which the detail's lists are
        // resolved against.
        assertNull(call { DyApiService.loadThemeMaster(app) })
        // Stores category 1's themes, which are the candidates for the related list.
        call { DyApiService.getThemesByTypeId(app, QueryType.CATEGORY, 1, 1) }
        val vm = DyThemeDetailVM()
        // The failure callback throws, so a missing item fails the test at once.
        vm.init(app, "th0000000101", "store") { throw AssertionError("no item") }
        // The file size is filled in later than the item, so the wait covers it too.
        waitFor { vm.relatedModels.value != null && vm.itemModel.value?.fileSizeFormatted?.isNotEmpty() == true }
        val item = vm.itemModel.value!!
        assertEquals("Neon Night", item.name)
        // The creation time is the server's createdAt, not its later updatedAt.
        assertEquals(Instant.parse("2024-01-10T08:00:00Z").toEpochMilli(), item.createdAt)
        // 10:00 at +02:00 is 08:00 UTC, the same instant as the server's createdAt.
        assertEquals(item.createdAt, "2024-01-10T10:00:00.000+02:00".parseTimeToMs())
        assertEquals(listOf("Dark"), item.categoriesList.map { it.name })
        assertEquals(setOf("Black", "Blue"), item.colorsList.map { it.name }.toSet())
        assertEquals(setOf("Neon", "Space"), item.tagsList.map { it.name }.toSet())
        assertTrue(item.fileSizeFormatted.endsWith(" KB")) // the zip of theme.json and three pictures
        // Deep Space shares both colours, a tag and the category (8+8+7+5); Retro Wave colour and category.
        assertEquals(listOf("Deep Space", "Retro Wave"), vm.relatedModels.value!!.map { it.name })
        // Opening the detail sends exactly one update broadcast, and it carries the theme's uuid.
        assertEquals("th0000000101", updates.single().getStringExtra("extra_id"))
        assertEquals(501, theme(101).views)
    }

    @Test
    fun missingItemReportsError() {
        val vm = DyThemeDetailVM()
        var failed = false
        // Only the failure callback can end the wait; if it never runs, waitFor times out.
        vm.init(app, "th9999999999", "store") { failed = true }
        waitFor { failed }
    }

    @Test
    fun likeGoesToServerAndUnlikeStaysLocal() {
        openStore()
        val vm = DyThemeDetailVM()
        // The detail also accepts the plain server id in place of the uuid.
        vm.init(app, "101", "store") {}
        waitFor { vm.itemModel.value != null }
        var liked: Boolean? = null
        // The callback receives the new liked state, which is true after the first press.
        vm.onLike(app) { liked = it }
        waitFor { liked != null }
        assertEquals(true, liked)
        val item = vm.itemModel.value!!
        // The like count rises to 31 locally, and the server reports the same when asked again.
        assertEquals(31, item.likes)
        assertTrue(DyLocalPrefRepository.isLiked(app, TagType.Theme, item.id))
        assertEquals(31, call { DyApiService.loadTheme(app, "101", "test") {} }!!.likes)
        liked = null
        // The second press unlikes the theme; the count is not checked after it.
        vm.onLike(app) { liked = it }
        waitFor { liked != null }
        assertEquals(false, liked)
        assertFalse(DyLocalPrefRepository.isLiked(app, TagType.Theme, item.id))
    }

    @Test
    fun likeWithoutConnectionIsRefused() {
        openStore()
        val wall = wallpapers.getAllTopItems().first()
        offline()
        // Without a connection likeItem answers false and leaves the item's liked flag off.
        assertEquals(false, call { wallpapers.likeItem(app, wall) })
        assertFalse(wall.isLiked)
    }

    @Test
    fun themeDownloadIsExtractedAndCounted() {
        val done = broadcasts("com.welrovan.smart.android.dytheme.action.ACTION_THEME_DOWNLOAD")
        openStore()
        val item = themes.getAllTopItems().first()
        var result: Pair<Boolean, File?>? = null
        // The last callback receives success and the folder the theme was unpacked into.
        themes.download(app, item, true, {}) { ok, dir -> result = ok to dir }
        waitFor { result != null }
        assertEquals(true, result!!.first)
        val dir = result!!.second!!
        assertTrue(File(dir, "theme.json").readText().contains("Neon Night"))
        assertTrue(File(dir, "images/single_wallpaper.jpg").exists())
        assertTrue(DyLocalPrefRepository.isDownloadedThemeMain(app, item.packageName))
        // Each preview screen lies two folders below the theme folder.
        assertEquals(listOf(dir.absolutePath), DyLocalPrefRepository.loadPreviewThemeScreens(app, item.packageName).map { File(it).parentFile!!.parent })
        assertEquals("th0000000101", done.single().getStringExtra("extra_id"))
        // One download more than the 120 the server reports before any download, as
        // serverUpdateKeepsStoredListsWhenItSendsNone shows.
        assertEquals(121, call { DyApiService.loadTheme(app, "101", "test") {} }!!.downloads)
    }

    @Test
    fun wallpaperDownloadAndFailedDownload() {
        openStore()
        val wall = wallpapers.getAllTopItems().first()
        var ok: Boolean? = null
        wallpapers.download(app, wall, false, {}) { success, _ -> ok = success }
        waitFor { ok != null }
        assertEquals(true, ok)
        assertTrue(DyLocalPrefRepository.isDownloadedWallpaperMain(app, wall.uuid))
        assertNotNull(DyLocalPrefRepository.getDownloadedWallpaperFileIO(app, wall.uuid))
        // A file the storage does not have: no success, and nothing counts as downloaded.
        val missing = wall.copy(serverId = 999, uuid = "wl0000000999", filePath = "wallpapers/none.jpg")
        ok = null
        wallpapers.download(app, missing, false, {}) { success, _ -> ok = success }
        waitFor { ok != null }
        assertEquals(false, ok)
        // The failed download leaves no downloaded mark for that uuid.
        assertFalse(DyLocalPrefRepository.isDownloadedWallpaperMain(app, missing.uuid))
    }

    @Test
    fun searchByTextTagColourCategoryAndCreator() {
        openStore()
        val vm = SearchThemeVM()
        var ready: Boolean? = null
        vm.init(app, TagType.Theme) { ready = it }
        waitFor { ready != null }
        assertEquals(true, ready)
        vm.onSearchQueryChanged("ava")
        // Suggestions come from stored themes as the query is typed. The value is read without a
        // null check, and the wait ends once it is non-empty.
        waitFor { vm.searchResults.value.isNotEmpty() }
        // Stored themes by that creator, then the creator to browse.
        assertEquals(listOf("Neon Night", "Ava Studio"), vm.searchResults.value.map { it.name })

        // searchAny asks the server, and the list counts as done once loadingState is back to
        // false.
        vm.searchAny(app, "space")
        waitFor { vm.items.value != null && vm.loadingState.value == false }
        assertEquals(listOf("Deep Space", "Neon Night"), vm.items.value!!.map { it.name })

        // The tag object comes from the view model's own tag list, so its id matches the stored
        // themes.
        val tag = vm.tags.value!!.first { it.name == "Retro" }
        var found: Boolean? = null
        vm.updateByTag(app, tag) { found = it }
        waitFor { found != null }
        assertEquals(listOf("Retro Wave"), vm.items.value!!.map { it.name })

        found = null
        vm.updateByColor(app, vm.colors.value!!.first { it.name == "Green" }) { found = it }
        waitFor { found != null }
        assertEquals(listOf("Forest Calm"), vm.items.value!!.map { it.name })

        found = null
        vm.updateByCreator(app, "Leaf Works") { found = it }
        waitFor { found != null }
        assertEquals(setOf("Forest Calm", "Clean White"), vm.items.value!!.map { it.name }.toSet())

        // "Latest" pages straight from the server, newest first.
        found = null
        // Category 24 pages from the server at ten themes a page.
        vm.updateByCategory(app, vm.categories.value!!.first { it.remoteId == 24 }) { found = it }
        waitFor { found != null && vm.loadingState.value == false }
        assertEquals(listOf("Deep Space", "Clean White"), vm.items.value!!.map { it.name }.take(2))
        // Twelve themes in all: the first page gives 10, one loadMore brings the last 2, and then
        // no pages remain.
        for (size in listOf(12)) {
            assertTrue(vm.canLoadMore)
            vm.loadMore(app)
            waitFor { vm.items.value!!.size == size && vm.loadingState.value == false }
        }
        assertFalse(vm.canLoadMore)
    }

    @Test
    fun wallpaperSearchUsesTheQuery() {
        openStore()
        val vm = SearchWallVM()
        vm.init(app, TagType.Wallpaper) {}
        vm.onSearchQueryChanged("ridge")
        waitFor { vm.searchResults.value.isNotEmpty() }
        assertEquals(listOf("Night Ridge"), vm.searchResults.value.map { it.name })
    }

    @Test
    fun likedWishlistAndDownloadLists() {
        openStore()
        val neon = themes.getAllTopItems().first()
        val deep = call { DyApiService.loadTheme(app, "105", "test") {} }!!
        call { themes.likeItem(app, neon) }
        // The wishlist mark is kept locally, keyed by the theme's id.
        call { DyLocalPrefRepository.setInWishList(app, TagType.Theme, deep.id, true) }
        var done = false
        // Only completion matters here, not success.
        themes.download(app, deep, true, {}) { _, _ -> done = true }
        waitFor { done }
        assertEquals(listOf("Neon Night"), call { themes.loadLikedItems(app) }.map { it.name })
        assertEquals(listOf("Deep Space"), call { themes.loadWishlistItems(app) }.map { it.name })
        val downloads = call { themes.loadDownloads(app) }
        // The two built-in themes come first.
        assertEquals(listOf(app.packageName, "system_theme", "_deep_space"), downloads.map { it.packageName })
        // The liked theme and the wishlisted, downloaded one are both among the recommended ids.
        assertEquals(setOf(neon.id, deep.id), call { DyLocalPrefRepository.loadRecommendedIds(app, TagType.Theme) }.toSet())
    }

    @Test
    fun downloadedThemesAndWallpapersFeedTheWallpaperPicker() {
        openStore()
        // Two downloads run at once, and each callback counts one down.
        var left = 2
        themes.download(app, themes.getAllTopItems().first(), true, {}) { _, _ -> left-- }
        wallpapers.download(app, wallpapers.getAllTopItems().first(), false, {}) { _, _ -> left-- }
        waitFor { left == 0 }
        var picked: List<DyWallpaper>? = null
        WallpaperLoader.loadDownloadsThemesInForeground(app, object : WallpaperLoader.WallpaperLoaderListener {
            override fun onLoaded(items: List<DyWallpaper>, resources: List<WallpaperResource>) {
                picked = items
            }
        })
        waitFor { picked != null }
        // The theme is listed by its package name and the wallpaper by its uuid, with the theme
        // first.
        assertEquals(listOf("_neon_night", "wl0000000201"), picked!!.map { it.id })
        assertTrue(picked!!.all { it.file.isFile })
        assertTrue(java.io.File(picked!![0].thumb!!).isFile) // the theme's tile shows its wallpaper's thumbnail
    }

    @Test
    fun recommendedThemeIsOneNotInstalled() {
        openStore()
        var recommended: DyThemeEntity? = null
        // The list names the packages already installed, so Neon Night, which is installed, is not
        // offered.
        ProUtils.getRecommendTheme(app, listOf("_neon_night"), object : ProUtils.ThemeReader {
            override fun onTheme(pojo: DyThemeEntity?) {
                recommended = pojo
            }
        })
        waitFor { recommended != null }
        assertEquals("Forest Calm", recommended!!.name)
    }

    @Test
    fun playCatalogueSyncsWithTheThemeMasters() {
        openStore()
        app.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).edit().putInt("theme_loaded_count", 2).commit()
        var loaded = false
        // loadMasters reports its result through the callback before call returns.
        call { themes.loadMasters(app) { loaded = it } }
        assertTrue(loaded)
        val dao = DyApiService.getDatabase(app).dyThemesDao()
        // The catalogue rows are written after loadMasters finishes, so the test polls for one of
        // them.
        waitFor { call { dao.getTheme("com.pixelforge.theme.paperleaf") } != null }
        val grid = call { dao.getTheme("com.pixelforge.theme.neongrid") }!!
        assertEquals(ThemeType.PlayStore, grid.themeType)
        assertEquals("Pixel Forge", grid.creator)
        assertEquals(listOf(1), grid.tags)
        assertEquals(listOf(1), grid.categories)
        assertEquals(listOf(2), grid.colors)
        assertEquals(1, grid.isPro)
        assertEquals(0L, grid.updatedAt) // the catalogue's sync mark stays the store's
        // The DAO is given a pattern with % wildcards rather than a full address.
        val source = call { DyApiService.getDatabase(app).sourceDao().getSourceByUrl("%pixel_forge%") }!!
        assertEquals(2, source.count)
    }

    @Test
    fun deletedCatalogueSourceDisablesItsThemes() {
        val db = DyApiService.getDatabase(app)
        val url = "https://theme-storage.example/sources/old_corner.json"
        // insert returns the new row id as a Long, and the theme below is tied to it through
        // sourceId.
        val sourceId = call { db.sourceDao().insert(SourceEntity(dev = "Old Corner", url = url, lastUpdateTime = 1)) }.toInt()
        call {
            db.dyThemesDao().insertOrUpdate(
                DyThemeEntity(
                    serverId = 0, uuid = "old", version = 1, name = "Old", packageName = "com.oldcorner.theme", creator = "Old Corner",
                    thumb = "", icon = "", promo = "", filePath = "", rating = 3f, updatedAt = 1, createdAt = 1, sourceId = sourceId,
                    ratio = 2f, synced = 0, themeType = ThemeType.PlayStore
                )
            )
        }
        var success = false
        call {
            // onSuccess runs inside the call, so success is already set when call returns.
            ThemesRepository.loadThemes(app, db, object : ThemesRepository.IThemeSyncListener {
                override suspend fun onAdded(themes: List<DyThemeEntity>) {}
                override suspend fun onError(message: String) {}
                override suspend fun onSuccess() {
                    success = true
                }
            })
        }
        assertTrue(success)
        // The theme whose source is gone ends with status 0, and the source is kept but flagged
        // deleted.
        assertEquals(0, call { db.dyThemesDao().getTheme("com.oldcorner.theme") }!!.status)
        assertTrue(call { db.sourceDao().getSourceByUrl(url) }!!.deleted)
    }

    @Test
    fun serverUpdateKeepsStoredListsWhenItSendsNone() {
        openStore()
        val dao = DyApiService.getDatabase(app).dyThemesDao()
        val stored = theme(101)
        // Upserts empty lists and a download count of 1 over the stored row.
        call { dao.upsert(stored.copy(tags = emptyList(), colors = emptyList(), downloads = 1)) }
        val merged = theme(101)
        // The stored tags [1, 5] and colours [1, 2] survive the empty lists, and the download
        // count stays at 120 instead of becoming 1.
        assertEquals(listOf(1, 5), merged.tags)
        assertEquals(listOf(1, 2), merged.colors)
        assertEquals(120, merged.downloads)
    }

    @Test
    fun wallpaperListIsEmptyOnlyBeforeAnyLoad() {
        // Before any load the wallpaper repository has no items; setTopItems in openStore fills
        // it.
        assertTrue(wallpapers.hasEmptyItems())
        openStore()
        assertFalse(wallpapers.hasEmptyItems())
    }

    @Test
    fun appCategoriesComeFromTheBundledMap() {
        val apps = AppCategories.getAllApps(app)
        assertTrue(apps.getValue("Social").contains("com.whatsapp"))
        // Compared as a list, so the order of the bundled map's categories is checked too.
        assertEquals(listOf("Social", "Google", "Media", "Tools", "Games"), apps.keys.toList())
    }
}

/*
 * Robolectric tests with native graphics for applying themes: a downloaded theme folder of XML and
 * images, the app's own package, an installed theme APK and the system theme. Each test builds its
 * inputs with the helpers (dyTheme for folders, installThemePackage for APKs, storeTheme for store
 * database rows), then applies a pack through CustomIconUtils and waits for the apply callback. It
 * then checks the ThemeHelper theme, lock colours, icons from the icon cache, saved settings, or
 * the wallpaper the picker writes. Asynchronous steps are polled with waitFor, which idles the
 * main looper between checks.
 */
package com.welrovan.smart.android.diy

import android.app.Application
import android.app.WallpaperManager
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.Typeface
import android.widget.ImageView
import com.welrovan.smart.android.ThemeWallpaperListAdapter
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.repository.DyRepository
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.robolectric.shadows.ShadowPackageManager
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import android.widget.TextView
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import com.welrovan.smart.android.ApplyThemeActivity
import com.welrovan.smart.android.LauncherAppState
import com.welrovan.smart.android.R
import com.welrovan.smart.android.Screens
import com.welrovan.smart.android.WallpapersActivity
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.diy.themepack.CustomIconUtils
import com.welrovan.smart.android.diy.themepack.DyThemeHelper
import com.welrovan.smart.android.diy.themepack.PackageThemeHelper
import com.welrovan.smart.android.diy.themepack.SystemThemeHelper
import com.welrovan.smart.android.diy.themepack.ThemedIconProvider
import com.welrovan.smart.android.screenlock.locker.INotificationController
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.settings.LockSetting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiyThemeTest {
    /**
     * A getter, so every use reads the application of the test currently running.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The app's own package, which acts as the default theme pack.
     */
    private val own = "com.welrovan.smart.android"

    @Before
    fun setUp() {
        // theme folders live in the obb folder, which needs a storage volume
        ShadowEnvironment.addExternalDir("storage")
        // the pack the app loads at its start is read before a test applies another
        ThemeHelper.get(app).ensureInitialLoadComplete()
    }

    /**
     * Writes a 16x16 image of one solid colour, creating any missing folders; JPEG is used for
     * wallpaper files.
     */
    private fun png(file: File, color: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG) {
        file.parentFile!!.mkdirs()
        val b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { b.compress(format, 100, it) }
    }

    /** A downloaded theme folder as the store unpacks it: the XMLs at its root, images/ beside. */
    private fun dyTheme(name: String): File {
        // Created under the app's theme directory, which is where the dy_theme type looks up a
        // pack by its folder name.
        val dir = File(ThemeUtils.getAppDir(app, "theme"), name)
        dir.mkdirs()
        // clock_date is green and game_colorApple is blue; user_folder_bg names folder.xml, which
        // draws the folder background.
        File(dir, "config.xml").writeText("""<config><color name="clock_date" value="#FF00FF00"/>
            <color name="game_colorApple" value="#FF0000FF"/><drawable name="user_folder_bg" value="folder"/></config>""")
        File(dir, "folder.xml").writeText("""<shape><solid color="#FF112233"/><stroke width="1dp" color="#FF445566"/></shape>""")
        // The icon back image is images/back.png and scale 0.5 halves unmapped app icons; light
        // false makes the theme dark.
        File(dir, "appfilter.xml").writeText("""<resources><iconback img="back"/><scale factor="0.5"/>
            <light value="false"/></resources>""")
        File(dir, "lockscreen.xml").writeText("""<lockscreen><color name="passcode_title" value="#FFFF0000"/></lockscreen>""")
        png(File(dir, "images/back.png"), Color.GREEN)
        png(File(dir, "images/app_camera.png"), Color.RED)
        // The calendar icon is named after today's day of month, so the day-specific icon is found
        // whatever date the test runs.
        png(File(dir, "images/calendar_" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + ".png"), Color.BLUE)
        png(File(dir, "images/single_wallpaper.jpg"), Color.MAGENTA, Bitmap.CompressFormat.JPEG)
        return dir
    }

    private fun apply(pack: String, type: String) {
        // The pack and its type are stored first, and applyIconPack reads them back.
        CustomIconUtils.setCurrentPack(app, pack, type)
        val done = CountDownLatch(1)
        CustomIconUtils.applyIconPack(app) { done.countDown() }
        // Fails with "theme loaded" if the apply callback has not fired within 20 seconds.
        assertTrue("theme loaded", done.await(20, TimeUnit.SECONDS))
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!check()) {
            // The deadline is checked before each wait, so a timeout fails with the given
            // description.
            assertTrue(what, System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun center(b: Bitmap) = b.getPixel(b.width / 2, b.height / 2)

    @Test
    fun applyingADownloadedThemeChangesColoursLockFolderAndDarkMode() {
        dyTheme("_Night")
        apply("_Night", "dy_theme")
        val theme = ThemeHelper.get(app).theme
        assertTrue(theme.themeHelper is DyThemeHelper)
        // Colours come from the folder's config.xml.
        assertEquals(Color.GREEN, theme.getColor("clock_date", 0))
        assertEquals(Color.BLUE, theme.gameColor.colorApple)
        assertFalse(theme.isLight)
        assertTrue(ThemeUtils.isDark)
        assertEquals(Color.RED, ThemeHelper.get().lock.getColor("passcode_title", 0))
        assertTrue(theme.hasCustomFolder())
        // The folder drawable is built from folder.xml, and its solid fill is 0xFF112233.
        assertEquals(0xFF112233.toInt(), (theme.folderDrawable as GradientDrawable).color!!.defaultColor)
        // The wallpaper is the JPEG single_wallpaper; isMagenta allows for JPEG colour shifts.
        assertTrue(isMagenta(theme.wallpaper))
        // other processes read the pack under the literal keys
        assertEquals("_Night", LockSetting.get().getString(R.string.pref_key__icon_pack, ""))
        // The resource strings equal the key names, so readers outside the app can use the literal
        // keys.
        assertEquals("pref_key__icon_pack", app.getString(R.string.pref_key__icon_pack))
        assertEquals("pref_key__icon_pack_type", app.getString(R.string.pref_key__icon_pack_type))
    }

    @Test
    fun theDefaultThemeComesFromTheAppsOwnResources() {
        // The app's own package with the package type loads the default theme from the app's
        // resources.
        apply(own, "package")
        val theme = ThemeHelper.get(app).theme
        assertTrue(theme.themeHelper is PackageThemeHelper)
        assertTrue(theme.isLight)
        assertFalse(ThemeUtils.isDark)
        // The default theme makes both the clock date and the lock title white.
        assertEquals(Color.WHITE, theme.getColor("clock_date", 0))
        assertEquals(Color.WHITE, theme.lock.getColor("passcode_title", 0))
        assertTrue(theme.folderDrawable is GradientDrawable)
        assertNotNull(theme.wallpaper)
    }

    @Test
    fun aDiyFolderIsOnlyValidWithTheDyThemeType() {
        dyTheme("_Night")
        // A folder name given with the package type is not a package, so the settings fall back to
        // the app's own pack.
        apply("_Night", "package")
        assertTrue(ThemeHelper.get(app).theme.themeHelper is PackageThemeHelper)
        assertEquals(own, AppSettings.get(app).iconPack)
        // A dy_theme folder that does not exist leaves the previous pack and type in place.
        apply("_Missing", "dy_theme")
        assertEquals(own, AppSettings.get(app).iconPack)
        assertEquals("package", AppSettings.get(app).iconPackType)
    }

    @Test
    fun themedIconsComeFromThePackOrItsBackMaskComposite() {
        dyTheme("_Night")
        apply("_Night", "dy_theme")
        val icons = LauncherAppState.getInstance(app).iconCache
        val camera = icons.getIcon(ComponentName("com.android.camera2", "com.android.camera.CameraLauncher"))
        // The camera's mapped image, app_camera.png, is red.
        assertEquals(Color.RED, center(camera))
        val calendar = icons.getIcon(ComponentName("com.android.calendar", "com.android.calendar.AllInOneActivity"))
        // The calendar uses today's day-numbered image, which is blue.
        assertEquals(Color.BLUE, center(calendar))
        // unmapped: the app's icon at half size on the pack's back
        val other = icons.getIcon(ComponentName("org.example", "org.example.Main"))
        assertEquals(Color.GREEN, other.getPixel(1, 1))
    }

    @Test
    fun aThemeWithoutConfigKeepsNoColoursOfTheThemeBefore() {
        dyTheme("_Night")
        apply("_Night", "dy_theme")
        // A second folder with no config.xml.
        File(dyTheme("_Plain"), "config.xml").delete()
        apply("_Plain", "dy_theme")
        // The clock colour falls back to the default 0 instead of keeping the green from the first
        // theme.
        assertEquals(0, ThemeHelper.get(app).theme.getColor("clock_date", 0))
    }

    @Test
    fun theSystemThemeKeepsPlainIcons() {
        // "system_theme" selects the system helper even though the type is "package".
        apply("system_theme", "package")
        assertTrue(ThemeHelper.get(app).theme.themeHelper is SystemThemeHelper)
        val icon = ThemedIconProvider(app, 48).getThemedIcon(
            ComponentName("com.android.camera2", "com.android.camera.CameraLauncher"), ColorDrawable(Color.YELLOW))
        // The system theme returns the given icon as it is, so its centre stays yellow.
        assertEquals(Color.YELLOW, center(icon))
    }

    @Test
    fun applyThemeActivityAppliesADownloadedThemeAndGoesHome() {
        dyTheme("_Night")
        val detail = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // applyDIYTheme only starts ApplyThemeActivity; that activity does the applying.
        ThemeUtils.applyDIYTheme(detail, "_Night")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ApplyThemeActivity::class.java.name, started.component!!.className)
        // The activity is built from the captured intent so it receives the same extras.
        Robolectric.buildActivity(ApplyThemeActivity::class.java, started).setup()
        var home: Intent? = null
        // Polls for the next started activity, which the activity starts once the theme is
        // applied.
        waitFor("home opened") { home = shadowOf(app).nextStartedActivity; home != null }
        assertTrue(home!!.hasCategory(Intent.CATEGORY_HOME))
        assertEquals("_Night", AppSettings.get(app).iconPack)
        assertEquals("dy_theme", AppSettings.get(app).iconPackType)
        // The pack is also written to the store's own preferences, not only to AppSettings.
        assertEquals("_Night", DyLocalPrefRepository.getIconPack(app))
        assertFalse(ThemeHelper.get(app).theme.isLight)
    }

    /** A theme in the store's database. */
    private fun storeTheme(name: String, title: String, type: ThemeType) {
        val db = DyApiService.getDatabase(app)
        // the store's repository outlives a test's application; point it at this one's database
        (DyThemeRepository.getInstance() as DyRepository<*>).database = db
        // The insert runs on the IO dispatcher, and the test blocks until it completes.
        runBlocking(Dispatchers.IO) {
            // uuid and packageName are both the given name, which links the row to the theme
            // folder or installed package.
            db.dyThemesDao().insertOrUpdate(DyThemeEntity(
                serverId = 0, uuid = name, version = 1, name = title, packageName = name, creator = "Ava Studio",
                thumb = "", icon = "", promo = "", filePath = "", rating = 4f, updatedAt = 1, createdAt = 1, sourceId = 0,
                ratio = 2f, synced = 1, themeType = type, downloads = 50))
        }
    }

    /**
     * A theme app: diy/paperworks.apk (made by aapt: its appfilter, config, lockscreen, wallpaper and
     * camera icon, theme.json) plus a font asset, whose resources the package manager hands out.
     */
    private fun installThemePackage(pkg: String) {
        val apk = File(app.filesDir, "$pkg.apk")
        // Copies every entry of the bundled APK into a new zip, then appends a font asset.
        ZipOutputStream(apk.outputStream()).use { out ->
            ZipInputStream(javaClass.getResourceAsStream("/diy/paperworks.apk")!!).use { zip ->
                generateSequence { zip.nextEntry }.forEach { out.putNextEntry(ZipEntry(it.name)); zip.copyTo(out) }
            }
            out.putNextEntry(ZipEntry("assets/paper.ttf"))
            app.assets.open("font/helveticanue.ttf").use { it.copyTo(out) }
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            // sourceDir points at the new zip, so code that opens the package file finds it.
            applicationInfo = ApplicationInfo().apply { packageName = pkg; sourceDir = apk.path }
        })
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        // Registers Resources read from the zip, so the package manager gives the theme's
        // resources to the app.
        ShadowPackageManager.resources[pkg] = Resources(assets, app.resources.displayMetrics, app.resources.configuration)
    }

    @Test
    @Config(qualifiers = "w480dp-h640dp")
    fun theWallpaperPickerShowsThemeTilesAndSavesTheChosenOne() {
        installThemePackage("com.paperworks.theme")
        storeTheme("com.paperworks.theme", "Paper", ThemeType.PlayStore)
        dyTheme("_Night")
        // A thumbnail next to the wallpaper, used for the downloaded theme's tile.
        png(File(ThemeUtils.getAppDir(app, "theme"), "_Night/images/single_wallpaper_thumb.jpg"), Color.MAGENTA, Bitmap.CompressFormat.JPEG)
        storeTheme("_Night", "Night", ThemeType.DyTheme)
        val activity = Robolectric.buildActivity(WallpapersActivity::class.java).setup().get()
        val list = activity.findViewById<LinearLayout>(R.id.wallpaper_list)
        // the installed pack's tile; then the theme list's: the app's own theme, the installed
        // store theme and the downloaded one
        waitFor("tiles") { list.childCount == 4 && list.getChildAt(0).tag is ThemeWallpaperListAdapter.ThemeWallpaperTile }
        // Four tiles: the installed pack first, then the default, the installed store theme and
        // the downloaded theme.
        assertEquals(listOf("Paper", "Default theme", "Paper", "Night"),
            (0 until 4).map { list.getChildAt(it).findViewById<TextView>(R.id.wallpaper_item_label).text.toString() })
        val thumb = list.getChildAt(3).findViewById<ImageView>(R.id.wallpaper_image)
        // Thumbnails load asynchronously; the click below waits until the downloaded theme's tile
        // has its image.
        waitFor("thumbnail") { thumb.drawable != null }
        list.getChildAt(3).performClick()
        // Choosing a tile opens the crop view with that wallpaper as its tile source.
        assertEquals(View.VISIBLE, activity.cropView.visibility)
        assertNotNull(activity.cropView.tileSource)
        Screens.save(activity.window.decorView, "WallpapersActivity")
        activity.findViewById<View>(R.id.set_wallpaper_button).performClick()
        // The activity finishes once the wallpaper has been saved.
        waitFor("wallpaper saved") { activity.isFinishing }
        assertTrue(isMagenta(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)!!))
    }

    /**
     * A tolerant check: lossy JPEG does not keep the exact 0xFFFF00FF value.
     */
    private fun isMagenta(b: Bitmap) = center(b).let { Color.red(it) > 200 && Color.green(it) < 60 && Color.blue(it) > 200 }

    @Test
    fun theWallpaperOfAnInstalledPackIsSaved() {
        installThemePackage("com.paperworks.theme")
        storeTheme("com.paperworks.theme", "Paper", ThemeType.PlayStore)
        val activity = Robolectric.buildActivity(WallpapersActivity::class.java).setup().get()
        val list = activity.findViewById<LinearLayout>(R.id.wallpaper_list)
        waitFor("tiles") { list.childCount > 0 && list.getChildAt(0).tag is ThemeWallpaperListAdapter.ThemeWallpaperTile }
        // The first tile belongs to the installed theme package.
        list.getChildAt(0).performClick()
        activity.findViewById<View>(R.id.set_wallpaper_button).performClick()
        waitFor("wallpaper saved") { activity.isFinishing }
        // The saved bitmap's centre is the colour of the wallpaper inside paperworks.apk.
        assertEquals(0xFFE0A030.toInt(), center(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)!!))
    }

    @Test
    fun anInstalledThemePackageGivesItsColoursAndFontUntilTheDefaultReturns() {
        installThemePackage("com.paperworks.theme")
        apply("com.paperworks.theme", "package")
        val theme = ThemeHelper.get(app).theme
        assertTrue(theme.themeHelper is PackageThemeHelper)
        assertEquals("com.paperworks.theme", AppSettings.get(app).iconPack)
        assertEquals(Color.YELLOW, theme.getColor("clock_date", 0))
        assertEquals(Color.BLUE, ThemeHelper.get().lock.getColor("passcode_title", 0))
        // The font comes from the paper.ttf asset added to the APK.
        assertNotSame(Typeface.DEFAULT, theme.typeface)
        val camera = LauncherAppState.getInstance(app).iconCache.getIcon(ComponentName("com.android.camera2", "com.android.camera.CameraLauncher"))
        // The camera icon is replaced by the pack's camera image.
        assertEquals(Color.YELLOW, center(camera))
        // back to the default theme, which names no font: the pack's font goes with it
        apply(own, "package")
        // Read through the reference taken earlier, so the test expects the same theme object to
        // be updated in place.
        assertEquals(Color.WHITE, theme.getColor("clock_date", 0))
        // The default theme names no font, so the pack's typeface is dropped and the default comes
        // back.
        assertSame(Typeface.DEFAULT, ThemeHelper.get(app).theme.typeface)
    }

    @Test
    fun deletingTheAppliedThemeInTheStoreResetsTheLauncherToTheDefault() {
        val dir = dyTheme("_Gone")
        apply("_Gone", "dy_theme")
        // The launcher activity is started before the broadcast, which the test expects it to
        // handle.
        Robolectric.buildActivity(com.welrovan.smart.android.Launcher::class.java).setup()
        dir.deleteRecursively()
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app)
            .sendBroadcast(Intent("com.welrovan.smart.android.dytheme.action.ACTION_RESET_LAUNCHER"))
        // Succeeds once both the stored pack and the live theme helper are back to the default.
        waitFor("default theme") { AppSettings.get(app).iconPack == own && ThemeHelper.get(app).theme.themeHelper is PackageThemeHelper }
    }

    @Test
    fun theThemeWallpaperIsSetAndGivesTheLockColour() {
        apply(own, "package")
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val done = CountDownLatch(1)
        CustomIconUtils.setCurrentWallpaper(activity) { done.countDown() }
        // Polled rather than awaited, because the callback may need the main looper to run.
        waitFor("wallpaper set") { done.count == 0L }
        val solid = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3848A8.toInt()) }
        // A uniform bitmap, so the derived lock colour must be exactly its fill, 0xFF3848A8.
        CustomIconUtils.setLockColor(solid)
        assertEquals(0xFF3848A8.toInt(), INotificationController.backgroundColor)
        // The colour is kept both in memory and in the lock settings.
        assertEquals(0xFF3848A8.toInt(), LockSetting.get().getNotificationBackgroundColor(0))
    }

    @Test
    fun lockShortcutsFindTheInstalledAppByItsAppfilterTag() {
        // Before the calculator is installed, the tag resolves to nothing.
        assertNull(ThemeProvider.getIntentByTag(app, "app_calculator"))
        val pkg = "com.android.calculator2"
        val apk = File(app.filesDir, "calc.apk").apply { writeText("apk") }
        val calculator = ComponentName(pkg, "com.android.calculator2.Calculator")
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; sourceDir = apk.path }
        })
        // An exported activity with the package's application info, so queries can resolve it.
        pm.addOrUpdateActivity(ActivityInfo().apply {
            packageName = pkg; name = calculator.className; exported = true
            applicationInfo = app.packageManager.getApplicationInfo(pkg, 0)
        })
        // The launcher filter is what makes the activity findable as the app's entry point.
        pm.addIntentFilterForActivity(calculator,
            android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // The "app_calculator" tag resolves to the installed calculator's launch component.
        val intent = ThemeProvider.getIntentByTag(app, "app_calculator")
        assertEquals(calculator, intent!!.component)
    }
}

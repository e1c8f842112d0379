/*
 * UIHelper is a process-wide holder for theme state that other code reads directly: bitmaps, ARGB
 * colors, a label-shadow flag, icon sizes and a typeface. Theme data comes from a directory on
 * disk (baseFileDir) or from another package's Resources (packageResources), and loadBitmap
 * prefers the directory whenever it exists. The suspend entry points do their work on
 * Dispatchers.IO through the closure classes they are given. Colors change only for keys present
 * in the source being read, so a key a theme leaves out keeps whatever value was there before.
 */
package com.welrovan.smart.android.dytheme.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.util.TypedValue
import android.util.Xml
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

object UIHelper {

    /**
     * Each bitmap starts null and becomes null again whenever loadBitmaps finds no matching image,
     * so readers must handle null.
     */
    var widget: Bitmap? = null
    var layerBack: Bitmap? = null
    var layerMid: Bitmap? = null
    var layerTop: Bitmap? = null
    var appSettings: Bitmap? = null
    var appThemes: Bitmap? = null
    var appPlayStore: Bitmap? = null
    var appAll: Bitmap? = null
    var appContact: Bitmap? = null
    var appPhone: Bitmap? = null
    var appMessage: Bitmap? = null
    var appCamera: Bitmap? = null
    var appBrowser: Bitmap? = null
    var appChrome: Bitmap? = null
    var appGallery: Bitmap? = null
    var wallpaper: Bitmap? = null
    var searchBg: Bitmap? = null
    var arrow: Bitmap? = null
    var icon: Bitmap? = null

    /**
     * Colors are ARGB ints; -0x1 is 0xFFFFFFFF, opaque white, and it stays the default until a
     * loader finds the matching key.
     */
    var indicatorNormal = Color.parseColor("#BFFFFFFF")
    var indicatorSelected = -0x1


    var timeColorAM = -0x1
    var timeColor = -0x1
    var dateColor = -0x1
    var searchColor = -0x1
    /**
     * Set from the key "workspace_lable_is_shadow", spelled the same way in both loaders and in
     * getBoolMap.
     */
    var enableShadow = false

    var timeShadow = Color.parseColor("#bf000000")
    var textColor = -0x1
    var textShadow = Color.parseColor("#bf000000")

    /**
     * Until init runs, these are plain pixel values rather than density-scaled ones.
     */
    var iconSizePx = 56
    var iconTextSizePx = 14f
    var iconDrawablePaddingPx = 10
    var textTypeface = Typeface.DEFAULT

    /**
     * Used as the package for getIdentifier in loadBitmap and as the argument to
     * Utils.parseAppConfig in loadColors.
     */
    var packageName = ""
    /**
     * Images are looked up under its "images" subfolder and the parsed config is "config.xml"
     * directly inside it.
     */
    internal var baseFileDir: File? = null
    internal var packageResources: Resources? = null

    /**
     * Converts 15sp, 56dp and 10dp with the display metrics; at density 2.0 and font scale 1.0
     * this gives iconSizePx 112, iconDrawablePaddingPx 20 and iconTextSizePx 30f. The dp results
     * are truncated to Int.
     */
    fun init(context: Context) {
        iconTextSizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 15f, context.resources.displayMetrics
        )
        iconSizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 56f, context.resources.displayMetrics
        ).toInt()
        iconDrawablePaddingPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 10f, context.resources.displayMetrics
        ).toInt()
    }

    /**
     * Suspends the caller until UIHelperLoadClosure, built from pack, context and loader, has
     * finished running on the IO dispatcher.
     */
    suspend fun load(context: Context, pack: String, loader: Runnable) {
        withContext(Dispatchers.IO, UIHelperLoadClosure(pack, context, loader))
    }

    /**
     * getPackageInfo throws when pac is not installed; any exception falls back to this context's
     * own resources, so the caller cannot tell that the lookup failed.
     */
    fun Context.getAppResource(pac: String): Resources {
        return try {
            packageManager.getPackageInfo(pac, 0)
            packageManager.getResourcesForApplication(pac)
        } catch (e: Exception) {
            resources
        }
    }

    /**
     * Run this after baseFileDir or packageResources is set. Each field is reassigned even when
     * the result is null, which clears a bitmap left over from an earlier theme.
     */
    internal fun loadBitmaps() {
        // Clock and weather
        layerBack = loadBitmap("clock_widget_layer_back")
        layerMid = loadBitmap("clock_widget_layer_middle")
        layerTop = loadBitmap("clock_widget_layer_top")
        widget = loadBitmap("weather_icon_sunny")
        wallpaper = loadBitmap("single_wallpaper")

        // Search bar
        searchBg = loadBitmap("search_bar_bg")
        arrow = loadBitmap("search_bar_icon_arrow")
        icon = loadBitmap("search_bar_icon_search")

        // App drawer apps
        appAll = loadBitmap("app_allapps")
        appBrowser = loadBitmap("app_browser")
        appCamera = loadBitmap("app_camera")
        appContact = loadBitmap("app_contact")
        appGallery = loadBitmap("app_gallery")
        appSettings = loadBitmap("app_launcher_setting")
        appThemes = loadBitmap( "app_launcher_theme")
        appPlayStore = loadBitmap("app_google_play")
        appChrome = loadBitmap("app_google_chrome")
        appMessage = loadBitmap("app_message")
        appPhone = loadBitmap("app_phone")
    }

    /**
     * Decodes the file on the IO dispatcher, then assigns the field on the caller's context.
     */
    suspend fun loadWallpaper(file: File) {
        val wall = withContext(Dispatchers.IO, UIHelperLoadWallpaperWallClosure(file))
        // keep the current wallpaper when the file could not be decoded
        if (wall != null) {
            wallpaper = wall
        }
    }

    /**
     * Suspends until UIHelperLoadThemeClosure has run on the IO dispatcher with the given context,
     * theme and loader.
     */
    suspend fun loadTheme(context: Context, theme: DyThemeEntity, loader: Runnable) {
        withContext(Dispatchers.IO, UIHelperLoadThemeClosure(context, theme, loader))
    }

    @SuppressLint("DiscouragedApi")
    private fun loadBitmap(tag: String): Bitmap? {
        // The property is copied into a local because a mutable var cannot be smart-cast to
        // non-null.
        val baseFileDir = baseFileDir
        // Once the directory exists, the image files are the only source; a missing file returns
        // null and does not fall back to package resources.
        if (baseFileDir != null && baseFileDir.exists())
            return getBitmap(tag)

        val packResources = packageResources
        if (packResources != null) {
            // getIdentifier returns 0 when no drawable has that name, so id > 0 means found;
            // packageName must name the package that owns packResources.
            val id: Int = packResources.getIdentifier(tag, "drawable", this.packageName)
            if (id > 0) return BitmapFactory.decodeResource(packResources, id)
        }
        return null
    }

    /**
     * Looks only for "<name>.jpg" under images, and returns null when the file is missing or
     * decoding throws.
     */
    fun getWallpaper(wallpaper: String): Bitmap? {
        var stream: InputStream? = null
        try {
            val imgDir = File(baseFileDir, "images")
            val file = File(imgDir, wallpaper + ".jpg")
            if (!file.exists()) {
                return null
            }
            stream = FileInputStream(file)
            return BitmapFactory.decodeStream(stream)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The finally block runs on every exit, so the stream is closed after decodeStream has
            // consumed it.
            Utils.closeSilently(stream)
        }
        return null
    }

    /**
     * LinkedHashMap keeps insertion order, so callers iterate the keys in the order written here;
     * the key names match those the loaders read.
     */
    fun getColorMap() : Map<String, Int> {
        val map = LinkedHashMap<String, Int>()
        map["indicator_normal"] = indicatorNormal
        map["indicator_selected"] = indicatorSelected

        map["workspace_label_text"] = textColor
        map["workspace_label_shadow"] = textShadow

        map["clock_time"] = timeColor
        map["clock_time_am"] = timeColorAM
        map["clock_date"] = dateColor

        map["search_divider_color"] = searchColor

        return map
    }

    fun getBoolMap() : Map<String, Boolean> {
        val map = LinkedHashMap<String, Boolean>()
        map["workspace_lable_is_shadow"] = enableShadow
        return map
    }

    /**
     * Reads entries such as a color element with name "clock_time" and value "#FF112233" from
     * config.xml. After trimming, a color is accepted only if it starts with # and is 7 or 9
     * characters long: "#FFFFFF" and "#80FFFFFF" pass, "#FFF" is skipped. A bool is accepted only
     * if it is "true" or "false", ignoring case.
     */
    internal fun loadDyColors() {
        val colorIntMap = LinkedHashMap<String, Int>()
        val boolMap = LinkedHashMap<String, Boolean>()
        try {
            val parser: XmlPullParser? = parseXml("config")
            var eventType: Int
            // If parseXml returned null the loop never runs, both maps stay empty and no field
            // changes.
            while (parser != null) {
                eventType = parser.next()
                if (eventType == XmlPullParser.END_DOCUMENT) break
                // Only start tags carry entries; text, end tags and other events are skipped.
                if (eventType != XmlPullParser.START_TAG) continue

                // An exception here skips just this element. The outer catch stops parsing, but
                // entries collected so far are still applied below.
                try {
                    val tag = parser.name
                    val name = parser.getAttributeValue(null, "name")
                    val value = parser.getAttributeValue(null, "value")?.trim { it <= ' ' }

                    if ("color" == tag) {
                        if (value?.startsWith("#") == true && (value.length == 7 || value.length == 9)) {
                            // A repeated name overwrites the earlier value, so the last occurrence
                            // in the file wins.
                            colorIntMap[name] = Color.parseColor(value)
                        }
                    } else if ("bool" == tag) {
                        if (value != null && (value.equals("true", ignoreCase = true) ||
                            value.equals("false", ignoreCase = true))) {
                            boolMap[name] = value.toBoolean()
                        }
                    }
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {

        }

        // Each field is assigned only if its key was parsed; otherwise it keeps its current value.
        if (colorIntMap.containsKey("search_divider_color"))
            searchColor = colorIntMap["search_divider_color"]!!

        if (colorIntMap.containsKey("clock_time"))
            timeColor = colorIntMap["clock_time"]!!

        if (colorIntMap.containsKey("clock_time_shadow"))
            timeShadow = colorIntMap["clock_time_shadow"]!!

        if (colorIntMap.containsKey("clock_time_am"))
            timeColorAM = colorIntMap["clock_time_am"]!!

        if (colorIntMap.containsKey("clock_date"))
            dateColor = colorIntMap["clock_date"]!!

        if (colorIntMap.containsKey("workspace_label_text"))
            textColor = colorIntMap["workspace_label_text"]!!

        if (colorIntMap.containsKey("workspace_label_shadow"))
            textShadow = colorIntMap["workspace_label_shadow"]!!

        if (colorIntMap.containsKey("indicator_selected"))
            indicatorSelected = colorIntMap["indicator_selected"]!!

        if (colorIntMap.containsKey("indicator_normal"))
            indicatorNormal = colorIntMap["indicator_normal"]!!

        if (boolMap.containsKey("workspace_lable_is_shadow"))
            enableShadow = boolMap["workspace_lable_is_shadow"]!!
    }


    /**
     * Applies the same key-to-field mapping as loadDyColors, taking colors from the first element
     * of the pair returned by Utils.parseAppConfig and booleans from the second.
     */
    internal fun loadColors(context: Context) {
        val res = Utils.parseAppConfig(context, packageName)
        val colorIntMap = res.first
        val boolMap = res.second

        if (colorIntMap.containsKey("search_divider_color"))
            searchColor = colorIntMap["search_divider_color"]!!

        if (colorIntMap.containsKey("clock_time"))
            timeColor = colorIntMap["clock_time"]!!

        if (colorIntMap.containsKey("clock_time_shadow"))
            timeShadow = colorIntMap["clock_time_shadow"]!!

        if (colorIntMap.containsKey("clock_time_am"))
            timeColorAM = colorIntMap["clock_time_am"]!!

        if (colorIntMap.containsKey("clock_date"))
            dateColor = colorIntMap["clock_date"]!!

        if (colorIntMap.containsKey("workspace_label_text"))
            textColor = colorIntMap["workspace_label_text"]!!

        if (colorIntMap.containsKey("workspace_label_shadow"))
            textShadow = colorIntMap["workspace_label_shadow"]!!

        if (colorIntMap.containsKey("indicator_selected"))
            indicatorSelected = colorIntMap["indicator_selected"]!!

        if (colorIntMap.containsKey("indicator_normal"))
            indicatorNormal = colorIntMap["indicator_normal"]!!

        if (boolMap.containsKey("workspace_lable_is_shadow"))
            enableShadow = boolMap["workspace_lable_is_shadow"] ?: false
    }

    /**
     * Builds baseFileDir/<id>.xml. A missing file raises FileNotFoundException, which is an
     * IOException, so it is logged and null is returned. On success the input stream is left open
     * for the parser to read.
     */
    private fun parseXml(id: String): XmlPullParser? {
        try {
            val config = File(baseFileDir, "$id.xml")
            val inputStream = FileInputStream(config)
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            parser.setInput(inputStream, Xml.Encoding.UTF_8.toString())
            return parser
        } catch (e: IOException) {
            Log.e("Error getXml", "Failed to get $id")
        } catch (e: XmlPullParserException) {
            Log.e("Error getXml", "Failed to get $id")
        }
        return null
    }

    /**
     * BitmapFactory.decodeFile returns null for a file it cannot decode, so null covers both a
     * missing and an unreadable image.
     */
    fun getBitmap(name: String): Bitmap? {
        try {
            val file = getImageFile(name)
            if (file != null) {
                return BitmapFactory.decodeFile(file.absolutePath)
            }
        } catch (e: Exception) {
            Log.e("Error getBitmap", "Failed to get bitmap $name")
        }
        return null
    }

    /**
     * Tries name.png, then name.jpg, then name.webp, then the bare name, and the first that exists
     * wins; if both app_phone.png and app_phone.webp exist, the png is returned.
     */
    private fun getImageFile(name: String): File? {
        try {
            val imgDir = File(baseFileDir, "images")
            var file = File(imgDir, "$name.png")
            if (!file.exists()) {
                file = File(imgDir, "$name.jpg")
            }
            if (!file.exists()) {
                file = File(imgDir, "$name.webp")
            }
            if (!file.exists()) {
                file = File(imgDir, name)
            }
            return if (file.exists()) file else null
        } catch (e: Exception) {
            Log.e("Error getBitmap", "Failed to get bitmap $name")
        }
        return null
    }
}

/*
 * Answers questions about local themes, wallpapers and fonts by checking for files under the app's
 * "theme" and "wallpaper" directories. It also keeps per-item like, wishlist, view and presented
 * timestamps in one private SharedPreferences file. A name starting with "_" is treated as a
 * downloaded theme folder, and any other name as an installed package. Suspend functions run their
 * checks on Dispatchers.IO, while the plain functions run on the caller's thread. The
 * recommendation ids come from the like, wishlist and view keys, and markPresented hides ids from
 * later results by writing presented keys for them.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import android.net.Uri
import android.util.Log
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.utils.getAppDir
import com.welrovan.smart.android.dytheme.utils.getPackageVersion
import com.welrovan.smart.android.dytheme.utils.isInstalled
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import kotlin.jvm.JvmStatic

object DyLocalPrefRepository {
    suspend fun isDownloadedTheme(context: Context, packName: String): Boolean = withContext(Dispatchers.IO) {
        return@withContext isDownloadedThemeMain(context, packName)
    }
    /**
     * Any name starting with "_" is looked up as a folder, so "_ocean" means theme/_ocean must
     * exist. Any other name, such as "com.x.y", is true only when that package is installed.
     */
    fun isDownloadedThemeMain(context: Context, iconPack: String): Boolean {
        if (!iconPack.startsWith("_")) {
            return context.isInstalled(iconPack)
        }
        val themesDir = context.getAppDir("theme")
        return File(themesDir, iconPack).exists()
    }

    /**
     * There is no "_" check here, so any name is looked up as a folder. The result is null unless
     * both the folder and images/single_wallpaper.jpg inside it exist.
     */
    suspend fun getDownloadedThemeWallpaper(context: Context, iconPack: String): File? = withContext(Dispatchers.IO){
        val themesDir = context.getAppDir("theme")
        val dir = File(themesDir, iconPack)
        if (dir.exists()) {
            val file = File(dir, "images/single_wallpaper.jpg")
            if (file.exists()) {
                return@withContext file
            }
        }
        null
    }

    /**
     * This works the same way as getDownloadedThemeWallpaper, but looks for
     * images/single_wallpaper_thumb.jpg.
     */
    suspend fun getDownloadedThemeWallpaperThumb(context: Context, iconPack: String): File? = withContext(Dispatchers.IO){
        val themesDir = context.getAppDir("theme")
        val dir = File(themesDir, iconPack)
        if (dir.exists()) {
            val file = File(dir, "images/single_wallpaper_thumb.jpg")
            if (file.exists()) {
                return@withContext file
            }
        }
        null
    }


    suspend fun isDownloadedWallpaper(context: Context, iconPack: String): Boolean = withContext(Dispatchers.IO)  {
        return@withContext isDownloadedWallpaperMain(context, iconPack)
    }

    fun isDownloadedWallpaperMain(context: Context, iconPack: String): Boolean {
        // Wallpapers live in their own "wallpaper" directory, and any name is checked there with
        // no "_" rule. The image itself must be there, not just its folder.
        val themesDir = context.getAppDir("wallpaper")
        return File(File(themesDir, iconPack), "wallpaper.jpg").exists()
    }

    /**
     * The result holds the absolute paths of files in the theme's preview folder whose names start
     * with "screen". A name without "_", a missing folder or a missing preview folder gives an
     * empty list, because listFiles returns null and forEach is skipped. The order is whatever
     * listFiles returns.
     */
    fun loadPreviewThemeScreens(
        context: Context,
        theme: String,
    ): List<String> {
        val result = mutableListOf<String>()
        if (!theme.startsWith("_")) {
            println("")
            return result
        }
        File(context.getAppDir("theme"), theme).let { dir ->
            if (dir.exists() && dir.isDirectory) {
                File(dir, "preview").listFiles()?.forEach {
                    if (it.name.startsWith("screen")) {
                        result.add(it.absolutePath)
                    }
                }
            }
        }
        return result
    }

    /**
     * This gives the same result as loadPreviewThemeScreens for the same input.
     */
    fun loadPreviewThemeScreensIO(
        context: Context,
        theme: String,
    ): List<String> {
        val result = mutableListOf<String>()
        if (!theme.startsWith("_")) {
            return result
        }
        File(context.getAppDir("theme"), theme).let { dir ->
            if (dir.exists() && dir.isDirectory) {
                File(dir, "preview").listFiles()?.forEach {
                    if (it.name.startsWith("screen")) {
                        result.add(it.absolutePath)
                    }
                }
            }
        }
        return result
    }

    /**
     * A name starting with "_" takes its version from theme.json in its folder, and any other name
     * takes it from the installed package, where fallback is not used.
     */
    fun loadThemeVersion(
        context: Context,
        theme: String,
        fallback: Int
    ): Int {
        var version = fallback
        if (theme.startsWith("_")) {
            File(context.getAppDir("theme"), theme).let { dir ->
                if (dir.exists() && dir.isDirectory) {
                    try {
                        val jsonFile = File(dir, "theme.json")
                        if (jsonFile.exists()) {
                            val jsonText = jsonFile.readText()
                            val json = JSONObject(jsonText)
                            // A theme.json without "version" gives 1, not fallback. With fallback
                            // 5, {"name":"x"} returns 1, while a missing file or JSON that fails
                            // to parse leaves 5.
                            version = json.optInt("version", 1)
                        }
                    } catch (ignored: Exception) {
                    }
                }
            }
        } else {
            version = context.getPackageVersion(theme)
        }
        return version
    }

    /**
     * The provider's or local value is returned only when it exists; otherwise the default is this
     * package name.
     */
    fun getIconPack(context: Context): String {
        return getValueFromUserSettings(context, "pref_key__icon_pack", "com.welrovan.smart.android")
    }

    fun getIconPackType(context: Context): String {
        return getValueFromUserSettings(context, "pref_key__icon_pack_type", "package")
    }

    /**
     * The result is preview/default_cover.webp inside the theme folder, and it is null for names
     * without "_" or when the folder or file is missing.
     */
    fun getThemePreviewDlCover(context: Context, theme: String): File? {
        var dlCoverFile: File? = null
        if (!theme.startsWith("_")) {
            return null
        }
        File(context.getAppDir("theme"), theme).let { dir ->
            if (dir.exists() && dir.isDirectory) {
                val coverFile = File(File(dir, "preview"), "default_cover.webp")
                if (coverFile.exists()) {
                    dlCoverFile = coverFile
                }
            }
        }
        return dlCoverFile
    }

    /**
     * As a side effect, this creates the wallpaper directory on every call. The result is
     * <name>/wallpaper.jpg only if both the folder and the file exist.
     */
    fun getDownloadedWallpaperFileIO(context: Context, name: String): File? {
        File(context.getAppDir("wallpaper")?.apply { mkdirs() }, name).let { dir ->
            if (dir.exists()) {
                val coverFile = File(dir, "wallpaper.jpg")
                if (coverFile.exists()) {
                    return coverFile
                }
            }
        }
        return null
    }


    /**
     * This is the suspend form of getDownloadedWallpaperFileIO and has the same directory-creating
     * side effect.
     */
    suspend fun getDownloadedWallpaperFile(context: Context, name: String): File? = withContext(Dispatchers.IO){
        File(context.getAppDir("wallpaper")?.apply { mkdirs() }, name).let { dir ->
            if (dir.exists()) {
                val coverFile = File(dir, "wallpaper.jpg")
                if (coverFile.exists()) {
                    return@withContext coverFile
                }
            }
        }
        null
    }

    /**
     * Only one level is searched: the files directly inside each direct subfolder of the theme
     * directory. Files in deeper folders, or lying loose in the theme directory itself, are not
     * found. The extension check is case-sensitive, so "A.TTF" is skipped.
     */
    suspend fun getAllDownloadedFontFiles(context: Context): List<File> = withContext(Dispatchers.IO) {
        val baseDir = context.getAppDir("theme")
        val allFonts = mutableListOf<File>()

        if (baseDir != null && baseDir.isDirectory && baseDir.listFiles() != null) {
            for (themeDir in baseDir.listFiles()!!) {
                if (themeDir.exists() && themeDir.isDirectory && themeDir.listFiles() != null) {
                    for (file in themeDir.listFiles()!!) {
                        if (file.isFile && (file.name.endsWith(".ttf") || file.name.endsWith(".otf"))) {
                            allFonts.add(file)
                        }
                    }
                }
            }
        }
        return@withContext allFonts
    }

    /**
     * Every tracking key has the form "<kind>_<TagType name>_id_<id>" and holds a timestamp in
     * milliseconds, where a positive value means set.
     */
    private val PREF = "local_analytics"
    /**
     * Each call overwrites the time of the last view, and nothing in this object removes a viewed
     * key.
     */
    suspend fun toggleViewed(context: Context, type: TagType, id: Int) = withContext(Dispatchers.IO) {
        val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        prefs.edit().putLong("viewed_${type.name}_id_$id", System.currentTimeMillis()).apply()
    }

    /**
     * A missing key reads as 0, so an item never liked, or unliked, returns false.
     */
    fun isLiked(context: Context, type: TagType, id: Int): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return prefs.getLong("liked_${type.name}_id_$id", 0L) > 0L
    }

    suspend fun toggleLiked(context: Context, type: TagType, id: Int, value: Boolean) = withContext(Dispatchers.IO) {
        val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val key = "liked_${type.name}_id_$id"
        val editor = prefs.edit()
        // Unliking removes the key instead of storing 0, so the key also drops out of
        // loadRecommendedIds.
        if (value) {
            editor.putLong(key, System.currentTimeMillis())
        } else {
            editor.remove(key)
        }
        // apply updates the in-memory prefs at once and writes them to disk in the background, so
        // a following isLiked already sees the change.
        editor.apply()
    }

    fun isInWishList(context: Context, type: TagType, id: Int): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return prefs.getLong("wishlist_${type.name}_id_$id", 0L) > 0L
    }

    /**
     * This uses the same set-time or remove rule as toggleLiked, under "wishlist_" keys.
     */
    suspend fun setInWishList(context: Context, type: TagType, id: Int, value: Boolean) = withContext(Dispatchers.IO) {
        val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val key = "wishlist_${type.name}_id_$id"
        val editor = prefs.edit()
        if (value) {
            editor.putLong(key, System.currentTimeMillis())
        } else {
            editor.remove(key)
        }
        editor.apply()
    }

    // Ids the user liked, wishlisted or viewed for this type that were not presented yet
    suspend fun loadRecommendedIds(context: Context, type: TagType): List<Int> = withContext(Dispatchers.IO) {
        val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // The type name is part of each prefix, so keys of other types do not match. For a type
        // named THEME, "liked_THEME_id_42" yields 42, and "liked_THEME_id_x" is dropped by
        // toIntOrNull.
        val prefixes = listOf("liked_", "wishlist_", "viewed_").map { "$it${type.name}_id_" }
        // distinct merges an id found under several prefixes, and the filter drops ids that have a
        // positive presented timestamp. The order follows the iteration of prefs.all, which is not
        // defined.
        return@withContext prefs.all.keys
            .mapNotNull { key ->
                prefixes.firstOrNull { key.startsWith(it) }?.let { key.removePrefix(it).toIntOrNull() }
            }
            .distinct()
            .filter { prefs.getLong("presented_${type.name}_id_$it", 0L) <= 0L }
    }

    /**
     * All ids get the same timestamp in one edit, and an empty list writes nothing.
     */
    suspend fun markPresented(context: Context, type: TagType, ids: List<Int>) = withContext(Dispatchers.IO) {
        val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val editor = prefs.edit()
        ids.forEach { editor.putLong("presented_${type.name}_id_$it", now) }
        editor.apply()
    }

    // Reads a launcher setting through its content provider, falling back to the local prefs
    @JvmStatic
    fun getValueFromUserSettings(context: Context, key: String?, defValue: String): String {
        try {
            val uri = Uri.parse("content://com.welrovan.smart.android.user_preference")
            // Only the first row matching pref_key is read, with column 0 as the value and column
            // 1 as its type.
            val cursor = context.getContentResolver().query(uri, arrayOf("value", "type"), "pref_key=?", arrayOf(key), null)
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        val value = cursor.getString(0)
                        val type = cursor.getString(1)
                        // A row whose type is anything other than "String" gives defValue, even
                        // though a value is stored.
                        return when (type) {
                            "String" -> value
                            else -> defValue
                        }
                    }
                } finally {
                    cursor.close()
                }
            } else {
                // The local "_pref_screenlock" prefs are used only when the query returns no
                // cursor. An empty cursor instead falls through to defValue at the end.
                val prefScreenlock = context.getSharedPreferences("_pref_screenlock", Context.MODE_PRIVATE)
                return prefScreenlock.getString(key, defValue) ?: defValue
            }
        } catch (e: Exception) {
            // An exception from the query or the reads is logged, and the function then returns
            // defValue.
            Log.e("TAG", "Error while get  " + key, e)
        }
        return defValue
    }
}

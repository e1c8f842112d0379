/*
 * Finds theme packages that answer the apply-theme intent or are listed in the local themes
 * database, caches each one's last update time, and picks a queue package from that cache. The
 * asynchronous entry points launch GlobalScope coroutines on the IO dispatcher and pass results
 * back through callbacks or closure classes. The shared packInfos list is replaced only by
 * getInstalledThemesInBackground, under lock, and isInstalled, getTime and getPackages read it
 * under the same lock, so they see an empty list until a scan has run. getMyTheme and
 * getExternalCMMTheme build a JSON object from a package's theme.json asset, add fixed fields and
 * convert it with toPlayTheme.
 */
package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Resources
import android.os.Build

import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

object ProUtils {

    /**
     * Every read of packInfos and its replacement in getInstalledThemesInBackground synchronize on
     * this object.
     */
    private val lock = Object()
    /**
     * Scanned after packInfos in getQueuePackageInBackground; an entry here wins only if its time
     * is strictly later than every qualifying packInfos entry.
     */
    private val packages = HashMap<String, Long>()
    private val packInfos = ArrayList<PackInfo>()

    fun filter(themePro: List<DyThemeEntity>): List<DyThemeEntity> {
        // Keeps only entries whose isPro is exactly 1, so 0 or any other value is dropped; an
        // empty input gives an empty list.
        return themePro.filter { it.isPro == 1 }
    }

    fun getQueuePackage(c: Context, onTheme: (String?) -> Unit) {
        // Returns at once, leaving the lookup and the onTheme call to
        // ProUtilsGetQueuePackageClosure inside the IO coroutine.
        GlobalScope.launch(Dispatchers.IO, block = ProUtilsGetQueuePackageClosure(c, onTheme))
    }

    fun updatePackages(context: Context, runnable: Runnable? = null) {
        GlobalScope.launch(Dispatchers.IO, block = ProUtilsUpdatePackagesClosure(context, runnable))
    }

    internal suspend fun getQueuePackageInBackground(c: Context): String? {
        // A package reported by ThemeUtils takes priority, and the scan below runs only when it
        // returns null.
        var queue: String? = ThemeUtils.get().getQueuePackageCompat(c)
        if (queue == null) {
            // Runs a full scan only when both caches are empty, and that scan refills packInfos as
            // a side effect.
            if (packInfos.isEmpty() && packages.isEmpty()) {
                getInstalledThemesInBackground(c)
            }
            if (packages.isEmpty() && packInfos.isEmpty()) {
                return null
            }
            // Only packages updated within the last 15 minutes qualify
            val maxLimit = System.currentTimeMillis() - 15 * 60 * 1000
            // Picks the most recently updated package inside the window. For example, with now at
            // 1,000,000,000 ms, maxLimit is 999,100,000, so entries at 999,200,000 and 999,500,000
            // qualify and the second wins, while one at 999,000,000 is skipped. If none qualify,
            // queue stays null.
            var max: Long = 0
            synchronized(lock) {
                for (pac in packInfos) {
                    // The strict comparison keeps the first of several entries that share the same
                    // time.
                    if (maxLimit <= pac.time && max < pac.time && pac.pack != "com.welrovan.smart.android") {
                        max = pac.time
                        queue = pac.pack
                    }
                }
            }
            for (e in packages) {
                if (maxLimit <= e.value && max < e.value && e.key != "com.welrovan.smart.android") {
                    max = e.value
                    queue = e.key
                }
            }
        }
        return queue
    }

    fun isInstalled(pack: String): Boolean {
        synchronized(lock) {
            // Linear search by package name, which returns false before any scan has filled
            // packInfos.
            return try {
                for (pac in packInfos) {
                    if (pac.pack == pack) {
                        return true
                    }
                }
                false
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Falls back to the current time when the package is not cached, or when it vanishes between
     * isInstalled and this loop, since the two take the lock separately.
     */
    fun getTime(pack: String): Long {
        if (isInstalled(pack)) {
            synchronized(lock) {
                for (pac in packInfos) {
                    if (pac.pack == pack) {
                        return pac.time
                    }
                }
                return System.currentTimeMillis()
            }
        }
        return System.currentTimeMillis()
    }

    fun getPackages(): List<String> {
        return synchronized(lock) {
            // Copies the names while holding the lock, so a later swap does not change the
            // caller's list.
            packInfos.map { it.pack }.toList()
        }
    }

    fun getInstalledThemes(context: Context, readable: ThemesReaders) {
        GlobalScope.launch(Dispatchers.IO) {
            val themes = getInstalledThemesInBackground(context)
            // Posts the callback on the main dispatcher as a child of the IO coroutine.
            launch(Dispatchers.Main) {
                readable.onThemes(themes)
            }
        }
    }

    internal suspend fun getInstalledThemesInBackground(context: Context): List<DyThemeEntity> {
        val themes = ArrayList<DyThemeEntity>()
        // The list is built locally and swapped in under lock, so isInstalled, getTime and
        // getPackages never observe a partly built list.
        val infos = ArrayList<PackInfo>()
        val pm = context.packageManager
        // Any exception here, such as a package removed between the query and getPackageInfo,
        // silently ends this phase and keeps the entries already added.
        try {
            val intent = Intent("com.welrovan.smart.android.intent.action.APPLY_THEME")
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            val resolves =
                pm.queryIntentActivities(intent, PackageManager.GET_SIGNATURES)
            if (resolves.isNotEmpty()) {
                for (resolveInfo in resolves) {
                    // Skips the excluded package literal and the calling app itself.
                    if (resolveInfo.activityInfo.packageName != "com.welrovan.smart.android" && resolveInfo.activityInfo.packageName != context.packageName) {
                        infos.add(
                            PackInfo(
                                resolveInfo.activityInfo.packageName,
                                pm.getPackageInfo(resolveInfo.activityInfo.packageName, 0).lastUpdateTime
                            )
                        )
                    }
                }
            }
        } catch (ignore: Exception) {
        }
        try {
            val dao = DyThemesDatabase.getDatabase(context).dyThemesDao()
            val themeEntities = dao.getAllPlayThemes()
            for (theme in themeEntities) {
                // A database theme is returned whenever its package is installed, even if the
                // intent query already listed it; the check below only avoids a duplicate
                // PackInfo.
                if (context.isInstalled(theme.packageName)) themes.add(theme)
                var isAdded = false
                for (pack in infos) {
                    if (pack.pack == theme.packageName) {
                        isAdded = true
                        break
                    }
                }
                if (isAdded) {
                    continue
                }
                if (context.isInstalled(theme.packageName)) {
                    infos.add(
                        PackInfo(
                            theme.packageName,
                            pm.getPackageInfo(theme.packageName, 0).lastUpdateTime
                        )
                    )
                }
            }
        } catch (e: Exception) {
        }

        // Replaces the cache wholesale, so uninstalled packages drop out, and if both phases
        // failed the cache becomes empty.
        synchronized(lock) {
            packInfos.clear()
            packInfos.addAll(infos)
        }
        // The installed store themes, for the wallpaper picker; packInfos is refreshed as well.
        return themes
    }

    fun getRecommendTheme(context: Context, packs: List<String>, callback: ThemeReader) {
        GlobalScope.launch(Dispatchers.IO, block = ProUtilsGetRecommendThemeClosure(context, packs, callback))
    }

    fun getPromoThemes(context: Context, callback: ThemesReaders) {
        GlobalScope.launch(Dispatchers.IO, block = ProUtilsGetPromoThemesClosure(context, callback))
    }

    data class PackInfo(val pack: String, val time: Long)

    interface ThemeReader {
        fun onTheme(pojo: DyThemeEntity?)
    }

    interface ThemesReaders {
        fun onThemes(themes: List<DyThemeEntity>)
    }

    fun getMyTheme(c: Context): DyThemeEntity? {
        var obj: JSONObject
        try {
            val am = c.assets
            obj = JSONObject(readAssetFile(am))
        } catch (e: Exception) {
            e.printStackTrace()
            obj = JSONObject()
        }
        return try {
            // These fields override any keys of the same name from theme.json, and when the asset
            // is missing the object holds only these.
            obj.put("_id", 0)
            obj.put("version", ThemeUtils.get().getVersionCode(c, c.packageName))
            obj.put("name", "Default Theme")
            obj.put("time", System.currentTimeMillis())
            obj.put("packageName", c.packageName)
            obj.put("downloads", 0)
            obj.put("downloadUrl", "https://play.google.com/store/apps/details?id=" + c.packageName)
            obj.put("tags", JSONArray())
            obj.toPlayTheme()
        } catch (e: Exception) {
            null
        }
    }

    fun getExternalCMMTheme(c: Context, pname: String, time: Long?): DyThemeEntity? {
        var obj: JSONObject
        try {
            val pm = c.packageManager
            val resources: Resources = pm.getResourcesForApplication(pname)
            val am = resources.assets
            obj = JSONObject(readAssetFile(am))
            // A theme whose minSdk is above the running SDK level gives null before any fields are
            // added.
            if (obj.has("minSdk") && obj.getInt("minSdk") > Build.VERSION.SDK_INT) {
                return null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                // If the asset is unreadable or not valid JSON, the object falls back to empty, so
                // the result carries only the fields added below.
                obj = JSONObject()
            } catch (ee: Exception) {
                ee.printStackTrace()
                return null
            }
        }
        return try {
            obj.put("version", ThemeUtils.get().getVersionCode(c, pname))
            obj.put("_id", -1)
            // time may be null, and org.json put with a null value removes the key instead of
            // storing it.
            obj.put("time", time)
            obj.put("packageName", pname)
            obj.put("downloads", 0)
            obj.put("downloadUrl", "https://play.google.com/store/apps/details?id=$pname")
            obj.put("tags", JSONArray())
            obj.toPlayTheme()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @Throws(IOException::class)
    fun readAssetFile(am: AssetManager): String {
        // Reads theme.json line by line and ends each line with a newline; an IOException from
        // open or readLine goes to the caller.
        val stream = am.open("theme.json")
        val builder = StringBuilder()
        val reader = BufferedReader(InputStreamReader(stream))
        var line: String?
        while (reader.readLine().also { line = it } != null) {
            builder.append(line).append('\n')
        }
        reader.close()
        return builder.toString()
    }

    fun isPackageCMMTheme(c: Context, pname: String?): Boolean {
        try {
            val pm = c.packageManager
            // Returns true only when theme.json exists and parses as a JSON object; a null pname,
            // a missing package, a missing asset or invalid JSON all end in false through the
            // catch.
            val resources = pm.getResourcesForApplication(pname!!)
            val am = resources.assets
            val assetString = readAssetFile(am)
            if (assetString != null) {
                JSONObject(assetString)
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

}

/*
 * Extension helpers for the dynamic theme module: they map server and store JSON into
 * DyThemeEntity and DyWallpaperEntity rows, parse and format ISO-8601 timestamps, build URLs and
 * IDs, query packages and connectivity, remove downloaded files and load images through Glide. The
 * JSON mappers rely on the timestamp helpers (toUpdateTime, toCreatedTime, parseTimeToMs) and the
 * JSONArray list converters, and toPlayTheme also draws on toBase62 and generateMockCounts. None
 * of the functions keeps state of its own; the URL and download helpers go through the
 * DyThemeRepository and DyWallpaperRepository singletons.
 */
package com.welrovan.smart.android.dytheme.utils

import android.Manifest
import com.welrovan.smart.android.config.ServerConfig
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.os.Environment
import android.util.Log
import android.widget.ImageView
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.regex.Pattern
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Formats epoch milliseconds as a UTC timestamp with millisecond precision, read field by field
 * from a UTC Calendar, so the device time zone never shifts the result; 1000L gives the zero
 * case's text with the seconds field set to 01.
 */
fun Long.convertMillisToISO8601(): String {
    if (this == 0L) return "1970-01-01T00:00:00.000Z"

    val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH)

    cal.timeInMillis = this

    return String.format(
        Locale.ENGLISH,
        "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ",
        cal.get(Calendar.YEAR),
        cal.get(Calendar.MONTH) + 1, // januarys == 0, so we need add +1
        cal.get(Calendar.DAY_OF_MONTH),
        cal.get(Calendar.HOUR_OF_DAY),
        cal.get(Calendar.MINUTE),
        cal.get(Calendar.SECOND),
        cal.get(Calendar.MILLISECOND)
    )
}

/**
 * Builds a 10-character ID whose tail is the base-62 form of this value minus a fixed offset and
 * whose head is random hex taken from a UUID.
 */
fun Long.toBase62(): String {
    val sb = StringBuilder()
    val base62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
    var t = this - 1520242169
    // Digits come out least significant first, so the builder is reversed below; t = 62 gives "01"
    // here and "10" after the reverse. When t is zero or negative no digits are produced and all
    // 10 characters come from the UUID.
    while (t > 0) {
        sb.append(base62[(t % 62).toInt()])
        t /= 62
    }
    val uid = UUID.randomUUID().toString().replace("-", "")
    val ts = sb.reverse().toString()
    // Pad with random characters up to a length of 10
    val u = uid.substring(0, 10 - ts.length)
    return u + ts
}

/**
 * Rotates letters through the 26 positions counted from 'a', with wraparound from the modulo, and
 * copies every other character unchanged; for lowercase input with shift 3, 'a' becomes 'd', and
 * with shift 1, 'z' becomes 'a'.
 */
fun String.byShift(shift: Int): String {
    val sb = StringBuilder()
    for (element in this) {
        val n = element.code
        if (Character.isLetter(n.toChar())) {
            val b: Int = 97
            val m = 26
            val t = n - b
            val r = (t + shift) % m + b
            sb.append(r.toChar())
        } else {
            sb.append(n.toChar())
        }
    }
    return sb.toString()
}


/**
 * Shortens a count for display by truncating integer division: 999 gives "999 +", 1500 gives
 * "1k+", 2500000 gives "2M+".
 */
fun Int.toFormatPlus(): String = when {
    this < 1000 -> "$this +"
    this < 1000000 -> "${this / 1000}k+"
    else -> "${this / 1000000}M+"
}


/**
 * Picks the most recent known timestamp: updatedAt when the key exists, otherwise createdAt,
 * otherwise 0.
 */
fun JSONObject.toTime(): Long {
    return when {
        this.has("updatedAt") -> {
            this.optString("updatedAt").parseTimeToMs()
        }
        this.has("createdAt") -> {
            this.optString("createdAt").parseTimeToMs()
        }
        else -> 0L
    }
}

/**
 * Reads only createdAt; a missing key yields 0, and an unparseable value yields whatever
 * parseTimeToMs falls back to.
 */
fun JSONObject.toCreatedTime(): Long {
    return when {
        this.has("createdAt") -> {
            this.optString("createdAt").parseTimeToMs()
        }
        else -> 0L
    }
}

/**
 * When updatedAt is absent this delegates to toTime, which then tries createdAt, so a record
 * holding only a creation time gets that as its update time.
 */
fun JSONObject.toUpdateTime(): Long {
    return when {
        this.has("updatedAt") -> {
            this.optString("updatedAt").parseTimeToMs()
        }
        else -> this.toTime()
    }
}

/**
 * Converts an ISO-8601 style string to epoch milliseconds by trying, in order, an explicit numeric
 * offset, regex-selected formats, every format blindly and finally java.time; 0 means nothing
 * matched or the input was empty.
 */
fun String.parseTimeToMs(): Long {
    if (this.isEmpty()) return 0L
    val formatWithMillis = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    val formatWithoutMillis = "yyyy-MM-dd'T'HH:mm:ss.SSS"

    // Define the regex patterns to match
    val regexWithMillis = "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z$"
    val regexWithoutMillis = "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d+$"
    val regextWithoutMs = "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}$"

    val dateFormatPatterns = listOf(
        formatWithMillis to regexWithMillis,
        formatWithoutMillis to regexWithoutMillis,
        "yyyy-MM-dd'T'HH:mm:ss" to regextWithoutMs,
    )

    val dateString = this
    // Handles text ending in an offset such as "+02:00": takeLast(6) yields that offset, and "GMT"
    // plus it is a zone ID TimeZone accepts.
    if (this.matches(Regex("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}[+-]\\d{2}:\\d{2}$"))) {
        // The clock time is read in the offset's own zone, so the instant stays the one the text
        // names
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("GMT" + this.takeLast(6))
        sdf.parse(this)?.time?.let { return it }
    }

    // First, try to parse based on the expected format
    for ((format, regex) in dateFormatPatterns) {
        // A format is parsed only after its regex matches, so a string with a trailing Z is never
        // handled by the Z-less patterns in this pass. Formats without a zone marker read the
        // clock time as UTC.
        if (Pattern.matches(regex, dateString)) {
            val sdf = SimpleDateFormat(format, Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            try {
                sdf.parse(dateString)?.time?.let { return it }
            } catch (e: Exception) {
                Log.d("DateParser:Regx", "Using -> $format", e)
            }
        }
    }

    // If the above fails, try parsing with all patterns
    for ((format, _) in dateFormatPatterns) {
        // This pass ignores the regexes; SimpleDateFormat.parse(String) accepts a matching prefix
        // and ignores trailing text, so the pattern with milliseconds and Z is tried first to take
        // the longest reading. Only ParseException is caught here, unlike the loop above.
        val sdf = SimpleDateFormat(format, Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        try {
            sdf.parse(dateString)?.time?.let { return it }
        } catch (e: ParseException) {
            Log.d("DateParser:Regx", "Using -> $format", e)
        }
    }

    // Instant.parse exists only from API 26, and it accepts standard instants the patterns above
    // do not cover.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
            return Date.from(Instant.parse(this)).time
        } catch (e: Exception) {
            Log.d("DateParser:Instant", "Using Instant", e)
        }
    }

    return 0
}

fun String.toValidBaseFileUrl(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) this else this.replace(Regex("https://([^:/]+)(:\\d+)"), "http://$1")

/**
 * Relative paths get the wallpaper repository's storage URL prefixed before both kinds of path go
 * through ServerConfig.url.
 */
fun String.toWallpaperUrl(): String {
    if (!this.startsWith("http")) {
        return ServerConfig.url(DyWallpaperRepository.getInstance().getStorageUrl() + this)
    }
    return ServerConfig.url(this)
}

/**
 * Keeps the RGB channels and replaces the alpha with opacity scaled to 0..255 and truncated, so
 * 0.5 gives alpha 127; the original alpha is discarded.
 */
fun Int.colorToAlpha(opacity: Float): Int {
    return Color.argb(
        (opacity * 255).toInt(),
        Color.red(this),
        Color.green(this),
        Color.blue(this)
    )
}

/**
 * Below API 25 only the first "https" is swapped for "http" and any port stays; from API 25 on the
 * URL is returned as is.
 */
fun String.toOptimalHttp(): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) this else if (this.isNotEmpty() && this.startsWith("https")) this.replaceFirst("https", "http") else this
}

/**
 * Same resolution as toWallpaperUrl, but relative paths are prefixed with the theme repository's
 * storage URL.
 */
fun String.toThemeUrl(): String {
    if (!this.startsWith("http")) {
        return ServerConfig.url(DyThemeRepository.getInstance().getStorageUrl() + this)
    }
    return ServerConfig.url(this)
}

fun Context.isInstalled(packageName: String): Boolean {
    // Any exception from the package manager, including a name that is not found, is treated as
    // not installed.
    return try {
        val pn = packageManager.getPackageInfo(packageName, 0)
        pn != null
    } catch (e: Exception) {
        false
    }
}

/**
 * Builds a fresh entity on every call: the UUID is random and both timestamps are the current
 * time, so two results never share a uuid. It carries id 0 and this app's own package name, unlike
 * getSystemTheme.
 */
fun Context.getSystemDefaultTheme(): DyThemeEntity {
    val default = DyThemeEntity(
        id = 0,
        serverId = 0,
        uuid = UUID.randomUUID().toString(),
        version = 1,
        packageName = packageName,
        name = getString(com.welrovan.smart.android.core.R.string.theme_name),
        creator = "",
        thumb = "file:///android_asset/default_cover1.webp",
        status = 1,
        icon = "",
        promo = "",
        filePath = "",
        rating = 4.8f,
        themeType = ThemeType.PlayStore,
        createdAt = System.currentTimeMillis(),
        updatedAt = System.currentTimeMillis(),
        ratio = 2.08f,
        synced = 0
    )
    return default
}

/**
 * Counterpart of getSystemDefaultTheme that uses id -1, the fixed package name "system_theme" and
 * a different cover asset, so callers can tell the two apart.
 */
fun Context.getSystemTheme(): DyThemeEntity {
    val default = DyThemeEntity(
        id = -1,
        serverId = 0,
        uuid = UUID.randomUUID().toString(),
        version = 1,
        name = this.resources.getString(com.welrovan.smart.android.core.R.string.theme_noname),
        packageName = "system_theme",
        creator = "",
        thumb = "file:///android_asset/system_default_cover_1.webp",
        status = 1,
        icon = "",
        promo = "",
        filePath = "",
        rating = 4.8f,
        themeType = ThemeType.PlayStore,
        createdAt = System.currentTimeMillis(),
        updatedAt = System.currentTimeMillis(),
        ratio = 2.08f,
        synced = 0
    )
    return default
}

/**
 * Returns random (views, likes) scaled from this count; the upper bound of nextInt is exclusive,
 * hence the +1. For 100, views fall in 500..1000 and likes in 50..200; for 0 both are 0.
 */
fun Int.generateMockCounts(): Pair<Int, Int> {
    val views = Random.nextInt(this * 5, this * 10 + 1)
    val likes = Random.nextInt((this * 0.5).toInt(), this * 2 + 1)
    return Pair(views, likes)
}

/**
 * Maps a store catalogue item to a PlayStore-type entity. The uuid is derived from "time" through
 * toBase62, creation falls back to "time", and the PRO and TOP flags come from the item's own tag
 * strings while the stored tags use the given IDs.
 */
fun JSONObject.toPlayTheme(
    source: SourceEntity? = null,
    tagsIds: List<Int> = emptyList(),
    categoriesIds: List<Int> = emptyList(),
    colorsIds: List<Int> = emptyList()
): DyThemeEntity {
    val localities: List<String> = listOf("all")
    val tags = this.optJSONArray("tags")?.toList() ?: emptyList()
    val time = this.optLong("time")
    // Checks key presence explicitly, since optLong would return 0 for a missing "created" instead
    // of falling back to time.
    val created = if (this.has("created")) this.optLong("created") else time
    val downloads = this.optInt("downloads")
    // Fallback counts used when the item has no own likes or views
    val (views, likes) = downloads.generateMockCounts()

    // Likes and views are the generated counts only when optInt cannot read the key; an explicit
    // value from the item always wins. A source marked deleted makes the theme inactive (status
    // 0).
    val entity = DyThemeEntity(
        uuid = time.toBase62(),
        name = this.optString("name"),
        packageName = this.optString("packageName"),
        version = this.optInt("version", 1),
        serverId = 0,
        creator = source?.dev ?: "",
        downloads = downloads,
        rating = this.optDouble("rating").toFloat(),
        promo = this.optString("promo"),
        icon = this.optString("icon"),
        thumb = this.optString("urlThumb"),
        filePath = this.optString("urlDownload"),
        likes = this.optInt("likes", likes),
        views = this.optInt("views", views),
        status = if (source?.deleted == true) 0 else 1,
        isPro = if (tags.contains("PRO")) 1 else 0,
        isTop = if (tags.contains("TOP")) 1 else 0,
        screens = this.optJSONArray("screens")?.toList() ?: emptyList(),
        locality = localities,
        tags = tagsIds,
        colors = colorsIds,
        categories = categoriesIds,
        sourceId = source?.id ?: 0,
        updatedAt = 0, // the store catalogue's sync mark (initLatestTime) is not moved by Play themes
        createdAt = created,
        synced = 0,
        themeType = ThemeType.PlayStore,
        ratio = this.optDouble("ratio", 1.639).toFloat(),
        minSdk = this.optInt("minSdk", 17)
    )
    return entity
}

/**
 * Maps a server theme record to a DyTheme entity, with synced supplied by the caller. Times come
 * from toUpdateTime and toCreatedTime, and list fields keep only non-empty strings or non-zero
 * IDs.
 */
fun JSONObject.toDyTheme(synced: Int): DyThemeEntity {
    val localities = ArrayList<String>()
    val localitiesArray = this.optJSONArray("localities")
    // A "localities" array takes precedence over the single "locality" string; when neither key
    // exists the list holds one empty string, because optString returns "" for a missing key.
    if (localitiesArray != null) {
        localities.addAll(localitiesArray.toList())
    } else {
        val locality = this.optString("locality")
        localities.add(locality)
    }
    val item = DyThemeEntity(
        uuid = this.optString("uuid"),
        name = this.optString("name"),
        version = this.optInt("version", 1),
        packageName = this.optString("packageName"),
        serverId = this.optInt("id"),
        creator = this.optString("creator"),
        likes = this.optInt("likes"),
        downloads = this.optInt("downloads"),
        views = this.optInt("views"),
        rating = this.optDouble("rating").toFloat(),
        promo = this.optString("promo"),
        icon = this.optString("icon"),
        thumb = this.optString("thumbnailPath"),
        filePath = this.optString("filePath"),
        status = if (this.optBoolean("status")) 1 else 0,
        updatedAt = this.toUpdateTime(),
        createdAt = this.toCreatedTime(),
        tags = this.optJSONArray("tags")?.toIntList() ?: emptyList(),
        categories = this.optJSONArray("categories")?.toIntList() ?: emptyList(),
        colors = this.optJSONArray("colors")?.toIntList() ?: emptyList(),
        screens = this.optJSONArray("screenshotPaths")?.toList() ?: emptyList(),
        isPro = if (this.optBoolean("isPro")) 1 else 0,
        isTop = if (this.optBoolean("isTopItem")) 1 else 0,
        locality = localities,
        ratio = 2.08f,
        synced = synced,
        themeType = ThemeType.DyTheme
    )
    return item
}

/**
 * Wallpaper counterpart of toDyTheme using the same keys and locality rule, without the theme-only
 * fields such as packageName, rating, icon, promo, screens and ratio.
 */
fun JSONObject.toDyWallpaper(synced: Int): DyWallpaperEntity {
    val localities = ArrayList<String>()
    val localitiesArray = this.optJSONArray("localities")
    if (localitiesArray != null) {
        localities.addAll(localitiesArray.toList())
    } else {
        val locality = this.optString("locality")
        localities.add(locality)
    }

    val item = DyWallpaperEntity(
        uuid = this.optString("uuid"),
        name = this.optString("name"),
        version = this.optInt("version", 1),
        serverId = this.optInt("id"),
        creator = this.optString("creator"),
        likes = this.optInt("likes"),
        downloads = this.optInt("downloads"),
        views = this.optInt("views"),
        thumb = this.optString("thumbnailPath"),
        filePath = this.optString("filePath"),
        status = if (this.optBoolean("status")) 1 else 0,
        updatedAt = this.toUpdateTime(),
        createdAt = this.toCreatedTime(),
        tags = this.optJSONArray("tags")?.toIntList() ?: emptyList(),
        categories = this.optJSONArray("categories")?.toIntList() ?: emptyList(),
        colors = this.optJSONArray("colors")?.toIntList() ?: emptyList(),
        isPro = if (this.optBoolean("isPro")) 1 else 0,
        isTop = if (this.optBoolean("isTopItem")) 1 else 0,
        locality = localities,
        synced = synced
    )
    return item
}


/**
 * Any lookup failure, such as the package not being installed, returns 1 rather than an error.
 */
fun Context.getPackageVersion(pname: String): Int {
    try {
        return packageManager.getPackageInfo(pname, PackageManager.GET_META_DATA).versionCode
    } catch (e: Exception) {
        return 1
    }
}

/**
 * Returns null when the package cannot be found or the lookup throws.
 */
fun Context.getPackageVersionName(pname: String): String? {
    try {
        return packageManager.getPackageInfo(pname, PackageManager.GET_META_DATA).versionName
    } catch (e: Exception) {
        return null
    }
}

/**
 * Entries that convert to an empty string are skipped, so the result can be shorter than the
 * array.
 */
fun JSONArray.toList(): List<String> = if (this.length() > 0) {
    val list = ArrayList<String>()
    for (i in 0 until this.length()) {
        val text = this.optString(i)
        if (text.isNotEmpty()) list.add(text)
    }
    list.toList()
} else {
    emptyList()
}

/**
 * Only an entry equal to "NEW" exactly is dropped, because the comparison happens before
 * uppercasing; every other non-empty entry is uppercased.
 */
fun JSONArray.toListUpper(): List<String> = if (this.length() > 0) {
    val list = ArrayList<String>()
    for (i in 0 until this.length()) {
        val text = this.optString(i)
        if (text.isNotEmpty() && text != "NEW") list.add(text.uppercase())
    }
    list.toList()
} else {
    emptyList()
}

/**
 * optInt coerces numeric strings and yields 0 for anything unreadable, and zeros are then dropped:
 * [3, 0, "x", "7"] gives [3, 7].
 */
fun JSONArray.toIntList(): List<Int> {
    if (this.length() > 0) {
        val list = ArrayList<Int>()
        for (i in 0 until this.length()) {
            val number = this.optInt(i)
            if (number != 0) {
                list.add(number)
            }
        }
        return list.toList()
    }
    return emptyList()
}

/**
 * [getAppDir] Get existed folder or create one
 */
fun Context.getAppDir(name: String): File? {
    // Only on API 23 without read permission does this return the app-specific external directory,
    // which may be null; otherwise the folder under obbDir is created. The result of mkdirs is not
    // checked, so the File can point to a directory that does not exist.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return getExternalFilesDir(name)
        }
        return File(obbDir, name).apply { mkdirs() }
    } else {
        // Before API 21 the folder is placed in a hidden directory at the root of shared external
        // storage.
        val path = File(Environment.getExternalStorageDirectory(), ".cmm_launcher")
        val path2 = File(path, name)
        if (!path2.exists()) {
            path2.mkdirs()
        }
        return path2
    }
}

fun Context.isNetworkAvailable(): Boolean {
    try {
        val connectivityMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        // From API 23 only the active network counts, and a transport of cellular, Wi-Fi or
        // Ethernet is enough; internet validation is not checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNw = connectivityMgr.getNetworkCapabilities(connectivityMgr.activeNetwork) ?: return false
            return (activeNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || activeNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || activeNw.hasTransport(
                NetworkCapabilities.TRANSPORT_ETHERNET
            ))
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and 22 any connected network returns true; if none is connected, control
            // falls through to the final false.
            val nws = connectivityMgr.allNetworks
            for (nw in nws) {
                if (nw == null) continue
                val info = connectivityMgr.getNetworkInfo(nw)
                if (info != null && info.isConnected) return true
            }
        } else {
            // Oldest path: any connected network info wins, then the active network is checked as
            // a last resort.
            val allInfo = connectivityMgr.allNetworkInfo
            for (info in allInfo) {
                if (info.state == NetworkInfo.State.CONNECTED) return true
            }
            val activeNw = connectivityMgr.activeNetworkInfo
            return activeNw != null && activeNw.isConnected
        }
    } catch (_: Exception) {
    }
    return false
}


fun DyThemeEntity.deleteDownload(context: Context) {
    // The theme download is removed only when the repository's path is an existing directory; a
    // plain file at that path is left in place.
    val downloadFile = DyThemeRepository.getInstance().getDownloadFile(context, this)
    if (downloadFile.exists() && downloadFile.isDirectory) {
        downloadFile.deleteRecursively()
    }
}

fun DyWallpaperEntity.deleteDownload(context: Context) {
    // The wallpaper's download path is a file, and its whole parent directory is deleted, so
    // everything else stored in that folder goes with it.
    val downloadFile = DyWallpaperRepository.getInstance().getDownloadFile(context, this)
    if (downloadFile.exists()) {
        if (downloadFile.parentFile != null) {
            if (downloadFile.parentFile.exists() && downloadFile.parentFile.isDirectory) {
                downloadFile.parentFile.deleteRecursively()
            }
        }
    }
}

/**
 * The default preScaleType is evaluated before the body runs, so it holds the view's scale type
 * from before FIT_XY is set. FIT_XY stretches the placeholder or error drawable, and a successful
 * load restores the earlier scale type.
 */
fun <T> RequestBuilder<T>.loadScaleInto(
    imageView: ImageView,
    preScaleType: ImageView.ScaleType = imageView.scaleType
) {
    imageView.scaleType = ImageView.ScaleType.FIT_XY
    val internalListener = object : RequestListener<T> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>, isFirstResource: Boolean) = false

        // Returning false lets Glide go on to set the resource on the view; the scale type is
        // switched just before that happens.
        override fun onResourceReady(resource: T & Any, model: Any, target: Target<T>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            imageView.scaleType = preScaleType
            return false
        }
    }
    // The placeholder and error drawable follow the current dark or light theme state, read once
    // when the request is built.
    val loader = if (ThemeUtils.isDark) R.drawable.placeholder_dark else R.drawable.placeholder_light
    placeholder(loader).error(loader).listener(internalListener).into(imageView)
}

/**
 * Same flow as loadScaleInto, except that a successful image is always shown with CENTER_CROP;
 * after a failure the error drawable stays stretched with FIT_XY.
 */
fun <T> RequestBuilder<T>.loadScaleCropInto(
    imageView: ImageView
) {
    imageView.scaleType = ImageView.ScaleType.FIT_XY
    val internalListener = object : RequestListener<T> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>, isFirstResource: Boolean) = false

        override fun onResourceReady(resource: T & Any, model: Any, target: Target<T>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            return false
        }
    }
    val loader = if (ThemeUtils.isDark) R.drawable.placeholder_dark else R.drawable.placeholder_light
    placeholder(loader).error(loader).listener(internalListener).into(imageView)
}

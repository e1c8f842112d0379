/*
 * Collects the device details a news request needs: browser brands and major versions, an
 * advertising or fallback user id, consent fields read from shared preferences, and the current
 * network type. Each builder reads platform state when called and keeps no cache. State shared
 * between calls lives in two SharedPreferences files and the process-wide `generated` flag.
 * `getUserId` must be called from a coroutine, and it switches to the IO dispatcher itself.
 */
package com.welrovan.smart.android.news.tbl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.preference.PreferenceManager

import androidx.core.content.edit
import androidx.core.net.toUri

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.welrovan.smart.android.common.Crash
import com.welrovan.smart.android.news.tbl.model.Browser
import com.welrovan.smart.android.news.tbl.model.Platform
import com.welrovan.smart.android.news.tbl.model.Sua

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object TblRequestHelper {

    // ---------------------- SharedPreferences ----------------------
    private const val PREFS_NAME = "ua_ch_prefs"
    private const val KEY_UA_JSON = "user_agent_data_json"

    /**
     * Overwrites any earlier JSON. The write is queued through the core-ktx `edit` extension
     * rather than committed synchronously.
     */
    fun saveUaJson(context: Context, json: String) {
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        sp.edit { putString(KEY_UA_JSON, json) }
    }

    /**
     * Returns null when nothing has been saved under the key yet.
     */
    private fun loadUaJson(context: Context): String? {
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return sp.getString(KEY_UA_JSON, null)
    }

    // ---------------------- Version helper ----------------------
    private fun getVersionInfo(context: Context, pname: String): String? {
        // Yields the major version of an installed package, for example "120" for
        // "120.0.6099.144". It yields null when the package is absent, because the lookup
        // exception is caught, or when the package has no versionName.
        return try {
            val info = context.packageManager.getPackageInfo(pname, PackageManager.GET_META_DATA)
            info.versionName?.let { majorVersion(it) }
        } catch (e: Exception) {
            null
        }
    }

    // ---------------------- Dynamic SUA ----------------------
    data class Brand(val brand: String, val version: String)
    /**
     * Asks the package manager which activity would open a plain http link by default, then
     * reports its label and major version. Any missing piece, or any exception, gives null instead
     * of a partial Browser.
     */
    private fun getBrowserInfo(context: Context): Browser? {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, "http://example.com".toUri())
            val resolveInfo = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            val packageName = resolveInfo?.activityInfo?.packageName
            val browserName = resolveInfo?.loadLabel(context.packageManager)?.toString()
            if (packageName != null && browserName != null) {
                val info = context.packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
                val versionName = info.versionName
                if (versionName != null) {
                    val version = majorVersion(versionName)
                    if (version != null) {
                        Browser(browserName, listOf(version))
                    } else null
                } else null
            } else null
        } catch (e: Exception) {
            null
        }
    }
    /**
     * Keeps everything before the first dot, so "4.2.1" gives "4", and a name with no dot is
     * returned whole.
     */
    private fun majorVersion(versionName: String): String? {
        return versionName.split(".").firstOrNull()
    }
    /**
     * Chrome is listed before WebView, and both appear when both are installed. The
     * default-browser lookup runs only when neither is found. If that lookup also fails, the Sua
     * carries an empty browser list.
     */
    fun buildSuaDynamically(context: Context): Sua {
        // Detect installed Chrome / WebView versions
        val chromeVer = getVersionInfo(context, "com.android.chrome")
        val webviewVer = getVersionInfo(context, "com.google.android.webview")
        var list: List<Browser> = listOfNotNull(
            chromeVer?.let { Browser("Google Chrome", listOf(it)) },
            webviewVer?.let { Browser("Chromium", listOf(it)) }
        )
        // Fall back to the default browser when neither is installed
        if(list.isEmpty()){
            val browsInfo = getBrowserInfo(context)
            if (browsInfo != null) {
                list = listOfNotNull(browsInfo)
            }
        }

        // Return SUA dynamically
        return Sua(
            browsers = list,
            platform = Platform("Android"),
            mobile = 1
        )
    }

    // ---------------------- User ID ----------------------
    suspend fun getUserId(context: Activity): String = withContext(Dispatchers.IO) {
        // The advertising id lookup blocks and must not run on the main thread, hence the IO
        // context. Its exceptions are not caught here and reach the caller. When the returned id
        // is null, the value from Crash.getUserid is used instead.
        val adInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(context)
        return@withContext adInfo.id ?: Crash.getUserid(context)
    }

    // ---------------------- Consent ----------------------
    fun buildConsentField(context: Context): Map<String, Any> {
        // When the stored GDPR flag is true, the map holds `gdprApplies` and the IAB TC string
        // from the default preferences, with an empty string if that is absent. Otherwise it holds
        // only `exists`, taken from storage or defaulting to "TRUE_CONSENT". The flag is false
        // when never stored.
        val ump = context.getSharedPreferences(UMP_PREFS_NAME, Context.MODE_PRIVATE)
        val consent = HashMap<String, Any>()

        if (ump.getBoolean("gdprApplies", false)) {
            consent["gdprApplies"] = true
            val tcString = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
                .getString("IABTCF_TCString", null)
            consent["tcString"] = tcString ?: ""
        } else {
            val value = ump.getString("KEY_EXISTS", null)
            consent["exists"] = value ?: "TRUE_CONSENT"
        }
        return consent
    }

    fun getCurrentNetworkType(context: Context): String {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // On API 23 and up, the capability checks run in order. A network reporting both Wi-Fi and
        // cellular transport is therefore reported as "wifi".
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // These elvis returns leave the whole function with "unknown" when there is no active
            // network or no capabilities.
            val activeNetwork = connectivityManager.activeNetwork ?: return "unknown"
            val capabilities =
                connectivityManager.getNetworkCapabilities(activeNetwork) ?: return "unknown"
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "unknown"
            }
        } else {
            // Older devices use the NetworkInfo API, where a present but disconnected network also
            // counts as "unknown".
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo == null || !networkInfo.isConnected) {
                "unknown"
            } else {
                when (networkInfo.type) {
                    ConnectivityManager.TYPE_WIFI -> "wifi"
                    ConnectivityManager.TYPE_MOBILE -> "mobile"
                    ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                    else -> "unknown"
                }
            }
        }
    }

    // ---------------------- Constants ----------------------
    const val KEY_EXISTS = "consent_exists"
    /**
     * Lives on the singleton, so one value is shared across the whole process until it ends.
     */
    var generated: Boolean = false;
    const val KEY_GDPR_APPLIES = "gdpr_applies"
    /**
     * The preferences file that buildConsentField reads its consent flags from.
     */
    const val UMP_PREFS_NAME = "consent_info"
}

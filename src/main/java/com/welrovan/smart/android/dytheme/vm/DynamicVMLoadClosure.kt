/*
 * Reads an incoming deep-link Uri and, if its authority contains the expected host, pulls out
 * theme referral data and passes it to DynamicThemesActivity.handleReferrer. All query parameters
 * are first copied into a map. If a referrer parameter is present, its own ampersand-separated
 * key=value pairs are parsed for utm fields. Otherwise the short keys th, wl or ic choose the item
 * type. Every path calls onDone, and handleReferrer runs only after it.
 */
package com.welrovan.smart.android.dytheme.vm

import android.net.Uri
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.welrovan.smart.android.dytheme.DynamicThemesActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Implements a suspend function type, so an instance can be passed wherever a suspend
 * CoroutineScope block is expected; the scope argument is never read.
 */
internal class DynamicVMLoadClosure(
    private val uri: Uri,
    private val onDone: suspend () -> Unit,
    private val activity: FragmentActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        Log.e("authority", "${uri.authority}")
        val authority = uri.authority
        // The safe call with == true treats a missing authority as a non-match, which sends it to
        // the final else branch.
        if (authority?.contains("deeplink.example") == true) {
            val queryParams = LinkedHashMap<String, String?>()
            val names: Set<String>? = uri.queryParameterNames
            if (names != null) {
                for (i in names) {
                    queryParams[i] = uri.getQueryParameter(i)
                }
            }
            // A referrer parameter selects the utm-style link, whose id must equal the exact
            // package string checked below before anything is parsed.
            if (queryParams.containsKey("referrer")) {
                val id = queryParams["id"] ?: ""
                Log.d("TAG", "ID=>$id")
                if (id != "com.welrovan.smart.android") {
                    Log.e("TAG", "Not a valid package")
                    onDone()
                    return
                }
                val utm = queryParams["referrer"]

                if (utm.isNullOrEmpty()) {
                    Log.e("TAG", "Not a valid referrer")
                    onDone()
                } else {

                    // The referrer value holds its own query string, so
                    // "utm_term=theme&utm_content=42" gives the map {utm_term=theme,
                    // utm_content=42}.
                    val utms = utm.split("&")
                    val map = LinkedHashMap<String, String>()
                    for (s in utms) {
                        val p = s.split("=")

                        // skip parts without a key=value pair
                        if (p.size >= 2) {
                            map[p[0]] = p[1]
                        }

                    }
                    Log.d("utms", utms.toString())
                    Log.d("Map", map.toString())

                    val utmSource = map["utm_source"]
                    val utmMedium = map["utm_medium"] ?: ""
                    val campaign = map["utm_campaign"] ?: ""
                    val utmContent = map["utm_content"]
                    val utmTerm = map["utm_term"]
                    // Term and content are required because they become the first two
                    // handleReferrer arguments, while medium and campaign fall back to empty
                    // strings.
                    if (utmTerm.isNullOrEmpty() || utmContent.isNullOrEmpty()) {
                        Log.d("TAG", "Not a valid id or type found")
                        onDone()
                    } else {

                        onDone()
                        DynamicThemesActivity.handleReferrer(
                            activity,
                            utmTerm, utmContent, campaign, utmMedium
                        )
                    }

                }
            } else {

                Log.d("TAG", "MAP=>$queryParams")
                var campaign = ""
                var id = ""
                var type = ""
                // The first matching key wins, so a link carrying both th and wl is treated as a
                // theme.
                when {
                    queryParams.containsKey("th") -> {

                        type = "theme"
                        id = queryParams["th"] ?: ""

                    }
                    queryParams.containsKey("wl") -> {

                        type = "wallpaper"
                        id = queryParams["wl"] ?: ""

                    }
                    queryParams.containsKey("ic") -> {

                        type = "icon"
                        id = queryParams["ic"] ?: ""
                    }

                }
                campaign = queryParams["src"] ?: ""

                onDone()
                // If none of th, wl or ic is present, id stays empty and only onDone runs.
                if (id.isNotEmpty()) {
                    DynamicThemesActivity.handleReferrer(activity, type, id, "open", campaign)
                }
            }

        } else {
            onDone()
            return
        }
    }
}

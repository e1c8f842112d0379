package com.welrovan.smart.android.news.trends

import android.content.Context
import org.json.JSONObject

val Context.countryCode: String?
    get() {
        // An empty cached value counts as unset, so preferences are read again.
        if (TrendsApiFactory.countryCode?.isNotEmpty() == true) {
            return TrendsApiFactory.countryCode
        }
        TrendsApiFactory.countryCode =
            this.getSharedPreferences("GameZop", Context.MODE_PRIVATE).getString("countryCode", null)
        // Stays null when preferences hold no "countryCode".
        return TrendsApiFactory.countryCode
    }

internal fun JSONObject.getName(): String? {
    // Starts as "", so a missing "names" object also yields "".
    var name : String? = ""
    optJSONObject("names")?.let { jsonObj ->
        name = try {
            // Language priority is en, de, fr, es; the first key present wins, even if its value
            // is empty.
            when {
                jsonObj.has("en") -> jsonObj.optString("en", "")
                jsonObj.has("de") -> jsonObj.optString("de", "")
                jsonObj.has("fr") -> jsonObj.optString("fr", "")
                jsonObj.has("es") -> jsonObj.optString("es", "")
                else -> ""
            }
        } catch (e: Exception) {
            ""
        }
    }
    return name
}

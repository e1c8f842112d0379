/*
 * Turns a geo-IP JSON answer into a flat location record. fromJson reads top-level latitude,
 * longitude, country, city and region keys, the same shape TrendsApiFactory stores in preferences,
 * while fromJsonIP reads nested objects. Both catch any parse error, print it and return null.
 */
package com.welrovan.smart.android.news.trends

import org.json.JSONObject

data class UserLocInfo(
    val lat: Float,
    val lon: Float,
    val countryCode: String,
    val city: String,
    val region: String
) {
    companion object {
        fun fromJson(jsonStr: String) : UserLocInfo? {
             val obj = try {
                JSONObject(jsonStr).run {
                    // Missing coordinates default to 0.0, narrowed to Float.
                    val lat = optDouble("latitude", 0.0).run { this.toFloat() }
                    val lon = optDouble("longitude", 0.0).run { this.toFloat() }
                    // A missing country gives an empty code, which getUserLocalInfo treats as no
                    // answer.
                    val country = optString("country", "")
                    val city = optString("city") ?: ""
                    val region = optString("region") ?: ""
                    UserLocInfo(lat, lon, country, city, region)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                 null
            }
            return obj
        }

        fun fromJsonIP(jsonStr: String): UserLocInfo? {
            return try {
                JSONObject(jsonStr).run {
                    val latlng = optJSONObject("location")?.let {
                        val lat = it.optDouble("latitude", 0.0).run { this.toFloat() }
                        val lon = it.optDouble("longitude", 0.0).run { this.toFloat() }
                        Pair(lat, lon)
                    } ?: Pair(0.0f,0.0f)
                    // getName takes the en name, else de, fr, then es, else empty.
                    val city = optJSONObject("city")?.getName() ?: ""
                    val region = optJSONArray("subdivisions")?.let {
                        if (it.length() > 0) {
                            // Only the first subdivision names the region.
                            it.getJSONObject(0)?.getName() ?: ""
                        } else ""
                    } ?: ""
                    // Unlike the optional fields, a missing country object throws here, so the
                    // whole result becomes null.
                    val country= getJSONObject("country").optString("iso_code", "")
                    UserLocInfo(latlng.first, latlng.second,  country, city, region)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}

/*
 * Sends the app's theme, wallpaper, user and report requests over HttpURLConnection and wraps each
 * outcome in a NetworkResponse. Each endpoint method turns its arguments into a path relative to
 * BASE_ENDPOINT. Most then pass a parameter map to execute, which form-encodes it into the query
 * string or the request body. The master-list calls instead pass a ready RequestBody to postJSON.
 * Both helpers run on Dispatchers.IO, return Success for 2xx, Error for other statuses and
 * Exception for anything thrown, and share only the immutable header value.
 */
package com.welrovan.smart.android.dytheme.api

import com.welrovan.smart.android.config.ServerConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody

import okio.Buffer

/**
 * The header value identifies the user on requests: execute sends it only when it is non-empty,
 * while postJSON always sends it.
 */
class LegacyNetworkApi(val header: String) : INetworkService {

    private val BASE_URL = "https://api-host.example"
    /**
     * BASE_ENDPOINT ends with a slash, so relative paths must not start with one; for example
     * "themes/filter" becomes BASE_URL + "/javaapi/cmm/v1/themes/filter".
     */
    val BASE_ENDPOINT = BASE_URL + "/javaapi/cmm/v1/"

    /**
     * Because this is a GET, the version and token travel in the query string, not in a body.
     */
    override suspend fun updateUser(version: Int, tokenBase64: String): NetworkResponse<out ResponseBody> {
        return execute(
            "muser/update", "GET",
            mapOf("app_version" to version.toString(), "token" to tokenBase64)
        )
    }

    override suspend fun updateUserInfo(
        version: Int,
        tokenBase64: String,
        l1Base64: String,
        l2Base64: String,
        l3Base64: String,
        l4Base64: String,
        l5Base64: String
    ): NetworkResponse<out ResponseBody> {
        // The same path as updateUser but as POST, so the values go in a form-encoded body;
        // l5Base64 is sent under the key "region", not "l5".
        return execute(
            "muser/update", "POST",
            mapOf(
                "app_version" to version.toString(),
                "token" to tokenBase64,
                "l1" to l1Base64,
                "l2" to l2Base64,
                "l3" to l3Base64,
                "l4" to l4Base64,
                "region" to l5Base64
            )
        )
    }

    override suspend fun report(
        idBase64: String,
        typeBase64: String,
        titleBase64: String,
        additionalBase64: String
    ): NetworkResponse<out ResponseBody> {
        // The values are sent as a form-encoded POST body under the server's field names, which
        // differ from the parameter names.
        return execute(
            "muser/report", "POST",
            mapOf(
                "itemId" to idBase64,
                "itemType" to typeBase64,
                "reason" to titleBase64,
                "additionalnotes" to additionalBase64
            )
        )
    }

    override suspend fun getTrending(type: String): NetworkResponse<out ResponseBody> {
        return execute("analytics/trending", "GET", mapOf("type" to type))
    }

    override suspend fun getTopItems(l3: String, l5: String): NetworkResponse<out ResponseBody> {
        // This call is a POST, so l3 and l5 go in the form body rather than the query string.
        return execute("topitems/featured", "POST", mapOf("l3" to l3, "l5" to l5))
    }

    override suspend fun getThemesMasterUpdated(requestBody: RequestBody): NetworkResponse<out ResponseBody> {
        // The caller builds the whole JSON body; postJSON only copies its bytes and sets a JSON
        // content type.
        return postJSON("themes/master", requestBody)
    }

    override suspend fun getWallpaperMasterUpdated(requestBody: RequestBody): NetworkResponse<out ResponseBody> {
        return postJSON("wallpapers/master", requestBody)
    }

    override suspend fun getRecentThemes(page: Int, lastThemeUpdate: String): NetworkResponse<out ResponseBody> {
        // Page is an Int, and execute converts it with toString, so page 3 is sent as "page=3"
        // next to the URL-encoded timestamp.
        return execute("themes/since", "GET", mapOf(
            "lastThemeUpdate" to lastThemeUpdate,
            "page" to page
        ))
    }

    override suspend fun getThemesByCategoryId(categoryId: Int, page: Int): NetworkResponse<out ResponseBody> {
        return execute("themes/category/$categoryId", "GET", mapOf("page" to page))
    }

    override suspend fun getLatestThemes(page: Int): NetworkResponse<out ResponseBody> {
        return execute("themes/filter", "GET", mapOf("page" to page))
    }

    override suspend fun getThemesByTagId(tagId: Int, page: Int): NetworkResponse<out ResponseBody> {
        return execute("themes/tag/$tagId", "GET", mapOf("page" to page))
    }

    override suspend fun getThemesByCreator(creator: String, page: Int): NetworkResponse<out ResponseBody> {
        // The creator name is encoded as a path segment, so spaces become %20 and a "/" becomes
        // %2F instead of adding a path level.
        return execute("themes/creator/${encodePathSegment(creator)}", "GET", mapOf("page" to page))
    }

    override suspend fun getThemesByColorId(colorId: Int, page: Int): NetworkResponse<out ResponseBody> {
        return execute("themes/color/$colorId", "GET", mapOf("page" to page))
    }

    override suspend fun getThemesByLocality(locality: String, page: Int): NetworkResponse<out ResponseBody> {
        return execute("themes/locality/${encodePathSegment(locality)}", "GET", mapOf("page" to page))
    }

    override suspend fun searchTheme(query: String, page: Int): NetworkResponse<out ResponseBody> {
        // execute encodes the query as a form value, so "red car" is sent as
        // "query=red+car&page=1".
        return execute("themes/search", "GET", mapOf("query" to query, "page" to page))
    }

    override suspend fun getTheme(themeId: String): NetworkResponse<out ResponseBody> {
        // No parameters are passed, so execute requests the bare path with no "?" appended.
        return execute("themes/view/$themeId", "GET")
    }

    override suspend fun likeTheme(themeId: Int): NetworkResponse<out ResponseBody> {
        // execute turns this PATCH into a POST with an override header and writes an empty form
        // body, because the map is empty.
        return execute("themes/update/$themeId/like", "PATCH")
    }

    override suspend fun downloadTheme(themeId: Int): NetworkResponse<out ResponseBody> {
        return execute("themes/download/$themeId/file", "GET")
    }

    override suspend fun getLatestWallpapers(page: Int): NetworkResponse<out ResponseBody> {
        return execute("wallpapers/filter", "GET", mapOf("page" to page))
    }

    override suspend fun getRecentWallpapers(page: Int, lastWallpaperUpdate: String): NetworkResponse<out ResponseBody> {
        return execute(
            "wallpapers/since", "GET",
            mapOf("lastWallpaperUpdate" to lastWallpaperUpdate, "page" to page)
        )
    }

    override suspend fun getWallpapersByCategoryId(categoryId: Int, page: Int): NetworkResponse<out ResponseBody> {
        return execute("wallpapers/category/$categoryId", "GET", mapOf("page" to page))
    }

    override suspend fun getWallpapersByCreator(creator: String, page: Int): NetworkResponse<out ResponseBody> {
        return execute("wallpapers/creator/${encodePathSegment(creator)}", "GET", mapOf("page" to page))
    }

    override suspend fun getWallpapersByLocality(locality: String, page: Int): NetworkResponse<out ResponseBody> {
        return execute("wallpapers/locality/${encodePathSegment(locality)}", "GET", mapOf("page" to page))
    }

    override suspend fun getWallpapersByTagId(tagId: Int, page: Int): NetworkResponse<out ResponseBody> {
        return execute("wallpapers/tag/$tagId", "GET", mapOf("page" to page))
    }

    override suspend fun getWallpapersByColorId(colorId: Int, page: Int): NetworkResponse<out ResponseBody> {
        return execute("wallpapers/color/$colorId", "GET", mapOf("page" to page))
    }

    override suspend fun getWallpaper(wallId: String): NetworkResponse<out ResponseBody> {
        return execute("wallpapers/view/$wallId", "GET")
    }

    override suspend fun likeWallpaper(wallId: Int): NetworkResponse<out ResponseBody> {
        return execute("wallpapers/update/$wallId/like", "PATCH")
    }

    override suspend fun downloadWallpaper(wallId: Int): NetworkResponse<out ResponseBody> {
        return execute("wallpapers/download/$wallId/file", "GET")
    }

    override suspend fun searchWallpaper(query: String, page: Int): NetworkResponse<out ResponseBody> {
        return execute("wallpapers/search", "GET", mapOf("query" to query, "page" to page))
    }



    /***********************************************************************************************
     * EXECUTION
     **********************************************************************************************/

    private fun encodePathSegment(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * The method builds the URL, configures and opens the connection, and writes a body for any
     * method except GET. It then reads the whole response as text. Parameter keys are inserted as
     * they are, while values are converted with toString and URL-encoded.
     */
    suspend fun execute(urlStr: String, method: String = "GET", bodyParams: Map<String, Any> = emptyMap()): NetworkResponse<out ResponseBody> = withContext(Dispatchers.IO) {
        try {
            // Only GET with parameters gets a query string; for example ("page" to 2) on
            // "themes/filter" gives "themes/filter?page=2". For other methods the same map goes
            // into the body.
            val finalUrl = if (method == "GET" && bodyParams.isNotEmpty()) {
                val queryParams = bodyParams.entries.joinToString("&") {
                    "${it.key}=${URLEncoder.encode(it.value.toString(), "UTF-8")}"
                }
                "$urlStr?$queryParams"
            } else {
                urlStr
            }

            // The full address is BASE_ENDPOINT plus the relative path, passed through
            // ServerConfig.url before a connection is opened.
            val url = URL(ServerConfig.url("$BASE_ENDPOINT$finalUrl"))
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 15000
                doInput = true
                // Output is enabled exactly when a body will be written further down.
                doOutput = method != "GET"

                // PATCH is sent as POST with a method-override header
                if (method == "PATCH") {
                    // The connection is sent as POST, and the header carries PATCH as the intended
                    // method.
                    requestMethod = "POST"
                    setRequestProperty("X-HTTP-Method-Override", "PATCH")
                } else {
                    requestMethod = method
                }

                // This check uses the original method string, so PATCH requests, though sent as
                // POST, carry no Content-Type header.
                if (method == "POST") {
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                }

                if (header.isNotEmpty()) {
                    // Only the path "muser/create" uses the header key "mobileuseruuid"; every
                    // other path uses "mobileuseruuidmain".
                    val headerKey = if (urlStr == "muser/create") "mobileuseruuid" else "mobileuseruuidmain"
                    setRequestProperty(headerKey, header)
                }

                useCaches = false
            }

            // The body must be written before responseCode is read, because reading the status
            // sends the request. With an empty map the body is an empty string.
            if (method != "GET") {
                conn.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(bodyParams.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value.toString(), "UTF-8")}" })
                    writer.flush()
                }
            }

            // This call blocks until the status line arrives, or until the 15 second read timeout
            // throws.
            val code = conn.responseCode
            // HttpURLConnection returns null from errorStream when the error has no body. The
            // following read then throws, and the result becomes Exception instead of Error.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val responseText = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }

            if (code in 200..299) {
                return@withContext NetworkResponse.Success(
                    code,
                    responseText.toResponseBody("application/json".toMediaTypeOrNull())
                )
            } else {
                // The error body already read is discarded; callers receive only the status code
                // and the text "HTTP <code>".
                return@withContext NetworkResponse.Error(
                    code,
                    "HTTP $code"
                )
            }
        } catch (e: Exception) {
            // Any failure ends up here, including malformed URLs, timeouts and I/O errors; it is
            // logged and returned, not rethrown.
            e.printStackTrace()
            return@withContext NetworkResponse.Exception(
                e
            )
        }
    }

    /**
     * Unlike execute, this method always uses POST with a JSON content type, 10 second timeouts,
     * and sends the user header even when it is empty.
     */
    private suspend fun postJSON(urlStr: String, bodyParams: RequestBody): NetworkResponse<out ResponseBody> = withContext(Dispatchers.IO) {
        try {
            val conn = (URL(ServerConfig.url("$BASE_ENDPOINT$urlStr")).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10000
                readTimeout = 10000
                doInput = true
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("mobileuseruuidmain", header)
                useCaches = false
            }

            // The RequestBody is copied into an okio Buffer and then into a byte array, so the
            // whole body is held in memory before it is written.
            conn.outputStream.use { os ->
                val buffer = Buffer()
                bodyParams.writeTo(buffer)
                val bytes = buffer.readByteArray()
                os.write(bytes)
                os.flush()
            }

            val code = conn.responseCode
            // As in execute, the stream is chosen by status; a null errorStream makes the read
            // throw, and the result becomes Exception.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val responseText = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }

            if (code in 200..299) {
                return@withContext NetworkResponse.Success(
                    code,
                    responseText.toResponseBody("application/json; charset=utf-8".toMediaTypeOrNull())
                )
            } else {
                // Non-2xx responses keep only the status code; the server's error text is dropped.
                return@withContext NetworkResponse.Error(
                    code,
                    "HTTP $code"
                )
            }
        } catch (e: Exception) {
            // Failures are logged and wrapped rather than propagated, so callers must check for
            // the Exception case.
            e.printStackTrace()
            return@withContext NetworkResponse.Exception(
                e
            )
        }
    }


}

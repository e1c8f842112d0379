/*
 * As a suspend closure taking a CoroutineScope, it resolves the path through ServerConfig.url and
 * connects with a five-second connect timeout. The size is taken only from an HTTP 200 reply, and
 * the connection is then closed.
 */
package com.welrovan.smart.android.dytheme.api

import com.welrovan.smart.android.config.ServerConfig
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope

// Reads the remote file size with a HEAD request; -1 when it cannot be determined.
internal class DyApiServiceFindFileSizeClosure(private val urlString: String) :
    suspend (CoroutineScope) -> Long {

    override suspend fun invoke(scope: CoroutineScope): Long {
        var fileSize: Long = -1
        try {
            val url = URL(ServerConfig.url(urlString))
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "HEAD"
            conn.setConnectTimeout(5000)
            conn.connect()

            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                // Per HttpURLConnection, contentLength is -1 when the header is missing or exceeds
                // Int range, so such replies still give -1.
                fileSize = conn.contentLength.toLong()
            }

            conn.disconnect()
        } catch (e: Exception) {
            // Any exception, such as a malformed URL or a connect timeout, is only printed, and
            // the -1 default is returned.
            e.printStackTrace()
        }

        return fileSize
    }
}

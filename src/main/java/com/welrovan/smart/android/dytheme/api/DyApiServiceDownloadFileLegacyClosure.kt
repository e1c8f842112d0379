/*
 * Downloads a server file into a local file using HttpURLConnection, with 15-second connect and
 * read timeouts. A response is written only if its status is exactly 200. The body is copied in 8
 * KB chunks with progress reported after each one, and then onDone reports true. Any other status
 * or any exception reports false. The finally block releases the streams and the connection on
 * every path, including the early return.
 */
package com.welrovan.smart.android.dytheme.api

import com.welrovan.smart.android.config.ServerConfig
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope

internal class DyApiServiceDownloadFileLegacyClosure(
    private val url: String,
    private val onDone: (Boolean) -> Unit,
    private val downloadFile: File,
    private val downloadProgressFun: (Long, Long) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var connection: java.net.HttpURLConnection? = null
        var inputStream: java.io.BufferedInputStream? = null
        var outputStream: java.io.BufferedOutputStream? = null

        try {
            val downloadUrl = URL(ServerConfig.url(url))
            connection = downloadUrl.openConnection() as java.net.HttpURLConnection
            connection.connectTimeout = 15000 // 15 seconds
            connection.readTimeout = 15000
            connection.requestMethod = "GET"
            connection.doInput = true
            connection.connect()

            // contentLength is -1 when the length is unknown, and that -1 is passed through as the
            // total in progress calls.
            val fileLength = connection.contentLength
            val responseCode = connection.responseCode

            // Check HTTP response code
            if (responseCode != HttpURLConnection.HTTP_OK) {
                onDone(false)
                return
            }

            // Prepare input and output streams
            inputStream = java.io.BufferedInputStream(connection.inputStream)
            outputStream = java.io.BufferedOutputStream(downloadFile.outputStream())

            val buffer = ByteArray(8192)
            var total: Long = 0
            var bytesRead: Int

            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
                total += bytesRead
                // Report downloaded bytes and total length
                downloadProgressFun(total, fileLength.toLong())
            }

            outputStream.flush()
            onDone(true)

        } catch (e: Exception) {
            e.printStackTrace()
            onDone(false)
        } finally {
            // Errors raised while closing are ignored, so cleanup never changes the result already
            // given to onDone.
            try {
                inputStream?.close()
                outputStream?.close()
                connection?.disconnect()
            } catch (_: IOException) { }
        }
    }
}

/*
 * Downloads a server file with OkHttp into a local file, run as a suspend function on a coroutine
 * scope. The relative url is resolved through ServerConfig, and the body is streamed to the file
 * in 8 KB chunks with progress reported after each chunk. The outcome is sent to onDone as true or
 * false, and errors are reported that way rather than thrown.
 */
package com.welrovan.smart.android.dytheme.api

import com.welrovan.smart.android.config.ServerConfig
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.BufferedSink
import okio.buffer
import okio.sink

internal class DyApiServiceDownloadFileClosure(
    private val url: String,
    private val onDone: (Boolean) -> Unit,
    private val downloadFile: File,
    private val downloadProgressFun: (Long, Long) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val request = Request.Builder()
                .url(ServerConfig.url(url))
                .build()

            val client = OkHttpClient.Builder()
                .build()
            DyApiService.logMessage("File downloaded=> $url")

            // execute() blocks the calling thread until the response arrives.
            val response = client.newCall(request).execute()

            val body = response.body
            // A missing body or an error status reports failure without creating or touching the
            // target file.
            if (body != null && response.isSuccessful) {
                val sink: BufferedSink
                try {
                    sink = downloadFile.sink().buffer()
                    val buffer = ByteArray(8192) // 8 KB buffer
                    // contentLength() is -1 when the server sends no length, so progress then
                    // reads like (8192, -1).
                    val totalBytes = body.contentLength()

                    body.source().use { source ->
                        var downloaded = 0L // Track downloaded bytes
                        var bytesRead: Int

                        // read returns -1 at end of stream, and each pass writes exactly bytesRead
                        // bytes, which can be fewer than 8192.
                        while ((source.read(buffer).also { bytesRead = it }) != -1) {
                            sink.write(buffer, 0, bytesRead)
                            downloaded += bytesRead

                            // Emit progress
                            downloadProgressFun(downloaded, totalBytes)

                        }
                    }
                    // Flushing and closing before onDone(true) means the file is fully written
                    // when the callback runs.
                    sink.flush()
                    sink.close()
                    onDone(true)
                } catch (e: IOException) {
                    e.printStackTrace()
                    onDone(false)
                }
            } else {
                onDone(false)
            }
        }catch (e: Exception){
            e.printStackTrace()
            onDone(false)
        }
    }
}

/*
 * Suspend function object that opens a connection to a fixed JSON address passed through
 * ServerConfig.url, turns caching off, and returns the whole response body as one String;
 * connection or read failures surface as exceptions from invoke.
 */
package com.welrovan.smart.android.dytheme.repository

import com.welrovan.smart.android.config.ServerConfig
import kotlinx.coroutines.CoroutineScope

import java.net.URL

internal class ThemesRepositoryLoadPlayThemesInBgResponseClosure : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        val connection = URL(ServerConfig.url("https://theme-storage.example/result_main.json"))
            .openConnection()

        connection.useCaches = false

        return connection.getInputStream()
            .bufferedReader()
            .readText()
    }
}

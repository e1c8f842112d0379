/*
 * Suspend function object that fetches a fixed JSON address via ServerConfig.url with caching
 * disabled and returns the complete body as text, leaving parsing and error handling to the
 * caller.
 */
package com.welrovan.smart.android.dytheme.repository

import com.welrovan.smart.android.config.ServerConfig
import kotlinx.coroutines.CoroutineScope

import java.net.URL

internal class ThemesRepositoryLoadThemesResponseClosure : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        val connection = URL(ServerConfig.url("https://theme-storage.example/result_main.json"))
            .openConnection()

        connection.useCaches = false

        return connection.getInputStream()
            .bufferedReader()
            .readText()
    }
}

/*
 * Suspend function object bound to one SourceEntity: it passes the source's url through
 * ServerConfig.url, opens an uncached connection, and reads the entire response into a String. Any
 * IOException from connecting or reading propagates to whoever invokes it.
 */
package com.welrovan.smart.android.dytheme.repository

import com.welrovan.smart.android.config.ServerConfig
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity

import kotlinx.coroutines.CoroutineScope

import java.net.URL

internal class ThemesRepositoryLoadThemesNextResponseClosure(
    private val source: SourceEntity,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        val connection = URL(ServerConfig.url(source.url)).openConnection()

        connection.useCaches = false

        return connection.getInputStream()
            .bufferedReader()
            .readText()
    }
}

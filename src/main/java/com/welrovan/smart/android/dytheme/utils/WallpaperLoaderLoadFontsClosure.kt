/*
 * Acts as a suspend function object that lists downloaded font files from the local preference
 * repository and wraps each one in a FontResource named after its file.
 */
package com.welrovan.smart.android.dytheme.utils

import android.content.Context

import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository

import kotlinx.coroutines.CoroutineScope

internal class WallpaperLoaderLoadFontsClosure(private val context: Context) :
    suspend (CoroutineScope) -> List<FontResource> {

    override suspend fun invoke(scope: CoroutineScope): List<FontResource> {
        val fontFiles = DyLocalPrefRepository.getAllDownloadedFontFiles(context)
        return fontFiles.map { FontResource(it.name, it) }.toList()
    }
}

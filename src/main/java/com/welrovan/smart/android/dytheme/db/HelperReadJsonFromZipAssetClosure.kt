/*
 * Reads one text entry out of a zip file bundled in the app's assets, as a suspend function value
 * that ignores its CoroutineScope argument. The entries are scanned in order, and use closes both
 * the asset stream and the zip stream on every exit path, including the early return.
 */
package com.welrovan.smart.android.dytheme.db

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

// Reads the text of the named entry from a zipped asset; returns "" when the entry is absent.
internal class HelperReadJsonFromZipAssetClosure(
    private val context: Context,
    private val zipFileName: String,
    private val targetJsonFileName: String
) : suspend (CoroutineScope) -> String {

    override suspend fun invoke(scope: CoroutineScope): String {
        context.assets.open(zipFileName).use { zipInput ->
            ZipInputStream(BufferedInputStream(zipInput)).use { zis ->
                var entry: ZipEntry?
                while (zis.nextEntry.also { entry = it } != null) {
                    // Matching uses the full entry name, so a file inside a folder must be given
                    // with its path, such as "data/x.json"; the first matching entry wins.
                    if (!entry!!.isDirectory && entry!!.name == targetJsonFileName) {
                        return zis.bufferedReader().use(BufferedReader::readText)
                    }
                }
            }
        }
        return ""
    }
}

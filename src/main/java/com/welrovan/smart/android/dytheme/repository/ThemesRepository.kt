/*
 * Syncs themes from a remote JSON index into the local database and reports progress through an
 * IThemeSyncListener. The index response is parsed into sources, which loopNext walks one index at
 * a time. Deleted sources have their stored themes disabled. Other sources are either read from
 * the database, when the stored copy is at least as new as the remote one, or fetched again and
 * upserted. Three name-to-id maps are filled on first use during a walk and cleared when it ends,
 * just before onSuccess. Without a network, loadThemes serves stored themes and loadPlayThemesInBg
 * returns false.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity
import com.welrovan.smart.android.dytheme.utils.isNetworkAvailable
import com.welrovan.smart.android.dytheme.utils.toListUpper
import com.welrovan.smart.android.dytheme.utils.toPlayTheme
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ThemesRepository {

    /**
     * Sync callbacks: onAdded receives a batch of themes, onError a readable message, and
     * onSuccess is called once the source walk finishes, or right after the stored themes when
     * offline.
     */
    interface IThemeSyncListener {
        suspend fun onAdded(themes: List<DyThemeEntity>)
        suspend fun onError(message: String)
        suspend fun onSuccess()
    }

    /**
     * Upper-cased name to remoteId lookups shared by the whole walk; insertOrUpdateThemes fills
     * each one from the database only when it is empty, and loopNext clears all three at the end
     * so the next sync reloads them.
     */
    private val allTags = mutableMapOf<String, Int>()
    private val allColors = mutableMapOf<String, Int>()
    private val allCategories = mutableMapOf<String, Int>()
    const val URL = "https://themes.example/result_main.json"

    /**
     * Returns true only when the network is up, no exception escapes, and the listener has flipped
     * the flag below to true; any exception gives false.
     */
    suspend fun loadPlayThemesInBg(context: Context, db: DyThemesDatabase): Boolean {
        if (!context.isNetworkAvailable()) {
            return false
        }
        return try {
            val serverResponse = withContext(Dispatchers.IO, ThemesRepositoryLoadPlayThemesInBgResponseClosure())
            // Set by the listener once the sync finishes
            val success = AtomicReference<Boolean?>(false)
            handleResponse(context, db, serverResponse, ThemesRepositoryLoadPlayThemesInBgListener(success))
            success.get() == true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun loadThemes(context: Context, db: DyThemesDatabase, adapter: IThemeSyncListener) {
        try {
            // Offline path: report every stored theme, then success, without touching the network.
            if (!context.isNetworkAvailable()) {
                adapter.onAdded(db.dyThemesDao().getAllPlayThemes())
                adapter.onSuccess()
                return
            }

            val serverResponse = withContext(Dispatchers.IO, ThemesRepositoryLoadThemesResponseClosure())

            handleResponse(context, db, serverResponse, adapter)
        } catch (e: Exception) {
            adapter.onError("Error loading data: ${e.message}")
        }
    }

    /**
     * Parses the index's "sources" array into SourceEntity objects and starts the walk at index 0;
     * a null or empty body, bad JSON or a non-object entry goes to onError instead.
     */
    private suspend fun handleResponse(
        context: Context, db: DyThemesDatabase, serverResponse: String?, adapter: IThemeSyncListener
    ) {
        if (serverResponse.isNullOrEmpty()) {
            adapter.onError("Empty response from server")
            return
        }
        try {
            val mainObj = JSONObject(serverResponse)
            val sources = mutableListOf<SourceEntity>()
            // Check for the "sources" key and process accordingly
            val sourcesArray = mainObj.optJSONArray("sources")
            // A missing "sources" key leaves the list empty, so loopNext ends at once with
            // onSuccess.
            if (sourcesArray != null) {
                for (i in 0 until sourcesArray.length()) {
                    val srcJSONObj = sourcesArray.getJSONObject(i)
                    srcJSONObj?.run {
                        sources.add(SourceEntity.fromJson(srcJSONObj))
                    }
                }
            }

            loopNext(context, db, sources, 0, adapter)
        } catch (e: Exception) {
            adapter.onError("Error handling response: ${e.message}")
        }
    }

    /**
     * Handles the source at currentSource and moves on by recursing with the next index; the
     * callback passed to loadThemesNext is given the loop state so the walk can go on after each
     * live source.
     */
    internal suspend fun loopNext(
        context: Context,
        db: DyThemesDatabase,
        sources: List<SourceEntity>,
        currentSource: Int,
        adapter: IThemeSyncListener
    ) {


        // Reached after the last source, or immediately for an empty list.
        if (currentSource >= sources.size) {
            logMessage("All links loaded Time to end loop ")
            allColors.clear()
            allTags.clear()
            allCategories.clear()
            adapter.onSuccess()
        } else {
            val source = sources[currentSource]
            if (!source.deleted) {
                loadThemesNext(
                    context, db, source,
                    ThemesRepositoryLoopNextClosure(adapter, context, db, sources, currentSource)
                )
            } else {
                // Deleted sources need no download, so the next index is handled straight away.
                deleteSource(db, source)
                loopNext(context, db, sources, currentSource + 1, adapter)
            }
        }
    }

    /**
     * Disables the themes of a stored source and marks the source row deleted with count 0; if no
     * row matches the URL, or no theme row changed, the source row is left as it is.
     */
    private suspend fun deleteSource(db: DyThemesDatabase, source: SourceEntity) {
        val dbSrc = db.sourceDao().getSourceByUrl(source.url) ?: return;
        val affectedRows = db.dyThemesDao().disableBySource(dbSrc.id)
        logMessage("disabled themes of source: ${dbSrc.url} affected rows: $affectedRows")
        if (affectedRows <= 0) {
            return;
        }
        dbSrc.count = 0
        dbSrc.deleted = true
        db.sourceDao().updateSource(dbSrc);
        logMessage("Mark source to deleted in db: ${dbSrc.id}")

    }

    /**
     * Hands the callback a theme list plus a flag that is true only when the themes came from a
     * fresh download and upsert.
     */
    private suspend fun loadThemesNext(
        context: Context,
        db: DyThemesDatabase,
        source: SourceEntity,
        callback: suspend (List<DyThemeEntity>, Boolean) -> Unit
    ) {
        var themes: List<DyThemeEntity> = emptyList()
        var updated = false
        try {
            val dbSource = db.sourceDao().getSourceByUrl(source.url);
            logMessage("Time=> db:${dbSource?.lastUpdateTime} ,web:${source.lastUpdateTime}")
            // Example: stored time 100 and remote time 100 gives the cached themes; remote time
            // 120 forces a download.
            if (dbSource != null && dbSource.lastUpdateTime >= source.lastUpdateTime) {
                themes = db.dyThemesDao().getAllPlayThemesBySource(dbSource.id)
            } else {
                val responseStr = withContext(Dispatchers.IO, ThemesRepositoryLoadThemesNextResponseClosure(source))
                val res = JSONObject(responseStr);
                // Id 0 tells insertOrUpdateThemes that the source has no row yet.
                val dbid = dbSource?.id ?: 0
                val inserted =
                    insertOrUpdateThemes(context, db, res, source.copy(id = dbid))
                themes = inserted
                updated = true
            }
        } catch (e: Exception) {
            // Cancellation must propagate to stop the coroutine; any other error yields an empty
            // list and the callback still runs, so the walk continues.
            if (e is CancellationException) throw e
            logMessage("Error while loading themes from ${source.url} \n ${e.message} ")
            themes = emptyList()
            updated = false
        }
        callback(themes, updated)
    }

    /**
     * Upserts each theme of one source, links its tags to tag, category and color ids, then stores
     * the source with its theme count; errors propagate to loadThemesNext.
     */
    private suspend fun insertOrUpdateThemes(
        context: Context,
        db: DyThemesDatabase,
        res: JSONObject, orgSource: SourceEntity
    ): List<DyThemeEntity> {
        val insertedThemes = mutableListOf<DyThemeEntity>()
        try {
            if (allColors.isEmpty()) {
                val colors = db.dyColorsDao().getColors(TagType.Theme)
                allColors.putAll(
                    colors.associate { it.name.uppercase() to it.remoteId }.toSortedMap())
            }
            if (allTags.isEmpty()) {
                val tags = db.dyTagsDao().getTags(TagType.Theme)
                allTags.putAll(
                    tags.associate { it.name.uppercase() to it.remoteId }.toSortedMap())
            }
            if (allCategories.isEmpty()) {
                val categories = db.dyCategoriesDao().getCategories(TagType.Theme)
                allCategories.putAll(
                    categories.associate { it.name.uppercase() to it.remoteId }
                        .toSortedMap())
            }
            val themesDao = db.dyThemesDao();
            // A new source is saved first and read back by URL to get its generated id; if that
            // lookup fails the id stays 0.
            val dbSrc = orgSource.copy(
                id = if (orgSource.id != 0) {
                    orgSource.id
                } else {
                    db.sourceDao().insertOrUpdate(orgSource);
                    val dbs = db.sourceDao().getSourceByUrl(orgSource.url)
                    dbs?.id ?: 0
                }
            )
            val tsh = JSONArray()
            val insertedArray = res.optJSONArray("themes")
            if (insertedArray != null) {
                for (i in 0 until insertedArray.length()) {
                    val thObj = insertedArray.getJSONObject(i)
                    if (thObj != null) {
                        // Example: tags ["red", "Nature"] become "RED" and "NATURE"; each value is
                        // looked up in all three maps, so one value may yield several ids, and
                        // unknown values are dropped.
                        val values = thObj.optJSONArray("tags")?.toListUpper() ?: listOf()
                        var plTh: DyThemeEntity;
                        if (values.isNotEmpty()) {
                            val tagIds = values.mapNotNull { allTags[it] }
                            val categoryIds = values.mapNotNull { allCategories[it] }
                            val colorIds = values.mapNotNull { allColors[it] }
                            logMessage(
                                "Tags of ${thObj.getString("name")}, ${values.size}, TI:${
                                    tagIds.size
                                }, CTI: ${
                                    categoryIds.size
                                }, CLI: ${
                                    colorIds.size
                                }"
                            )
                            plTh = thObj.toPlayTheme(dbSrc, tagIds, categoryIds, colorIds)
                        } else {
                            plTh = thObj.toPlayTheme(dbSrc)
                        }


                        tsh.put(plTh.toJSon(values))
                        val inserted = themesDao.insertOrUpdate(plTh);
                        insertedThemes.add(inserted)
                    }
                }
            }
            // Count equals the number of themes upserted in this pass, and the source is saved
            // again with it.
            dbSrc.count = insertedThemes.size
            db.sourceDao().insertOrUpdate(dbSrc);
        } catch (e: Exception) {
            throw e
        }
        return insertedThemes;
    }

    // Logging is disabled
    internal fun logMessage(message: String) {}

}

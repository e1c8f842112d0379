/*
 * Base for paged item repositories: it checks cached tag, colour and category data against server
 * times kept in shared preferences, pages remote items through subclass hooks, and falls back to
 * getLocalItems when offline or when paging ends. It also downloads an item and can unzip it. The
 * flags loading, canLoadMore, page, localItemsLoaded and remoteItemsLoaded are shared by
 * loadMasters, loadItems and loadRemote. Observers registered by key are told on the main thread
 * when loading stops. loadMasters calls checkInitDb before it touches the database, and dispose
 * resets paging so that loadItems can start again.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import android.os.Build
import androidx.core.content.edit
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.api.RxUpdateObserver
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.model.TrendingItem
import com.welrovan.smart.android.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.dytheme.utils.parseTimeToMs
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class DyRepository<T> : IDyRepository<T> {
    /**
     * Set only through checkInitDb; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var database: DyThemesDatabase
    /**
     * Last remote page requested. loadRemote increments it before fetching, so the first request
     * after dispose asks for page 1.
     */
    protected var page: Int = 0
    /**
     * Guards loadItems against re-entry; sendToUI is what sets it back to false.
     */
    internal var loading = false
    protected var localItemsLoaded = false
    protected var localLatestItemTime: Long = 0L
    internal var remoteItemsLoaded = false
    private var topItemsLoaded = false
    protected val topItems = mutableListOf<T>()
    protected var partsQuery = ""
    private var baseStorageUrl: String = ""
    /**
     * Cleared on a remote error, an empty page, the last page, or no network; only dispose sets it
     * true again.
     */
    protected var canLoadMore = true
    internal val observers = mutableMapOf<String, RxUpdateObserver>()
    /**
     * Set by dispose(true) and cleared again at the start of loadMasters.
     */
    internal var disposed = false
    override fun canLoadMoreItem(): Boolean {
        return canLoadMore
    }

    override fun isLoading(): Boolean {
        return loading
    }

    override fun getStorageUrl(): String {
        // The per-type storage_url_ preference read in loadMasters wins; an empty value falls back
        // to the service constant.
        return baseStorageUrl.ifEmpty { DyApiService.BASE_FILE_URL }
    }

    override fun getAllTopItems(): MutableList<T> {
        return topItems
    }

    /**
     * Refills the existing list in place, so a list obtained earlier from getAllTopItems sees the
     * new contents.
     */
    override fun setTopItems(topItems: List<T>){
        this.topItems.clear()
        this.topItems.addAll(topItems)
        topItemsLoaded = true
    }

    /**
     * A new key is always stored. An existing key is replaced only on API level N and above; below
     * that the old observer stays.
     */
    override fun attachObserver(key: String, obs: RxUpdateObserver) {
        if (!observers.containsKey(key)) {
            observers[key] = obs
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                observers.replace(key, obs)
            }
        }
    }

    override fun deAttachObserver(key: String) {
        if (observers.containsKey(key)) {
            observers.remove(key)
        }
    }

    /**
     * Lazily fetches the shared database, so repeated calls reuse the first instance.
     */
    internal fun checkInitDb(context: Context) {
        if (!::database.isInitialized) {
            database = DyApiService.getDatabase(context)
        }
    }

    /**
     * onDone receives the page items, a total that loadRemote compares with page as a page count,
     * and an error string or null.
     */
    protected abstract suspend fun loadRemoteItems(
        context: Context,
        page: Int,
        onDone: suspend (List<T>, Int, String?) -> Unit
    )

    protected abstract  fun updateItem(item:T)
    protected abstract  fun updateDownloaded(item:T)
    internal abstract  fun onDownloaded(context: Context,item:T)
    protected abstract suspend fun loadRemoteMaster(context: Context): String?
    protected abstract suspend fun initLatestTime(context: Context, prefUpdatedTime: Long)

    protected abstract suspend fun getTopItems(context: Context): List<T>

    /**
     * Called once after every non-empty remote page, before the caller's callback.
     */
    internal abstract suspend fun appendItems()

    protected abstract suspend fun checkShouldLoadMore(items: List<T>)

    /**
     * Runs once per load cycle. It refreshes master data when any server time is newer than the
     * newest local row, then reports success through callback.
     */
    protected suspend fun loadMasters(context: Context, type: TagType, callback: suspend (Boolean) -> Unit) {
        checkInitDb(context)
        disposed = false
        withContext(Dispatchers.IO) {
            // A repository that already holds items skips all checks and reports success.
            if (localItemsLoaded || remoteItemsLoaded) {
                callback(true)
                return@withContext
            }

            // set loading state
            loading = true
            val sharedPref = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
            var localLoadedSuccess = false
            // check local update time with network check if local latest updated time is before remote latest time then force load network items  because that means now we have latest item from network which was not send out before
            // Step 1: Get latest time from server
            var lastTagUpdate = sharedPref.getLong("lastTagUpdate_" + type.name, 0L)
            var lastColorUpdate = sharedPref.getLong("lastColorUpdate_" + type.name, 0L)
            var lastCategoryUpdate = sharedPref.getLong("lastCategoryUpdate_" + type.name, 0L)
            // Step 2: Get latest time from local
            val latestColorLocal = database.dyColorsDao().getLatestTimeColors(type) ?: 0L
            val latestCategoryLocal = database.dyCategoriesDao().getLatestTimeCategory(type) ?: 0L
            val latestTagsLocal = database.dyTagsDao().getLatestTimeTags(type) ?: 0L
            logMessage(
                type.name +
                        " TAG=> LOCAL " + latestTagsLocal + "= " + latestTagsLocal.convertMillisToISO8601() + " , SERVER " + lastTagUpdate + "= " + lastTagUpdate.convertMillisToISO8601() + "  DIFF=>" + (lastTagUpdate - latestTagsLocal)
            )
            logMessage(
                type.name +
                        " CAT=> LOCAL " + latestCategoryLocal + "= " + latestCategoryLocal.convertMillisToISO8601() + " , SERVER " + lastCategoryUpdate + "= " + lastCategoryUpdate.convertMillisToISO8601() + " DIFF=>" + (lastCategoryUpdate - latestCategoryLocal)
            )
            logMessage(
                type.name +
                        " COLOR=> LOCAL " + latestColorLocal + "= " + latestColorLocal.convertMillisToISO8601() + " , SERVER " + lastColorUpdate + "= " + lastColorUpdate.convertMillisToISO8601() + " DIFF=>" + (lastColorUpdate - latestColorLocal)
            )

            // Step 3: Check local vs server
            if (latestTagsLocal < lastTagUpdate || latestColorLocal < lastColorUpdate || latestCategoryLocal < lastCategoryUpdate) {
                // local data is older, need to update
                val loadRemoteMaster = loadRemoteMaster(context)
                // A null result from loadRemoteMaster counts as success; a non-null string counts
                // as failure.
                localLoadedSuccess=loadRemoteMaster==null
                logMessage(
                    "Loaded Local :Success:"+localLoadedSuccess +
                            "  " + type.name + " => Testing=> " + lastTagUpdate.convertMillisToISO8601() + "  again => " + lastTagUpdate.convertMillisToISO8601().parseTimeToMs().convertMillisToISO8601()
                )
            }

            baseStorageUrl = sharedPref.getString("storage_url_" + type.name, "") ?: ""
            // Both flags are reset so that the branch below and later loadItems calls decide
            // afresh.
            localItemsLoaded = false
            remoteItemsLoaded = false
            val prefUpdatedTime = sharedPref.getLong("lastUpdate_" + type.name, 0)
            // update latest time
            initLatestTime(context, prefUpdatedTime)
            // load local items if no more items can be loaded, then send top items to the UI
            if (canLoadMore.not()) {
                // Local items are only read here when paging is already over; otherwise loadItems
                // fetches them.
                val items = getLocalItems(context)
                if (items.isNotEmpty()) {
                    localItemsLoaded = true
                    localLoadedSuccess = true
                }
            }

            if (topItems.isNotEmpty()) {
                sendToUI()
            }

            // Falls back to success when any server time was ever stored. For example, tag 0,
            // colour 0 and category 5 gives true.
            if (localLoadedSuccess.not())
                localLoadedSuccess =
                    lastTagUpdate > 0 || lastColorUpdate > 0 || lastCategoryUpdate > 0

            // themes: load Play themes once the themes were loaded more than once
            if (type == TagType.Theme) {
                // The counter goes 0 to 1 on the first call and 1 to 2 on the second; from the
                // third call on, loadPlayThemes runs instead. Theme always reports true.
                var loadUpdateCount = sharedPref.getInt("theme_loaded_count", 0)
                if (loadUpdateCount > 1) {
                    loadPlayThemes(context)
                } else {
                    loadUpdateCount++
                    sharedPref.edit {
                        putInt("theme_loaded_count", loadUpdateCount)
                    }
                }
                loading = false
                callback(true)
                return@withContext
            }
            loading = false
            callback(localLoadedSuccess)
        }

    }

    /**
     * No-op hook; subclasses may override it to load extra themes.
     */
    open fun loadPlayThemes(context: Context) {

    }

    suspend fun loadTrending(context: Context,tagType: TagType): List<TrendingItem> {
        return DyApiService.getTrending(context, tagType)
    }

    /**
     * Entry point for paging. It returns at once while a load is running; otherwise it serves
     * local items, finishes, or starts a remote fetch on IO.
     */
    override suspend fun loadItems(
        context: Context, callback: suspend (List<T>, localFirstLoaded: Boolean) -> Unit
    ) {
        if (loading) return
        // Paging is over. On page 0, with local items already loaded, those items are delivered
        // again as local; otherwise it only clears loading.
        if (!canLoadMore) {
            sendToUI()
            if (page == 0 && localItemsLoaded) {
                logMessage("Already loaded localItems=> retuning ")
                val item = getLocalItems(context)
                callback(item, true)
            } else {
                logMessage("Can not load more=> retuning ")
                return
            }

            logMessage("Can not load more=> retuning ")
            return
        }


        // Set before the main-thread notification so that a second call arriving meanwhile returns
        // at the guard above.
        loading = true
        logMessage("Loading new items")

        //1 notify observers that loading has started
        withContext(Dispatchers.Main, DyRepositoryLoadItemsNotifyClosure(this))

        // 2 no network then look there is any items
        if (!isNetworkAvailable(context)) {
            // Offline, the first page counts as used and canLoadMore becomes false, so later calls
            // take the early branch until dispose.
            page = 1
            if (localItemsLoaded.not()) {
                val items = getLocalItems(context)
                if (items.isNotEmpty()) {
                    localItemsLoaded = true
                    callback(items, true)
                }
            }
            canLoadMore = false
            sendToUI()
            return
        }
        logMessage("Loading network items")
        // 3 load remote items
        withContext(Dispatchers.IO, DyRepositoryLoadItemsClosure(this, context, callback))
    }

    /**
     * Clears loading on the main thread and passes false to every registered observer.
     */
    private suspend fun sendToUI() {
        // post update
        withContext(Dispatchers.Main) {
            loading = false
            observers.forEach {
                it.value.onUpdate(loading)
            }
        }

    }

    /**
     * Load from network
     * This method will load remote items
     */
    internal suspend fun loadRemote(context: Context, callback: suspend (List<T>, isLocal: Boolean) -> Unit) {
        // The page is advanced before the request, so each call asks for the next page even if the
        // previous one failed.
        page++
        loading = true
        logMessage("Loading loadRemoteItems items")
        // An error stops further paging, but any items that came with it are still appended and
        // delivered.
        loadRemoteItems(context, page) { items, total, error ->
            error?.let { err ->
                logMessage("error-> $err")
                canLoadMore = false
            }
            if (items.isEmpty()) {
                logMessage("Loaded empty remote items=> ")
                canLoadMore = false
            } else {
                remoteItemsLoaded = true
                appendItems()
                // For example, page 3 with total 3 gives false, so the next loadItems call stops
                // paging.
                canLoadMore = page < total
                logMessage("loadRemote: Loaded ${items.size} page:$page  loaded ${items.size} of $total ,canLoadMore=>$canLoadMore")
                callback(items, false)
            }
            // When paging ends before local items were ever delivered, they are appended once,
            // flagged as local.
            if (!canLoadMore && !localItemsLoaded) {
                val localItems = getLocalItems(context)
                if (localItems.isNotEmpty()) {
                    localItemsLoaded = true
                    callback(localItems, true)
                }
            }
            // Always runs, so loading is cleared even after an error or an empty page.
            sendToUI()
        }
    }

    /**
     * Without network, onDone(false, null) is called at once on the caller's thread; otherwise the
     * work moves to an IO coroutine.
     */
    override fun download(
        context: Context,
        item: T,
        extractFile: Boolean,
        onProgress: (progress: Int) -> Unit,
        onDone: (success: Boolean, file: File?) -> Unit
    ) {
        if (isNetworkAvailable(context).not()) {
            onDone(false, null)
            return
        }
        GlobalScope.launch(Dispatchers.IO) {
            //Path to destination file
            val fileHolder: File = getDownloadFile(context, item)
            // When extracting, the download goes to a zip in the external cache named after the
            // target plus .zip; fileHolder stays the final destination.
            val file = if (extractFile) File(context.externalCacheDir, fileHolder.name + ".zip") else fileHolder
            // if file is exist delete it
            try {
                // Removes a previous copy so the new download starts from an empty file; a failed
                // delete is ignored.
                if (file.exists() && file.isFile) {
                    file.delete()
                }
            } catch (e: Exception) {
            }

            // Start downloading the file, logging the progress as well as the download status
            val url = getDownloadUrl(context, item)
            DyApiService.downloadFile(url, file, { current, total ->
                try {
                    // For example, 512 of 2048 bytes gives 25. Any exception in this block is
                    // logged and onDone is passed to the failure closure on the main thread.
                    val progress = (current * 100 / total).toInt()
                    logMessage("File downloaded=> $progress %")
                    launch(Dispatchers.Main, block = DyRepositoryDownloadProgressClosure(onProgress, progress))
                } catch (e: Exception) {
                    e.printStackTrace()
                    logMessage("File downloading error=> ${e.message}")
                    launch(Dispatchers.Main, block = DyRepositoryDownloadFailedClosure(onDone))
                }
            }) {
                // it is the success flag from downloadFile. A failure goes to the else branch,
                // which removes the partial file.
                if (it) {
                    if (extractFile) {
                        launch(Dispatchers.IO, block = DyRepositoryDownloadExtractClosure(fileHolder, this@DyRepository, file, context, item, onDone))
                    } else {
                        logMessage("File downloaded at " + file.absolutePath)
                        launch(Dispatchers.Main, block = DyRepositoryDownloadDoneClosure(this@DyRepository, context, item, onDone, fileHolder))
                    }
                } else {
                    // A partly written file is removed so the item does not count as downloaded.
                    file.delete()
                    launch(Dispatchers.Main, block = DyRepositoryDownloadFailedClosure(onDone))
                }
            }
        }

    }

    /**
     * Resolves an entry name below base and rejects names whose canonical path escapes it. With
     * base /a/b, "x/y" gives /a/b/x/y, while "../c" and a sibling /a/bc both throw.
     */
    private fun resolveZipEntry(base: File, name: String): File {
        val target = File(base, name)
        val basePath = base.canonicalPath
        val targetPath = target.canonicalPath
        if (targetPath != basePath && !targetPath.startsWith(basePath + File.separator)) {
            throw SecurityException("Zip entry is outside of the target folder: $name")
        }
        return target
    }

    /**
     * Walks the archive with random-access ZipFile. Without extractHere it writes into a subfolder
     * named after the zip, but on success it returns extractTo either way.
     */
    internal fun extractZipFile(zipFile: File, extractTo: File, extractHere: Boolean = true): File? {
        try {
            val file = if (extractHere) extractTo else File(extractTo, zipFile.nameWithoutExtension)
            ZipFile(zipFile).use { zip ->
                zip.entries().asSequence().forEach { entry ->
                    zip.getInputStream(entry).use { input ->
                        if (entry.isDirectory) {
                            resolveZipEntry(file, entry.name).apply {
                                if (!exists()) {
                                    mkdirs()
                                }
                            }
                        } else {
                            resolveZipEntry(file, entry.name).apply {
                                // Creates missing parent folders, because an archive may list a
                                // file before its directory entry, or not list the directory at
                                // all.
                                if (parentFile == null || !parentFile!!.exists()) {
                                    parentFile?.mkdirs()
                                }
                                FileOutputStream(this).use { output -> input.copyTo(output) }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, including the SecurityException from resolveZipEntry, returns null;
            // entries already written are left on disk.
            e.printStackTrace()
            return null
        }
        return extractTo
    }

    /**
     * Streaming variant of extractZipFile using ZipInputStream. It returns the folder actually
     * used, or null on any exception.
     */
    private fun extractZip(zipFile: File,extractTo: File,extractHere: Boolean=true ): File?{
        var  unzipLocation:File=extractTo
        try {
            if (!extractHere) {
                unzipLocation= File(extractTo, zipFile.nameWithoutExtension)
            }
            val zipInputStream = ZipInputStream(FileInputStream(zipFile))
            var zipEntry = zipInputStream.nextEntry
            while (zipEntry!=null) {
                val file=resolveZipEntry(unzipLocation,zipEntry.name)
                val parentFile = file.parentFile
                parentFile?.mkdirs()
                if(!zipEntry.isDirectory){
                    var size:Int
                    val bufferSize=8096
                    val buffer = ByteArray(bufferSize)
                    val fileOutputStream = FileOutputStream(file)
                    // read returns -1 at the end of the current entry, which ends the copy for
                    // that entry.
                    while (zipInputStream.read(buffer).also { size = it } >0){
                        fileOutputStream.write(buffer,0,size)
                    }
                    fileOutputStream.close()

                }else{
                    file.mkdirs()
                }
                // Closing the entry moves the stream on, so the following nextEntry reads the next
                // header.
                zipInputStream.closeEntry()
                zipEntry = zipInputStream.nextEntry

            }
            zipInputStream.close()
        }catch (e:Exception){
            e.printStackTrace()
            return null
        }
        return unzipLocation
    }



    /**
     * Returns "" when offline or when the size lookup gives 0 or less; otherwise it returns a
     * two-decimal size with a unit.
     */
    override suspend fun getDownloadSize(context: Context, item: T): String {
        return when {
            isNetworkAvailable(context).not() -> {
                ""
            }
            else -> {
                val fileUrl=getDownloadUrlOnly(item)
                val size= DyApiService.findFileSize(fileUrl)
                // Keeps log10 away from zero and negative values.
                if (size <= 0L) return ""
                val sizeHolder=arrayOf("B","KB","MB","GB","TB")
                val sizeInDouble= size.toDouble()
                // The index is floor(log base 1024 of size). For example, 1536 bytes gives about
                // 1.06, so index 1 and "1.50 KB"; 500 bytes gives index 0 and "500.00 B".
                val index = ((log10(sizeInDouble)) / log10(1024.0)).toInt()
                val divide = 1024.0.pow(index.toDouble())
                String.format(Locale.getDefault(),"%.2f %s",(sizeInDouble/divide), sizeHolder[index])
            }
        }

    }

    /**
     * Used by download; it may need context to build the address.
     */
    abstract suspend fun getDownloadUrl(context: Context,item: T): String

    /**
     * Used by getDownloadSize to look up the remote file length.
     */
    abstract suspend fun getDownloadUrlOnly(item: T): String

    /**
     * Always resets paging so the next loadItems starts at page 1. clearTop also drops observers
     * and top items and marks the repository disposed.
     */
    override fun dispose(clearTop: Boolean) {
        page = 0
        if (clearTop) {
            disposed = true
            observers.clear()
            topItems.clear()
            topItemsLoaded = false
        }
        localItemsLoaded = false
        remoteItemsLoaded = false
        loading = false
        canLoadMore = true
    }

    companion object {
        private val LOG_TAG = DyRepository::class.java.simpleName
        const val WALLPAPER_PATH = "wallpaper"
        const val THEME_PATH = "theme"
        const val PAGE_SIZE = 10

        /**
         * Lists the gaps in an ascending list, starting from min. For example, [1, 2, 5, 7] gives
         * "3-4" and "6". A duplicate has gap 0 and adds nothing.
         */
        @JvmStatic
        protected fun getMissingIndex(
            numbers: List<Int>, min: Int = 1
        ): List<String> {
            var last = min - 1
            val list = mutableListOf<String>()
            val all = mutableListOf<Int>()
            numbers.forEach {
                val gap = it - last
                // A gap above 2 means at least two numbers are missing, so a range is recorded; a
                // gap of exactly 2 records a single number.
                if (gap > 2) {
                    last++
                    val end = it - 1
                    logMessage("{$last,$end},")
                    all.addAll((last until it).toList())
                    list.add("$last-$end")
                } else if (gap > 1) {
                    last++
                    logMessage("{$last},")
                    list.add("$last")
                    all.add(last)
                }

                // The current number always becomes the new lower bound, whether or not a gap was
                // found.
                last = it
            }
            logMessage("$all")
            return list.toList()
        }

        // logging is disabled
        fun logMessage(message: String, print: Boolean = false) {
        }
    }
}

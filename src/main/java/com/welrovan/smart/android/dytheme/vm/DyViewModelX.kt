/*
 * Drives a themed content screen over a generic repository of items of type T, exposing loading,
 * error and list state as LiveData. init must run first: it stores the tag, creates the view
 * tracker, registers an observer that forwards the repository's loading flag into loadingState,
 * and then starts the first load through DyViewModelXLoadContentClosure. reload and loadMore go
 * back to the same repository, and onCleared unregisters the observer under the stored tag.
 * Captions are picked at random once and cached in the companion object, so every instance shows
 * the same choice.
 */
package com.welrovan.smart.android.dytheme.vm

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrovan.smart.android.core.R
import com.welrovan.smart.android.dytheme.api.RxUpdateObserver
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.model.DySectionItem
import com.welrovan.smart.android.dytheme.model.TrendingItem
import com.welrovan.smart.android.dytheme.repository.IDyRepository
import com.welrovan.smart.android.dytheme.repository.NewsViewTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.random.Random

/**
 * A generic [ViewModel] with caption management.
 */
open class DyViewModelX<T>(val repository: IDyRepository<T>) : ViewModel() {

    /**
     * Created in init. While it is null, markViewMark records nothing and separateItems only
     * shuffles.
     */
    var viewTracker: NewsViewTracker? = null
    /**
     * markViewMark records a view only while this is true, and it starts as false.
     */
    var logViewMark = false

    /**
     * `true` if items are being fetched or loaded.
     */
    val loadingState = MutableLiveData(true)

    val categories = MutableLiveData<List<DyCategoryEntity>>()
    val trendingList = MutableLiveData<List<TrendingItem>>()
    val recentItems = MutableLiveData<List<T>>()
    val sections = MutableLiveData<List<DySectionItem<T>>>()
    val errorState = MutableLiveData(false)

    /**
     * Key used to attach and detach the repository observer. If init never ran, onCleared detaches
     * under "dummy".
     */
    private var _tag = "dummy"

    fun markViewMark(id: String) {
        if(logViewMark) viewTracker?.markViewed(id)
    }

    companion object {

        /**
         * String resource ids. The suggestedCaption getter picks one of these once and then keeps
         * it.
         */
        private val captions = listOf(
            R.string.caption_1, R.string.caption_2, R.string.caption_3, R.string.caption_4, R.string.caption_5,
            R.string.caption_6, R.string.caption_7, R.string.caption_8, R.string.caption_9, R.string.caption_10,
            R.string.caption_11, R.string.caption_12, R.string.caption_13, R.string.caption_14, R.string.caption_15,
            R.string.caption_16, R.string.caption_17, R.string.caption_18, R.string.caption_19
        )

        private val recentCaptions = listOf(
            R.string.recent_caption_1, R.string.recent_caption_2,
            R.string.recent_caption_3, R.string.recent_caption_4,
            R.string.recent_caption_5
        )

        private val trendingCaptions = listOf(
            R.string.trending_caption_1, R.string.trending_caption_2,
            R.string.trending_caption_3, R.string.trending_caption_4,
            R.string.trending_caption_5
        )

        /**
         * These caches are companion state, so the first random pick is reused by every instance
         * for as long as the class stays loaded.
         */
        private var cachedSuggestedCaption: Int? = null
        private var cachedRecentCaption: Int? = null
        private var cachedTopCaption: Int? = null

        /**
         * On the first read nextInt(5) returns a value from 0 to 4, for example 3, which selects
         * trending_caption_4. Later reads return the cached id.
         */
        val topCaption: Int get() {
            if (cachedTopCaption == null) {
                val rnd = Random.Default.nextInt(trendingCaptions.size)
                cachedTopCaption = trendingCaptions[rnd % trendingCaptions.size]
            }
            return cachedTopCaption!!
        }

        internal val suggestedCaption: Int get() {
            if (cachedSuggestedCaption == null) {
                val rnd = Random.Default.nextInt(captions.size)
                cachedSuggestedCaption = captions[rnd % captions.size]
            }
            return cachedSuggestedCaption!!
        }

        internal val recentCaption: Int get() {
            if (cachedRecentCaption == null) {
                val rnd = Random.Default.nextInt(recentCaptions.size)
                cachedRecentCaption = recentCaptions[rnd % recentCaptions.size]
            }
            return cachedRecentCaption!!
        }
    }

    override fun onCleared() {
        repository.deAttachObserver(_tag)
        super.onCleared()
    }

    /**
     * If loadMasters throws, the exception is printed and reported as callbackInit(false) instead
     * of escaping the coroutine.
     */
    private fun loadContent1(context: Context, tag: TagType, callbackInit: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                repository.loadMasters(context, DyViewModelXLoadContent1Closure(tag, this@DyViewModelX, callbackInit, context))
            } catch (e: Exception) {
                e.printStackTrace()
                callbackInit(false)
            }
        }
    }

    /**
     * True only when the repository has more items and no load is in progress.
     */
    fun canLoadMore(): Boolean = repository.canLoadMoreItem() && !repository.isLoading()

    /**
     * Disposes repository state and then reruns the initial load. It neither re-attaches the
     * observer nor recreates the tracker, so init must have run first.
     */
    fun reload(context: Context, tag: TagType, callbackInit: (Boolean) -> Unit) {
        repository.dispose(false)
        loadContent(context, tag, callbackInit)
    }

    private fun loadContent(context: Context, tag: TagType, callbackInit: (Boolean) -> Unit) {
        viewModelScope.launch(block = DyViewModelXLoadContentClosure(context, tag, this, callbackInit))
    }

    /**
     * The check runs inside the coroutine, so a call made while a load is running does nothing.
     */
    fun loadMore(context: Context) {
        viewModelScope.launch {
            if (repository.canLoadMoreItem() && !repository.isLoading()) {
                repository.loadItems(context, DyViewModelXLoadMoreClosure(this@DyViewModelX))
            }
        }
    }

    /**
     * Themes and wallpapers use their entity id. Any other type falls back to toString, so view
     * tracking relies on that string staying the same.
     */
    private fun T.getId(): String {
        return when (this) {
            is DyThemeEntity -> id.toString()
            is DyWallpaperEntity -> id.toString()
            else -> toString()
        }
    }

    /**
     * Example: with [a, b, c] where only b has been viewed, the result is a and c in random order,
     * followed by b.
     */
    internal fun separateItems(newsList: List<T>): List<T> {
        val viewTracker = this.viewTracker ?: return newsList.shuffled()
        val unseen = newsList.filter { !viewTracker.isViewed(it.getId()) };
        val seen = newsList.filter { viewTracker.isViewed(it.getId()) };
        printItems("unseen${unseen.size}", unseen)
        printItems("Seen${seen.size}", seen)
        return unseen.shuffled() + seen.shuffled()
    }

    /**
     * The tracker and observer are set up before the load starts, so loading updates reach
     * loadingState from the first request.
     */
    fun init(context: Context, tag: TagType, callbackInit: (Boolean) -> Unit) {
        _tag = tag.name
        viewTracker = NewsViewTracker(context, tag)
        repository.attachObserver(_tag, object : RxUpdateObserver {
            override fun onUpdate(loading: Boolean) {
                loadingState.postValue(loading)
            }
        })
        loadContent(context, tag, callbackInit)
    }

    /**
     * The item is fetched on the IO dispatcher, and the callback runs on Main only when an item
     * was found. A null result never calls back.
     */
    fun updateDownloadStatus(uuid: String, callback: (T) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val item = repository.getUpdatedLocalItem(uuid)
            item?.let {
                viewModelScope.launch(Dispatchers.Main, block = DyViewModelXUpdateDownloadStatusClosure(callback, item))
            }
        }
    }

    open fun printItems(prefix: String, items: List<T>) {
        // No-op by default; subclasses may log the items.
    }

    fun println(message: String) {
        // No-op.
    }
}

/*
 * Holds the state behind a search screen over repository items of type T: the filter lists, the
 * current result page, a loading flag and typed-query suggestions. Typed text goes into a
 * StateFlow, and a collector started at construction picks up changes from it. The updateBy
 * methods and searchAny each reset page to 1, record the active filter and publish the first page.
 * loadMore then appends further pages while canLoadMore holds. Callers should check loadingState,
 * because searchAny and loadMore return without doing anything while it is true.
 */
package com.welrovan.smart.android.dytheme.vm

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.model.SearchModel
import com.welrovan.smart.android.dytheme.repository.IDyRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * LiveData fields are updated with postValue, so they can be written from any dispatcher, but
 * observers see the new values only later on the main thread.
 */
open class SearchViewModel<T>(val repository: IDyRepository<T>) : ViewModel() {
    val categories = MutableLiveData<List<DyCategoryEntity>>()
    val items = MutableLiveData<List<T>>()
    val tags = MutableLiveData<List<DyTagsEntity>>()
    val colors = MutableLiveData<List<DyColorsEntity>>()
    val loadingState = MutableLiveData<Boolean>(false)

    /**
     * Filled by updateSearchModels from tag names and creator names, and read by filterLocal.
     * Entries are appended and never cleared, so each call to updateSearchModels adds its entries
     * again.
     */
    private val localSuggestions = mutableListOf<SearchModel>()

    /**
     * These fields record the filter behind the current items. Each updateBy method sets its own
     * field and currentQueryType, and searchAny sets currentQueryType to null.
     */
    internal var currentCategory: DyCategoryEntity? = null
    internal var currentTag: DyTagsEntity? = null
    internal var currentColor: DyColorsEntity? = null
    internal var currentQueryType: QueryType? = null
    /**
     * Set to totalRecord > page after each load. For example, totalRecord 3 at page 1 gives true,
     * and totalRecord 1 gives false.
     */
    var canLoadMore = false
        internal set
    internal var page = 1
    internal var currentQuery = ""
    private var currentAuthor = ""



    /**
     * Written only by onSearchQueryChanged. A StateFlow skips a value equal to the current one, so
     * retyping the same text does not trigger another emission.
     */
    private val _searchQuery = MutableStateFlow("")
    internal val _searchResults = MutableStateFlow<List<SearchModel>>(emptyList())
    val searchResults: StateFlow<List<SearchModel>> = _searchResults

    init {
        // Debounced, filtered query changes; only the latest one is searched
        viewModelScope.launch {
            SearchViewModelNotBlankFilter(_searchQuery.debounce(300))
                .distinctUntilChanged()
                .collectLatest(SearchViewModelSearchClosure(this@SearchViewModel))
        }
    }


    /**
     * Shows the loading state, then hands loadMasters the application context rather than the
     * passed one, so the repository does not keep a reference to an Activity.
     */
    fun init(
        context: Context,
        tagType: TagType,
        callbackInit: (Boolean) -> Unit
    ) {
        viewModelScope.launch {
            loadingState.postValue(true)
            repository.loadMasters(
                context.applicationContext,
                SearchViewModelInitClosure(this@SearchViewModel, context, tagType, callbackInit)
            )
        }
    }

    /**
     * Looks the item up on the IO dispatcher and runs the callback on Main. If no item is found
     * for the uuid, the callback is not run.
     */
    fun updateDownloadStatus(uuid: String, callback: (T) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val item = repository.getUpdatedLocalItem(uuid)
            item?.let {
                viewModelScope.launch(
                    Dispatchers.Main,
                    block = SearchViewModelUpdateDownloadStatusClosure(callback, it)
                )
            }
        }
    }


    /**
     * Runs the four repository reads one after another and publishes three of the lists. It
     * returns false only when both tags and colors are empty, so empty categories or authors alone
     * still give true.
     */
    internal suspend fun updateSearchModels(context: Context, tagType: TagType): Boolean {
        val tagEntities = repository.getTags(context)
        val categories = repository.getCategories(context)
        val colorEntities = repository.getColors(context)
        val authors = repository.getAllCreators(context)

        tags.postValue(tagEntities)
        this.categories.postValue(categories)
        this.colors.postValue(colorEntities)

        val searchModels = mutableListOf<SearchModel>().apply {
            addAll(tagEntities.map {
                SearchModel(it.name, tagType, it, true)
            })
            addAll(authors.map {
                SearchModel(it, tagType, QueryType.AUTHOR, true)
            })
        }

        localSuggestions.addAll(searchModels)
        return !(tagEntities.isEmpty() && colorEntities.isEmpty())
    }


    private fun initTags(
        context: Context,
        query: String?,
        qType: QueryType,
        callbackInit: (Boolean) -> Unit
    ) {
        when (qType) {
            QueryType.COLOR -> {
                Gson().fromJson(query, DyColorsEntity::class.java)!!.let {
                    updateByColor(context, it) {
                        callbackInit(it)
                    }
                }

            }

            QueryType.TAG -> {
                Gson().fromJson(query, DyTagsEntity::class.java)!!.let {
                    updateByTag(context, it) {
                        callbackInit(it)
                    }
                }
            }

            QueryType.CATEGORY -> {
                Gson().fromJson(query, DyCategoryEntity::class.java)!!.let {
                    updateByCategory(context, it) {
                        callbackInit(it)
                    }
                }
            }

            QueryType.AUTHOR -> {
                query?.let {
                    updateByCreator(context, it) {
                        callbackInit(it)
                    }
                }
            }

            else -> {
                callbackInit(true)
                loadingState.postValue(false)
            }
        }
    }

    /**
     * Marks the screen as loading, then runs the tag query on the IO dispatcher while the
     * launching coroutine waits for it.
     */
    fun updateByTag(context: Context, tag: DyTagsEntity, callback: (Boolean) -> Unit) {
        viewModelScope.launch {
            loadingState.postValue(true)
            withContext(
                Dispatchers.IO,
                SearchViewModelUpdateByTagClosure(this@SearchViewModel, tag, context, callback)
            )
        }
    }


    fun updateByColor(context: Context, color: DyColorsEntity, callback: (Boolean) -> Unit) {
        viewModelScope.launch {
            this@SearchViewModel.currentQueryType = QueryType.COLOR
            page = 1
            this@SearchViewModel.currentColor = color
            loadingState.postValue(true)
            canLoadMore = false
            // canLoadMore stays false until the first page and its total arrive. This stops
            // loadMore from firing against a filter that has only half changed.
            val (list, totalRecord) = repository.loadRelatedByColor(context, color, page)
            items.postValue(list)
            // The callback reports whether the first page had any results, before loadingState is
            // cleared.
            callback.invoke(list.isNotEmpty())
            loadingState.postValue(false)
            canLoadMore = totalRecord > page
        }
    }

    fun updateByCreator(context: Context, creator: String, callback: (Boolean) -> Unit) {
        viewModelScope.launch {
            this@SearchViewModel.currentQueryType = QueryType.AUTHOR
            page = 1
            this@SearchViewModel.currentAuthor = creator
            loadingState.postValue(true)
            canLoadMore = false
            val (list, totalRecord) = repository.loadRelatedByCreator(context, creator, page)
            items.postValue(list)
            callback.invoke(list.isNotEmpty())
            loadingState.postValue(false)
            canLoadMore = totalRecord > page
        }
    }

    fun updateByCategory(
        context: Context,
        category: DyCategoryEntity,
        callback: (Boolean) -> Unit
    ) {
        viewModelScope.launch {
            this@SearchViewModel.currentQueryType = QueryType.CATEGORY
            page = 1
            this@SearchViewModel.currentCategory = category
            loadingState.postValue(true)
            // Unlike the color and creator variants, this method leaves canLoadMore unchanged
            // until the first page has loaded.
            val (list, totalRecord) = repository.loadItemsByCategory(context, category, page)
            items.postValue(list)
            callback.invoke(list.isNotEmpty())
            loadingState.postValue(false)
            canLoadMore = totalRecord > page
        }
    }

    /**
     * A query of fewer than three characters after trimming is ignored; for example, " ab " trims
     * to "ab", which has length 2. The query is also ignored while a load is running or when it
     * equals the last query searched. The untrimmed text is what gets stored in currentQuery.
     */
    fun searchAny(context: Context, query: String) {
        if (query.trim().length < 3) {
            return
        }
        if (loadingState.value == true) return
        if (query == this.currentQuery) return

        viewModelScope.launch {
            // A null query type marks the current results as coming from free-text search.
            this@SearchViewModel.currentQueryType = null
            page = 1
            this@SearchViewModel.currentQuery = query
            loadingState.postValue(true)
            val (list, totalRecord) = repository.searchQuery(context, query, page)
            items.postValue(list)
            loadingState.postValue(false)
            canLoadMore = totalRecord > page
        }
    }


    /**
     * Converts matches from the local store into suggestions tagged by their kind. Items that are
     * neither themes nor wallpapers are dropped.
     */
    internal suspend fun searchFromDb(query: String): List<SearchModel> {
        val list = repository.searchLocalItems(query)
        return mutableListOf<SearchModel>().apply {
            list.forEach { item ->
                //When Item is a theme
                if (item is DyThemeEntity) {
                    add(SearchModel(item.name, TagType.Theme, item))
                } else if (item is DyWallpaperEntity) {
                    add(
                        SearchModel(item.name, TagType.Wallpaper, item)
                    )
                }
            }
        }
    }



    /**
     * Matches a case-insensitive substring anywhere in the name. An empty query matches every
     * stored suggestion.
     */
    internal fun filterLocal(query: String): List<SearchModel> {
        return localSuggestions.filter {
            it.name.contains(query, ignoreCase = true)
        }
    }


    fun onSearchQueryChanged(query: String) {
        _searchQuery.value = query
    }




    /**
     * Runs only when more pages exist and loadingState is exactly false. A null loading value also
     * blocks it.
     */
    fun loadMore(context: Context) {
        if (canLoadMore && loadingState.value == false) {
            viewModelScope.launch {
                loadingState.postValue(true)
                val (list, totalRecord) = withContext(
                    Dispatchers.IO,
                    SearchViewModelLoadMoreClosure(this@SearchViewModel, context)
                )
                // A non-empty page is appended to the items already shown, and the total from this
                // call decides whether another page may follow. An empty page turns paging off.
                if (list.isNotEmpty()) {
                    canLoadMore = totalRecord > page
                    val combinedList =
                        (items.value ?: emptyList()) + list

                    items.postValue(combinedList)
                } else canLoadMore = false

                loadingState.postValue(false)
            }
        }

    }
}

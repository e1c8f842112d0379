/*
 * Loads theme content in stages and publishes each stage through the view model's LiveData with
 * postValue, so the work can run off the main thread. Tracker cleanup runs first, then masters
 * load. If masters fail, categories (and trending for Theme) are cleared and callbackInit(false)
 * runs on Main. Otherwise categories are posted and a coroutine on IO builds the sections:
 * suggested, then whatever loadItems delivers, then an explore-all button. Section types are 1
 * suggested, 2 recent and 3 explore button.
 */
package com.welrovan.smart.android.dytheme.vm

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.welrovan.smart.android.core.R
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.model.DySectionItem
import com.welrovan.smart.android.dytheme.repository.NewsViewTracker
import com.welrovan.smart.android.dytheme.utils.isNetworkAvailable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Loads masters, then categories, sections and trending items, and reports the result through callbackInit.
internal class DyViewModelXLoadContentClosure<T>(
    private val context: Context,
    private val tag: TagType,
    private val viewModel: DyViewModelX<T>,
    private val callbackInit: (Boolean) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Cleanup runs on every invocation, before any data is loaded.
            NewsViewTracker(
                context,
                tag
            ).cleanupIfNeeded()
            // The rest of loading depends on masters; when they fail, nothing further is loaded.
            viewModel.repository.loadMasters(context) { isLoadM ->
                if (!isLoadM) {
                    if (tag == TagType.Theme) viewModel.trendingList.postValue(
                        emptyList()
                    )
                    viewModel.categories.postValue(emptyList())
                    // Passing the offline closure as the block makes callbackInit(false) run on
                    // Main; the return then skips every later stage.
                    withContext(Dispatchers.Main, DyViewModelXLoadContentOfflineClosure(callbackInit))
                    return@loadMasters
                }
                // Categories are published before any section work starts, so they can show while
                // sections are still loading.
                val localCategories = viewModel.repository.getTopCategories()
                viewModel.categories.postValue(localCategories)
                // Base list shared by the IO coroutine and the loadItems callback; it holds at
                // most the suggested section.
                val sectionList = mutableListOf<DySectionItem<T>>()
                // Runs on IO without being awaited, so exceptions inside this block are caught
                // by its own try and reported as callbackInit(false).
                viewModel.viewModelScope.launch(Dispatchers.IO) {
                    try {
                    val suggestedItems = viewModel.repository.getAllTopItems()
                    if (suggestedItems.isNotEmpty()) {
                        sectionList.add(
                            DySectionItem(
                                DyViewModelX.suggestedCaption,
                                1,
                                suggestedItems
                            )
                        )
                    }
                    // Empty button-only section, appended last in every branch that publishes
                    // sections.
                    val exploreButtonSection = DySectionItem<T>(R.string.dy_explore_all, 3, emptyList())
                    // Publishes the suggested-only list (possibly empty) before loadItems delivers
                    // anything.
                    viewModel.sections.postValue(sectionList)
                    viewModel.println("loaded sectionList items ${sectionList.size}")
                    // Each callback call copies sectionList, so what it adds never builds up in
                    // the shared base list.
                    viewModel.repository.loadItems(context) { itemList, isLocal ->
                        val sectionListToDisplay = sectionList.toMutableList()
                        if (itemList.isNotEmpty()) {
                            // Local items get no recent section; they are split by separateItems
                            // into recentItems instead.
                            if (isLocal) {
                                sectionListToDisplay.add(exploreButtonSection)
                                viewModel.sections.postValue(sectionListToDisplay)
                                viewModel.println("Local => ${itemList.size}")
                                viewModel.logViewMark = true
                                val displayRecent = viewModel.separateItems(itemList)
                                viewModel.recentItems.postValue(displayRecent)
                                // Error shows only for a small offline cache: 30 local items with
                                // no network gives true, 30 with network or 60 without gives
                                // false.
                                viewModel.errorState.postValue(
                                    itemList.size < 50 && !context.isNetworkAvailable()
                                )
                            } else {
                                // Fresh items form the recent section of type 2, ahead of the
                                // explore button.
                                sectionListToDisplay.add(
                                    DySectionItem(
                                        DyViewModelX.recentCaption,
                                        2,
                                        itemList
                                    )
                                )
                                sectionListToDisplay.add(exploreButtonSection)
                                viewModel.sections.postValue(sectionListToDisplay)
                                viewModel.println("loaded sectionList2 items ${sectionListToDisplay.size}")
                                viewModel.errorState.postValue(false)
                            }
                        } else {
                            if (isLocal) {
                                // No items even locally, so sections are not published here and
                                // the error closure runs instead.
                                viewModel.viewModelScope.launch(
                                    block = DyViewModelXLoadContentErrorClosure(viewModel)
                                )
                            } else {
                                sectionListToDisplay.add(exploreButtonSection)
                                viewModel.println("loaded sectionList3 items ${sectionListToDisplay.size}")
                                viewModel.sections.postValue(sectionListToDisplay)
                                // With no fresh items, the error state tracks only whether the
                                // network is missing.
                                viewModel.errorState.postValue(!context.isNetworkAvailable())
                            }
                        }
                    }

                    // Trending loads after loadItems returns, and only for the Theme tag.
                    if (tag == TagType.Theme) {
                        val trendingItems = viewModel.repository.loadTrending(context)
                        viewModel.println("loaded trending items ${trendingItems.size}")
                        viewModel.trendingList.postValue(trendingItems)
                    }
                    // Success is reported on Main once trending is done, whether or not loadItems
                    // delivered any items.
                    viewModel.viewModelScope.launch(Dispatchers.Main) {
                        callbackInit(true)
                    }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        viewModel.viewModelScope.launch(Dispatchers.Main) {
                            callbackInit(false)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // Covers tracker cleanup, loadMasters and category posting.
            ex.printStackTrace()
            viewModel.viewModelScope.launch(Dispatchers.Main) {
                callbackInit(false)
            }
        }
    }
}

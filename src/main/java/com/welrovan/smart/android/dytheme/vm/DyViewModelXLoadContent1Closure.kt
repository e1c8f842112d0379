/*
 * Given an online flag, fills the view model's LiveData for a content screen. When offline it
 * posts empty categories (and an empty trending list for the Theme tag), then hands off to the
 * offline closure on the main thread. When online it posts top categories, builds base sections on
 * IO, loads items whose callback adds recent and explore-all sections, loads trending for the
 * Theme tag, and finally reports success on Main.
 */
package com.welrovan.smart.android.dytheme.vm

import android.content.Context
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.model.DySectionItem
import com.welrovan.smart.android.dytheme.utils.isNetworkAvailable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DyViewModelXLoadContent1Closure<T>(
    private val tag: TagType,
    private val viewModel: DyViewModelX<T>,
    private val callbackInit: (isSuccess: Boolean) -> Unit,
    private val context: Context,
) : suspend (Boolean) -> Unit {

    override suspend fun invoke(online: Boolean) {
        if (!online) {
            if (tag == TagType.Theme) viewModel.trendingList.postValue(emptyList())
            viewModel.categories.postValue(emptyList())
            withContext(Dispatchers.Main, DyViewModelXLoadContent1OfflineClosure(callbackInit))
        } else {
            val topCats = viewModel.repository.getTopCategories()
            viewModel.categories.postValue(topCats)
            val sectionList = ArrayList<DySectionItem<T>>()
            // sectionList is passed by reference, so the sections closure fills it on IO before it
            // is posted on the next line.
            withContext(Dispatchers.IO, DyViewModelXLoadContent1SectionsClosure(viewModel, sectionList))
            viewModel.sections.postValue(sectionList)

            withContext(Dispatchers.IO) {
                viewModel.repository.loadItems(context) { all, isFromCache ->
                    val immSectionList = sectionList.toMutableList()
                    // The explore-all section uses type 3 and gets an empty list when the results
                    // come from cache.
                    val tmpSection = DySectionItem<T>(
                        com.welrovan.smart.android.core.R.string.dy_explore_all,
                        3,
                        if (isFromCache) emptyList() else all
                    )
                    if (all.isEmpty()) {
                        immSectionList.add(tmpSection)
                        // With no items at all, an error is shown only when the network is
                        // unavailable.
                        viewModel.errorState.postValue(!context.isNetworkAvailable())
                    } else {
                        if (isFromCache) {
                            immSectionList.add(tmpSection)
                            viewModel.recentItems.postValue(all)
                            // Error only when the cache is small and there is no network to fetch more
                            viewModel.errorState.postValue(!(all.size >= 50 || context.isNetworkAvailable()))
                        } else {
                            // Fresh results put a recent section of type 2 before the explore-all
                            // section.
                            immSectionList.add(
                                DySectionItem(DyViewModelX.recentCaption, 2, all)
                            )
                            immSectionList.add(tmpSection)
                            viewModel.errorState.postValue(false)
                        }
                    }
                    viewModel.sections.postValue(immSectionList.toList())
                }
            }
            // Trending is loaded only for the Theme tag, which matches the offline branch that
            // clears it.
            if (tag == TagType.Theme) {
                val trndList = withContext(Dispatchers.IO) {
                    viewModel.repository.loadTrending(context)
                }
                viewModel.trendingList.postValue(trndList)
            }
            // Success is reported on Main only after every earlier step has finished.
            withContext(Dispatchers.Main) {
                callbackInit.invoke(true)
            }
        }
    }
}

/*
 * Suspend function object that asks the repository for top items and, only when that list is
 * non-empty, appends a suggested section of type 1 to the caller-owned section list passed in.
 */
package com.welrovan.smart.android.dytheme.vm

import com.welrovan.smart.android.dytheme.model.DySectionItem
import kotlinx.coroutines.CoroutineScope

// Adds the suggested section when the repository has top items.
internal class DyViewModelXLoadContent1SectionsClosure<T>(
    private val viewModel: DyViewModelX<T>,
    private val sectionList: MutableList<DySectionItem<T>>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val suggestedItems = viewModel.repository.getAllTopItems()
        // An empty result leaves sectionList unchanged, so no suggested section appears.
        if (suggestedItems.isNotEmpty()) {
            sectionList.add(
                DySectionItem(
                    DyViewModelX.suggestedCaption, 1, suggestedItems
                )
            )
        }
    }
}

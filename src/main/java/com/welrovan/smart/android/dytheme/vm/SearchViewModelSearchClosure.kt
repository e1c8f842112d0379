/*
 * Runs one search and stores the merged database and local matches in the view model's results;
 * database entries come first, so distinctBy keeps those over local duplicates.
 */
package com.welrovan.smart.android.dytheme.vm

internal class SearchViewModelSearchClosure<T>(private val viewModel: SearchViewModel<T>) : suspend (String) -> Unit {
    override suspend fun invoke(query: String) {
        val fromDb = viewModel.searchFromDb(query)
        val fromLocal = viewModel.filterLocal(query)
        
        // Merge results, dropping duplicates by their v value
        val combined = (fromDb + fromLocal)
            .distinctBy { it.v }
            
        viewModel._searchResults.value = combined
    }
}

/*
 * Runs when the section list view is ready. It sets the adapter's empty-state text, ends its
 * loading state and resets the scroll-up button. If the adapter still reports loading, it
 * schedules the fragment's handler callback again to run 20 seconds later.
 */
package com.welrovan.smart.android.dytheme.fragment

import android.app.Activity
import android.view.View

import com.welrovan.smart.android.core.R
import com.welrovan.smart.android.dytheme.utils.isNetworkAvailable

import kotlinx.coroutines.CoroutineScope

internal class BaseSectionListFragmentOnViewReadyClosure<T>(
    private val fragment: BaseSectionListFragment<T>,
    private val ac: Activity,
    private val suppressOffline: Boolean
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        fragment.recyclerAdapter.setEmptyPlaceHolderText(
            if (!ac.isNetworkAvailable() && !suppressOffline) {
                ac.getString(R.string.no_internet_reload)
            } else {
                ac.getString(
                    R.string.empty_placeholder_retry,
                    fragment.tagType.name
                )
            }
        )
        fragment.recyclerAdapter.updateLoading(false)
        fragment.fabScrollUp.visibility = View.VISIBLE
        fragment.fabScrollUp.hide(false, true)
        if (fragment.recyclerAdapter.isStillLoading()) {
            // Removing the callback first leaves at most one delayed post pending.
            fragment.handler.removeCallbacks(fragment.callback)
            fragment.handler.postDelayed(fragment.callback, 20000L)
        }
    }
}

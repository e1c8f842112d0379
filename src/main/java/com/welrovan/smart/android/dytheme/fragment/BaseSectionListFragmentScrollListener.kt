/*
 * Keeps a running vertical scroll offset on the fragment. It asks the view model for more items as
 * the end of the list comes into view, and it feeds the offset into the fragment's header scroll
 * handling and the scroll-up button.
 */
package com.welrovan.smart.android.dytheme.fragment

import android.app.Activity
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welrovan.smart.android.dytheme.utils.WrappedGridLayoutManager

class BaseSectionListFragmentScrollListener<T> internal constructor(
    private val fragment: BaseSectionListFragment<T>,
    private val layoutManager: WrappedGridLayoutManager,
    private val ac: Activity,
    private val header: View?,
    private val tv: TextView?,
    private val headerSearch: View?
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        fragment.mCurrentY += dy

        // The offset is a sum of dy deltas, so it is set back to 0 at the top to clear any drift.
        if (!recyclerView.canScrollVertically(-1)) {
            // We have reached the top of the RecyclerView
            fragment.mCurrentY = 0
        }
        // For example, with 40 items and a spanCount of 2, loading starts once the last visible
        // position reaches 37. Lists of 10 or fewer items never trigger it.
        if (fragment.viewModel.canLoadMore() && layoutManager.findLastVisibleItemPosition() >= fragment.recyclerAdapter.itemCount - layoutManager.spanCount - 1 && fragment.recyclerAdapter.itemCount > 10) {
            fragment.viewModel.loadMore(ac.applicationContext)
        }
        fragment.onScroll(header!!, tv!!, fragment.storyView, headerSearch!!, fragment.mCurrentY)
        // The button shows above 8×maxPadding and hides below 4×maxPadding; between the two it
        // keeps its state, which avoids flicker.
        if (fragment.mCurrentY > fragment.maxPadding * 8) {
            fragment.fabScrollUp.show()
        } else if (fragment.mCurrentY < fragment.maxPadding * 4) {
            fragment.fabScrollUp.hide()
        }
    }
}

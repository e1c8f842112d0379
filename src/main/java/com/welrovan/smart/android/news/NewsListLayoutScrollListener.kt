/*
 * Reacts to scrolling of the news RecyclerView. When scrolling settles, it sometimes starts a
 * looping scale animation on the image of one visible news row, and any other scroll state cancels
 * that animation. On each scroll it hides or shows the FAB and banner based on the vertical
 * offset, reports visible items to the view model when it has that extra content, and asks for the
 * next page near the end of the list. All of this reads and writes state shared with
 * NewsListLayout: animatedIndex, animationRunnable, feedLoaded and isLoading.
 */
package com.welrovan.smart.android.news

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.random.Random

class NewsListLayoutScrollListener(
    private val linearLm: LinearLayoutManager?,
    private val layout: NewsListLayout,
    private val offsetY: Int,
    private val activity: Activity
) :
    RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        when (newState) {
            RecyclerView.SCROLL_STATE_IDLE -> {
                // Only try to start the image animation on about one idle state out of five
                val r = Random.nextInt(5)
                if (r == 2) {
                    linearLm?.let { lm ->
                        val firstIdx = lm.findFirstCompletelyVisibleItemPosition()
                        var index = 0
                        // Skips when the first completely visible row is position 0, or when no
                        // row is completely visible (-1).
                        if (firstIdx >= 1) {
                            val lastIdx = lm.findLastCompletelyVisibleItemPosition()
                            val adapter = layout.adapter ?: return
                            val newsIdx = adapter.getVisibleNewsPosition(firstIdx, lastIdx)
                            newsIdx?.let {
                                // The same row is already animating, so the running loop is left
                                // alone.
                                if (layout.animatedIndex == it) {
                                    return@let
                                }

                                index = it
                                // Stops the previous loop before its reference is overwritten, or
                                // it could no longer be cancelled.
                                layout.animationRunnable?.cancel()
                                val view = lm.findViewByPosition(index)
                                view?.findViewById<View>(R.id.imageViewNews)?.let {
                                    // animatedIndex changes only if the row's view is found;
                                    // otherwise the old loop is cancelled and nothing replaces it.
                                    layout.animatedIndex = index
                                    val anim = NewsListLayout.ScaleLoopRunnable(it, layout.handler)
                                    println("Starting=> new animation")
                                    layout.handler.post(anim)
                                    layout.animationRunnable = anim
                                }
                            }
                        }
                    }
                }
            }
            else -> {
                // Dragging or settling resets the index to -1, so the next idle pass may animate
                // the same row again.
                layout.animatedIndex = -1
                layout.animationRunnable?.cancel()
                layout.animationRunnable = null
            }
        }
    }

    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(rv, dx, dy)
        val scrollOffset = rv.computeVerticalScrollOffset()
        // With offsetY 200, an offset of 250 hides both views and 150 shows them; this runs on
        // every scroll callback.
        if (scrollOffset > offsetY) {
            layout.btnFab.hide(true)
            layout.imgBanner.hide(true)
        } else {
            layout.btnFab.show(true)
            layout.imgBanner.show(true)
        }

        linearLm?.let { lm ->
            val totalItemCount = lm.itemCount
            var lastVisibleItem = lm.findLastVisibleItemPosition()

            if (layout.viewModel.hasTaboolaContent()) {
                val firstIdx = lm.findFirstVisibleItemPosition()
                layout.adapter?.getVisibleBetween(firstIdx, lastVisibleItem)?.let {
                    if (it.isNotEmpty()) layout.viewModel.updateVisible(it)
                }
            }
            // Load the next page when the end of the list is close
            if (layout.feedLoaded && layout.isLoading.not()) {
                // Three-row lookahead: with 20 items, last visible 17 gives 20 <= 20 and loads;
                // last visible 16 gives 19 and does not.
                lastVisibleItem += 3
                if (totalItemCount <= lastVisibleItem) {
                    // Defers the request so any list update it causes isn't made from inside the
                    // scroll callback.
                    rv.post {
                        layout.viewModel.loadMoreData(activity)
                    }
                }
            }
        }
    }
}

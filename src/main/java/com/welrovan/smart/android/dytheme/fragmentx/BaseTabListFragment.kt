/*
 * Shows a tab's items of type T in a grid, loading them off the main thread. Subclasses supply
 * nameRes, tagType, loadItems and initAdapter, which must assign recyclerAdapter. After the view
 * is created, onViewReady binds the views, builds the adapter and grid, shows the spinner, then
 * loads items on IO and hands them to the adapter on Main. onVisible repeats that load and touches
 * the views only once they are bound.
 */
package com.welrovan.smart.android.dytheme.fragmentx

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.common.isTablet
import com.welrovan.smart.android.core.widget.LoadingView
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.adapterx.DyBaseDownloadsAdapter
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.fragment.IFragmentCallback
import com.welrovan.smart.android.dytheme.utils.WrappedGridLayoutManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class BaseTabListFragment<T> : Fragment(), IFragmentCallback {
    lateinit var mRecyclerView: RecyclerView
    lateinit var mProgressView: LoadingView
    protected lateinit var recyclerAdapter: DyBaseDownloadsAdapter<T>
    protected abstract val nameRes: Int
    protected abstract val tagType: TagType
    /**
     * Joins tagType's name and the title with an underscore, falling back to "unknown" for the
     * title.
     */
    override fun getScreenName(): String {
        return tagType.name+"_"+getTitleName()
    }
    /**
     * resources throws when nameRes is not a valid string or the fragment is not attached; either
     * case yields "unknown".
     */
    private fun getTitleName(): String {
        return try {
            resources.getString(nameRes)
        }catch (e: Exception){
            "unknown"
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dy_dl_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no activity attached, onViewReady is skipped and the lateinit views stay unset.
        activity?.let { onViewReady(view, it) }
    }

    private fun onViewReady(view: View, ac: Activity) {
        mRecyclerView = view.findViewById(R.id.recyclerView) as RecyclerView
        mProgressView = view.findViewById(R.id.progress_detail) as LoadingView
        // Must come before the span lookup and adapter assignment, which both read
        // recyclerAdapter.
        initAdapter()
        // On a tablet col is 3, so a view type 2 row spans all 3 cells while three view type 5
        // items share one row.
        val col = if (ac.isTablet()) 3 else 2
        val gridLayoutManager = WrappedGridLayoutManager(ac, col)
        mRecyclerView.layoutManager = gridLayoutManager
        val columnSize = col
        // View types from 4 up take a single cell; the others fill the whole row
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (recyclerAdapter.getItemViewType(position) >= 4) {
                    1
                } else {
                    columnSize
                }
            }
        }
        mRecyclerView.adapter = recyclerAdapter

        mProgressView.visibility = View.VISIBLE
        // INVISIBLE keeps the list's layout space while the spinner shows.
        mRecyclerView.visibility = View.INVISIBLE
        mProgressView.setColor(Color.parseColor("#ff4360ff"))
        // The coroutine is cancelled with the fragment's lifecycle; view updates switch back to
        // Main.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                val items = loadItems()
                withContext(Dispatchers.Main) {
                    mProgressView.visibility = View.GONE
                    recyclerAdapter.setItems(items)
                    mRecyclerView.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun reload() {

    }

    /**
     * Called on Dispatchers.IO, once when the view is ready and again on each onVisible.
     */
    protected abstract suspend fun loadItems(): List<T>

    protected abstract fun initAdapter()
    override fun onVisible() {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                val items = loadItems()
                withContext(Dispatchers.Main) {
                    // onVisible can run before onViewReady has bound the views; mProgressView is
                    // set only after mRecyclerView.
                    if(this@BaseTabListFragment::mProgressView.isInitialized) {
                        mProgressView.visibility = View.GONE
                        recyclerAdapter.setItems(items)
                        mRecyclerView.visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}

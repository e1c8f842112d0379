/*
 * Feeds a RecyclerView with a news list built from NewsTbl entries, wrapped in AdapterItem markers
 * for a header, a loading indicator and an empty state. Callers push data through submitList,
 * which rebuilds the whole item list, diffs it against the previous one and dispatches the
 * changes. empty() re-submits the current news with loading switched off. getItemViewType maps
 * each AdapterItem and its position to a view type, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills the news rows. The shared loading flag decides whether a
 * loading row is appended, whether update refreshes the header and whether getVisibleBetween
 * reports anything.
 */
package com.welrovan.smart.android.news.adapter

import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welrovan.smart.android.news.FullNewsActivity
import com.welrovan.smart.android.news.R
import com.welrovan.smart.android.news.TrendingLayout
import com.welrovan.smart.android.news.model.AdapterItem
import com.welrovan.smart.android.news.tbl.model.NewsTbl

class TblRVNewsAdapter(
    private val activity: Activity,
    private val onViewTbl: (NewsTbl) -> Unit,
) : RecyclerView.Adapter<TblRVNewsAdapter.Companion.VH>() {

    private val layoutInflater = activity.layoutInflater

    /**
     * Current rows. Every list built here starts with HeaderItem at index 0, so index 1 is the
     * first content row.
     */
    private var items = listOf<AdapterItem>()
    /**
     * True while more news is expected. It mirrors the last value passed to submitList, or false
     * after empty().
     */
    private var loading = true

    companion object {
        const val TYPE_TRENDS = 0
        const val TYPE_CENTER_LOADING = 1
        const val TYPE_EMPTY = 2
        const val TYPE_LOAD_MORE = 3
        const val TYPE_NEWS_TBL = 4
        const val TYPE_NEWS_TBL_FIRST = 5

        /**
         * Plain holder for rows with no data to bind: loading, load-more, empty and fallback
         * views.
         */
        open class VH(view: View) : RecyclerView.ViewHolder(view) {}

        class TrendsVH(private val view: TrendingLayout, ac: Activity) : VH(view) {
            init {
                // The header is created first, then given full width and its own wrapped height.
                view.create(ac, true)
                view.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }

            fun onBind() {
                view.update(true)
            }
        }

        open class NewsTblVH(view: View) : VH(view) {

            private val imageViewNews = itemView.findViewById<ImageView>(R.id.imageViewNews)
            private val textViewTitle = itemView.findViewById<TextView>(R.id.textViewTitle)
            private val textViewPublishedAt = itemView.findViewById<TextView>(R.id.textViewPublishedAt)
            private val textViewSource = itemView.findViewById<TextView>(R.id.textViewSource)
            private val imageViewSource = itemView.findViewById<ImageView>(R.id.imageViewSource)
            /**
             * Exposed so the adapter can attach the share click handler on each bind.
             */
            val imageViewShare = itemView.findViewById<ImageView>(R.id.newsMore)
            private val tvSponsored = itemView.findViewById<TextView>(R.id.tv_sponsored)

            init {
                imageViewShare.setColorFilter(
                    Color.parseColor("#777777"),
                    PorterDuff.Mode.SRC_ATOP
                )
                imageViewSource.isVisible = false
            }

            open fun onBind(newsItem: NewsTbl) {
                textViewTitle.text = newsItem.data.name
                // The safe call tolerates a layout without tv_sponsored. INVISIBLE keeps the row's
                // spacing the same whether or not the item is sponsored.
                tvSponsored?.visibility = if (newsItem.isSponsored()) View.VISIBLE else View.INVISIBLE
                textViewSource.text = "${newsItem.data.branding}"

                imageViewNews.apply {
                    // Only the first thumbnail is loaded. With none, the image view is hidden, so
                    // a recycled row shows no earlier picture.
                    val f = newsItem.data.thumbnail.firstOrNull()
                    if (f != null) {
                        isVisible = true
                        Glide.with(itemView.context).load(f.url).into(imageViewNews)
                    } else {
                        isVisible = false
                    }
                }
            }

        }

        /**
         * Binds like NewsTblVH but has its own view type, so the first news row uses the
         * holder_content_news_first_tb layout.
         */
        class NewsTblVHFirst(view: View) : NewsTblVH(view)
    }

    init {
        loading = true
        // Header plus a loading row at position 1, which getItemViewType turns into the centred
        // loading view until submitList is called.
        items = listOf(AdapterItem.HeaderItem, AdapterItem.LoadingItem)
        loading = true
    }

    fun empty() {
        loading = false
        // Keeps only the news rows and drops the header, loading and empty markers, which
        // submitList rebuilds. With no news, the result is [Header, Empty].
        val r = items.filterIsInstance<AdapterItem.TblItem>().map { (it as AdapterItem.TblItem).data }
        submitList(r, loading)
    }


    fun onDestroy() {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return when (viewType) {
            TYPE_TRENDS -> {
                TrendsVH(TrendingLayout(activity), activity)
            }
            TYPE_CENTER_LOADING -> {
                val view = layoutInflater.inflate(R.layout.holder_content_loading, parent, false)
                VH(view)
            }
            TYPE_EMPTY -> {
                val view = layoutInflater.inflate(R.layout.holder_content_empty, parent, false)
                VH(view)
            }
            TYPE_LOAD_MORE -> {
                val view =
                    layoutInflater.inflate(R.layout.holder_content_loading_more, parent, false)
                VH(view)
            }
            TYPE_NEWS_TBL -> {
                val view = layoutInflater.inflate(R.layout.holder_content_news_tb, parent, false)
                NewsTblVH(view)
            }
            TYPE_NEWS_TBL_FIRST -> {
                val view =
                    layoutInflater.inflate(R.layout.holder_content_news_first_tb, parent, false)
                NewsTblVHFirst(view)
            }
            else -> {
                // Fallback for an unknown type: a bare empty View.
                VH(View(activity))
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (items.isNullOrEmpty()) TYPE_CENTER_LOADING
        else {
            val item = items[position]
            when (item) {
                is AdapterItem.EmptyItem -> {
                    TYPE_EMPTY
                }
                is AdapterItem.HeaderItem -> {
                    TYPE_TRENDS
                }
                is AdapterItem.LoadingItem -> {
                    // Position 1 holds LoadingItem only when no news is listed, so it is the
                    // centred loader. In [Header, Tbl, Tbl, Loading], the LoadingItem at index 3
                    // becomes the load-more footer.
                    if (position == 1) {
                        TYPE_CENTER_LOADING
                    } else {
                        TYPE_LOAD_MORE
                    }
                }
                is AdapterItem.TblItem -> {
                    // The news row right after the header uses the first-item layout.
                    val pos = position == 1
                    if (pos) TYPE_NEWS_TBL_FIRST else TYPE_NEWS_TBL
                }
                else -> {
                    TYPE_EMPTY
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        when (item) {
            is AdapterItem.EmptyItem -> {

            }
            is AdapterItem.HeaderItem -> {
                if (holder is TrendsVH) {
                    holder.onBind()
                }
            }
            is AdapterItem.LoadingItem -> {

            }
            is AdapterItem.TblItem -> {
                if (holder is NewsTblVH) {
                    holder.onBind(item.data)
                    // Binding counts as a view: onViewTbl fires on every bind for as long as the
                    // item's marked flag stays false.
                    if (!item.data.marked) {
                        onViewTbl(item.data)
                    }
                    // Listeners are set on every bind, so a recycled holder opens and shares the
                    // item it currently shows.
                    holder.itemView.findViewById<View>(R.id.itemRoot).setOnClickListener {
                        FullNewsActivity.openLink(activity, item.data.data.name,  item.data.data.url)
                    }
                    holder.imageViewShare.setOnClickListener {
                        FullNewsActivity.shareNews(activity, item.data.data.name,  item.data.data.url)
                    }
                }
            }
            else -> {}
        }
    }

    fun onHide() {

    }

    fun update(loadAd: Boolean) {
        // Refreshes only the header row at position 0, and only when loading is off.
        if (itemCount >= 1 && !loading) {
            notifyItemChanged(0)
        }
    }

    fun submitList(tblList: List<NewsTbl>, loading: Boolean) {
        val newList = mutableListOf<AdapterItem>()
        newList.add(AdapterItem.HeaderItem)
        if (tblList.isNotEmpty()) {
            newList.addAll(tblList.map { AdapterItem.TblItem(it) })
        } else if (!loading) {
            newList.add(AdapterItem.EmptyItem)
        }
        if (loading) {
            newList.add(AdapterItem.LoadingItem)
        }
        this.loading = loading

        // The diff compares the old items with newList. items must hold newList before
        // dispatchUpdatesTo, so counts and types queried during the update match the new list.
        val diffResult = DiffUtil.calculateDiff(NewsDiffCallback(items, newList))

        items = newList

        diffResult.dispatchUpdatesTo(this)
    }

    fun onVisibleItemAt(position: Int) {
        // Positions past the end of items are ignored.
        if (items.size > position) {
            val item = items[position]
            if (item is AdapterItem.TblItem) {
                if (!item.data.marked) {
                    onViewTbl(item.data)
                }
            }
        }
    }

    fun getVisibleBetween(firstVisible: Int, lastVisible: Int): List<NewsTbl> {
        val list = mutableListOf<NewsTbl>()
        // Nothing is reported while loading.
        if (loading) return list
        // Both bounds are inclusive, and indices beyond items are skipped. For example, (2, 10) on
        // a five-row list checks only indices 2 to 4 and returns the unmarked news among them.
        for (i in firstVisible..lastVisible) {
            if (items.size > i) {
                val item = items[i]
                if (item is AdapterItem.TblItem) {
                    if (!item.data.marked) {
                        list.add(item.data)
                    }
                }
            }
        }
        return list
    }
}

/*
 * Drives a RecyclerView news feed by turning news and sponsored NewsTbl lists into one flat list
 * of AdapterItem rows. The rows are a trends header, news and sponsored rows, an optional native
 * ad, and a loading or empty row. submitList builds that list, diffs it against the current one
 * and dispatches the changes. getItemViewType maps each row and its position to a TYPE_ constant,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it and routes clicks
 * to the constructor callbacks. The adapter shares state in items, loading, isError, adItem,
 * feedMode and langCode. setFeedMode should run before the first-row holders are created, because
 * those holders read the language list and code only when they are constructed.
 */
package com.welrovan.smart.android.news.adapter

import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.android.gms.ads.nativead.NativeAdView
import com.welrovan.smart.android.common.dip2px
import com.welrovan.smart.android.news.FullNewsActivity
import com.welrovan.smart.android.news.LanguagesLayout
import com.welrovan.smart.android.news.R
import com.welrovan.smart.android.news.TrendingLayout
import com.welrovan.smart.android.news.model.AdapterItem
import com.welrovan.smart.android.news.model.FeedLanguage
import com.welrovan.smart.android.news.model.News
import com.welrovan.smart.android.news.model.NewsFeedMode
import com.welrovan.smart.android.news.tbl.model.NewsTbl
import com.welrovan.smart.android.news.utils.getLang
import com.welrovan.smart.android.news.utils.NativeAdUtils
import kotlin.math.max
import kotlin.math.min

/**
 * onViewTbl is called when an unmarked sponsored row is bound, onFilterTap is passed to the
 * language layouts of the first row, onReport comes from the popup menu, and onReload comes from
 * the reload button of the empty row.
 */
class RVNewsAdapter(
    private val activity: Activity,
    private val adUnitId: String,
    private val onViewTbl: (NewsTbl) -> Unit,
    private val onFilterTap: (String) -> Unit,
    private val onReport: (News) -> Unit,
    private val onReload: () -> Unit
) : RecyclerView.Adapter<RVNewsAdapter.Companion.VH>() {

    /**
     * These values are returned by getItemViewType and switched on in onCreateViewHolder, so each
     * must stay distinct.
     */
    companion object {
        const val TYPE_TRENDS = 0
        const val TYPE_CENTER_LOADING = 1
        const val TYPE_EMPTY = 2
        const val TYPE_LOAD_MORE = 3
        const val TYPE_NEWS = 4
        const val TYPE_NEWS_TOP = 5
        const val TYPE_NEWS_TBL = 6
        const val TYPE_NEWS_TBL_FIRST = 7
        const val TYPE_NATIVE_AD = 8

        /**
         * Plain holder used for the empty, loading and load-more rows, and for any unknown view
         * type.
         */
        open class VH(v: View) : RecyclerView.ViewHolder(v)

        /**
         * Binding is done by onBindViewHolder through NativeAdUtils, and only when the inflated
         * root is a NativeAdView.
         */
        class NativeAdHolder(itemViewRoot: View, val activity: Activity) : VH(itemViewRoot)

        /**
         * Wraps a TrendingLayout that is built in code rather than inflated; the layout params -1
         * and -2 give it match-parent width and wrap-content height.
         */
        class TrendsVH(private val view: TrendingLayout, ac: Activity) : VH(view) {

            init {
                view.create(ac, true)
                view.setLayoutParams(ViewGroup.LayoutParams(-1, -2))
            }

            /**
             * Runs on every bind of position 0, including the rebind that update() triggers with
             * notifyItemChanged(0).
             */
            fun onBind() {
                view.update(true)
            }
        }


        /**
         * Looks up its views once at construction; onBind then only sets text and starts Glide
         * loads, so a recycled holder gets every field overwritten.
         */
        open class NewsVH(itemViewRoot: View) : VH(itemViewRoot) {
            private val options: RequestOptions
            private val imageViewNews: ImageView
            private val textViewTitle: TextView
            private val textViewDescription: TextView
            private val textViewPublishedAt: TextView
            private val textViewSource: TextView
            private val imageViewSource: ImageView
            val imageViewMore: ImageView

            init {
                imageViewNews = itemViewRoot.findViewById(R.id.imageViewNews)
                textViewTitle = itemViewRoot.findViewById(R.id.textViewTitle)
                textViewDescription = itemViewRoot.findViewById(R.id.textViewDescription)
                textViewPublishedAt = itemViewRoot.findViewById(R.id.textViewPublishedAt)
                textViewSource = itemViewRoot.findViewById(R.id.textViewSource)
                imageViewSource = itemViewRoot.findViewById(R.id.imageViewSource)
                imageViewMore = itemViewRoot.findViewById(R.id.newsMore)
            }

            init {
                // The colour filter on the overflow icon is applied only on API 21 and lower.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    imageViewMore.setColorFilter(Color.parseColor("#434343"), PorterDuff.Mode.SRC_ATOP)
                }
                // The rounded-corner radius is 10dp converted to pixels; these options are applied
                // only to the source logo, not to the main news image.
                options =
                    RequestOptions().transform(RoundedCorners(itemViewRoot.context.dip2px(10f)))
            }

            open fun onBind(newsItem: News) {
                textViewTitle.text = newsItem.heading
                textViewDescription.text = newsItem.subHeadline
                // U+25CF is a filled circle used as a bullet before the time.
                textViewPublishedAt.text = "\u25cf ${newsItem.newsTime}"
                textViewSource.text = "${newsItem.sourceName} | ${newsItem.categoryName}"

                Glide.with(itemView.context)
                    .load(newsItem.logoUrl)
                    .apply(options)
                    .into(imageViewSource)

                // The placeholder covers the main image while it loads, so a recycled row does not
                // briefly show the previous article's picture.
                Glide.with(itemView.context)
                    .load(newsItem.imageUrl)
                    .placeholder(R.drawable.news_placeholder)
                    .into(imageViewNews)
            }

        }

        /**
         * Holder for sponsored rows: the overflow icon is swapped for a share icon and tinted on
         * every API level, and the source logo is hidden for good.
         */
        open class NewsTblVH(itemViewRoot: View) : VH(itemViewRoot) {
            private val imageViewNews: ImageView
            private val textViewTitle: TextView
            private val textViewDescription: TextView
            private val textViewPublishedAt: TextView
            private val textViewSource: TextView
            private val imageViewSource: ImageView
            val imageViewMore: ImageView
            /**
             * Nullable so that layouts without tv_sponsored still work; onBind updates it through
             * ?. only when it exists.
             */
            private val tvSponsored: TextView?

            init {
                imageViewMore = itemViewRoot.findViewById(R.id.newsMore)
                imageViewMore.setImageResource(R.drawable.dy_menu_share)
                imageViewMore.setColorFilter(Color.parseColor("#434343"), PorterDuff.Mode.SRC_ATOP)
                imageViewNews = itemViewRoot.findViewById(R.id.imageViewNews)
                textViewTitle = itemViewRoot.findViewById(R.id.textViewTitle)
                textViewDescription = itemViewRoot.findViewById(R.id.textViewDescription)
                textViewPublishedAt = itemViewRoot.findViewById(R.id.textViewPublishedAt)
                textViewSource = itemViewRoot.findViewById(R.id.textViewSource)
                imageViewSource = itemViewRoot.findViewById(R.id.imageViewSource)
                imageViewSource.visibility = View.GONE
                tvSponsored = itemViewRoot.findViewById(R.id.tv_sponsored)
            }

            /**
             * The published-time text is cleared on each bind so a recycled row never keeps an old
             * time. The sponsored label uses INVISIBLE rather than GONE, so its space stays
             * reserved.
             */
            open fun onBind(newsItem: NewsTbl) {
                textViewTitle.text = newsItem.data.name
                tvSponsored?.visibility = if (newsItem.isSponsored()) View.VISIBLE else View.INVISIBLE
                textViewDescription.text = newsItem.data.description
                textViewPublishedAt.text = ""
                textViewSource.text = newsItem.data.branding.toString()
                // Only the first thumbnail is used; with none, isVisible = false hides the image
                // view (GONE), and otherwise the image loads and the view is shown again.
                val thumbnail = newsItem.data.thumbnail.firstOrNull()
                imageViewNews.isVisible = if (thumbnail != null) {
                    Glide.with(itemView.context)
                        .load(thumbnail.url)
                        .into(imageViewNews)
                    true
                } else {
                    false
                }
            }
        }

        /**
         * First sponsored row in TaboolaOnly mode, with an added language filter. The filter is
         * set up only when more than one language exists; otherwise it keeps its layout
         * visibility. The code and list are captured here, so later changes to langCode or
         * feedMode do not reach an existing holder.
         */
        class NewsTblVHFirst(
            itemViewRoot: View,
            code: String,
            list: List<FeedLanguage>,
            onFilterTap: (String) -> Unit
        ) : NewsTblVH(itemViewRoot) {

            private val ibFilter: ImageButton = itemViewRoot.findViewById(R.id.ib_filter)
            private val newsFlow: LanguagesLayout = itemViewRoot.findViewById(R.id.flow_languages)

            init {
                if (list.size > 1) {
                    newsFlow.visibility = View.VISIBLE
                    // associate keeps the last name for a duplicated code.
                    val map: Map<String, String> = list.associate {
                        it.code to it.name
                    }
                    // create returns whether a filter is active at start, which picks the close
                    // icon over the language icon.
                    val isFilter = newsFlow.create(code, map) {
                        onFilterTap.invoke(it)
                    }
                    ibFilter.setColorFilter(Color.parseColor("#434343"), PorterDuff.Mode.SRC_ATOP)
                    ibFilter.setImageResource(
                        if (isFilter) R.drawable.ic_close_34 else R.drawable.ic_language
                    )
                    // Each tap toggles the layout and sets the icon from the state that toggle
                    // returns.
                    ibFilter.setOnClickListener {
                        val isFilter = newsFlow.toggle()
                        ibFilter.setImageResource(
                            if (isFilter) R.drawable.ic_close_34 else R.drawable.ic_language
                        )
                    }
                }
            }
        }

        /**
         * First news row with the same language filter set up as in NewsTblVHFirst, including the
         * rule that it appears only for more than one language.
         */
        class NewsVHFirst(
            itemViewRoot: View,
            code: String,
            list: List<FeedLanguage>,
            onFilterTap: (String) -> Unit
        ) : NewsVH(itemViewRoot) {

            private val ibFilter: ImageButton = itemViewRoot.findViewById(R.id.ib_filter)
            private val newsFlow: LanguagesLayout = itemViewRoot.findViewById(R.id.flow_languages)

            init {
                if (list.size > 1) {
                    newsFlow.visibility = View.VISIBLE
                    val map: Map<String, String> = list.associate {
                        it.code to it.name
                    }
                    val isFilter = newsFlow.create(code, map) {
                        onFilterTap.invoke(it)
                    }
                    ibFilter.setColorFilter(Color.parseColor("#434343"), PorterDuff.Mode.SRC_ATOP)
                    ibFilter.setImageResource(
                        if (isFilter) R.drawable.ic_close_34 else R.drawable.ic_language
                    )
                    ibFilter.setOnClickListener {
                        val isFilter = newsFlow.toggle()
                        ibFilter.setImageResource(
                            if (isFilter) R.drawable.ic_close_34 else R.drawable.ic_language
                        )
                    }
                }
            }

            /**
             * After the normal bind, the language layout is reset each time this row is bound
             * again.
             */
            override fun onBind(newsItem: News) {
                super.onBind(newsItem)
                newsFlow.reset()
            }
        }
    }

    /**
     * Stays true from construction until a submitList call with loading = false; while true,
     * update() and both visibility queries do nothing.
     */
    private var loading = true
    /**
     * Replaced as a whole in submitList, never changed in place, so the DiffUtil callback can
     * compare the old and new lists.
     */
    private var items: List<AdapterItem> = emptyList()
    private val layoutInflater = activity.getLayoutInflater()
    private var isError: Boolean = false
    /**
     * The most recently loaded native ad; submitList puts it at index 2. It is destroyed before a
     * new request and in onHide and onDestroy.
     */
    private var adItem: AdapterItem.AdItem? = null
    /**
     * Set to the current time whenever a native ad request starts.
     */
    private var time: Long = 0
    /**
     * Reset to false when a new ad request starts and set to true once an ad is bound to a
     * NativeAdView.
     */
    private var adBinded = false
    var langCode: String = activity.getLang()
    /**
     * Supplies the ratio used to mix in sponsored rows and the language list given to the
     * first-row holders.
     */
    private var feedMode: NewsFeedMode = NewsFeedMode.None

    /**
     * Stable ids require each AdapterItem's stableId to be unique within items. The starting rows
     * are header plus LoadingItem, so position 1 shows the centred loading view until data
     * arrives.
     */
    init {
        loading = true
        setHasStableIds(true)
        items = ArrayList<AdapterItem>().apply {
            this.add(AdapterItem.HeaderItem)
            this.add(AdapterItem.LoadingItem)
        }
        loading = true
    }

    override fun getItemId(position: Int): Long {
        return items[position].stableId
    }

    /**
     * Does not notify the adapter; the new values take effect at the next holder creation or
     * submitList.
     */
    fun setFeedMode(feedMode: NewsFeedMode, lang: String) {
        this.feedMode = feedMode
        this.langCode = lang
    }

    /**
     * With empty lists, loading false and error true, submitList gives header plus EmptyItem, and
     * that EmptyItem's reload button is wired.
     */
    fun empty() {
        Log.e("isError", " empty called =>" + items.size)
        submitList(emptyList(), emptyList(), false, true)
    }

    /**
     * An unknown viewType gets an empty View, so the row stays blank instead of crashing.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Companion.VH {
        return when (viewType) {
            TYPE_TRENDS -> Companion.TrendsVH(TrendingLayout(activity), activity)

            TYPE_EMPTY -> {
                val v = layoutInflater.inflate(R.layout.holder_content_empty, parent, false)
                Companion.VH(v)
            }

            TYPE_CENTER_LOADING -> {
                val v = layoutInflater.inflate(R.layout.holder_content_loading, parent, false)
                Companion.VH(v)
            }

            // The language code and list are read here, once per holder, from the current langCode
            // and feedMode.
            TYPE_NEWS_TOP -> {
                val v = layoutInflater.inflate(R.layout.holder_content_news_first_ct, parent, false)
                Companion.NewsVHFirst(v, langCode, feedMode.languages, onFilterTap)
            }

            TYPE_NEWS -> {
                val v = layoutInflater.inflate(R.layout.holder_content_news_ct, parent, false)
                Companion.NewsVH(v)
            }

            TYPE_NEWS_TBL_FIRST -> {
                val v = layoutInflater.inflate(R.layout.holder_content_news_first_tb, parent, false)
                Companion.NewsTblVHFirst(v, langCode, feedMode.languages, onFilterTap)
            }

            TYPE_NEWS_TBL -> {
                val v = layoutInflater.inflate(R.layout.holder_content_news_tb, parent, false)
                Companion.NewsTblVH(v)
            }

            TYPE_LOAD_MORE -> {
                val v = layoutInflater.inflate(R.layout.holder_content_loading_more, parent, false)
                Companion.VH(v)
            }

            TYPE_NATIVE_AD -> {
                val v = layoutInflater.inflate(R.layout.layout_native_admob_feed, parent, false)
                Companion.NativeAdHolder(v, activity)
            }

            else -> {
                Companion.VH(View(activity))
            }
        }
    }

    /**
     * Position 1 is the first row after the header. A news row there gets the filter layout; a
     * sponsored row gets it only in TaboolaOnly mode. A LoadingItem at position 1 means nothing is
     * loaded yet (centred spinner); anywhere else it is the load-more footer.
     */
    override fun getItemViewType(position: Int): Int {
        if (items.isEmpty()) return TYPE_CENTER_LOADING
        val item = items[position]
        return when (item) {
            is AdapterItem.HeaderItem -> TYPE_TRENDS
            is AdapterItem.NewsItem -> if (position == 1) {
                TYPE_NEWS_TOP
            } else TYPE_NEWS

            is AdapterItem.TblItem -> {
                if (feedMode is NewsFeedMode.TaboolaOnly && position == 1) {
                    TYPE_NEWS_TBL_FIRST
                } else TYPE_NEWS_TBL
            }

            is AdapterItem.LoadingItem -> if (position == 1) {
                TYPE_CENTER_LOADING
            } else TYPE_LOAD_MORE

            AdapterItem.EmptyItem -> TYPE_EMPTY
            is AdapterItem.AdItem -> TYPE_NATIVE_AD
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The as? casts give null for a holder of another type, so that row is left unbound instead of
     * throwing.
     */
    override fun onBindViewHolder(holder: Companion.VH, position: Int) {
        val item = items[position]
        when (item) {
            is AdapterItem.HeaderItem -> {
                (holder as? Companion.TrendsVH)?.onBind()
            }

            is AdapterItem.NewsItem -> {
                (holder as? Companion.NewsVH)?.apply {
                    onBind(item.news)
                    // Listeners are set again on every bind so a recycled holder always acts on
                    // its current item. Opening uses news.title, while the popup's share uses
                    // heading.
                    holder.itemView.findViewById<View>(R.id.itemRoot)
                        .setOnClickListener {
                            FullNewsActivity.openLink(activity, item.news.title, item.news.url)
                        }

                    imageViewMore.setOnClickListener {
                        showMenuPopup(it, item.news)
                    }
                }
            }

            is AdapterItem.TblItem -> {
                (holder as? Companion.NewsTblVH)?.apply {
                    onBind(item.data)
                    // The view is reported on every bind until the item's marked flag is set
                    // outside this adapter.
                    if (!item.data.marked) {
                        onViewTbl.invoke(item.data)
                    }
                    holder.itemView.findViewById<View>(R.id.itemRoot)
                        .setOnClickListener {
                            FullNewsActivity.openLink(activity, item.data.data.name, item.data.data.url)
                        }

                    imageViewMore.setOnClickListener {
                        FullNewsActivity.shareNews(activity, item.data.data.name, item.data.data.url)
                    }
                }
            }

            is AdapterItem.AdItem -> {
                (holder as? Companion.NativeAdHolder)?.apply {
                    // The adapter-level adBinded is reached through the apply receiver's outer
                    // scope; itemView must be cast because it is declared as View.
                    if (item.ad != null && itemView is NativeAdView) {
                        adBinded = true
                        NativeAdUtils.bindAdMobView(
                            this@RVNewsAdapter.activity,
                            itemView as NativeAdView,
                            item.ad
                        )
                    }
                }
            }

            AdapterItem.EmptyItem -> {
                // The reload button is wired only after an error submit; ?. skips layouts that
                // have no btn_reload.
                if (isError) {
                    holder.itemView.findViewById<View>(R.id.btn_reload)?.setOnClickListener {
                        onReload.invoke()
                    }
                }
            }

            AdapterItem.LoadingItem -> {

            }
        }
    }

    /**
     * Shows share and report options for a news row and tries to show their icons.
     */
    fun showMenuPopup(view: View?, news: News) {
        val popup = PopupMenu(activity, view)
        popup.menuInflater.inflate(R.menu.menu_options, popup.menu)
        try {
            // Before API 29, icons can only be forced through reflection on the mPopup helper. Any
            // exception there is printed and the popup still opens, just without icons.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                // Before API 29 icons can only be forced on through the hidden popup helper
                val field = popup.javaClass.declaredFields
                for (f in field) {
                    if ("mPopup" == f.name) {
                        f.isAccessible = true
                        val menuPopupHelper = f[popup]
                        val classPopupHelper = Class.forName(
                            menuPopupHelper.javaClass.name
                        )
                        val setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", Boolean::class.javaPrimitiveType
                        )
                        setForceIcons.invoke(menuPopupHelper, true)
                        break
                    }
                }
            } else {
                popup.setForceShowIcon(true)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace();
        }

        // Returning true consumes the click; share passes heading and url, while report hands the
        // whole News to onReport.
        popup.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.menu_share_news -> {
                    FullNewsActivity.shareNews(activity, news.heading, news.url)
                    true
                }

                R.id.menu_report -> {
                    onReport.invoke(news)
                    true
                }

                else -> false
            }
        }
        popup.show()
    }

    /**
     * Does nothing while loading or with no rows. Otherwise it rebinds the trends header and, if
     * asked, on API 23+ with at least two rows, replaces the native ad. The old ad is destroyed
     * before the new request.
     */
    fun update(loadAd: Boolean) {
        if (itemCount < 1 || loading) return
        notifyItemChanged(0)
        if (loadAd && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && itemCount >= 2) {
            adItem?.ad?.destroy()
            adItem = null
            time = System.currentTimeMillis()
            adBinded = false
            // When an ad arrives, the list is rebuilt from the news and sponsored items already
            // shown, keeping the current loading and error flags. A null ad leaves adItem null and
            // the list unchanged.
            NativeAdUtils.loadAdMobNative(
                activity,
                adUnitId,
            ) { ad ->
                adItem = if (ad != null) AdapterItem.AdItem(ad) else null
                adItem?.let {
                    submitList(
                        items.filterIsInstance<AdapterItem.NewsItem>().map { it.news },
                        items.filterIsInstance<AdapterItem.TblItem>().map { it.data },
                        loading,
                        isError
                    )
                }
            }
        }
    }

    /**
     * The ad is destroyed and dropped without a resubmit, so its AdItem row stays in items until
     * the next submitList.
     */
    fun onHide() {
        adItem?.ad?.destroy()
        adItem = null
    }

    fun onDestroy() {
        adItem?.ad?.destroy()
        adItem = null
    }

    /**
     * Always starts with the header. There are four cases: news only; news mixed with sponsored
     * rows; sponsored rows only; or, when not loading and in error, EmptyItem. LoadingItem goes
     * last while loading, and the ad is inserted at index 2 when at least two rows exist.
     */
    fun submitList(
        newsList: List<News>,
        tblList: List<NewsTbl>,
        loading: Boolean,
        isError: Boolean
    ) {
        val newItems = mutableListOf<AdapterItem>()
        newItems.add(AdapterItem.HeaderItem)
        if (newsList.isNotEmpty() && tblList.isEmpty()) {
            newItems.addAll(newsList.map { AdapterItem.NewsItem(it) })
        } else if (newsList.isNotEmpty()) {
            // Spread the sponsored items evenly between the news items
            val ratio = feedMode.ratio
            // Example: 25 news, ratio 2, 10 sponsored gives cTbl = min(2*2, 10) = 4 and gap = 25/4
            // = 6, so sponsored rows follow news 6, 12, 18 and 24. With fewer than 10 news, cTbl
            // is 0 and no sponsored row appears.
            val cTbl = min(((newsList.size / 10) * ratio), tblList.size)
            // When cTbl is 0, gap falls back to the news count, which is non-zero in this branch,
            // so the modulo below never divides by zero.
            val gap = if (cTbl > 0) max(1, (newsList.size / cTbl)) else newsList.size
            var tblCount = 0
            newsList.forEachIndexed { index, featuredNews ->
                val newPos = index + 1
                newItems.add(AdapterItem.NewsItem(featuredNews))
                if (newPos % gap == 0 && tblCount < cTbl) {
                    newItems.add(AdapterItem.TblItem(tblList[tblCount]))
                    tblCount += 1
                }
            }
            // Leftovers occur only when cTbl is larger than the news count, for example with a
            // ratio above 10; gap then bottoms out at 1 and the rest are added at the end.
            if (tblCount < cTbl) {
                (tblCount until cTbl).forEach {
                    newItems.add(AdapterItem.TblItem(tblList[it]))
                }
            }
        } else if (tblList.isNotEmpty()) {
            newItems.addAll(tblList.map { AdapterItem.TblItem(it) })
        } else if (!loading && isError) {
            Log.e("isError", " newItems=>" + newItems.size)
            newItems.add(AdapterItem.EmptyItem)
        }
        if (loading) newItems.add(AdapterItem.LoadingItem)
        adItem?.let {
            if (newItems.size >= 2) {
                newItems.add(2, it)
            }
        }
        val diffCallback = NewsDiffCallback(
            items,
            newItems
        )
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        // items is swapped before dispatching, so any bind caused by the dispatched updates reads
        // the new list.
        items = newItems.toList()
        diffResult.dispatchUpdatesTo(this)
        this.loading = loading
        this.isError = isError
    }

    /**
     * Returns the first NewsItem position in the inclusive range, skipping positions beyond the
     * list; null while loading or when there is none.
     */
    fun getVisibleNewsPosition(firstVisible: Int, lastVisible: Int): Int? {
        if (loading) return null
        for (position in firstVisible..lastVisible) {
            if (items.size > position) {
                val hit = items[position]
                if (hit is AdapterItem.NewsItem) {
                    return position
                }
            }
        }
        return null
    }

    /**
     * Gathers the unmarked sponsored items in the inclusive range, in order; the list is empty
     * while loading.
     */
    fun getVisibleBetween(firstVisible: Int, lastVisible: Int): List<NewsTbl> {
        val list = mutableListOf<NewsTbl>()
        if (loading) return list
        for (position in firstVisible..lastVisible) {
            if (items.size > position) {
                val hit = items[position]
                if (hit is AdapterItem.TblItem && !hit.data.marked) {
                    list.add(hit.data)
                }
            }
        }
        return list
    }
}

/*
 * Shows a sectioned grid of items with a collapsing header, an optional trending strip and a
 * scroll-to-top button, as a base that subclasses complete through nameRes, tagType and
 * initAdapter. onViewReady sizes everything from display density, wires the views and observes the
 * view model's LiveData streams, passing them to the sectioned adapter. Data loads there only on a
 * fresh creation; otherwise reload or onRecreated starts it later. Scroll events reach onScroll,
 * which turns the scroll offset into header elevation, translation, text size and story strip
 * scale. A main-thread handler runs a ten-second timeout that ends the adapter's loading state if
 * sections keep loading.
 */
package com.welrovan.smart.android.dytheme.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.welrovan.smart.android.common.dip2px
import com.welrovan.smart.android.common.isTablet
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.core.view.CircleImageView
import com.welrovan.smart.android.core.view.FloatingActionButton
import com.welrovan.smart.android.dytheme.DySearchThemeActivity
import com.welrovan.smart.android.dytheme.DynamicThemesActivity
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.adapterx.DySectionedAdapter
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.model.TrendingItem
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.dytheme.utils.colorToAlpha
import com.welrovan.smart.android.dytheme.utils.isNetworkAvailable
import com.welrovan.smart.android.dytheme.utils.loadScaleCropInto
import com.welrovan.smart.android.dytheme.utils.toWallpaperUrl
import com.welrovan.smart.android.dytheme.utils.WrappedGridLayoutManager
import com.welrovan.smart.android.dytheme.vm.DyViewModelX
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Base fragment for a sectioned list tied to one tagType; subclasses supply the title resource,
 * the tag and initAdapter, which must leave viewModel, recyclerAdapter and topAdapter initialized
 * because onViewReady reads them right after calling it.
 */
abstract class BaseSectionListFragment<T> : Fragment(), IFragmentCallback {
    companion object {
        class CategoryHolder(view: View) : RecyclerView.ViewHolder(view) {
            val image: ImageView = view.findViewById(R.id.category_item)
        }

        class TopItemHolder(view: View) : RecyclerView.ViewHolder(view) {
            val image: CircleImageView = view.findViewById(R.id.top_icon)
            val title: TextView = view.findViewById(R.id.top_title)

        }

        /**
         * Switches the header between two layouts. With trending items it sets storyView, which
         * onScroll needs for its story strip branch, and uses 370dp top padding and 280dp header
         * travel; with none it clears storyView and uses 290dp padding. Example at density 3:
         * 1110px versus 870px padding.
         */
        private fun updateTrending(themeDescription: TextView, topCaption: View, fItem:BaseSectionListFragment<*>,
            topRecycleView: RecyclerView,
            trendingItems: List<TrendingItem>
        ) {
            if (trendingItems.isNotEmpty()) {
                themeDescription.setText(DyViewModelX.topCaption)
                topCaption.visibility = View.VISIBLE
                fItem.storyView = topRecycleView
                fItem.maxTranslate = 280f * fItem.oneDp
                fItem.maxPadding = (fItem.oneDp * 370f).toInt()
                fItem.mRecyclerView.setPadding(0, fItem.maxPadding, 0, 0)
                fItem.topAdapter.updateItems(trendingItems)
                // Posted so the scroll to the top and hiding the button happen after the new
                // padding has been laid out.
                fItem.mRecyclerView.post {
                    fItem.fabScrollUp.hide(false)
                    fItem.mRecyclerView.scrollToPosition(0)
                }
            } else {
                fItem.maxPadding = (fItem.oneDp * 290).toInt()
                fItem.mRecyclerView.setPadding(0, fItem.maxPadding, 0, 0)
                fItem.storyView = null
                topCaption.visibility = View.GONE
            }
        }
    }

    override fun getScreenName(): String = titleName

    private val titleName: String
        get() = resources.getString(nameRes)

    protected abstract val nameRes: Int
    internal abstract val tagType: TagType
    internal lateinit var viewModel: DyViewModelX<T>
    internal lateinit var recyclerAdapter: DySectionedAdapter<T>
    internal lateinit var mRecyclerView: RecyclerView
    protected lateinit var topAdapter: TopAdapter
    internal lateinit var fabScrollUp: FloatingActionButton
    /**
     * Default only; onViewReady and updateTrending overwrite it with density-based values before
     * any scroll is handled.
     */
    internal var maxTranslate = 20f
    private var maxElevation = 12f
    /**
     * Compared against eight times maxPadding when loading ends to decide whether the scroll-up
     * button shows.
     */
    internal var mCurrentY = 0
    internal var maxPadding = 0
    internal var storyView: View? = null
    /**
     * Scroll distance in pixels over which the header animation runs from 0 to 1; set to 40
     * percent of the screen height.
     */
    private var maxHeightToScroll = 360f
    /**
     * Holds the last alpha fraction applied by onScroll, not an elevation, so repeated calls with
     * almost the same offset do no work.
     */
    private var lastElevation = 0f
    private var colorBg = Color.WHITE
    private var topCaption: View? = null
    /**
     * Distance in pixels by which the search button sits right of its resting place while the
     * header is fully expanded; 100dp.
     */
    private var rightEdge = 0
    private var screenWidth = 0
    internal var oneDp = 1f

    /**
     * Refreshes the adapter when the fragment becomes visible, skipping it before initAdapter has
     * run so the lateinit adapter is never read unset.
     */
    override fun onVisible() {
        if (isAdapterInitialized) {
            lifecycleScope.launch(Dispatchers.Main) {
                recyclerAdapter.update()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_dy_section, container, false)

    protected abstract fun initAdapter(spanSize: Int)

    val isAdapterInitialized: Boolean
        get() = ::recyclerAdapter.isInitialized

    private val isVMInitialized: Boolean
        get() = ::viewModel.isInitialized

    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Reloads data for tagType and drops the call if no activity is attached. The callback flag
     * and network state choose the empty text: if either is true the retry message naming the tag
     * is shown, otherwise the no-internet message.
     */
    override fun reload() {
        val ac = activity ?: return
        recyclerAdapter.updateLoading(true)
        this.viewModel.reload(ac.applicationContext, tagType) {
            println("Reload $tagType=> $it")
            if (ac is DynamicThemesActivity && tagType == TagType.Theme)
                ac.onLoaded()
            recyclerAdapter.setEmptyPlaceHolderText( if(ac.isNetworkAvailable() || it ){
                ac.getString(com.welrovan.smart.android.core.R.string.empty_placeholder_retry, tagType.name)
            }else {
                ac.getString(com.welrovan.smart.android.core.R.string.no_internet_reload)
            })
            recyclerAdapter.updateLoading(false)

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without an activity the view stays unwired; a null savedInstanceState marks a fresh
        // creation, which is the only case where onViewReady starts loading.
        val ac = activity ?: return
        onViewReady(view, ac, savedInstanceState == null)
    }

    protected fun resetCategories(){}
    /**
     * Restarts loading after recreation and returns true once init has been started. It returns
     * false when no activity is attached, when the view model or adapter is not yet initialized,
     * or when starting init throws.
     */
    override fun onRecreated(): Boolean {
        val ac = activity ?: kotlin.run {
            println("reloadHeader called but no activity attached vm=>$isVMInitialized")
            return false
        }
        if (isVMInitialized && isAdapterInitialized) {
           return  try {

               recyclerAdapter.updateLoading(true)
               this.viewModel.init(ac.applicationContext, tagType) {
                   println("reloadHeader $tagType=> $it")
                   if (ac is DynamicThemesActivity && tagType == TagType.Theme)
                       ac.onLoaded()
                   recyclerAdapter.setEmptyPlaceHolderText( if(ac.isNetworkAvailable() || it ){
                       ac.getString(com.welrovan.smart.android.core.R.string.empty_placeholder_retry, tagType.name)
                   }else {
                       ac.getString(com.welrovan.smart.android.core.R.string.no_internet_reload)
                   })
                   recyclerAdapter.updateLoading(false)
                   // Made visible and then hidden so the button exists in layout but starts out of
                   // view until the loading observer shows it again.
                   fabScrollUp.post {
                       fabScrollUp.visibility = View.VISIBLE
                       fabScrollUp.hide(false, true)
                   }
               }
               true
           }catch (e : Exception){
               false
           }
        } else {
            println("VM =>$isVMInitialized adapter=> $isAdapterInitialized")
        }
        return false
    }

    @SuppressLint("NotifyDataSetChanged")
    inner class CategoryAdapter(private val categories: List<DyCategoryEntity>) :
        RecyclerView.Adapter<CategoryHolder>() {
        /**
         * One shared transform for every category image: center crop, then corners rounded by 8dp
         * converted to pixels.
         */
        private val options =
            RequestOptions().transform(CenterCrop(), RoundedCorners(requireActivity().dip2px(8f))) as RequestOptions

        fun getCategories(): List<DyCategoryEntity> {
            return categories
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): CategoryHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.adapter_item_category, parent, false)
            return CategoryHolder(view)
        }

        override fun onBindViewHolder(holder: CategoryHolder, position: Int) {
            val imagePath = categories[position].imagePath
            Glide.with(requireActivity()).load(imagePath.toWallpaperUrl()).apply(options).loadScaleCropInto(holder.image)
            // The tapped category is serialized to JSON with Gson and handed to the search screen
            // as a category query.
            holder.itemView.setOnClickListener {
                 DySearchThemeActivity.openSearch(requireActivity(),tagType,
                    QueryType.CATEGORY, Gson().toJson(categories[position]))
            }
        }

        override fun getItemCount(): Int = categories.size
    }

    abstract inner class TopAdapter :
        androidx.recyclerview.widget.RecyclerView.Adapter<TopItemHolder>() {
        private val topItems: MutableList<TrendingItem> = mutableListOf()
        protected val options =
            RequestOptions().transform(CenterCrop(), RoundedCorners(requireActivity().dip2px(8f))) as RequestOptions

        /**
         * Replaces the whole list and redraws everything; the items are copied into this adapter's
         * own list, so later changes to the caller's list do not show.
         */
        fun updateItems(items: List<TrendingItem>) {
            topItems.clear()
            topItems.addAll(items)
            notifyDataSetChanged()
        }

        abstract fun bindItem(holder: TopItemHolder, item: TrendingItem)

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): TopItemHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.adapter_item_top, parent, false)
            return TopItemHolder(view)
        }

        override fun onBindViewHolder(holder: TopItemHolder, position: Int) {
            bindItem(holder, topItems[position])
        }

        override fun getItemCount(): Int = topItems.size
    }

    fun isTablet() = requireActivity().isTablet()
    /**
     * Reads density and screen size first because every later pixel value depends on oneDp.
     * Example at density 3: elevation cap 12px, header travel 720px, top padding 870px, search
     * button offset 300px.
     */
    private fun onViewReady(view: View, ac: Activity, init: Boolean) {
        val displayMetrics = ac.resources.displayMetrics
        oneDp = displayMetrics.density
        maxElevation = oneDp * 4f
        maxHeightToScroll = displayMetrics.heightPixels * 0.4f
        screenWidth = displayMetrics.widthPixels
        maxTranslate = 240 * oneDp
        maxPadding = (290 * oneDp).toInt()
        rightEdge = (oneDp * 100).toInt()
        // Dark theme uses a fixed background color for the caption; otherwise it stays white.
        if (ThemeUtils.isDark) {
            colorBg = Color.parseColor("#1B1D1F")
        }
        mRecyclerView = view.findViewById(R.id.recyclerView)
        fabScrollUp = view.findViewById(R.id.fab_scrollUp)
        fabScrollUp.visibility = View.INVISIBLE
        val header: View = view.findViewById(R.id.header_top)
        val headerSearch: View = view.findViewById(R.id.im_search_top)
        val header2: View = view.findViewById(R.id.header)
        topCaption = view.findViewById(R.id.header_caption)
        val headerText: TextView = view.findViewById(R.id.header_title)
        header.visibility = View.GONE
        headerText.text = titleName
        view.findViewById<TextView>(R.id.tv_search).text =
            "${ac.resources.getString(com.welrovan.smart.android.core.R.string.search_hint)} $titleName"
        // Foldable devices hosted by a LocalizationFragmentActivity use that activity's column
        // count.
        var correctSpanCount =
            if (ac is LocalizationFragmentActivity && ac.isFoldable) {
                ac.numColumns
            } else {
                -1
            }
        // -1 means no column count was given, so fall back to the device type
        if (correctSpanCount == -1) {
            correctSpanCount = if (isTablet()) 3 else 2
        }
        val manager = WrappedGridLayoutManager(
            ac, correctSpanCount
        )

        mRecyclerView.layoutManager = manager
        // Must run before the adapter is attached and before any observer below, since those read
        // recyclerAdapter and viewModel.
        initAdapter(correctSpanCount)
        mRecyclerView.adapter = recyclerAdapter
        mRecyclerView.setPadding(0, maxPadding, 0, 0)
        recyclerAdapter.setEmptyPlaceHolderText(ac.resources.getString(R.string.empty_placeholder_retry, tagType.name))
        // The button shows only when loading has finished and the list is scrolled past eight
        // times the top padding. Example: 870px padding gives a 6960px threshold.
        viewModel.loadingState.observe(viewLifecycleOwner) {loading->

            if (mCurrentY > maxPadding * 8 && !loading){
                fabScrollUp.show()
            }else{
                fabScrollUp.hide()
            }
            recyclerAdapter.setLoading(loading)

        }
        viewModel.categories.observe(viewLifecycleOwner) {
            updateCategories(view,it.shuffled())
        }

        // On error the timeout is cancelled and the error text shown; when the error clears the
        // text is set to empty.
        viewModel.errorState.observe(viewLifecycleOwner) {
            if (it) {
                handler.removeCallbacks(callback)
            }
            recyclerAdapter.setErrorPlaceHolderText(if(it) ac.getString(com.welrovan.smart.android.core.R.string.no_reload_error)else "")
        }


        // While the adapter still reports loading after new sections arrive, the ten-second
        // timeout restarts; once loading is done it is cancelled.
        viewModel.sections.observe(viewLifecycleOwner) {
            recyclerAdapter.setSections(it)
            if (recyclerAdapter.isStillLoading()) {
                handler.removeCallbacks(callback)
                handler.postDelayed(callback, 10000)
            } else {
                handler.removeCallbacks(callback)
            }

        }
        viewModel.recentItems.observe(viewLifecycleOwner) {
            recyclerAdapter.appendItems(it)
            // Any non-empty batch of recent items, or the adapter no longer loading, cancels the
            // timeout.
            if (!recyclerAdapter.isStillLoading() || (it.isNotEmpty())) {
                handler.removeCallbacks(callback)
            }
        }
        val topRecycleView = view.findViewById<RecyclerView>(R.id.recyclerViewFeatured)
        topRecycleView.adapter = topAdapter

        if (init) {
            recyclerAdapter.updateLoading(true)
            viewModel.init(ac.applicationContext, tagType) {
                lifecycleScope.launch(block = BaseSectionListFragmentOnViewReadyClosure(this@BaseSectionListFragment, ac, it))

                // Only the themes activity on the Theme tag is told the result. It gets
                // onLoadEmpty when the theme repository has no data, the wallpaper repository has
                // empty items and the callback flag is false; every other case gets onLoaded.
                if (ac is DynamicThemesActivity && tagType == TagType.Theme
                    && DyThemeRepository.instance is DyThemeRepository) {
                    (DyThemeRepository.instance as DyThemeRepository).apply {
                        if (isNoData() && DyWallpaperRepository.getInstance().hasEmptyItems() && !it) {
                            ac.onLoadEmpty()
                        } else {
                            ac.onLoaded()
                        }
                    }
                }
            }
        } else {
            // After recreation the header stays hidden and the story strip unset until reload or
            // onRecreated brings data.
            header.visibility = View.GONE
            storyView = null
            println("Waiting until called reload")
        }
        val layoutManager = manager
        val columnSize = correctSpanCount
        // Items of view type 3 fill one grid cell; every other type spans the full row. Example
        // with three columns: type 3 items sit three per row, section rows take all three.
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                return when (recyclerAdapter.getItemViewType(position) == 3) {
                    true -> 1
                    else -> columnSize
                }
            }
        }

        fabScrollUp.setOnClickListener {
            val firstItem = layoutManager.findFirstVisibleItemPosition()
            // Far down the list (first visible item past 30) it animates briefly toward position
            // 20 and, after 500ms, stops and jumps to the top instead of animating through every
            // item.
            if (firstItem > 30) {
                mRecyclerView.smoothScrollToPosition(20)
                mRecyclerView.postDelayed({
                    mRecyclerView.stopScroll()
                    mRecyclerView.scrollToPosition(0)
                }, 500L)

            } else {
                mRecyclerView.smoothScrollToPosition(0)
            }
        }

        viewModel.trendingList.observe(viewLifecycleOwner) {
            updateTrending(headerText, header, this, topRecycleView, it)
        }

        mRecyclerView.addOnScrollListener(
            BaseSectionListFragmentScrollListener(
                this,
                manager,
                ac,
                header2,
                headerText,
                headerSearch
            )
        )

        headerSearch.setOnClickListener {
            DySearchThemeActivity.openSearch(requireActivity(),tagType)
        }
        // The search bar, icon and text share transition names with the search screen so the scene
        // transition animates them into place.
        view.findViewById<View>(R.id.adapter_search)?.setOnClickListener {
            val intent = DySearchThemeActivity.searchIntent(requireActivity(),tagType)
            val p1 = Pair(it as View,"search_bar")
            val p2 = Pair(header2.findViewById<View>(R.id.im_search), "search_icon")
            val p3 = Pair(header2.findViewById<View>(R.id.tv_search), "text")
            val options =  ActivityOptionsCompat.makeSceneTransitionAnimation(ac, p1 , p2, p3)
            ac.startActivity(intent,options.toBundle())
        }
    }

    // Ends the loading state of the adapter when sections keep loading too long
    internal val callback = Runnable {
        activity?.apply {
            if (isFinishing || isDestroyed)
                return@Runnable
        } ?: return@Runnable

        try {
            if (isAdapterInitialized) {
                recyclerAdapter.setLoadingCallbackDone()
            }
        }catch (_: Exception){

        }
    }

    override fun onDestroy() {
        // Removes a pending timeout so it cannot run after the fragment is destroyed.
        handler.removeCallbacks(callback)
        super.onDestroy()
    }


    @SuppressLint("RestrictedApi")
    internal fun onScroll(
        header2: View,
        headerPanTextView: TextView,
        storyView: View?,
        searchButton: View,
        y: Int
    ) {
        // alpha is the scroll offset, clamped at zero, as a fraction of maxHeightToScroll and
        // capped at 1. Example: 2000px screen height gives 800px, so y = 400 gives alpha 0.5.
        val scrollY = max(y, 0).toFloat()
        val alpha = min(scrollY, maxHeightToScroll) / maxHeightToScroll
        // Skips the work unless alpha changed by more than 0.001, which limits layout changes
        // during fast scrolling.
        if (abs(lastElevation - alpha) > 0.001f) {
            lastElevation = alpha
            val elevation = alpha * maxElevation
            val translate = alpha * maxTranslate


            val parallaxTranslate = 1 - alpha


            // Title text shrinks from 18sp at the top to 12sp fully collapsed; at alpha 0.5 it is
            // 15sp.
            val scale = 6 * parallaxTranslate

            val textSizeInSp = 12 + scale


            if (storyView != null) {
                topCaption?.setBackgroundColor(colorBg.colorToAlpha(alpha))


                // Story strip scale goes from 1 down to 0.65 and its height from 100dp down to
                // 78dp; at alpha 0.5 these are 0.825 and 89dp.
                val scaleTop = 1.0f - 0.35f * alpha

                val scaleTopPlus = 1.0f - (0.22f * alpha)

                // Pivot at the left edge so shrinking keeps the strip anchored on the left.
                storyView.pivotX = 0f

                storyView.scaleX = scaleTop
                storyView.scaleY = scaleTop

                // Only at exactly full scale does the width go back to match parent; otherwise it
                // is computed from screen width minus 68dp times one plus the scale.
                storyView.layoutParams.width = if (scaleTop == 1.0f) {
                    ViewGroup.LayoutParams.MATCH_PARENT
                } else {
                    ((screenWidth - 68 * oneDp) * (1f + scaleTop)).toInt()
                }


                storyView.layoutParams.height = storyView.context.dip2px(100 * (scaleTopPlus))

                // The search button slides from rightEdge pixels at alpha 0 to its resting place
                // at alpha 1.
                val xPointer = rightEdge * parallaxTranslate

                searchButton.translationX = xPointer


            }

            headerPanTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeInSp)

            // Elevation and translationZ need API 21; on older versions only the translation and
            // text size change.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                header2.elevation = elevation
                header2.translationZ = elevation * 2
            }


            // The header moves up by alpha times maxTranslate; with 240dp at density 3 and alpha
            // 0.5 that is 360px.
            header2.translationY = -translate
        }
    }

    /**
     * Categories arrive already shuffled by the observer, so their order changes with every
     * emission.
     */
    private fun updateCategories(view: View, categories: List<DyCategoryEntity>){
        lifecycleScope.launch(block = BaseSectionListFragmentUpdateCategoriesClosure(categories, view, this))

    }

    /**
     * Shadows the standard println inside this class, so the messages passed to it are not
     * printed.
     */
    private fun println(message: String) {}
}

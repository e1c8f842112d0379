/*
 * Searches themes or wallpapers, either from free text (typed with autocomplete or spoken) or from
 * a preset query (color, tag, category or author) carried in the launching intent. onCreate reads
 * the intent's type and query type, pairs a matching adapter with a matching view model, builds
 * the grid and wires observers; the view model's init callback then runs initUiData to choose the
 * starting screen. Results travel from view model LiveData into the adapter after de-duplication
 * by id, and local broadcasts about download, update or delete are forwarded to the view model so
 * item status refreshes. Many small helpers toggle the visibility of the same shared views (query
 * bar, filter panel, result area, clear/mic button), so their call order decides what the user
 * sees.
 */
package com.welrovan.smart.android.dytheme

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.google.gson.Gson
import com.welrovan.smart.android.common.dip2px
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.core.R as CoreR
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.core.widget.FlowLayout
import com.welrovan.smart.android.dytheme.adapter.DyListAdapter
import com.welrovan.smart.android.dytheme.adapter.DyThemeAdapter
import com.welrovan.smart.android.dytheme.adapter.DyWallpaperAdapter
import com.welrovan.smart.android.dytheme.adapter.SearchListAdapter
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.utils.WrappedGridLayoutManager
import com.welrovan.smart.android.dytheme.vm.SearchThemeVM
import com.welrovan.smart.android.dytheme.vm.SearchViewModel
import com.welrovan.smart.android.dytheme.vm.SearchWallVM

import java.util.Locale

import kotlinx.coroutines.launch

abstract class DySearchThemeActivity : LocalizationFragmentActivity() {
    companion object {
        /**
         * Starts the search screen; with the default arguments no preset query is applied and the
         * free-text mode is shown.
         */
        fun openSearch(
            activity: Activity,
            type: TagType,
            qType: QueryType = QueryType.NONE,
            query: String = ""
        ) {
            activity.startActivity(searchIntent(activity, type, qType, query))
        }

        fun searchIntent(
            activity: Activity,
            type: TagType,
            qType: QueryType = QueryType.NONE,
            query: String = ""
        ): Intent {
            // setPackage limits delivery to this app's own components that handle the action; the
            // extra keys "type", "qType" and "q" must match what onCreate reads, and both enums
            // travel as Serializable.
            return Intent("com.welrovan.smart.android.action.SEARCH_THEME").setPackage(
                activity.packageName
            ).putExtra("type", type).putExtra("qType", qType).putExtra("q", query)
        }
    }

    /**
     * Assigned only in onCreate; the star projection covers DyThemeAdapter and DyWallpaperAdapter,
     * so code that sets items casts to the concrete type first.
     */
    lateinit var recyclerAdapter: DyListAdapter<*>
    /**
     * Holds either SearchThemeVM or SearchWallVM; the observers and the broadcast receiver branch
     * on that runtime type.
     */
    internal lateinit var viewModel: SearchViewModel<*>
    /**
     * These lazy lookups resolve on first access, so none of them may be touched before
     * setContentView runs in onCreate.
     */
    private val mRecyclerView by lazy { findViewById<RecyclerView>(R.id.recyclerView) }
    private val contentState by lazy { findViewById<LinearLayout>(R.id.content_state) }
    private val mFlowLayout by lazy { findViewById<FlowLayout>(R.id.flow_tag_layout) }
    val etTheme by lazy { findViewById<AutoCompleteTextView>(R.id.et_search_theme) }
    private val emptyState by lazy { findViewById<View>(R.id.empty_state) }
    private val colorLayout by lazy { findViewById<FlowLayout>(R.id.colorLayout) }
    private val clear by lazy { findViewById<ImageButton>(R.id.ib_clear) }
    private val tvSearchText by lazy { findViewById<TextView>(R.id.tv_search_theme) }
    private val linQueryBar by lazy { findViewById<LinearLayout>(R.id.lin_query_bar) }
    private val fmQuery by lazy { findViewById<FrameLayout>(R.id.fm_query) }
    private val closeQuery by lazy { findViewById<ImageButton>(R.id.ib_clear_query) }
    /**
     * Overwritten from the intent extras in onCreate; name is inserted into the empty placeholder
     * text, the hint and the search label.
     */
    private var qType = QueryType.NONE
    private var type = TagType.Theme
    private var name: String = "Theme"
    override fun skipOrientation(): Boolean {
        return true
    }

    protected abstract fun loadBanner()

    /**
     * The default is false, so shouldShowWatchButton stays false unless a subclass overrides this.
     */
    protected open fun isRewardVideoLoaded() = false

    open fun startWatch(callback: DynamicThemesActivity.RewardAdCallback) {
    }

    protected open fun cancelRewardCallback() {}

    /**
     * All three conditions must hold: network available, premium theme and a loaded reward video.
     */
    open fun shouldShowWatchButton(theme: DyThemeEntity): Boolean {
        return isNetworkAvailable(applicationContext) && theme.isPremium() && isRewardVideoLoaded()
    }

    /**
     * Hides the filter panel only while the result area is visible; when no results are showing,
     * the panel stays as it is.
     */
    fun hideFilter(v: View) {
        if (contentState.visibility == View.VISIBLE) {
            toggleFilter(false)
        }
    }

    /**
     * The keyboard is hidden before focus is cleared because hideKeyboard needs a focused view to
     * get a window token.
     */
    private fun exitOnBackPressed() {
        hideKeyboard()
        etTheme.clearFocus()
        finish()
    }

    /**
     * Request code 1 is matched in onActivityResult; the catch shows a toast when no activity can
     * handle speech recognition.
     */
    private fun startVoiceSearch() {
        try {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            }
            startActivityForResult(intent, 1)
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "Oops! Your device doesn't support Speech to Text",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Only the first recognized phrase is used; setText with filtering on lets the autocomplete
     * dropdown react, and the cursor goes to the end, e.g. "blue sky" puts the selection at 8.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            if (!data.hasExtra(RecognizerIntent.EXTRA_RESULTS))
                return
            try {
                val res: ArrayList<String>? =
                    data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                if (res != null && res.isNotEmpty()) {
                    res[0].let {
                        etTheme.setText(it, true)
                        etTheme.setSelection(it.length)
                        etTheme.requestFocus()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The dark or light style is chosen before the layout is inflated, so every view picks up the
     * matching theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(
            savedInstanceState,
            if (ThemeUtils.isDark) CoreR.style.ThemeCenter_Dark else CoreR.style.ThemeCenter_Light
        )
        setContentView(R.layout.activity_dysearch_theme)
        // Starting state: the close-query button and filter panel are hidden and the result area
        // takes no space.
        closeQuery.visibility = View.INVISIBLE
        emptyState.visibility = View.INVISIBLE
        contentState.visibility = View.GONE
        findViewById<View>(R.id.ib_back).setOnClickListener { exitOnBackPressed() }
        // The mic icon means "empty field"; the TextWatcher swaps it for the close icon once text
        // is typed.
        clear.setImageResource(R.drawable.ic_mic_search)
        // Leaves preset-query mode for free-text mode: removes the query chip, shows the input
        // again, shows the filter panel and clears the adapter.
        closeQuery.setOnClickListener {
            linQueryBar.visibility = View.GONE
            fmQuery.removeAllViews()
            etTheme.setText("", false)
            clear.visibility = View.VISIBLE
            contentState.visibility = View.INVISIBLE
            etTheme.visibility = View.VISIBLE
            toggleFilter(true)
            recyclerAdapter.reset()
        }

        // One button, two roles: if the text is blank after trimming characters up to space (e.g.
        // "  "), voice search starts; otherwise the text is cleared.
        clear.setOnClickListener {
            if (etTheme.text.toString().trim { it <= ' ' }.isEmpty()) {
                startVoiceSearch()
            } else {
                // Passing false to setText keeps the autocomplete dropdown from filtering on the
                // cleared text.
                etTheme.setText("", false)
                contentState.visibility = View.INVISIBLE
                recyclerAdapter.reset()
            }
        }
        loadBanner()
        // The adapter and view model are created only inside this block, from the intent extras.
        intent.extras?.let {
            type = it.getSerializable("type") as TagType
            qType = it.getSerializable("qType") as QueryType
            val query = it.getString("q")
            // Any type other than Wallpaper falls through to the theme adapter and the "Theme"
            // label.
            recyclerAdapter = when (type) {
                TagType.Wallpaper -> {
                    name = "Wallpaper"
                    DyWallpaperAdapter(this)
                }

                else -> {
                    name = "Theme"
                    DyThemeAdapter(this)
                }
            }.apply {
                setEmptyPlaceHolderText(resources.getString(R.string.empty_placeholder, name))
            }

            // ViewModelProvider returns the same instance for this activity across configuration
            // changes, keyed by the class.
            viewModel = when (type) {
                TagType.Wallpaper -> ViewModelProvider(this)[SearchWallVM::class.java]
                else -> ViewModelProvider(this)[SearchThemeVM::class.java]
            }
            readWindowListener(savedInstanceState)
            // Order matters: the layout manager is set before the adapter, and observers are wired
            // after the adapter exists because they write into it.
            setupRecyclerView()
            mRecyclerView.adapter = recyclerAdapter
            initObservers()
            // The view model reports through this callback whether the filter panel should be
            // shown in free-text mode.
            viewModel.init(applicationContext, type) { show ->
                initUiData(query, show)
            }
        }
    }

    /**
     * Forwards the "extra_id" of a changed item to the view model; theme actions act only with a
     * theme view model and wallpaper actions only with a wallpaper one.
     */
    private val broadCastListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action ?: return
            intent ?: return
            when (action) {
                "com.welrovan.smart.android.dytheme.action.ACTION_THEME_DELETE",
                "com.welrovan.smart.android.dytheme.action.ACTION_THEME_UPDATE",
                "com.welrovan.smart.android.dytheme.action.ACTION_THEME_DOWNLOAD" -> {
                    intent.extras?.getString("extra_id")?.let {
                        if (viewModel is SearchThemeVM) {
                            // The id and a closure bound to this activity are handed to the view
                            // model, which performs the status update.
                            viewModel.updateDownloadStatus(
                                it,
                                DySearchThemeActivityThemeUpdateClosure(this@DySearchThemeActivity, it)
                            )
                        }
                    }
                }

                "com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DELETE",
                "com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_UPDATE",
                "com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DOWNLOAD" -> {
                    intent.extras?.getString("extra_id")?.let {
                        if (viewModel is SearchWallVM) {
                            viewModel.updateDownloadStatus(
                                it,
                                DySearchThemeActivityWallpaperUpdateClosure(this@DySearchThemeActivity, it)
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Unregisters the receiver registered in initObservers before the activity is torn down.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(applicationContext)
            .unregisterReceiver(broadCastListener)
        super.onDestroy()
    }

    override fun onUpdateScreenType(column: Int, foldable: Boolean, savedInstanceState: Bundle?) {
        super.onUpdateScreenType(column, foldable, savedInstanceState)
        // Rebuilds the grid when the screen type changes, so the span count follows the new column
        // number.
        setupRecyclerView()
    }

    /**
     * With a preset qType, the query string is JSON of the matching entity for COLOR, TAG and
     * CATEGORY and a plain creator name for AUTHOR; e.g. TAG with a DyTagsEntity JSON leads to
     * updateTag.
     */
    private fun initUiData(query: String?, show: Boolean) {
        if (qType != QueryType.NONE) {
            etTheme.clearFocus()
            tvSearchText.visibility = View.INVISIBLE
            // The search label is hidden here, so the prompt moves into the field's hint.
            etTheme.hint = getString(CoreR.string.setting_title_search) + " " + name
            toggleFilter(false)
            when (qType) {
                QueryType.COLOR -> {
                    Gson().fromJson(query, DyColorsEntity::class.java).let {
                        updateTagByColor(it)
                    }
                }

                QueryType.TAG -> {
                    Gson().fromJson(query, DyTagsEntity::class.java).let {
                        updateTag(it)
                    }
                }

                QueryType.CATEGORY -> {
                    Gson().fromJson(query, DyCategoryEntity::class.java).let {
                        updateTagByCategory(it)
                    }
                }

                QueryType.AUTHOR -> {
                    query?.let { updateTagCreator(it) }
                }

                else -> {
                }
            }
        } else {
            // Free-text mode: the query bar is hidden and the filter panel appears only when the
            // view model asked for it.
            linQueryBar.visibility = View.GONE
            if (show) {
                toggleFilter(true)
            }
            tvSearchText.text = getString(CoreR.string.setting_title_search) + " " + name
            // Transition names for shared-element animation are set only on API 21 and up, where
            // View.transitionName exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById<View>(R.id.search_bar).transitionName =
                    "search_bar"
                findViewById<View>(R.id.im_search).transitionName =
                    "search_icon"
                findViewById<View>(R.id.tv_search_theme).transitionName =
                    "text"
            }
            // Arms the TextWatcher so the first typed character swaps the label for the hint.
            hidePlaceholder = false
        }
    }

    /**
     * Registers for the broadcast actions of the active type and observes results, colors, tags
     * and loading state; it must run after viewModel and recyclerAdapter are assigned.
     */
    private fun initObservers() {
        val broadcastFilter = IntentFilter()
        when (viewModel) {
            is SearchThemeVM -> {
                broadcastFilter.apply {
                    addAction("com.welrovan.smart.android.dytheme.action.ACTION_THEME_UPDATE")
                    addAction("com.welrovan.smart.android.dytheme.action.ACTION_THEME_DOWNLOAD")
                    addAction("com.welrovan.smart.android.dytheme.action.ACTION_THEME_DELETE")
                }
                (viewModel as SearchThemeVM).items.observe(this@DySearchThemeActivity) {
                    // The instance check keeps items from reaching an adapter of the other type.
                    if (recyclerAdapter is DyThemeAdapter) {
                        (recyclerAdapter as DyThemeAdapter).setItems(it.distinctBy { t -> t.id })
                        showResults()
                    }
                }
            }

            is SearchWallVM -> {
                broadcastFilter.apply {
                    addAction("com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_UPDATE")
                    addAction("com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DOWNLOAD")
                    addAction("com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DELETE")
                }
                (viewModel as SearchWallVM).items.observe(this@DySearchThemeActivity) {
                    if (recyclerAdapter is DyWallpaperAdapter) {
                        (recyclerAdapter as DyWallpaperAdapter).setItems(it.distinctBy { t -> t.id })
                        showResults()
                    }
                }
            }
        }
        // The filter holds only the three actions of the active type, so the receiver hears only
        // those.
        LocalBroadcastManager.getInstance(applicationContext)
            .registerReceiver(broadCastListener, broadcastFilter)
        // Empty lists are ignored, so previously shown color chips stay in place.
        viewModel.colors.observe(this@DySearchThemeActivity) {
            if (it.isNotEmpty()) {
                addColors(it)
            }
        }

        viewModel.tags.observe(this@DySearchThemeActivity) {
            if (it.isNotEmpty()) {
                addTags(it)
            }
        }
        // Wired here because its listeners call into viewModel and recyclerAdapter, which are set
        // by now.
        setupSearchAdapter()
        viewModel.loadingState.observe(this@DySearchThemeActivity) {
            recyclerAdapter.updateLoading(it)
        }
    }

    /**
     * Starts true so the TextWatcher leaves the label alone until initUiData's free-text branch
     * sets it false; the first non-empty text sets it back to true, so the swap happens once.
     */
    private var hidePlaceholder = true

    private fun setupSearchAdapter() {
        val searchAdapter = SearchListAdapter(this)
        etTheme.setAdapter(searchAdapter)
        // repeatOnLifecycle runs the closure each time the activity reaches STARTED and cancels it
        // when the activity drops below that state.
        lifecycleScope.launch {
            repeatOnLifecycle(
                Lifecycle.State.STARTED,
                DySearchThemeActivitySetupSearchAdapterClosure(this@DySearchThemeActivity, searchAdapter)
            )
        }
        // Picking a suggestion: a tag runs a tag search, an AUTHOR marker runs a creator search by
        // the item's name, and anything else goes to updateTagApp, which opens a detail screen for
        // theme or wallpaper entities.
        etTheme.setOnItemClickListener { _, _, i, _ ->
            val item = searchAdapter.getItem(i)
            etTheme.setText(item?.name ?: "", false)
            toggleFilter(false)
            when (val v = item?.v) {
                is DyTagsEntity -> {
                    updateTag(v)
                }

                else -> {
                    if (item != null && v is QueryType && v == QueryType.AUTHOR) {
                        updateTagCreator(item.name)
                    } else
                        updateTagApp(v)
                }
            }
        }
        etTheme.addTextChangedListener(object : TextWatcher {
            // dif is the length of the new text; every change updates the clear button icon.
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                val dif = charSequence.length
                if (!hidePlaceholder && dif > 0) {
                    hidePlaceholder = true
                    tvSearchText.visibility = View.INVISIBLE
                    etTheme.hint = getString(CoreR.string.setting_title_search) + " " + name
                }
                clear.setImageResource(if (dif > 0) R.drawable.ic_close_dialog else R.drawable.ic_mic_search)

                // Empty text sends no query to the view model and leaves the clear button's
                // visibility unchanged.
                if (dif > 0) {
                    viewModel.onSearchQueryChanged(charSequence.toString())
                    clear.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
        // Toggles the filter panel: hides it when it is visible, shows it otherwise.
        findViewById<View>(R.id.ib_filter).setOnClickListener {
            toggleFilter(
                (emptyState).visibility != View.VISIBLE
            )
        }
        // Returning false leaves the editor action unconsumed after the search has been handled
        // here.
        etTheme.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val query = v.text.toString()
                // An empty submitted query resets the list rather than searching.
                if (query.isEmpty()) {
                    recyclerAdapter.reset()
                } else {
                    toggleFilter(false)
                    etTheme.clearFocus()
                    etTheme.dismissDropDown()
                    viewModel.searchAny(applicationContext, query)
                }
                hideKeyboard()
            }
            false
        }
    }

    /**
     * Color chips are rebuilt in random order on each update, with an 8 dp margin; tapping one
     * hides the filter panel and runs a color search.
     */
    private fun addColors(colors: List<DyColorsEntity>) {
        colorLayout.removeAllViews()
        val margin = dip2px(this, 8f)
        for (entity in colors.shuffled()) {
            addColorView(entity, colorLayout, margin).setOnClickListener {
                toggleFilter(false)
                updateTagByColor(entity)
            }
        }
        colorLayout.specifyLines(2)
        colorLayout.relayoutToCompressAndAlign()
    }

    /**
     * Tag chips are rebuilt in random order on each update; each chip is wired to its own tag in
     * addTag.
     */
    private fun addTags(tags: List<DyTagsEntity>) {
        mFlowLayout.removeAllViews()
        for (entity in tags.shuffled()) {
            addTag(entity)
        }
        mFlowLayout.specifyLines(4)
        mFlowLayout.relayoutToCompressAndAlign()
    }

    /**
     * true makes the filter panel visible, false removes it from layout with GONE.
     */
    private fun toggleFilter(isResult: Boolean) {
        emptyState.visibility =
            if (isResult) View.VISIBLE else View.GONE
    }

    private fun showKeyboard() {
        try {
            val mgr =
                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        } catch (e: Exception) {
        }
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view;
     * exceptions from the input manager are swallowed.
     */
    private fun hideKeyboard() {
        try {
            val focusedView = this.currentFocus
            if (focusedView != null) {
                val mgr =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                mgr.hideSoftInputFromWindow(focusedView.windowToken, 0)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * showList clears the query bar first, so only the new chip (margin 0) is shown; the clear
     * button is hidden while a preset query is active.
     */
    private fun updateTag(tag: DyTagsEntity) {
        showList()
        getTagView(tag.name, fmQuery, 0)
        clear.visibility = View.INVISIBLE
        viewModel.updateByTag(applicationContext, tag) {}
    }

    private fun updateTagByColor(color: DyColorsEntity) {
        showList()
        addColorView(color, fmQuery, 0)
        clear.visibility = View.INVISIBLE
        viewModel.updateByColor(applicationContext, color) {}
    }

    /**
     * Called by the items observers, so any delivered result reveals the result area.
     */
    private fun showResults() {
        contentState.visibility = View.VISIBLE
    }

    private fun updateTagByCategory(category: DyCategoryEntity) {
        showList()
        getTagView(category.name, fmQuery, 0)
        clear.visibility = View.INVISIBLE
        viewModel.updateByCategory(applicationContext, category) {}
    }

    /**
     * The chip shows the creator with an "@" prefix, while the view model gets the bare name.
     */
    private fun updateTagCreator(creator: String) {
        showList()
        getTagView("@$creator", fmQuery, 0)
        clear.visibility = View.INVISIBLE
        viewModel.updateByCreator(applicationContext, creator) {}
    }

    /**
     * Switches the screen to preset-query mode: clears and hides the input, shows the query bar
     * with its close button and empties the chip container.
     */
    private fun showList() {
        etTheme.setText("", false)
        contentState.visibility = View.VISIBLE
        linQueryBar.visibility = View.VISIBLE
        etTheme.clearFocus()
        etTheme.visibility = View.INVISIBLE
        tvSearchText.visibility = View.INVISIBLE
        fmQuery.removeAllViews()
        closeQuery.visibility = View.VISIBLE
        hideKeyboard()
    }

    /**
     * Opens a detail screen only for a theme or wallpaper entity; for any other value nothing
     * opens, but the UI is still reset to the filter panel with results hidden.
     */
    private fun updateTagApp(tag: Any?) {
        if (tag is DyThemeEntity) {
            DyThemeDetailActivity.start(this, tag.packageName, "")
        } else if (tag is DyWallpaperEntity)
            DyWallpaperDetailActivity.start(this, tag.uuid, "")

        toggleFilter(true)
        contentState.visibility = View.INVISIBLE
        hideKeyboard()
    }

    /**
     * Columns: a foldable uses getNumColumns, and -1 falls back to 3 on tablets and 2 otherwise,
     * e.g. a non-foldable phone gets 2.
     */
    private fun setupRecyclerView() {
        var splitColumns = if (isFoldable()) {
            getNumColumns()
        } else
            -1
        if (splitColumns == -1) {
            splitColumns = if (isTablet())
                3
            else
                2
        }
        val layoutManager = WrappedGridLayoutManager(this, splitColumns)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // With 3 columns, an item of view type 0 spans all 3 while type 4 or above spans
                // 1.
                val viewType = recyclerAdapter.getItemViewType(position)
                // view types below 4 take the whole row
                return if (viewType < 4) {
                    splitColumns
                } else {
                    1
                }
            }
        }
        mRecyclerView.layoutManager = layoutManager
        // Old listeners are cleared because this runs again on every screen type change, and a new
        // layout manager is captured each time.
        mRecyclerView.clearOnScrollListeners()
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (viewModel.canLoadMore) {
                    val lastVisibleItemPosition: Int =
                        layoutManager.findLastVisibleItemPosition()
                    // Loads more near the end, e.g. with 20 items and 2 spans, once the last
                    // visible position reaches 17.
                    if (lastVisibleItemPosition >= recyclerAdapter.itemCount - layoutManager.spanCount - 1) {
                        viewModel.loadMore(applicationContext)
                    }
                }
            }
        })
    }

    /**
     * Builds a 30 dp tall single-line chip with 15 dp side padding; Locale.ROOT keeps the
     * uppercasing independent of the device locale, and the view is returned so callers can attach
     * a click listener.
     */
    private fun getTagView(tag: String, group: ViewGroup, margin: Int): View {
        val context: Context = this

        val ctm = dip2px(context, 30f)
        val layoutParamsc = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ctm
        )
        layoutParamsc.setMargins(margin, 0, margin, 0)
        val pad = dip2px(this, 15f)
        val textView = TextView(context)
        textView.setPadding(pad, 0, pad, 0)
        textView.setTextColor(Color.parseColor("#FF3030"))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        textView.text = tag.uppercase(Locale.ROOT)
        textView.gravity = Gravity.CENTER_VERTICAL
        textView.setLines(1)
        textView.setBackgroundResource(if (ThemeUtils.isDark) R.drawable.bg_tag_dark else R.drawable.bg_tag)
        group.addView(textView, layoutParamsc)
        return textView
    }

    /**
     * hexCode must be a string Color.parseColor accepts, such as "#RRGGBB", or parsing throws; the
     * tint is applied with SRC_ATOP over the oval drawable.
     */
    private fun addColorView(
        color: DyColorsEntity,
        group: ViewGroup,
        margin: Int
    ): View {
        val context: Context = this

        val dim = dip2px(context, 30f)
        val img = ImageView(context).apply {
            setImageResource(R.drawable.color_oval)
            setBackgroundResource(R.drawable.color_oval)
            setColorFilter(Color.parseColor(color.hexCode), PorterDuff.Mode.SRC_ATOP)
        }
        val layoutParams = ViewGroup.MarginLayoutParams(dim, dim)
        layoutParams.setMargins(margin, margin, margin, margin)
        // Padding is a third of the margin, e.g. 24 px gives 8 px, and a margin of 0 (the query
        // bar chip) gives none.
        img.setPadding(margin / 3, margin / 3, margin / 3, margin / 3)
        group.addView(img, layoutParams)
        return img
    }

    /**
     * Tag chips use a 10 dp margin; a tap hides the filter panel, searches by the tag and moves
     * focus from the input to the list.
     */
    private fun addTag(tag: DyTagsEntity) {
        getTagView(tag.name, mFlowLayout, dip2px(this, 10f)).setOnClickListener {
            toggleFilter(false)
            updateTag(tag)
            etTheme.clearFocus()
            mRecyclerView.requestFocus()
        }
    }
}

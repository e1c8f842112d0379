/*
 * A news feed view with swipe-to-refresh, backed by a FeedViewModelX shared through the hosting
 * FragmentActivity. create must run first: it builds the adapter, whose callbacks forward to the
 * view model, obtains the view model, and starts collecting uiState once init reports back. onShow
 * and onShowDelayed use the feedInitialized and feedLoaded flags to choose between init, reload or
 * a session reset. onHide stops the pulse animation and notifies the adapter and view model. A
 * report dialog is built from reasons that the view model loads.
 */
package com.welrovan.smart.android.news

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welrovan.smart.android.news.adapter.NewsItemBackgroundDecoration
import com.welrovan.smart.android.news.adapter.RVNewsAdapter
import com.welrovan.smart.android.news.model.News
import com.welrovan.smart.android.news.model.ReasonModel
import com.welrovan.smart.android.news.vm.FeedViewModelX
import com.taboola.android.TBLPublisherInfo
import com.taboola.android.Taboola
import kotlinx.coroutines.launch
import me.crosswall.lib.coverflow.core.Utils

class NewsListLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseNewsLayout(context, attrs, defStyleAttr) {

    val refreshLayout: SwipeRefreshLayout
    private val recyclerView: RecyclerView
    var adapter: RVNewsAdapter? = null
    /**
     * Set only in create from ViewModelProvider on the activity, so every caller using that
     * activity's store gets the same instance; the adapter callbacks check isInitialized before
     * using it.
     */
    lateinit var viewModel: FeedViewModelX
    private var showAds: Boolean = false
    var isLoading: Boolean = false
    /**
     * onShow reads this to choose between a plain reload and a session reset; it is cleared here
     * when init reports a non-first run.
     */
    var feedLoaded = false
    /**
     * Becomes true only when an init callback reports first == true; until then onShow and
     * onShowDelayed keep calling init.
     */
    private var feedInitialized = false

    /**
     * -1 means no item is animated; onHide resets it to -1.
     */
    var animatedIndex = -1

    /**
     * Renamed on the JVM so it does not clash with View.getHandler(); it is bound to the main
     * looper, so posted runnables run on the UI thread.
     */
    @get:JvmName("getLoopHandler")
    val handler = Handler(Looper.getMainLooper())
    var animationRunnable: ScaleLoopRunnable? = null
    var btnFab: FloatingActionButton
    var imgBanner: FloatingActionImage

    /**
     * The layout is inflated into this view here, so the child lookups below and every later
     * method find their views.
     */
    init {
        inflate(context, R.layout.layout_news_list, this)
        recyclerView = findViewById(R.id.rv_news)
        btnFab = findViewById(R.id.fab_to_game)
        imgBanner = findViewById(R.id.fab_gamezop_banner)
        refreshLayout = findViewById(R.id.swipe_refresh)
    }

    override fun isTaboola(): Boolean {
        return false
    }

    /**
     * The adapter gets four callbacks in order: item bind, language change, report (loads reasons,
     * then opens the dialog) and a retry that shows the spinner and reloads from the start.
     */
    override fun create(ac: Activity, listener: IOnNewsLayoutListener) {
        var adUnit = listener.adUnitId()
        adapter = RVNewsAdapter(
            ac,
            adUnit,
            { if (::viewModel.isInitialized) viewModel.onNewsBind(it) },
            { if (::viewModel.isInitialized) viewModel.changeLanguage(ac, it) },
            { news ->
                viewModel.loadReasons(ac) { r ->
                    showReportDialog(
                        ac,
                        news,
                        r
                    )
                }
            },
            {
                refreshLayout.isRefreshing = true
                viewModel.loadInitial(ac)
            }
        )
        recyclerView.addItemDecoration(NewsItemBackgroundDecoration(ac.resources.displayMetrics.density))
        recyclerView.adapter = adapter

        // The view model is obtained only once, so calling create again reuses it. Each time the
        // init callback runs, it launches another uiState collector.
        if (!::viewModel.isInitialized) {
            viewModel =
                ViewModelProvider(ac as FragmentActivity).get(FeedViewModelX::class.java)
            viewModel.init(ac) { first, lang, cmm ->
                adapter?.setFeedMode(cmm, lang)
                if (first) {
                    feedInitialized = true
                } else {
                    feedLoaded = false
                    adapter?.empty()
                }
                startObserve(ac as FragmentActivity)
            }
        }

        btnFab.setImageResource(R.drawable.ic_mt_game)
        btnFab.setOnClickListener {
            listener.onSwithToGameClicked()
        }

        findViewById<View>(R.id.mt_searchbar).setOnClickListener { listener.onSearchClicked() }
        // 72 + 3 = 75 dp, converted to pixels, is the FAB offset handed to the scroll listener.
        val imvSupport = 72
        val fabBottomMargin = Utils.dpToPx(ac.resources, imvSupport + 3)
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
        recyclerView.addOnScrollListener(
            NewsListLayoutScrollListener(
                layoutManager,
                this,
                fabBottomMargin,
                ac
            )
        )

        refreshLayout.setOnRefreshListener {
            refreshLayout.isRefreshing = true
            viewModel.loadInitial(ac)
        }
        // Ads are off when the pro package is reported as installed; onShow can later override
        // this.
        showAds = !listener.isProInstalled
    }

    private fun startObserve(activity: FragmentActivity) {
        // Collection runs in the activity's lifecycleScope, so it is cancelled when the activity
        // is destroyed.
        activity.lifecycleScope.launch {
            viewModel.uiState.collect(NewsListLayoutUiStateCollector(this@NewsListLayout))
        }
    }

    /**
     * This re-runs init only when the view model exists but no first-run init has completed.
     * Unlike create, it starts no collector, and the runnable is not run here.
     */
    override fun onShowDelayed(runnable: Runnable) {
        if (::viewModel.isInitialized && !feedInitialized) {
            val activity = context as? FragmentActivity ?: return
            viewModel.init(activity) { first, lang, cmm ->
                adapter?.setFeedMode(cmm, lang)
                if (first) {
                    feedInitialized = true
                } else {
                    adapter?.empty()
                }
            }
        }
    }

    /**
     * Trace: if the activity is missing, it returns false without running the runnable. If no view
     * model exists, it runs the runnable and returns false. Otherwise it acts, scrolls to the top
     * when already initialized, runs the runnable and returns true. Example: initialized and
     * loaded, with resetSession false, leads only to adapter.update(showAds).
     */
    override fun onShow(showAds: Boolean, runnable: Runnable): Boolean {
        this.showAds = showAds
        val activity = context as? FragmentActivity
        if (activity == null) {
            return false
        }

        if (::viewModel.isInitialized) {
            if (feedInitialized) {
                if (feedLoaded) {
                    // A true result means the session was reset, so init runs again and the feed
                    // is reloaded only if init reports a first run.
                    if (viewModel.resetSession(context)) {
                        viewModel.init(activity) { first, lang, cmm ->
                            adapter?.setFeedMode(cmm, lang)
                            if (first) {
                                feedInitialized = true
                                adapter?.update(showAds)
                                viewModel.reload(context as FragmentActivity)
                            } else {
                                adapter?.empty()
                            }
                        }
                    } else {
                        adapter?.update(showAds)
                    }
                } else {
                    // Initialized but not loaded: reload first, then refresh the ad setting.
                    viewModel.reload(context as FragmentActivity)
                    adapter?.update(showAds)
                }
                recyclerView.smoothScrollToPosition(0)
            } else {
                viewModel.init(activity) { first, lang, cmm ->
                    adapter?.setFeedMode(cmm, lang)
                    if (first) {
                        feedInitialized = true
                        adapter?.update(showAds)
                        viewModel.reload(context as FragmentActivity)
                    } else {
                        adapter?.empty()
                    }
                }
            }
            runnable.run()
            return true
        } else runnable.run()
        return false
    }

    /**
     * Clearing animationRunnable after cancel means a later show starts with no leftover loop.
     */
    override fun onHide() {
        animatedIndex = -1
        animationRunnable?.cancel()
        animationRunnable = null
        adapter?.onHide()
        viewModel.onHide(context)
    }

    override fun destroy() {
        animationRunnable?.cancel()
        adapter?.onDestroy()
    }

    /**
     * The supplied params replace the FAB's layout and make it visible.
     */
    override fun setGameFabLayoutParam(lp: FrameLayout.LayoutParams) {
        findViewById<View>(R.id.fab_to_game)?.apply {
            layoutParams = lp
            visibility = View.VISIBLE
        }
    }

    override fun hideGameFabBanner() {
        findViewById<View>(R.id.fab_gamezop_banner)?.visibility = View.GONE
    }

    private fun showReportDialog(ac: Activity, news: News, items: List<ReasonModel>) {
        val view = ac.layoutInflater.inflate(R.layout.alert_report_news, null)
        val radioGroup: RadioGroup = view.findViewById(R.id.dialog_radio_group)
        val editText: EditText = view.findViewById(R.id.dialog_input)
        var rb: RadioButton
        // One radio button per reason. generateViewId keeps the IDs unique inside the group, and
        // the tag holds the reason id that is read on submit.
        for (s in items) {
            rb = RadioButton(ac)
            rb.id = View.generateViewId()
            rb.text = s.name
            rb.tag = s.id
            radioGroup.addView(rb)
        }

        val builder = AlertDialog.Builder(ac)
        builder.setView(view)
        builder.setPositiveButton(R.string.dy_btn_submit) { _, _ ->
            val selectedId = radioGroup.checkedRadioButtonId
            val reason = editText.text.toString()
            // -1 means no option is checked, so nothing is reported. The free text is sent as is,
            // even when empty.
            if (selectedId != -1) {
                val id = (view.findViewById<View>(selectedId) as RadioButton).tag
                // Only an Int tag is reported; any other tag type is silently skipped.
                if (id is Int) {
                    viewModel.reportNews(ac, news, id, reason)
                }
            }
        }
        builder.setNegativeButton(R.string.btn_cancel, null)
        builder.create().show()
    }

    // Define the looping runnable
    class ScaleLoopRunnable(private val view: View, private val handler: Handler) : Runnable {
        /**
         * Flipped by each animation's end action to alternate between growing and shrinking.
         */
        private var growing = true
        private var canceled = false

        /**
         * Each 6000 ms half-cycle scales to 1.2 or back to 1.0, then re-posts itself from the end
         * action, so the loop goes on until cancel.
         */
        override fun run() {
            // A post that was already queued when cancel ran exits here without starting a new
            // animation.
            if (canceled) return
            if (growing) {
                view.animate()
                    .scaleX(1.2f)
                    .scaleY(1.2f)
                    .setDuration(6000)
                    .withEndAction {
                        growing = false
                        handler.post(this)
                    }
                    .start()
            } else {
                view.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(6000)
                    .withEndAction {
                        growing = true
                        handler.post(this)
                    }
                    .start()
            }
        }

        /**
         * Sets the flag first so any in-flight run stops, removes queued posts, then eases the
         * view back to scale 1.0 over 200 ms.
         */
        fun cancel() {
            canceled = true
            handler.removeCallbacks(this)
            // Đặt về trạng thái gốc
            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start()
        }
    }

    companion object {
        /**
         * JvmStatic exposes this as a static method to Java callers; it initializes the ad SDK
         * with a fixed publisher name.
         */
        @JvmStatic
        fun initTaboola() {
            Taboola.init(
                TBLPublisherInfo("cmmlauncher-app-android-sdkstandard")
            )
        }
    }
}

/*
 * Hosts three tab fragments for themes, wallpapers and profile in a ViewPager kept in step with a
 * bottom bar, behind a progress overlay shown until loading ends. onCreate reads the stored
 * dark-mode choice, applies the matching style and shows the overlay. onUpdateScreenType sets
 * orientation and calls load, which asks the view model to initialize and then builds the pager or
 * shows retry and exit dialogs. onLoaded waits one second, shrinks the overlay with a circular
 * reveal, then contentLoaded hides it, starts ads, colors the status bar and sets the shared
 * hasInitializedBefore flag. The companion's handleReferrer turns a campaign link into an apply, a
 * download or a detail screen.
 */
package com.welrovan.smart.android.dytheme

import android.animation.Animator
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.PersistableBundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.RequiresApi
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.welrovan.smart.android.common.Crash
import com.welrovan.smart.android.common.dip2px
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.fragment.AllThemesFragment
import com.welrovan.smart.android.dytheme.fragment.AllWallpapersFragment
import com.welrovan.smart.android.dytheme.fragment.DyProfileFragment
import com.welrovan.smart.android.dytheme.fragment.IFragmentCallback
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.dytheme.repository.ProViewTracker
import com.welrovan.smart.android.dytheme.utils.ApplyWallpaper
import com.welrovan.smart.android.dytheme.vm.DynamicVM
import kotlinx.coroutines.launch
import me.ibrahimsn.lib.OnItemSelectedListener
import me.ibrahimsn.lib.SmoothBottomBar
import java.util.concurrent.atomic.AtomicBoolean

open class DynamicThemesActivity : LocalizationFragmentActivity() {
    /**
     * Set from elapsedRealtime in onCreate; onLoadCompleted subtracts it to print how long the
     * screen took to finish loading.
     */
    var createTime: Long = 0L

    /**
     * Lazy, so applicationContext is read only after the activity is attached; both watch-button
     * checks share this tracker.
     */
    protected val proViewTracker: ProViewTracker by lazy { ProViewTracker(applicationContext) }

    /**
     * The button shows only when the device is online, the theme is not downloaded, it is premium
     * and its uuid is not yet recorded as viewed; any one failing hides it.
     */
    open fun shouldShowWatchButton(theme: DyThemeEntity): Boolean {
        return isNetworkAvailable(applicationContext)
                && !theme.isDownloaded
                && theme.isPremium()
                && !proViewTracker.isViewed(theme.uuid)
    }

    /**
     * Same rule as for themes, but premium means isPro == 1 exactly, so any other value, such as 0
     * or 2, hides the button.
     */
    open fun shouldShowWatchWallpaperButton(wall: DyWallpaperEntity): Boolean {
        return isNetworkAvailable(applicationContext)
                && !wall.isDownloaded
                && wall.isPro == 1
                && !proViewTracker.isViewed(wall.uuid)
    }

    /**
     * These lazy lookups must first run after setContentView in onCreate; before that findViewById
     * finds nothing and the non-null property fails.
     */
    private val mViewPager: ViewPager by lazy { findViewById(R.id.view_pager) }
    private val smoothBottomBar: SmoothBottomBar by lazy { findViewById(R.id.bottomBar) }
    internal val progressBar: View by lazy { findViewById(R.id.progress_dy) }
    private val textLoadingMessage: TextView by lazy { findViewById(R.id.message_loading) }

    /**
     * Cycled by the errorFallback count while it is below 4: index is count % 2, so counts 0 and 2
     * show the first string, 1 and 3 the second.
     */
    private val messages =
        arrayOf(R.string.msg_loading_themes, R.string.loading_please_wait)

    /**
     * Scoped to this activity through ViewModelProvider, so the same DynamicVM instance is
     * returned across configuration changes.
     */
    private val viewModel: DynamicVM by lazy {
        ViewModelProvider(this).get(DynamicVM::class.java)
    }

    /**
     * Becomes true when onLoaded starts the reveal; cleared when loading restarts, when load fails
     * or in onLoadEmpty, so onLoaded can run again. reload uses it to choose between refreshing
     * the current tab and a full load.
     */
    private val isViewVisible = AtomicBoolean(false)

    /**
     * Positions 0 to 2 are both pager pages and bottom bar indices. FragmentPagerAdapter reuses a
     * fragment already added under its tag, so after a restore these instances may not be the ones
     * on screen; that is why getFragmentByPosition looks fragments up by tag.
     */
    private val fragments = listOf<Fragment>(
        AllThemesFragment.newInstance(),
        AllWallpapersFragment.newInstance(),
        DyProfileFragment.newInstance(),
    )

    /**
     * Locks portrait only on a non-foldable, non-tablet device and leaves orientation untouched on
     * Android P; then loads with justCreated true only when there is no saved state.
     */
    override fun onUpdateScreenType(
        column: Int,
        foldable: Boolean,
        savedInstanceState: Bundle?
    ) {
        super.onUpdateScreenType(column, foldable, savedInstanceState)
        if (SDK_INT != Build.VERSION_CODES.P) {
            requestedOrientation = if (!foldable && !isTablet) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
        load(savedInstanceState == null)
    }

    override fun skipOrientation(): Boolean {
        return true
    }

    /**
     * Resolves a theme attribute to a color, giving 0 when the theme does not define it; the
     * TypedArray is recycled before returning because it is pooled.
     */
    @ColorInt
    open fun getAttrColor(attr: Int): Int {
        val a = obtainStyledAttributes(intArrayOf(attr))
        val result = a.getColor(0, 0)
        a.recycle()
        return result
    }

    /**
     * From M upward, paints the status bar with app_colorPrimary; in light mode it also adds the
     * light-status-bar flag so icons draw dark, while dark mode returns early and leaves the flags
     * as they are. Below M nothing changes.
     */
    protected open fun updateStatusColor() {
        if (SDK_INT >= Build.VERSION_CODES.M) {
            val color = getAttrColor(com.welrovan.smart.android.core.R.attr.app_colorPrimary)
            window.statusBarColor = color
            if (ThemeUtils.isDark) {
                return
            }
            val decor = window.decorView
            decor.systemUiVisibility =
                decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * System night mode from the current configuration; used only as the default when no choice
     * has been stored.
     */
    private val isIsDark: Boolean
        get() {
            val currentNightMode: Int = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            return currentNightMode == Configuration.UI_MODE_NIGHT_YES
        }

    /**
     * Does nothing when the requested mode is already active or the device is below Lollipop;
     * otherwise stores the choice and recreates, so the new instance's onCreate reads it back from
     * "_theme".
     */
    fun switchTheme(dark: Boolean) {
        if (ThemeUtils.isDark != dark) {
            if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ThemeUtils.isDark = dark
                val mPrefs = applicationContext.getSharedPreferences(
                    "_theme",
                    MODE_PRIVATE,
                )
                // commit writes synchronously, so the value is on disk before recreate starts the
                // next instance.
                mPrefs.edit(commit = true) {
                    putBoolean("dark", ThemeUtils.isDark)
                }
                recreate()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A stored "dark" value always wins; the system night mode is used only when none was ever
        // saved.
        ThemeUtils.isDark =
            applicationContext.getSharedPreferences("_theme", MODE_PRIVATE).getBoolean(
                "dark", isIsDark, )
        // The style must be chosen before the base onCreate, which receives it as its second
        // argument.
        val theme = if (ThemeUtils.isDark) com.welrovan.smart.android.core.R.style.ThemeCenter_DarkMain
        else com.welrovan.smart.android.core.R.style.ThemeCenter_LightMain
        super.onCreate(savedInstanceState, theme)
        createTime = SystemClock.elapsedRealtime()
        setContentView(R.layout.activity_dy_themes)
        // hasInitializedBefore lives in the companion and outlives a recreated instance; only a
        // fresh start clears it, so a restored instance skips the circular reveal in animate.
        if (savedInstanceState == null) {
            hasInitializedBefore = false
        }
        // The bar is INVISIBLE rather than GONE so it keeps its space; setupAdapter shows it once
        // the pager is wired.
        progressBar.visibility = View.VISIBLE
        smoothBottomBar.visibility = View.INVISIBLE

        readWindowListener(savedInstanceState)

        // At a count of 4 or more the screen stops waiting: if the overlay is still up and no open
        // ad is showing it is hidden and completion is reported with hasInitializedBefore as the
        // success flag. Below 4 only the message rotates, e.g. count 3 shows messages[1].
        viewModel.errorFallback.observe(this) {
            if (it >= 4) {
                // While an open ad is showing this emission changes nothing and the overlay stays.
                if (progressBar.visibility == View.VISIBLE && !isOpenAdShowing()) {
                    progressBar.visibility = View.GONE
                    updateStatusColor()
                    onLoadCompleted(hasInitializedBefore)
                }
            } else {
                textLoadingMessage.text = getString(messages[it % messages.size])
            }
        }
        // A new loading pass clears the flag so the next onLoaded plays the reveal again.
        viewModel.loadingState.observe(this) {
            if (it) {
                isViewVisible.set(false)
            }
        }
        // Elevation 3dp plus translationZ 6dp gives the bar a total Z of 9dp, converted to pixels
        // by dip2px.
        ViewCompat.setElevation(
            smoothBottomBar,
            dip2px(applicationContext, 3f).toFloat(),
        )

        ViewCompat.setTranslationZ(
            smoothBottomBar,
            dip2px(applicationContext, 6f).toFloat(),
        )
    }

    /**
     * Empty here, so the callback is never invoked by this class; subclasses override it.
     */
    open fun startWatch(uuid: String, wall: Boolean, callback: RewardAdCallback) {
    }

    protected open fun init(savedInstanceState: Bundle?) {
    }

    /**
     * Shows the overlay, drops the view model callback and clears the visibility flag, then asks
     * the user: online gives retry or later, offline gives a non-cancelable dialog whose only
     * button finishes the activity. Retry runs the OnLoadEmpty closure on lifecycleScope.
     */
    fun onLoadEmpty() {
        progressBar.visibility = View.VISIBLE
        viewModel.removeCallback()
        isViewVisible.set(false)
        if (isNetworkAvailable(this)) {
            AlertDialog.Builder(this)
                .setMessage(com.welrovan.smart.android.core.R.string.msg_theme_load_error)
                .setPositiveButton(
                    com.welrovan.smart.android.core.R.string.btn_retry,
                ) { _, _ ->
                    lifecycleScope.launch(
                        block = DynamicThemesActivityOnLoadEmptyClosure(this@DynamicThemesActivity),
                    )
                }
                .setNegativeButton(com.welrovan.smart.android.core.R.string.btn_later) { _, _ ->
                    finish()
                }
                .create().show()
        } else {
            AlertDialog.Builder(this)
                .setMessage(com.welrovan.smart.android.core.R.string.no_internet)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    finish()
                }
                .create().show()
        }
    }

    internal fun load(justCreated: Boolean) {
        // On success the pager is built; on failure the same dialogs as onLoadEmpty appear, but
        // retry launches a closure carrying justCreated.
        viewModel.init(this) { initialized ->
            if (initialized) {
                setupAdapter(justCreated)
            } else {
                progressBar.visibility = View.VISIBLE
                isViewVisible.set(false)
                if (isNetworkAvailable(this)) {
                    AlertDialog.Builder(this)
                        .setMessage(R.string.msg_theme_load_error)
                        .setPositiveButton(
                            R.string.btn_retry,
                        ) { _, _ ->
                            lifecycleScope.launch(
                                block = DynamicThemesActivityLoadClosure(
                                    this@DynamicThemesActivity,
                                    justCreated,
                                ),
                            )
                        }
                        .setNegativeButton(com.welrovan.smart.android.core.R.string.btn_later) { _, _ ->
                            finish()
                        }
                        .create().show()
                } else {
                    AlertDialog.Builder(this)
                        .setMessage(com.welrovan.smart.android.core.R.string.no_internet)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            finish()
                        }
                        .create().show()
                }
            }
        }
    }

    /**
     * getAndSet lets only the first call per visible period proceed; later calls return until the
     * flag is cleared. The work is posted on progressBar with a one-second delay.
     */
    fun onLoaded() {
        if (isViewVisible.getAndSet(true)) {
            return
        }
        progressBar.postDelayed({
            if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                animate()
            } else {
                contentLoaded()
            }
        }, 1000)
    }

    /**
     * Wires the pager and bar both ways; offscreenPageLimit equal to the page count keeps all
     * three pages alive.
     */
    private fun setupAdapter(justCreate: Boolean) {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        try {
            mViewPager.adapter = adapter
            mViewPager.offscreenPageLimit = fragments.size
            smoothBottomBar.visibility = View.VISIBLE
            mViewPager.addOnPageChangeListener(object :
                ViewPager.SimpleOnPageChangeListener() {
                // Keeps the bar in step with swipes, then tells the tag-found fragment it is
                // visible and logs a screen view; an IllegalStateException from the lookup is
                // ignored.
                override fun onPageSelected(page: Int) {
                    super.onPageSelected(page)
                    smoothBottomBar.itemActiveIndex = page
                    try {
                        val fragment = getFragmentByPosition(page)
                        if (fragment is IFragmentCallback) {
                            fragment.onVisible()
                            Crash.logScreenView(
                                fragment.getScreenName(),
                                "ThemesTabChange",
                                fragment.javaClass,
                            )
                        }
                    } catch (e: IllegalStateException) {
                    }

                }
            })
            smoothBottomBar.onItemSelectedListener = object : OnItemSelectedListener {
                // Returning true accepts the tap after moving the pager to that page.
                override fun onItemSelect(pos: Int): Boolean {
                    mViewPager.currentItem = pos
                    return true
                }
            }
            mViewPager.currentItem = 0
            // Only for a restored or reloaded screen: after one second each fragment gets
            // onRecreated, always called because it is evaluated before the flag. If any returns
            // true, e.g. false, true, false, this block does not call onLoaded; if all return
            // false, it does.
            if (!justCreate) {
                mViewPager.postDelayed({
                    val size = fragments.size
                    var isRecreatedInDead = false

                    for (i in 0 until size) {
                        try {
                            val fragment = getFragmentByPosition(i)
                            if (fragment is IFragmentCallback) {
                                if (fragment.onRecreated() && !isRecreatedInDead) {
                                    isRecreatedInDead = true
                                }
                            }
                        } catch (e: IllegalStateException) {
                            e.printStackTrace()
                        }
                    }
                    if (!isRecreatedInDead) {
                        onLoaded()
                    }
                }, 1000)
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * On fresh creation logs the first tab's screen view, since onPageSelected does not fire for
     * the initial page.
     */
    override fun onPostCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onPostCreate(savedInstanceState, persistentState)
        if (savedInstanceState != null) {
            return
        }
        try {
            val fragment = fragments[0]
            if (fragment is IFragmentCallback) {
                Crash.logScreenView(
                    fragment.getScreenName(),
                    "ThemesTabChange",
                    fragment.javaClass,
                )
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 11 refreshes the current tab and then runs contentLoaded, which acts only
        // if the callback was pending or the overlay is still visible.
        if (requestCode == 11) {
            val pos = mViewPager.currentItem
            if (pos >= 0) {
                val fragment = getFragmentByPosition(pos)
                if (fragment is IFragmentCallback) {
                    fragment.onVisible()
                }
            }
            contentLoaded()
        }
    }

    /**
     * A restored instance skips the reveal. Otherwise the overlay shrinks about its center from
     * radius max(width, height) to 0 over 400 ms; for 1080×1920 the center is (540, 960) and the
     * start radius 1920. End or cancel runs contentLoaded unless the activity is going away, and
     * any exception falls back to contentLoaded at once.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    fun animate() {

        if (hasInitializedBefore) {
            contentLoaded()
            return
        }
        try {
            val circularReveal = ViewAnimationUtils
                .createCircularReveal(
                    progressBar,
                    progressBar.width / 2,
                    progressBar.height / 2,
                    progressBar.width.coerceAtLeast(progressBar.height).toFloat(),
                    0f,
                )
            circularReveal.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (isDestroyed || isFinishing) {
                        return
                    }
                    contentLoaded()
                }

                override fun onAnimationCancel(animation: Animator) {
                    if (isDestroyed || isFinishing) {
                        return
                    }
                    contentLoaded()
                }

                override fun onAnimationRepeat(animation: Animator) {}
            })
            circularReveal.duration = 400
            circularReveal.start()
        } catch (e: Exception) {
            e.printStackTrace()
            contentLoaded()
        }
    }

    /**
     * Finishes directly instead of the base back handling.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Hooks below return false or do nothing here; subclasses override them to supply ads and
     * rewards.
     */
    protected open fun isOpenAdShowing(): Boolean {
        return false
    }

    protected open fun initAds() {

    }

    /**
     * Only prints elapsed time, e.g. created at 10000 and completed at 12500 gives 2500 ms; the
     * flag is not used here.
     */
    protected open fun onLoadCompleted(successfullyLoaded: Boolean) {
        val total = SystemClock.elapsedRealtime() - createTime
        println("Total time taken = > $total ms")
    }

    protected open fun contentLoaded() {
        // removeCallback is always called because it sits left of ||; the body runs if it returns
        // true or the overlay is still visible, so a repeat call after the overlay is gone and no
        // callback remains does nothing, and initAds is not repeated.
        if (viewModel.removeCallback() || progressBar.visibility == View.VISIBLE) {
            progressBar.visibility = View.GONE
            initAds()
            updateStatusColor()
            hasInitializedBefore = true
            onLoadCompleted(true)
        }
    }

    protected open fun cancelRewardCallback() {
    }

    /**
     * Builds the tag FragmentPagerAdapter gives a page with its default item id, the position
     * itself; returns null when no fragment is added under it or the fragment is not an
     * IFragmentCallback.
     */
    private fun getFragmentByPosition(position: Int): Fragment? {
        // Tag under which FragmentPagerAdapter adds its pages
        val switcherResId = mViewPager.id
        val name = "android:switcher:${switcherResId}:$position"
        val tag = supportFragmentManager.findFragmentByTag(name)
        if (tag is IFragmentCallback) {
            return tag
        }
        return null
    }

    protected open fun isRewardVideoLoaded(): Boolean {
        return false
    }

    /**
     * Both repository singletons are disposed before super, on every destroy including recreation
     * for a configuration change.
     */
    override fun onDestroy() {
        DyThemeRepository.getInstance().dispose(true)
        DyWallpaperRepository.getInstance().dispose(true)
        super.onDestroy()
    }

    /**
     * When content is showing, only the current tab is refreshed and any exception is swallowed; a
     * negative position or a hidden screen triggers load(false), which on success takes the
     * restored path in setupAdapter.
     */
    fun reload() {
        if (isViewVisible.get()) {
            try {
                val pos = mViewPager.currentItem
                if (pos >= 0) {
                    val fragment = getFragmentByPosition(pos)
                    if (fragment is IFragmentCallback) {
                        fragment.onVisible()
                    }
                } else {
                    load(false)
                }
            } catch (_: Exception) {
            }
        } else {
            load(false)
        }
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the shown page reaches RESUMED; the others
     * stop at STARTED.
     */
    private inner class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(
        fm,
        BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT,
    ) {
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }

    /**
     * Callback handed to startWatch; this class never calls it.
     */
    interface RewardAdCallback {
        fun onComplete(watched: Boolean)
    }

    companion object {
        /**
         * Process-wide across instances: set by contentLoaded, cleared only by a fresh onCreate,
         * read by animate and by the errorFallback observer.
         */
        var hasInitializedBefore: Boolean = false

        /**
         * Needs DyApiService initialized; otherwise it calls initAct and, if that returns true,
         * calls itself again with the same arguments, and if it returns false does nothing.
         * Campaigns "apply" and "download" fetch the item by content; any other campaign opens a
         * detail screen. term is lowercased before matching but campaign is matched exactly, and
         * an unknown term does nothing.
         */
        suspend fun handleReferrer(
            activity: FragmentActivity,
            term: String,
            content: String,
            campaign: String,
            source: String = "",
        ) {
            if (DyApiService.isInitialized) {
                if (campaign == "apply" || campaign == "download") {
                    when (term.lowercase()) {
                        "theme" -> {
                            val repository = DyThemeRepository.getInstance()
                            val item = repository.getItem(
                                activity.applicationContext,
                                content,
                                "",
                            )
                            if (item != null) {
                                // Only an already downloaded item under "apply" is applied at
                                // once; a "download" campaign downloads even when the item is
                                // present.
                                if (item.isDownloaded && campaign == "apply") {
                                    ThemeUtils.applyDIYTheme(activity, item.packageName)
                                    return
                                }
                                repository.download(
                                    activity.applicationContext,
                                    item,
                                    true,
                                    { p -> Log.e("TAG", "Downloading percent -> $p %") },
                                    { s, _ ->
                                        if (activity.isDestroyed || activity.isFinishing) {
                                            // The closure gets the result flag s, so it runs after
                                            // both success and failure as long as the activity is
                                            // alive.
                                            return@download
                                        }
                                        activity.lifecycleScope.launch(
                                            block = DynamicThemesActivityCompanionHandleReferrerThemeClosure(
                                                s,
                                                campaign,
                                                activity,
                                                item,
                                                content,
                                                source,
                                            ),
                                        )

                                    })
                            }
                        }

                        "wallpaper" -> {
                            val repository = DyWallpaperRepository.getInstance()
                            val item = repository.getItem(
                                activity.applicationContext,
                                content,
                                "",
                            )
                            if (item != null) {
                                // Unlike the theme path, the wallpaper closure is launched only
                                // when the download succeeds.
                                if (item.isDownloaded && campaign == "apply") {
                                    ApplyWallpaper.setWallpaper(
                                        activity,
                                        item,
                                    ) { }
                                } else {
                                    repository.download(
                                        activity.applicationContext,
                                        item,
                                        false,
                                        { p -> Log.d("TAG", "Downloading percent -> $p %") },
                                        { s, _ ->
                                            if (s) {
                                                if (activity.isDestroyed || activity.isFinishing) {
                                                    return@download
                                                }
                                                activity.lifecycleScope.launch(
                                                    block = DynamicThemesActivityCompanionHandleReferrerWallpaperClosure(
                                                        campaign,
                                                        activity,
                                                        item,
                                                        content,
                                                        source,
                                                    ),
                                                )
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // Non-download campaigns open the matching detail screen; only the theme path
                    // logs an event first.
                    when (term.lowercase()) {
                        "theme" -> {
                            Crash.logEventTheme("NotificationThemeOpen", "DyThemeDetailActivity", content)
                            DyThemeDetailActivity.start(activity, content, source)
                        }

                        "wallpaper" -> {
                            DyWallpaperDetailActivity.start(activity, content, source)
                        }
                    }
                }
            } else {
                if (DyApiService.initAct(activity)) {
                    handleReferrer(
                        activity,
                        term,
                        content,
                        campaign,
                        source,
                    )
                }
            }
        }
    }
}

/*
 * Shows the detail screen for one theme. The activity asks a view model to load the theme by
 * package name or remote id, takes the result in initModel, and hands it to a recycler adapter for
 * the info rows and to a full-screen ViewPager of screenshots with a blurred backdrop. itemModel,
 * set in initModel, is shared by the like, share, delete and menu paths, so each of them does
 * nothing or falls back until a theme has arrived. Deleting either starts the system uninstall
 * flow for Play Store themes or removes the local download; both paths then refresh the views and
 * send local broadcasts, resetting the launcher when the removed theme was the saved icon pack.
 * The companion start functions choose between a reset dialog, a reward-ad gate, reloading an open
 * detail screen, or opening the settings detail activity by component name.
 */
package com.welrovan.smart.android.dytheme

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.PopupMenu
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.core.image.BlurBitmapTransform
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.adapter.DetailsThemesAdapter
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.utils.deleteDownload
import com.welrovan.smart.android.dytheme.utils.toThemeUrl
import com.welrovan.smart.android.dytheme.vm.DyThemeDetailVM
import java.io.File

open class DyThemeDetailActivity : BaseDetailActivity<DyThemeEntity>() {
    /**
     * Looked up lazily on first access rather than at construction, when the activity has no view
     * hierarchy yet.
     */
    private val mViewPagerFull: ViewPager by lazy {
        findViewById(R.id.vp_themes_detail)
    }
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started. It is launched from requestDelete with EXTRA_RETURN_RESULT,
     * so the system reports RESULT_OK only when the package was actually removed.
     */
    private val uninstallTheme: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                // With no loaded theme, a successful uninstall changes nothing on screen and sends
                // no broadcasts.
                itemModel?.let { model ->
                    Log.d("Uninstall", "Uninstallation completed")
                    model.isDownloaded = false
                    updateDownloadState(model)
                    recyclerAdapter.setTheme(model)
                    // When the removed package is the saved icon pack, row 0 is refreshed here
                    // only if resetToDefaultTheme returns false, and the reset-launcher broadcast
                    // goes out either way.
                    if (DyLocalPrefRepository.getIconPack(applicationContext) == model.packageName) {
                        if (!recyclerAdapter.resetToDefaultTheme()) {
                            recyclerAdapter.notifyItemChanged(0)
                        }
                        LocalBroadcastManager.getInstance(applicationContext)
                            .sendBroadcast(Intent("com.welrovan.smart.android.dytheme.action.ACTION_RESET_LAUNCHER"))
                    } else {
                        recyclerAdapter.notifyItemChanged(0)
                    }

                    // Always sent after a successful uninstall, carrying both uuid and package so
                    // receivers can match the theme by either key.
                    LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(
                            Intent("com.welrovan.smart.android.dytheme.action.ACTION_THEME_DELETE")
                                .putExtra("extra_id", model.uuid)
                                .putExtra(
                                    "extra_pack",
                                    model.packageName
                                )
                        )
                }

            } else {
                Log.d("Uninstall", "Uninstallation cancelled or failed")
            }
        }
    private val recyclerAdapter: DetailsThemesAdapter by lazy { DetailsThemesAdapter(this) }

    override fun initVm() {
        viewModel = ViewModelProvider(this).get(DyThemeDetailVM::class.java)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_dytheme_details
    }

    override fun setViews() {
        recyclerView.adapter = recyclerAdapter
        // pName is the only required extra; without it the screen goes straight to error().
        val pName = intent.getStringExtra("pName")
        if (pName != null) {
            // A themeType extra of 1 forces the source "PlayStore" and ignores src. For example,
            // themeType 1 with src "feed" loads with "PlayStore", while themeType 0 with src
            // "feed" loads with "feed". The source can be null when the intent has no extras.
            val src =
                if (intent.extras?.getInt("themeType", 0) == 1) {
                    "PlayStore"
                } else {
                    intent.extras?.getString("src", "")
                }
            loadTheme(pName, src)
        } else {
            error()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Public so that start can reuse an already open detail screen. It shows progress, gives the
     * package name and source to the view model with error() as the failure callback, and scrolls
     * the list back to the first row so a reloaded theme starts at the top.
     */
    fun loadTheme(pName: String, source: String?) {
        updateProgress(true)
        viewModel.init(applicationContext, pName, source) {
            error()
        }
        recyclerView.smoothScrollToPosition(0)
    }

    override fun getItemType(): TagType {
        return TagType.Theme
    }

    /**
     * A null model means loading failed. Otherwise the ids that the base class uses for sharing
     * and links are stored before the views are filled in.
     */
    override fun initModel(model: DyThemeEntity?) {
        if (model == null) {
            error()
        } else {
            itemModel = model
            sererId = model.serverId
            id = model.id
            updateProgress(false)
            tvName.text = model.name
            recyclerAdapter.setTheme(model)
            updateDownloadState(model)
        }
    }

    /**
     * Play Store themes are shared by package name. Other themes use their uuid, falling back to
     * the server id as text when no model is loaded yet.
     */
    override fun getShareId(): String {
        return if (itemModel?.themeType == ThemeType.PlayStore) {
            itemModel!!.packageName
        } else {
            itemModel?.uuid ?: sererId.toString()
        }
    }

    /**
     * Play Store themes link to their store listing. Every other theme gets the base class link
     * built with the "th" tag.
     */
    override fun createLink(): Uri? {
        return if (itemModel?.themeType == ThemeType.PlayStore) {
            Uri.parse("https://play.google.com/store/apps/details?id=" + itemModel!!.packageName)
        } else {
            super.createLink("th")
        }
    }

    /**
     * Returns false when nothing is loaded. A null result from the repository also counts as not
     * liked.
     */
    override suspend fun onLike(): Boolean {
        if (itemModel == null) return false
        return DyThemeRepository.getInstance().likeItem(applicationContext, itemModel!!) ?: false
    }

    /**
     * Writes the like result onto the model and redraws row 0 so the like state shown matches the
     * result.
     */
    override fun postLike(result: Boolean) {
        itemModel?.let { model ->
            model.isLiked = result
            recyclerAdapter.setTheme(model)
            recyclerAdapter.notifyItemChanged(0)
        }
    }

    /**
     * Rebuilds the pager on every call, so a download or delete immediately swaps the screenshots
     * between local and remote. Setting offscreenPageLimit to the page count keeps every
     * screenshot page alive. The lifecycle checks matter because Glide rejects a destroyed
     * activity, and this can run after a background step.
     */
    private fun updateDownloadState(model: DyThemeEntity) {
        if (!isFinishing && !isDestroyed) {
            mViewPagerFull.adapter = getPagerAdapter(model, ::onHideItemSelected)
            mViewPagerFull.adapter?.let {
                mViewPagerFull.offscreenPageLimit = it.count
            }
            // With no screenshots, the blurred backdrop is left as it is.
            if (model.screens.isNotEmpty()) {
                val options1 =
                    RequestOptions().transform(BlurBitmapTransform(applicationContext))
                // For downloaded themes, local preview paths are read on the IO thread and posted
                // back to the main thread. The first local file is preferred, and the first remote
                // screenshot is used when no local paths exist.
                if (model.isDownloaded) {
                    AppExecutors.executeOnIoThread {
                        val paths = DyLocalPrefRepository.loadPreviewThemeScreensIO(
                            applicationContext,
                            model.packageName
                        )
                        AppExecutors.executeOnMainThread {
                            // Checked again because the activity may have finished while the IO
                            // read ran.
                            if (!isFinishing && !isDestroyed) {
                                if (paths.isNotEmpty()) {
                                    Glide.with(this)
                                        .load(File(paths[0]))
                                        .apply(options1).into(
                                            imageBlur
                                        )
                                } else {
                                    Glide.with(this)
                                        .load(model.screens[0].toThemeUrl())
                                        .apply(options1)
                                        .into(imageBlur)
                                }
                            }
                        }
                    }
                } else {
                    Glide.with(this)
                        .load(model.screens[0].toThemeUrl())
                        .apply(options1)
                        .into(imageBlur)
                }
            }
        }
    }

    /**
     * Called once a download completes; the pager and backdrop switch to the local preview files.
     */
    override fun downloaded(model: DyThemeEntity) {
        model.isDownloaded = true
        updateDownloadState(model)
    }

    override fun isApplied(): Boolean {
        return recyclerAdapter.isApplied
    }

    /**
     * Play Store themes go through the system uninstall dialog, and their UI update waits for
     * uninstallTheme. Other themes are deleted from local storage at once, followed by the same
     * refresh, icon-pack reset and broadcasts.
     */
    override fun requestDelete() {
        itemModel?.let { model ->
            if (model.themeType == ThemeType.PlayStore) {
                val packageUri = Uri.parse("package:${model.packageName}")

                val intent = Intent(Intent.ACTION_DELETE, packageUri)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true)

                uninstallTheme.launch(intent)
            } else {
                model.deleteDownload(applicationContext)
                model.isDownloaded = false
                updateDownloadState(model)
                recyclerAdapter.setTheme(model)
                if (DyLocalPrefRepository.getIconPack(applicationContext) == model.packageName) {
                    // Same rule as after an uninstall: row 0 is notified only when
                    // resetToDefaultTheme returns false.
                    if (!recyclerAdapter.resetToDefaultTheme()) {
                        recyclerAdapter.notifyItemChanged(0)
                    }
                    LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(Intent("com.welrovan.smart.android.dytheme.action.ACTION_RESET_LAUNCHER"))
                } else {
                    recyclerAdapter.notifyItemChanged(0)
                }

                LocalBroadcastManager.getInstance(applicationContext)
                    .sendBroadcast(
                        Intent("com.welrovan.smart.android.dytheme.action.ACTION_THEME_DELETE").putExtra(
                            "extra_id",
                            model.uuid
                        ).putExtra(
                            "extra_pack",
                            model.packageName
                        )
                    )
            }
        }
    }

    /**
     * An already liked theme ignores the tap. With no model loaded, the tap still reaches the base
     * class.
     */
    override fun onLikeTap(v: View) {
        itemModel?.let { model ->
            if (model.isLiked) return
        }
        super.onLikeTap(v)
    }

    override fun getItemTitle(): String {
        return itemModel?.name ?: ""
    }

    /**
     * Stops the adapter's auto-scroll before showing the full-screen pager at the tapped
     * screenshot, and hides the status bar with FLAG_FULLSCREEN.
     */
    fun onItemSelected(item: Int) {
        disableAutoScroll()
        mViewPagerFull.setCurrentItem(item, true)
        fullView.visibility = View.VISIBLE
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    /**
     * Passed to the pager as its tap callback. It moves the adapter to the page last viewed, so
     * closing full screen keeps the position in sync, and then restores the normal window.
     */
    private fun onHideItemSelected(it: Int) {
        recyclerAdapter.setPosition(it)
        fullView.visibility = View.INVISIBLE
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private fun disableAutoScroll() {
        recyclerAdapter.disable()
    }

    /**
     * The pager starts with the remote screenshot list. For downloaded themes it is updated later
     * with local previews, but only when some were found and the activity is still alive, so a
     * failed local lookup keeps the remote images.
     */
    fun getPagerAdapter(
        themePojo: DyThemeEntity,
        onTap: ((selectedPos: Int) -> Unit)
    ): PromoPager {
        val pager = PromoPager(
            this,
            themePojo.screens.toMutableList(),
            false,
            themePojo.ratio,
            onTap
        )
        if (themePojo.isDownloaded) {
            AppExecutors.executeOnIoThread {
                val array = DyLocalPrefRepository.loadPreviewThemeScreens(
                    applicationContext,
                    themePojo.packageName
                )
                if (array.isNotEmpty()) {
                    AppExecutors.executeOnMainThread {
                        if (!isFinishing && !isDestroyed) {
                            pager.update(true, array)
                        }
                    }
                }
            }
        }
        return pager
    }

    /**
     * Back first closes the full-screen view, keeping the current page; only a second back
     * finishes the activity.
     */
    override fun exitOnBackPressed() {
        if (fullView.visibility == View.VISIBLE) {
            onHideItemSelected(mViewPagerFull.currentItem)
        } else finish()
    }

    /**
     * Delete is offered only for downloaded themes; false is returned after adjusting the menu.
     */
    override fun prepareMenu(menu: PopupMenu): Boolean {
        menu.menu.findItem(R.id.delete).setVisible(itemModel?.isDownloaded == true)
        return false
    }

    companion object {

        /**
         * The app's own package is never opened as a theme; it brings up the reset dialog instead.
         * An open detail screen reloads in place. Any other caller starts the settings detail
         * activity by class name, with request code 11 and the DyTheme type.
         */
        fun start(activity: Activity, packageName: String, source: String) {
            if (packageName == activity.packageName) {
                showAlertDefault(activity)
            } else {
                if (activity is DyThemeDetailActivity) {
                    activity.loadTheme(packageName, source)
                } else {
                    val name = ComponentName(
                        activity,
                        "com.welrovan.smart.android.settings.ui.ThemeDetailActivity"
                    )
                    activity.startActivityForResult(
                        Intent().setComponent(name)
                            .putExtra(
                                "pName",
                                packageName
                            )
                            .putExtra(
                                "themeType",
                                ThemeType.DyTheme.ordinal
                            )
                            .putExtra(
                                "src",
                                source
                            ), 11
                    )
                }
            }
        }

        /**
         * The remote id travels as text in the pName extra, so setViews passes it to the view
         * model exactly as it would a package name.
         */
        fun start(activity: Activity, remoteId: Int, source: String) {
            val name = ComponentName(
                activity,
                "com.welrovan.smart.android.settings.ui.ThemeDetailActivity"
            )
            activity.startActivityForResult(
                Intent().setComponent(
                    name
                ).putExtra(
                    "pName",
                    remoteId.toString()
                ).putExtra(
                    "themeType",
                    ThemeType.DyTheme.ordinal
                ).putExtra("src", source),
                11
            )
        }

        /**
         * Checks run in order: a negative id means the system theme and shows its reset dialog,
         * and the app's own package shows the default reset dialog. From the theme list or the
         * search screen, a theme that needs a reward ad opens only when onComplete reports
         * watched, with skip_openAd set. Otherwise the detail screen is started directly.
         */
        fun start(activity: Activity, theme: DyThemeEntity, source: String = "") {
            val name = ComponentName(
                activity,
                "com.welrovan.smart.android.settings.ui.ThemeDetailActivity"
            )
            if (theme.id < 0) {
                showSystemAlertDefault(activity)
            } else {
                if (theme.packageName == activity.packageName) {
                    showAlertDefault(activity)
                } else {
                    if (activity is DynamicThemesActivity) {
                        if (activity.shouldShowWatchButton(theme)) {
                            activity.startWatch(
                                theme.uuid,
                                false,
                                object : DynamicThemesActivity.RewardAdCallback {
                                    override fun onComplete(watched: Boolean) {
                                        if (watched) {
                                            activity.startActivityForResult(
                                                Intent().setComponent(name)
                                                    .putExtra("pName", theme.packageName)
                                                    .putExtra("themeType", theme.themeType.ordinal)
                                                    .putExtra("skip_openAd", true)
                                                    .putExtra("src", source),
                                                11
                                            )
                                        }
                                    }
                                })
                            // Returning here stops the direct launch below; the ad callback is
                            // then the only path that opens the detail screen.
                            return
                        }
                    } else if (activity is DySearchThemeActivity) {
                        if (activity.shouldShowWatchButton(theme)) {
                            activity.startWatch(object : DynamicThemesActivity.RewardAdCallback {
                                override fun onComplete(watched: Boolean) {
                                    if (watched) {
                                        activity.startActivityForResult(
                                            Intent().setComponent(name)
                                                .putExtra("pName", theme.packageName)
                                                .putExtra("themeType", theme.themeType.ordinal)
                                                .putExtra("skip_openAd", true)
                                                .putExtra("src", source),
                                            11
                                        )
                                    }
                                }
                            })
                            return
                        }
                    } else if (activity is DyThemeDetailActivity) {
                        // Reloads the open screen with an empty source rather than the caller's
                        // source.
                        activity.loadTheme(theme.packageName, "")
                        return
                    }
                    activity.startActivityForResult(
                        Intent().setComponent(name)
                            .putExtra("themeType", theme.themeType.ordinal)
                            .putExtra("pName", theme.packageName)
                            .putExtra("src", source),
                        11
                    )
                }
            }
        }

        /**
         * Confirming applies the "system_theme" theme; cancelling only closes the dialog.
         */
        private fun showSystemAlertDefault(ac: Activity) {
            AlertDialog.Builder(ac).setTitle(com.welrovan.smart.android.core.R.string.reset_system_theme_title)
                .setMessage(com.welrovan.smart.android.core.R.string.reset_theme_message_no)
                .setPositiveButton(com.welrovan.smart.android.core.R.string.reset_btn_yes) { _, _ ->
                    ThemeUtils.applyTheme(ac, "system_theme")
                }
                .setNegativeButton(com.welrovan.smart.android.core.R.string.reset_btn_no, null).create().show()
        }

        /**
         * Confirming applies the app's own default theme by its package name.
         */
        private fun showAlertDefault(ac: Activity) {
            AlertDialog.Builder(ac).setTitle(com.welrovan.smart.android.core.R.string.reset_theme_title)
                .setMessage(com.welrovan.smart.android.core.R.string.reset_theme_message)
                .setPositiveButton(com.welrovan.smart.android.core.R.string.reset_btn_yes) { _, _ ->
                    ThemeUtils.applyTheme(
                        ac,
                        "com.welrovan.smart.android"
                    )
                }
                .setNegativeButton(com.welrovan.smart.android.core.R.string.reset_btn_no, null).create().show()
        }
    }
}

/*
 * Drives a theme detail list: position 0 is a header holder showing one theme's stats, tags,
 * screenshot pager and action button, while item rows reuse DyThemeAdapter's holder for other
 * themes. setTheme stores the header entity and flags whether the pager height must be recomputed.
 * onBindViewHolder then hands that entity to ThemeHeaderViewHolder.onBind, which also starts the
 * auto-scroll. Auto-scroll state lives in the companion: a main-thread Handler, the direction
 * field dof, and one shared AutoRunnable that each new header holder replaces. The applied theme
 * package read from preferences decides where the applied marker appears.
 */
package com.welrovan.smart.android.dytheme.adapter

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.welrovan.smart.android.common.dip2px
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.common.isTablet
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.core.widget.FlowLayout
import com.welrovan.smart.android.dytheme.DySearchThemeActivity
import com.welrovan.smart.android.dytheme.DyThemeDetailActivity
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.core.R as CoreR
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.utils.loadScaleInto
import com.welrovan.smart.android.dytheme.utils.toFormatPlus
import com.welrovan.smart.android.dytheme.utils.toThemeUrl

import java.lang.ref.WeakReference

import me.crosswall.lib.coverflow.core.PagerContainer

class DetailsThemesAdapter(activity: Activity): BaseDetailsDyAdapter<DyThemeEntity>(activity) {

    companion object {
        /**
         * Posts on the main looper so the runnable can move the ViewPager; it lives in the
         * companion, so every adapter instance shares it.
         */
        private val mHandler = Handler(Looper.getMainLooper())
        /**
         * Scroll direction for AutoRunnable: 0 stops the loop, 1 moves forward, -1 moves back;
         * onBind sets it to 1 before posting.
         */
        var dof = 0
        /**
         * Holds the runnable of the most recently constructed header holder; disable and
         * ThemeHeaderViewHolder.reset remove it from mHandler.
         */
        private var mRunnable: AutoRunnable? = null

        // Auto-scrolls the preview pager back and forth every 2 seconds
        class AutoRunnable(val container: WeakReference<ViewPager>): Runnable {
            override fun run() {
                // The pager is weakly held, so once it has been collected the loop ends without
                // reposting.
                val pager = container.get() ?: return
                if (dof == 0) return
                val count = pager.adapter?.count ?: 0
                if (count == 0) return
                var page = pager.currentItem
                // Bounces at the ends: with 3 pages the sequence is 0, 1, 2, 1, 0, 1 and so on.
                // With a single page, page 0 takes the first branch, dof becomes -1 and (0 - 1) %
                // 1 is 0, so the pager stays put.
                if (page >= count - 1) dof = -1
                else if (page == 0) dof = 1
                pager.setCurrentItem((page + dof) % count,
                    true)
                // Reschedules itself, so only removeCallbacks or one of the early returns above
                // ends the loop.
                mHandler.postDelayed(this, 2000)
            }
        }

        /**
         * Builds a tag label reading "#tag", 24dp tall with 5dp side margins and 15dp side
         * padding. It adds the label to the group itself and returns it so the caller can attach a
         * click handler; callers must not add it a second time.
         */
        fun getTagView(tag: String, group: ViewGroup): View {
            val pTag = group.context.dip2px(24F)
            val layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, pTag)
            val margin = group.context.dip2px(5F)
            layoutParams.setMargins(margin, 0, margin, 0)
            val p = group.context.dip2px(15F)
            val textView = TextView(group.context)
            textView.setPadding(p, 0, p, 0)
            textView.setTextColor(Color.parseColor("#FF3030"))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13F)
            val mTag = "#$tag"
            textView.text = mTag
            textView.gravity = Gravity.CENTER_VERTICAL
            textView.setLines(1)
            // The background follows the dark flag at creation time; tags already shown are not
            // restyled if the flag changes later.
            textView.setBackgroundResource(if(ThemeUtils.isDark) R.drawable.bg_tagview_dark else R.drawable.bg_tagview)
            group.addView(textView, layoutParams)
            return textView
        }
    }

    /**
     * Package name of the applied theme, or null when the icon pack type stored in preferences is
     * not dy_theme.
     */
    private var applied = loadAppliedTheme()
    /**
     * Pager page to show whenever the header rebinds; it is set through setPosition.
     */
    private var itemPos: Int = 0

    /**
     * True only when an applied package exists and equals the header theme's package name.
     */
    val isApplied: Boolean
        get() {
            if (null != applied) {
                val head = this.header
                if (head?.packageName == applied) {
                    return true
                }
            }
            return false
        }

    /**
     * Clears the applied marker and resubmits the current items and header so rows rebind without
     * it. When applied is already null the comparison is still unequal, so it resubmits and
     * returns true. It returns false, changing nothing, only when applied equals the base app
     * package string.
     */
    fun resetToDefaultTheme(): Boolean {
        if ("com.welrovan.smart.android" != applied) {
            applied = null
            submitList(newItems, header)
            return true
        }
        return false
    }

    private fun loadAppliedTheme(): String? {
        var theme: String? = null
        if ("dy_theme" == DyLocalPrefRepository.getIconPackType(activity.applicationContext)) {
            theme = DyLocalPrefRepository.getIconPack(activity.applicationContext)
        }
        return theme

    }

    /**
     * Item rows reuse the holder and layout of DyThemeAdapter.
     */
    override fun onCreateItemViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return DyThemeAdapter.Companion.ThemeItemViewHolder(inflater.inflate(R.layout.adapter_item_dytheme, viewGroup, false))
    }

    /**
     * Rows count as unchanged when the package name and the downloaded flag both match.
     */
    override fun areContentItemsTheSame(old: DyThemeEntity, entity: DyThemeEntity): Boolean {
        return old.packageName == entity.packageName &&
                old.isDownloaded == entity.isDownloaded &&
                (applied?.compareTo(old.packageName) == applied?.compareTo(entity.packageName))
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            // View type 3 is the header; every other type goes to the base adapter.
            3 -> ThemeHeaderViewHolder(inflater.inflate(R.layout.adapter_dytheme_detailx, viewGroup, false))
            else -> super.onCreateViewHolder(viewGroup, viewType)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is DyThemeAdapter.Companion.ThemeItemViewHolder) {
            getItemAt(position)?.let {
                val activity = activity
                // Despite its name this is a column count. It is the activity's numColumns when
                // the host is a LocalizationFragmentActivity and the value is not -1; otherwise it
                // is 3 on tablets and 2 on phones.
                val width =
                    activity.run {
                        if (this is LocalizationFragmentActivity) {
                            if (numColumns == -1) {
                                if (isTablet) 3
                                else 2
                            } else {
                                numColumns
                            }
                        }
                        else {
                            if (activity.isTablet) {
                                3
                            } else {
                                2
                            }
                        }
                    }
                // Passing applied lets each item row show whether it is the applied theme.
                viewHolder.onBind(it, applied, activity.isTablet, width, true)
            }
        }
        // The header only sits at position 0; with no header set, the holder just stops
        // auto-scrolling.
        if(position == 0) {
            when(viewHolder) {
                is ThemeHeaderViewHolder -> {
                    this.header?.let {
                        viewHolder.onBind(it)
                    } ?: viewHolder.reset()
                }
            }
        }
    }

    /**
     * Replaces the header entity and flags whether the pager height must be recomputed on the next
     * bind. With a previous header, the flag is set only if the theme type changed: DIY to
     * PlayStore gives true, DIY to DIY gives false. Without one, it is set only when the new theme
     * is a PlayStore theme.
     */
    fun setTheme(model: DyThemeEntity) {
        val head = this.header
        val n = head?.themeType
        var update = true
        if (head != null && n != null) {
            update = n != model.themeType
        } else if (model.themeType != ThemeType.PlayStore) {
            update = false
        }
        super.updateHeader(model)
        this.header = model
        header?.markUpdateHeight(update)
        notifyItemChanged(0)
    }

    /**
     * Stops pending auto-scroll posts. dof keeps its value, so a later onBind restarts the loop.
     */
    fun disable() {
        mRunnable?.let {
            mHandler.removeCallbacks(it)
        }
    }

    /**
     * Remembers the selected preview page and rebinds the header, whose onBind jumps the pager to
     * that page without animation.
     */
    fun setPosition(currentItem: Int) {
        this.itemPos = currentItem
        notifyItemChanged(0)
    }

    /**
     * Looks up the header views once and wires the like and share buttons to the hosting activity;
     * onBind fills the views for the current theme.
     */
    inner class ThemeHeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private val tvName: TextView = itemView.findViewById(R.id.tv_theme_name)
        private val tvDownload: TextView = itemView.findViewById(R.id.item_theme_downloads)
        private val tvLikes: TextView = itemView.findViewById(R.id.item_theme_likes)
        private val tvViews: TextView = itemView.findViewById(R.id.item_theme_views)
        private val tvAuthor: TextView = itemView.findViewById(R.id.tv_author)
        private val headerDy: View = itemView.findViewById(R.id.header_dy_info)
        private val imagePromo: ImageView = itemView.findViewById(R.id.promo)
        private val imageIcon: ImageView = itemView.findViewById(R.id.icon)
        private val adsLabel: TextView = itemView.findViewById(R.id.label_ads)
        private val tvSize: TextView = itemView.findViewById(R.id.tv_size)
        private val btnLike: ImageButton = itemView.findViewById(R.id.item_btn_like)
        private val tagLayout: FlowLayout = itemView.findViewById(R.id.flow_tag_layout)
        private val downloadProgress: ProgressBar = itemView.findViewById(R.id.item_download_progress)
        private val container: PagerContainer = itemView.findViewById(R.id.pc_themes_detail)
        val mViewPagerTop: ViewPager = container.viewPager

        init {
            // Default sizing before any theme ratio is known: height is width times 2.0833. A
            // 120dp pager at density 2 is 240px wide and (240 * 2.0833).toInt() = 499px tall.
            val width = itemView.context.dip2px(if(itemView.context.isTablet) 160f else 120f)
            mViewPagerTop.layoutParams.width = width
            container.layoutParams.height = (width * 2.0833).toInt()
            // Overwrites the shared companion runnable, so auto-scroll control always targets the
            // pager of the newest holder.
            mRunnable = AutoRunnable(WeakReference(mViewPagerTop))

            val btnShare = itemView.findViewById<View>(R.id.item_btn_share)
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                btnLike.visibility = View.GONE
                btnShare.visibility = View.GONE
            }

            val context = itemView.context
            // Only DyThemeDetailActivity receives the like button reference and the tap callbacks;
            // in any other host these buttons get no listeners.
            if (context is DyThemeDetailActivity) {
                context.btnLike = btnLike
                btnLike.setOnClickListener { context.onLikeTap(it) }
                btnShare.setOnClickListener { context.onShareTap() }
            }
        }

        fun onBind(theme: DyThemeEntity) {

            // Recomputes the pager height from the theme's ratio, then clears the flag so later
            // binds keep that size until setTheme sets it again.
            if (theme.updateScreenHeight) {
                val width = itemView.context.dip2px(if(itemView.context.isTablet) 160f else 120f)
                val height = theme.ratio.let {
                     (width * it).toInt()
                }
                mViewPagerTop.layoutParams.width = width
                container.layoutParams.height = height
                theme.markUpdateHeight(false)
            }
            
            with(itemView.resources) {
                // A liked theme shows the filled icon tinted with the theme color; otherwise the
                // outline icon takes the text tint for the current dark or light mode.
                if (theme.isLiked) {
                    btnLike.setImageResource(R.drawable.like)
                    val color = getColor(CoreR.color.themeDark)
                    btnLike.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                } else {
                    btnLike.setImageResource(R.drawable.like_stroke)
                    val color = getColor(if(ThemeUtils.isDark) CoreR.color.darkTextIconTint else CoreR.color.lightTextIconTint)
                    btnLike.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                }
            }
            
            tvName.text = theme.name
            tvDownload.text = theme.downloads.toFormatPlus()
            tvLikes.text = theme.likes.toFormatPlus()
            tvViews.text = theme.views.toFormatPlus()
            // Creator and file size are only filled for non Play Store themes, so the whole info
            // block is hidden for PlayStore themes.
            headerDy.visibility = if(theme.themeType != ThemeType.PlayStore) {
                tvAuthor.text = itemView.resources.getString(R.string.txt_created_, "@" + theme.creator)
                tvSize.text = theme.fileSizeFormatted
                View.VISIBLE
            } else {
                View.GONE
            }
            // The ads label marks Play Store themes that are not installed yet.
            adsLabel.visibility = if(theme.themeType == ThemeType.PlayStore && !theme.isDownloaded ) View.VISIBLE else View.GONE
            // INVISIBLE rather than GONE keeps the space reserved for the applied mark.
            itemView.findViewById<ImageView>(R.id.im_applied)
                .visibility = if(theme.isDownloaded && theme.packageName == applied) View.VISIBLE else View.INVISIBLE

            // Loads the icon at 72dp square, with the same URL at 0.4 size as a quick thumbnail.
            Glide.with(itemView.context)
                .load(theme.icon.toThemeUrl())
                .thumbnail(Glide
                    .with(itemView.context)
                    .asDrawable()
                    .load(theme.icon.toThemeUrl())
                    .sizeMultiplier(0.4F))
                .override(itemView.context.dip2px(72f),itemView.context.dip2px(72f))
                .placeholder(R.drawable.empty_state_small)
                .error(R.drawable.empty_state_small)
                .into(imageIcon)

            // The promo image uses the same 0.4 thumbnail pattern, without crossfade, scaled to
            // center-crop.
            Glide
                .with(itemView.context)
                .load(theme.promo.toThemeUrl())
                .thumbnail(Glide
                    .with(itemView.context)
                    .asDrawable()
                    .load(theme.promo.toThemeUrl())
                    .sizeMultiplier(0.4F))
                .dontAnimate()
                .loadScaleInto(imagePromo, ImageView.ScaleType.CENTER_CROP)

            tvAuthor.setOnClickListener {
                DySearchThemeActivity.openSearch(activity, TagType.Theme, QueryType.AUTHOR, theme.creator)
            }

            with(tagLayout) {
                // Cleared first because the holder is rebound, and getTagView adds views itself,
                // so tags would otherwise pile up.
                removeAllViews()
                if (theme.tagsList.isNotEmpty()) {
                    theme.tagsList.forEach {
                        dyTagEntity ->
                        getTagView(dyTagEntity.name, tagLayout).apply {
                            this.setOnClickListener {
                                // The whole tag entity is serialized to JSON and passed as the
                                // search query.
                                DySearchThemeActivity.openSearch(activity, TagType.Theme, QueryType.TAG, Gson().toJson(dyTagEntity))
                            }
                        }
                    }
                    // These layout passes run only when tags were added.
                    specifyLines(2)
                    relayoutToCompressAndAlign()
                }
            }
            val activity = activity
            // Only DyThemeDetailActivity supplies the screenshot adapter; page selections are
            // reported back through its onItemSelected.
            if (activity is DyThemeDetailActivity) {
                mViewPagerTop.apply {
                    this.adapter = activity.getPagerAdapter(theme) {
                        pos ->
                        activity.onItemSelected(pos)
                    }
                    this.adapter?.let {
                        // An offscreen limit equal to the page count keeps every page alive while
                        // auto-scroll moves across them.
                        mViewPagerTop.offscreenPageLimit = it.count
                    }
                }
            }
            
            
            mViewPagerTop.clipChildren = true
            // Applies the same limit to whatever adapter is already set, including one from an
            // earlier bind.
            mViewPagerTop.adapter?.let {
                mViewPagerTop.offscreenPageLimit = it.count
            }

            mViewPagerTop.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })

            // Label priority: a downloaded theme shows update or apply, an uninstalled Play Store
            // theme shows install, anything else shows download.
            val itemBtn = itemView.findViewById<Button>(R.id.item_btn).apply {
                setText(when {
                    theme.isDownloaded -> if (theme.checkIfNeedsUpdate(activity)) {
                        CoreR.string.btn_update_theme // theme update
                    } else {
                        CoreR.string.btn_apply_theme // theme apply
                    }
                    theme.themeType == ThemeType.PlayStore -> CoreR.string.btn_install
                    else ->  CoreR.string.btn_download_now // download theme
                })
            }

            itemBtn.setOnClickListener {
                // Taps are ignored once the activity is closing, since the handlers below start
                // dialogs or activities.
                if(activity.isFinishing || activity.isDestroyed)
                    return@setOnClickListener
                val hasNetwork = activity.isNetworkAvailable()
                // Play Store themes are applied when installed or opened in the store otherwise,
                // and never go through the download path.
                if(theme.themeType == ThemeType.PlayStore) {
                    if(theme.isDownloaded) {
                        ThemeUtils.applyTheme(activity, theme.packageName)
                    } else {
                        ThemeUtils.openMarketPackage(activity, theme.packageName)
                    }
                    return@setOnClickListener
                }
                
                // Download state comes from preferences rather than the entity flag. A downloaded
                // theme is applied directly when it has no update or when there is no network to
                // fetch one, so an offline tap with an update pending still applies the existing
                // copy.
                val downloadedTheme = DyLocalPrefRepository.isDownloadedThemeMain(itemView.context, theme.packageName)
                val needsUpdate = if(downloadedTheme) theme.checkIfNeedsUpdate(activity) else false
                if (downloadedTheme  && (!needsUpdate || !hasNetwork)) {

                    // Stops auto-scroll before applying the theme and leaving the screen.
                    reset()
                    if(activity.isFinishing || activity.isDestroyed)
                        return@setOnClickListener
                    ThemeUtils.applyDIYTheme(activity, theme.packageName)
                    // finishAffinity closes the whole task; if it throws, only this activity is
                    // finished.
                    try {
                        activity.finishAffinity()
                    } catch (e: Exception) {
                        activity.finish()
                    }
                    return@setOnClickListener
                }
                // Reaching this point offline means there is no usable download, so the user only
                // gets a notice.
                if (!hasNetwork) {
                    AlertDialog.Builder(activity)
                        .setMessage(CoreR.string.no_internet)
                        .setPositiveButton(android.R.string.ok) { dialog, which -> }
                        .create().show()
                    return@setOnClickListener
                }

                downloadProgress.visibility = View.VISIBLE
                downloadProgress.setProgress(0)
                itemBtn.setText(R.string.dy_btn_downloading)
                
                // The button stays disabled until onDone, so repeated taps cannot start parallel
                // downloads.
                itemBtn.isEnabled = false
                // Both callbacks touch views only while the activity is still alive.
                DyThemeRepository.instance
                    .download(context = itemView.context, item = theme, extractFile = true, onProgress = { percent ->
                        if(!activity.isFinishing && !activity.isDestroyed) {
                            itemBtn.text = itemView.resources.getString(R.string.dy_btn_downloading_, "$percent%")
                            downloadProgress.progress = percent
                        }
                    }, onDone = { success, file ->
                        if(activity.isFinishing || activity.isDestroyed)
                            return@download
                        downloadProgress.visibility = View.INVISIBLE
                        itemBtn.isEnabled = true
                        if (success) {
                            // Updates the entity in place so a later rebind shows apply instead of
                            // download or update.
                            theme.updateAvailable = false
                            theme.isDownloaded = true
                            if(activity is DyThemeDetailActivity) {
                                activity.downloaded(theme)
                            }
                            itemBtn.setText(CoreR.string.btn_apply_theme)
                        } else {
                            itemBtn.setText(CoreR.string.btn_download_now)
                        }
                    })
            }

            // Restarts auto-scroll going forward. Removing the runnable first keeps repeated binds
            // from stacking more than one pending post of the shared runnable.
            dof = 1
            mRunnable?.let {
                mHandler.removeCallbacks(it)
                mHandler.postDelayed(it, 2000)
            }
            // Jumps without animation to the page stored by setPosition.
            mViewPagerTop.setCurrentItem(itemPos, false)
        }

        /**
         * Stops auto-scroll; it is called before applying a theme and when the header is bound
         * with no theme set.
         */
        fun reset() {
            mRunnable?.let {
                mHandler.removeCallbacks(it)
            }
        }
    }
}

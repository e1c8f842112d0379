/*
 * Shows a wallpaper's detail screen as a list whose first row is a header for the selected
 * wallpaper and whose other rows are wallpaper thumbnails. The adapter reads the system
 * home-screen wallpaper id when it is built and on reloadAppliedWallpaper. It passes that id to
 * every bound row and to the header, so each can mark the wallpaper currently applied. The header
 * holder fills in stats, artwork and tags, sends author and tag taps to search, and runs the
 * download-or-apply button through DyWallpaperRepository. It also hands its like button to the
 * hosting DyWallpaperDetailActivity, whose methods handle liking, sharing, fullscreen and
 * applying.
 */
package com.welrovan.smart.android.dytheme.adapter

import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.common.isTablet
import com.welrovan.smart.android.core.image.BlurBitmapTransform
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.core.widget.FlowLayout
import com.welrovan.smart.android.dytheme.DySearchThemeActivity
import com.welrovan.smart.android.dytheme.DyWallpaperDetailActivity
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.dytheme.utils.ApplyWallpaper
import com.welrovan.smart.android.dytheme.utils.toFormatPlus
import com.welrovan.smart.android.dytheme.utils.toWallpaperUrl

import java.io.File

class DetailsWallpaperAdapter(activity: Activity): BaseDetailsDyAdapter<DyWallpaperEntity>(activity) {

    /**
     * System wallpaper id read from WallpaperManager, or 0 below API 24; rows compare against it
     * to decide which one shows as applied. It has no initializer, so the init block must assign
     * it.
     */
    private var wallId: Int

    /**
     * Re-reads the applied wallpaper id and re-submits newItems together with the header, so the
     * list is rebuilt from the same items and the next bind uses the new id.
     */
    fun reloadAppliedWallpaper() {
        val applied = loadAppliedWallpaper()
        if (applied != wallId) {
            wallId = applied
        }
        submitList(newItems, header)
    }

    // Id of the current home screen wallpaper; 0 below API 24
    private fun loadAppliedWallpaper(): Int {
        // getWallpaperId exists only from API 24 (N), so older devices fall back to 0.
        wallId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) WallpaperManager.getInstance(activity).getWallpaperId(
            WallpaperManager.FLAG_SYSTEM
        ) else 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wallId = WallpaperManager.getInstance(activity).getWallpaperId(WallpaperManager.FLAG_SYSTEM)
        }
        return wallId
    }

    /**
     * Rows count as the same content only when both id and download state match, so a change in
     * download state alone is enough for the diff to treat the row as changed.
     */
    override fun areContentItemsTheSame(old: DyWallpaperEntity, entity: DyWallpaperEntity): Boolean {
        return old.id == entity.id && old.isDownloaded == entity.isDownloaded
    }

    override fun onCreateItemViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.adapter_item_dywallpaper, viewGroup, false)
        // Content rows share the thumbnail holder of DyWallpaperAdapter instead of defining their
        // own.
        return DyWallpaperAdapter.Companion.WallpaperViewHolder(view)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 3 is the header view type
        return if (viewType == 3) {
            val view = inflater.inflate(R.layout.adapter_dywall_detailx, viewGroup, false)
            WallHeaderViewHolder(
                view
            )
        } else super.onCreateViewHolder(viewGroup, viewType)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Content rows get the applied wallpaper id, the tablet flag and true; getItemAt returns
        // null for non-content rows, and then nothing is bound.
        if (viewHolder is DyWallpaperAdapter.Companion.WallpaperViewHolder) {
            val itemAt = getItemAt(position)
            itemAt?.apply {
                viewHolder.onBind(
                    this, wallId, activity.isTablet, true
                )
            }
        } else if (position == 0) {
            if (viewHolder is WallHeaderViewHolder) {
                val i = header
                i?.apply { viewHolder.onBind(this@DetailsWallpaperAdapter, this) }
            }
        }
    }

    /**
     * Replaces the header entity and rebinds only row 0, leaving the content rows untouched.
     */
    fun setWallpaper(model: DyWallpaperEntity) {
        updateHeader(model)
        notifyItemChanged(0)
    }

    /**
     * Holds the header views. Views and the like and share listeners are set up once in init,
     * while onBind refreshes text, images, tags and the button for whichever wallpaper is passed
     * in.
     */
    class WallHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_theme_name)
        private val tvDownload: TextView = itemView.findViewById(R.id.item_theme_downloads)
        private val tvLikes: TextView = itemView.findViewById(R.id.item_theme_likes)
        private val tvViews: TextView = itemView.findViewById(R.id.item_theme_views)
        private val tvAuthor: TextView = itemView.findViewById(R.id.tv_author)
        private val imageLogo: ImageView = itemView.findViewById(R.id.promo)
        private val tvSize: TextView = itemView.findViewById(R.id.tv_size)
        private val btnLike: ImageButton
        private val tagLayout: FlowLayout
        private val downloadProgress: ProgressBar
        private val imgWall: ImageView = itemView.findViewById(R.id.img_wall)


        fun onBind(adapter: DetailsWallpaperAdapter, wallpaper: DyWallpaperEntity) {
            tvName.text = wallpaper.name
            tvDownload.text = wallpaper.downloads.toFormatPlus()
            tvLikes.text = wallpaper.likes.toFormatPlus()
            tvViews.text = wallpaper.views.toFormatPlus()
            tvAuthor.text = itemView.resources.getString(
                R.string.txt_created_,
                "@" + wallpaper.creator
            )
            tvSize.text = wallpaper.fileSizeFormatted
            // The applied marker needs both a downloaded file and a match of the uuid against the
            // adapter's wallId; INVISIBLE keeps the marker's space in the layout.
            itemView.findViewById<View>(R.id.im_applied).visibility =
                if (wallpaper.isDownloaded && ApplyWallpaper.isCurrentWallpaper(
                        itemView.context, wallpaper.uuid, adapter.wallId
                    )
                ) View.VISIBLE else View.INVISIBLE
            // Everything below needs the detail activity for its callbacks, so in any other host
            // only the text fields and the applied marker are filled in.
            if (itemView.context !is DyWallpaperDetailActivity) {
                return
            }
            val activity = itemView.context as DyWallpaperDetailActivity

            val resources = itemView.resources;
            var colorTint: Int
            // Liked shows the filled icon in the theme color; otherwise the outline icon uses the
            // text tint for the current dark or light theme. colorTint first holds a color
            // resource id and is then replaced by the resolved color value.
            if (wallpaper.isLiked) {
                btnLike.setImageResource(R.drawable.like)
                colorTint = com.welrovan.smart.android.core.R.color.themeDark
            } else {
                btnLike.setImageResource(R.drawable.like_stroke)
                colorTint = if (ThemeUtils.isDark) com.welrovan.smart.android.core.R.color.darkTextIconTint else com.welrovan.smart.android.core.R.color.lightTextIconTint
            }
            colorTint = resources.getColor(colorTint)
            btnLike.setColorFilter(colorTint, PorterDuff.Mode.SRC_ATOP)
            tvAuthor.setOnClickListener {
                DySearchThemeActivity.openSearch(
                    activity,
                    TagType.Wallpaper,
                    QueryType.AUTHOR,
                    wallpaper.creator
                )
            }

            val wallpaperPreview = wallpaper.thumb.toWallpaperUrl()
            // The same thumb URL feeds two targets: a blurred copy in the promo view, and the
            // sharp image, which first shows a 0.4-size request of the same URL as its thumbnail
            // while the full one loads.
            Glide.with(itemView.context).load(wallpaperPreview)
                .transform(BlurBitmapTransform(itemView.context)).into(
                imageLogo
            )

            Glide.with(itemView.context)
                .load(wallpaperPreview)
                .thumbnail(
                    Glide.with(itemView.context)
                        .asDrawable()
                        .load(wallpaperPreview)
                        .sizeMultiplier(0.4f)
                ).into(imgWall)
            // Holders are recycled, so old tag views are cleared before the new set is built; with
            // no tags the layout is hidden.
            tagLayout.removeAllViews()
            tagLayout.visibility =
                if (wallpaper.tagsList.isNotEmpty()) View.VISIBLE else View.GONE
            for (item in wallpaper.tagsList) {
                val tagView: View =
                    DetailsThemesAdapter.getTagView(item.name, tagLayout)
                // A tag search passes the whole tag serialized to JSON by Gson, while the author
                // search passes only the creator name.
                tagView.setOnClickListener {
                    DySearchThemeActivity.openSearch(
                        activity,
                        TagType.Wallpaper,
                        QueryType.TAG,
                        Gson().toJson(item)
                    )
                }
            }
            // Line limit and compaction run only when there are tags to lay out.
            if (wallpaper.tagsList.isNotEmpty()) {
                tagLayout.specifyLines(2)
                tagLayout.relayoutToCompressAndAlign()
            }

            val button = itemView.findViewById<Button>(R.id.item_btn)
            // The label follows download state: a downloaded wallpaper offers setting it,
            // otherwise downloading it.
            button.setText(if (wallpaper.isDownloaded) com.welrovan.smart.android.core.R.string.btn_set_wallpaper else com.welrovan.smart.android.core.R.string.btn_download_now)

            imgWall.setOnClickListener {
                activity.toggleFullscreen(true)
            }

            // Tap flow: if the file is already recorded as downloaded, the activity applies it.
            // With no network, a non-cancelable dialog appears and nothing else happens. Otherwise
            // a download starts with progress and completion callbacks.
            button.setOnClickListener { v: View? ->
                val context: Context = activity
                if (DyLocalPrefRepository.isDownloadedWallpaperMain(
                        context, wallpaper.uuid
                    )
                ) {
                    activity.setWallpaper(v)
                    return@setOnClickListener
                }
                if (!context.isNetworkAvailable()) {
                    AlertDialog.Builder(context)
                        .setMessage(com.welrovan.smart.android.core.R.string.no_internet)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok) { dialog: DialogInterface?, which: Int -> }
                        .create().show()
                    return@setOnClickListener
                }
                // Progress resets to 0 and the button is disabled, so repeated taps cannot start a
                // second download while this one runs.
                downloadProgress.visibility = View.VISIBLE
                downloadProgress.progress = 0
                button.setText(R.string.dy_btn_downloading)
                button.isEnabled = false
                // Both callbacks return early once the activity is finishing or destroyed, so they
                // never touch views of a closed screen. A progress of 42 becomes the text argument
                // "42%".
                DyWallpaperRepository.getInstance().download(
                    context, wallpaper, false,
                    { progress: Int ->
                        if (activity.isDestroyed || activity.isFinishing) {
                            return@download
                        }
                        button.text = itemView.resources.getString(
                            R.string.dy_btn_downloading_,
                            "$progress%"
                        )
                        downloadProgress.progress = progress
                    }
                ) { it, _: File? ->
                    if (activity.isDestroyed || activity.isFinishing) {
                        return@download
                    }
                    // On completion the bar hides and the button is enabled again. Only a success
                    // is reported to the activity, and the label goes back to set-wallpaper on
                    // success or download on failure.
                    downloadProgress.visibility = View.INVISIBLE
                    button.isEnabled = true
                    if (it) {
                        activity.downloaded(wallpaper)
                    }
                    button.setText(if (it) com.welrovan.smart.android.core.R.string.btn_set_wallpaper else com.welrovan.smart.android.core.R.string.btn_download_now)
                }
            }
        }

        /**
         * Below API 21 the like and share buttons are hidden. When the host is the detail
         * activity, the like button is handed to it and both taps are forwarded; this happens once
         * per holder, not on each bind.
         */
        init {
            btnLike = itemView.findViewById(R.id.item_btn_like)
            val btnShare: View = itemView.findViewById(R.id.item_btn_share)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                btnLike.visibility = View.GONE
                btnShare.visibility = View.GONE
            }
            tagLayout = itemView.findViewById(R.id.flow_tag_layout)
            (itemView.findViewById<View>(R.id.item_download_progress) as ProgressBar).also {
                downloadProgress = it
            }
            if (itemView.context is DyWallpaperDetailActivity) {
                val activity = itemView.context as DyWallpaperDetailActivity
                activity.btnLike = btnLike
                btnLike.setOnClickListener { activity.onLikeTap(it) }
                btnShare.setOnClickListener { activity.onShareTap() }
            }
        }
    }

    /**
     * Gives wallId its first value, which the property needs because it is declared without an
     * initializer.
     */
    init {
        wallId = loadAppliedWallpaper()
    }
}

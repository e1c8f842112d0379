/*
 * Shows dynamic wallpaper entities as grid cards, binding each row through the nested
 * WallpaperViewHolder. The adapter caches the system wallpaper id and passes it, along with a
 * tablet flag, to every bind so the holder can mark the wallpaper that is currently applied. The
 * holder pads each card by its grid column, sets the applied, pro and downloaded markers, opens
 * the detail screen on click, and loads the thumbnail with Glide. In downloads mode the local file
 * is read on an IO thread before loading; otherwise the remote thumb URL is used.
 */
package com.welrovan.smart.android.dytheme.adapter

import android.app.Activity
import android.app.WallpaperManager
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.welrovan.smart.android.common.isTablet
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.dytheme.DyWallpaperDetailActivity
import com.welrovan.smart.android.dytheme.DynamicThemesActivity
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.ApplyWallpaper
import com.welrovan.smart.android.dytheme.utils.loadScaleCropInto
import com.welrovan.smart.android.dytheme.utils.toWallpaperUrl

class DyWallpaperAdapter(activity: Activity) : DyListAdapter<DyWallpaperEntity>(activity) {

    /**
     * Read once at construction; devices below API 24 (N) have no wallpaper id, so 0 is stored
     * instead.
     */
    private var wallId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) WallpaperManager.getInstance(activity.applicationContext)
        .getWallpaperId(WallpaperManager.FLAG_SYSTEM) else 0

    /**
     * Only the cached field changes; nothing here rebinds rows, so cards already on screen keep
     * their old applied marker until they are bound again.
     */
    fun updateWallId() {
        val newWallId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) WallpaperManager.getInstance(activity.applicationContext)
            .getWallpaperId(WallpaperManager.FLAG_SYSTEM) else 0
        if (wallId != newWallId) {
            wallId = newWallId
        }
    }

    /**
     * Every entry whose uuid matches is replaced, so duplicates are all updated, and the list is
     * then submitted again. Any exception is caught and ignored.
     */
    fun updateItem(uuid: String, updated: DyWallpaperEntity) {
        try {
            newItems.forEachIndexed { index, entity ->
                if (entity.uuid == uuid) {
                    newItems[index] = updated
                }
            }
            submitList(newItems, false)
        } catch (e: Exception) {
        }
    }

    override fun onCreateItemViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return WallpaperViewHolder(inflater.inflate(R.layout.adapter_item_dywallpaper, viewGroup, false))
    }

    /**
     * Identity for diffing is the entity id and its download state, so a finished download rebinds
     * the card.
     */
    override fun areContentItemsTheSame(old: DyWallpaperEntity, new: DyWallpaperEntity): Boolean {
        return old.id == new.id && old.isDownloaded == new.isDownloaded
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is WallpaperViewHolder -> {
                // A null item at this position binds nothing; the tablet check is repeated on each
                // bind.
                getItemAt(position)?.let { holder.onBind(it, wallId, isTablet(activity)) }
            }
        }
    }

    companion object {

        /**
         * Declared in the companion object rather than as an inner class, so it holds no adapter
         * reference and gets wallId as an argument.
         */
        class WallpaperViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val imImage = itemView.findViewById<ImageView>(R.id.im_theme_thumb)
            private val imApplied = itemView.findViewById<View>(R.id.im_theme_dl)
            private val tvName = itemView.findViewById<TextView>(R.id.tv_theme_name)
            /**
             * Nullable because findViewById returns null when the inflated layout has no such
             * view.
             */
            private val imPro = itemView.findViewById<ImageView?>(R.id.im_wall_pro)

            /**
             * The layout's start padding is the base unit. The outer grid edge gets 4x that on
             * tablets and 2x on phones, and the corner radius is 2x. For example, initPadding 8
             * gives an edge of 32 on a tablet, 16 on a phone, and a radius of 16.
             */
            private val initPadding = itemView.paddingStart
            private val padding = initPadding * (if (isTablet(itemView.context)) 4 else 2)
            private val options = RequestOptions().transform(
                CenterCrop(),
                RoundedCorners(initPadding * 2)
            )

            fun onBind(
                model: DyWallpaperEntity,
                wallId: Int,
                isTablet: Boolean,
                hasHeader: Boolean = false,
                downloads: Boolean = false
            ) {
                //Tablets use a 3-column grid, 2 columns otherwise
                if (isTablet) {
                    // A header takes position 0, which shifts the first column to remainder 1.
                    // Without a header and with initPadding 8: position 3 is a start cell (left
                    // 32, right 8), position 4 is a middle cell (20 on both sides), and position 5
                    // is an end cell (left 8, right 32).
                    val isStart = (bindingAdapterPosition % 3) == if (hasHeader) 1 else 0
                    val isEnd = (bindingAdapterPosition % 3) == if (hasHeader) 0 else 2
                    itemView.setPadding(
                        if (isStart) padding else if (isEnd) initPadding else (initPadding * 2.5).toInt(),
                        initPadding,
                        if (isEnd) padding else if (isStart) initPadding else (initPadding * 2.5).toInt(),
                        initPadding
                    )
                } else {
                    // On phones, with no header and initPadding 8, position 2 is a start cell
                    // (left 16, right 8) and position 3 is an end cell (left 8, right 16).
                    val isStart = (bindingAdapterPosition % 2) == if (hasHeader) 1 else 0
                    itemView.setPadding(
                        if (isStart) padding else initPadding, initPadding,
                        if (isStart) initPadding else padding, initPadding
                    )
                }
                // The marker appears only for a downloaded entity that
                // ApplyWallpaper.isCurrentWallpaper matches against the cached id. INVISIBLE keeps
                // its layout space.
                imApplied.visibility =
                    if (model.isDownloaded && ApplyWallpaper.isCurrentWallpaper(
                            itemView.context,
                            model.uuid,
                            wallId
                        )
                    )
                        View.VISIBLE else View.INVISIBLE
                if (imPro != null) {
                    // The animated badge is shown only when isPro is 1 and the host is
                    // DynamicThemesActivity. In every other case the image is cleared, so a
                    // recycled holder shows no leftover badge.
                    imPro.visibility = if (model.isPro == 1 && itemView.context is DynamicThemesActivity) {
                        Glide.with(imPro).asGif().load(R.drawable.ic_pro_anim).into(imPro)
                        View.VISIBLE
                    } else {
                        imPro.setImageResource(0)
                        View.INVISIBLE
                    }
                }
                tvName.text = model.name
                // Resource 0 removes the end drawable, so the check mark appears only on
                // downloaded entities.
                tvName.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    if (model.isDownloaded) R.drawable.done else 0,
                    0
                )
                // The context is cast to Activity, so it must be one.
                itemView.setOnClickListener { DyWallpaperDetailActivity.start(itemView.context as Activity, model) }
                if (downloads) {
                    // The file is read off the main thread, and Glide runs back on the main
                    // thread. A null result falls back to the remote thumb URL. Loading is skipped
                    // once the activity is finishing or destroyed.
                    AppExecutors.executeOnIoThread {
                        val bitmap = DyLocalPrefRepository.getDownloadedWallpaperFileIO(
                            itemView.context,
                            model.uuid
                        )
                        AppExecutors.executeOnMainThread {
                            val context = itemView.context as Activity?
                            if (context != null && !context.isFinishing && !context.isDestroyed) {
                                Glide.with(context).load(bitmap ?: model.thumb.toWallpaperUrl())
                                    .thumbnail(
                                        Glide.with(context).asDrawable().load(
                                            bitmap ?: model.thumb.toWallpaperUrl()
                                        ).sizeMultiplier(0.4f)
                                    )
                                    .apply(options).loadScaleCropInto(imImage)
                            }
                        }
                    }
                } else {
                    // The main request uses the application context, so it is not tied to the
                    // activity lifecycle. The thumbnail pass loads the same URL at 0.4 size.
                    Glide.with(itemView.context.applicationContext)
                        .load(model.thumb.toWallpaperUrl())
                        .thumbnail(
                            Glide.with(itemView.context).asDrawable()
                                .load(model.thumb.toWallpaperUrl()).sizeMultiplier(0.4f)
                        )
                        .apply(options).loadScaleCropInto(imImage)
                }
            }

        }
    }
}

/*
 * Shows wallpaper entities as a sectioned grid and marks the one that is currently the system
 * wallpaper. The adapter reads the system wallpaper id when it is created, and `updateWallId`
 * reads it again later. It passes that id to each `WallpaperItemViewHolder`, which uses it to
 * decide the applied marker and loads the thumbnail with Glide. `updateItemUUID` swaps in a
 * changed entity and refreshes only that row, at a flat position built from the section sizes.
 */
package com.welrovan.smart.android.dytheme.adapterx

import android.app.Activity
import android.app.WallpaperManager
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isInvisible
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.welrovan.smart.android.common.dip2px
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.dytheme.DyWallpaperDetailActivity
import com.welrovan.smart.android.dytheme.DynamicThemesActivity
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.ApplyWallpaper
import com.welrovan.smart.android.dytheme.utils.loadScaleCropInto
import com.welrovan.smart.android.dytheme.utils.toWallpaperUrl

/**
 * `onBind` is called with the item's id as a string each time a wallpaper row is bound.
 */
class DySectionWallpapersAdapter(
    val activity: Activity,
    spanCount: Int,
    onReloadTap: () -> Unit,
    private var onBind: (String) -> Unit,
) : DySectionedAdapter<DyWallpaperEntity>(activity, spanCount, onReloadTap) {
    companion object {

        class WallpaperItemViewHolder(itemView: View) : ItemViewHolder<DyWallpaperEntity>(itemView) {
            private val imImage = itemView.findViewById<View>(R.id.im_theme_thumb) as ImageView
            private val imApplied = itemView.findViewById<View>(R.id.im_theme_dl)
            private val tvName = itemView.findViewById<View>(R.id.tv_theme_name) as TextView
            private val imPro: ImageView? = itemView.findViewById<ImageView>(R.id.im_wall_pro)
            /**
             * For example, 4dp converted to pixels gives the inner gap; `padding` is three times
             * that, so an edge column gets a 12dp outer margin.
             */
            private val initPadding = itemView.context.dip2px(4F)
            private val padding = initPadding * 3

            /**
             * The corner radius is twice the base padding, so 8dp.
             */
            private val options = RequestOptions().transform(CenterCrop(), RoundedCorners(initPadding * 2))

            fun onBind(model: DyWallpaperEntity, wallId: Int, isLeft: Boolean, isRight: Boolean, downloads: Boolean = false) {
                itemView.setPadding(
                    if (isLeft) padding else initPadding, initPadding,
                    if (isRight) padding else initPadding, initPadding
                )
                // The applied marker needs both a finished download and a match with the current
                // system wallpaper id.
                val isApplied =
                        model.isDownloaded && ApplyWallpaper.isCurrentWallpaper(itemView.context, model.uuid, wallId)
                imApplied.isInvisible = !isApplied
                tvName.text = model.name
                tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, if (model.isDownloaded) R.drawable.done else 0, 0)

                // `imPro` is nullable because the layout may not contain the badge view.
                imPro?.apply {
                    // The animated pro badge shows only for pro items hosted inside
                    // `DynamicThemesActivity`.
                    if (model.isPro == 1 && itemView.context is DynamicThemesActivity) {
                        Glide.with(this).asGif().load(R.drawable.ic_pro_anim).into(this)
                        isInvisible = false
                    } else {
                        // Clearing the image stops a recycled row from keeping a badge left by an
                        // earlier item.
                        setImageResource(0)
                        isInvisible = true
                    }
                }

                itemView.setOnClickListener {
                    DyWallpaperDetailActivity.start(itemView.context as Activity, model)
                }

                // When `downloads` is true, the local file is looked up on the IO thread and the
                // result is applied on the main thread.
                if (downloads) {
                    AppExecutors.executeOnIoThread {
                        val file = DyLocalPrefRepository.getDownloadedWallpaperFileIO(itemView.context, model.uuid)

                        AppExecutors.executeOnMainThread {
                            (itemView.context as Activity?)?.apply {
                                // Glide refuses to start a load for a destroyed activity, so the
                                // row stops here if the host has already closed.
                                if (isFinishing || isDestroyed) return@executeOnMainThread
                                // Prefer the downloaded file, fall back to the remote thumbnail
                                Glide.with(this).load(file ?: model.thumb.toWallpaperUrl())
                                    .thumbnail(Glide.with(this).asDrawable().load(file ?: model.thumb.toWallpaperUrl()).sizeMultiplier(0.4f))
                                    .apply(options)
                                    .loadScaleCropInto(
                                        imImage
                                    )
                            }
                        }
                    }
                } else {
                    // The application context ties this load to the app's lifetime rather than to
                    // the activity.
                    Glide.with(itemView.context.applicationContext).load(model.thumb.toWallpaperUrl())
                        .thumbnail(Glide.with(itemView.context).asDrawable().load(model.thumb.toWallpaperUrl()).sizeMultiplier(0.4f))
                        .apply(options)
                        .loadScaleCropInto(
                            imImage
                        )
                }
            }
        }
    }

    /**
     * Before API 24 there is no wallpaper id, so 0 is used.
     */
    private var wallId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        WallpaperManager.getInstance(activity.applicationContext).getWallpaperId(WallpaperManager.FLAG_SYSTEM)
    } else 0


    override fun getItemLayoutId() = R.layout.adapter_item_dywallpaper

    /**
     * Every row's applied marker depends on `wallId`, so a changed id triggers a full refresh; an
     * unchanged id triggers none.
     */
    fun updateWallId() {
        val wallId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            WallpaperManager.getInstance(activity.applicationContext).getWallpaperId(WallpaperManager.FLAG_SYSTEM)
        } else 0
        if (this.wallId != wallId) {
            this.wallId = wallId
            notifyDataSetChanged()
        }
    }


    /**
     * Each earlier section takes its items plus one position before them. For example, with
     * sections of 3 and 5 items, item 2 of section 1 is at (3+1) + 2 + 1 = 7.
     */
    private fun positionForItemInSection(sectionIndex: Int, itemIndex: Int): Int {
        var result = 0
        for (i in 0 until sectionIndex) {
            result += sections[i].items.size + 1
        }
        return result + itemIndex + 1
    }


    /**
     * Every item with the matching uuid is replaced, not only the first one. The section is
     * rebuilt as a copy with a new item list, and only that position is notified.
     */
    override fun updateItemUUID(uuid: String, downloaded: DyWallpaperEntity) {
        try {
            val sections = sections
            for (i in sections.indices) {
                val item = sections[i]
                val iterator = item.items.indices
                for (j in iterator) {
                    val itemChild = item.items[j]
                    if (itemChild.uuid == uuid) {
                        val itemNew = item.items.toMutableList()
                        itemNew[j] = downloaded
                        sections[i] = item.copy(items = itemNew)
                        notifyItemChanged(positionForItemInSection(i, j))
                    }
                }
            }

        } catch (e: Exception) {
            // Any failure is printed and ignored, so a failed update leaves the list as it was.
            e.printStackTrace()
        }
    }

    override fun onCreateItem(view: View): ItemViewHolder<DyWallpaperEntity> {
        return WallpaperItemViewHolder(view)
    }

    override fun onBindItem(
        holder: ItemViewHolder<DyWallpaperEntity>,
        item: DyWallpaperEntity,
        isLeft: Boolean,
        isRight: Boolean
    ) {
        // Holders of other types are skipped, and `onBind` does not fire for them.
        if (holder is WallpaperItemViewHolder) {
            onBind.invoke(item.id.toString())
            holder.onBind(item, wallId, isLeft, isRight)
        }
    }
}

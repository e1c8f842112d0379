/*
 * Shows downloaded wallpapers as a grid of cards that open a detail screen on tap. The adapter
 * keeps the layout id, a downloaded flag and the current system wallpaper id, and passes the item,
 * the id and the flag to WallpaperDlViewHolder.onBind on each bind. With the flag set, the holder
 * looks up a local file on the IO thread and starts Glide back on the main thread, falling back to
 * the remote thumbnail. Without the flag, it loads the remote thumbnail directly. Call
 * updateWallId after the wallpaper may have changed so the applied marks follow it.
 */
package com.welrovan.smart.android.dytheme.adapterx

import android.app.Activity
import android.app.WallpaperManager
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.dytheme.DyWallpaperDetailActivity
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.ApplyWallpaper
import com.welrovan.smart.android.dytheme.utils.loadScaleCropInto
import com.welrovan.smart.android.dytheme.utils.toWallpaperUrl

class DyDownloadWallAdapter(fr: Fragment) : DyBaseDownloadsAdapter<DyWallpaperEntity>(fr) {

    companion object {
        class WallpaperDlViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val imImage: ImageView = itemView.findViewById(R.id.im_theme_thumb)
            private val imApplied: View = itemView.findViewById(R.id.im_theme_dl)

            private val tvName: TextView = itemView.findViewById(R.id.tv_theme_name)

            private val options = RequestOptions().transform(
                CenterCrop(),
                RoundedCorners(itemView.paddingStart * 2)
            )

            fun onBind(model: DyWallpaperEntity, wallId: Int, downloaded: Boolean) {

                // Only downloaded entries can carry the applied mark; others count as not applied
                // without querying the wallpaper.
                val wallApplied = if (model.isDownloaded) {
                    ApplyWallpaper.isCurrentWallpaper(itemView.context, model.uuid, wallId)
                } else {
                    false
                }

                // INVISIBLE rather than GONE keeps the mark's space, so the row layout does not
                // shift between applied and other rows.
                imApplied.visibility = if (wallApplied) View.VISIBLE else View.INVISIBLE
                tvName.text = model.name
                // Passing 0 clears the end drawable, which a recycled row would otherwise keep
                // from a downloaded item.
                tvName.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    if (model.isDownloaded) R.drawable.done else 0,
                    0
                )

                // The listener is set on every bind so a recycled view opens the model it now
                // shows.
                itemView.setOnClickListener {
                    DyWallpaperDetailActivity.start(itemView.context as Activity, model.uuid, "")
                }

                if (downloaded) {
                    // The local file lookup runs off the main thread, and the result is handed
                    // back to the main thread before Glide is started.
                    AppExecutors.executeOnIoThread {
                        val fileIo = DyLocalPrefRepository.getDownloadedWallpaperFileIO(
                            itemView.context,
                            model.uuid
                        )
                        AppExecutors.executeOnMainThread {
                            (itemView.context as Activity?)?.let {
                                // Glide refuses to start loads for a destroyed activity, so a
                                // lookup that finishes after the screen closes is dropped.
                                if (it.isFinishing || it.isDestroyed) {
                                    return@executeOnMainThread
                                }
                                // A null fileIo means there is no local copy, so both the full
                                // load and its 0.4-size thumbnail use the remote thumb url
                                // instead.
                                Glide.with(it)
                                    .load(if (fileIo == null) model.thumb.toWallpaperUrl() else fileIo)
                                    .thumbnail(
                                        Glide.with(itemView.context).asDrawable()
                                            .load(if (fileIo == null) model.thumb.toWallpaperUrl() else fileIo)
                                            .sizeMultiplier(0.4f)
                                    )
                                    .apply(options)
                                    .loadScaleCropInto(imImage)
                            }
                        }
                    }
                } else {
                    // Without the downloaded flag, the remote thumbnail is loaded at once with no
                    // IO hop.
                    Glide.with(itemView.context)
                        .load(model.thumb.toWallpaperUrl())
                        .thumbnail(
                            Glide.with(itemView.context).asDrawable()
                                .load(model.thumb.toWallpaperUrl())
                                .sizeMultiplier(0.4f)
                        )
                        .apply(options)
                        .loadScaleCropInto(imImage)
                }
            }
        }
    }

    private var layoutId = R.layout.adapter_item_dywallpaper_dl
    /**
     * setLayoutId and setIsDownloaded replace these defaults. Neither call notifies, so a new
     * value takes effect only on holders created or bound afterwards.
     */
    private var downloaded = true

    /**
     * getWallpaperId exists from API 24 (N). Below that the id is 0, and every row is compared
     * against 0.
     */
    private var wallId: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        WallpaperManager.getInstance(activity.applicationContext).getWallpaperId(WallpaperManager.FLAG_SYSTEM) else 0

    /**
     * Rebinds the rows only when the system wallpaper id has changed, so every row recomputes its
     * applied mark against the new id (a resubmit of the same items would diff as unchanged).
     */
    fun updateWallId() {
        val wId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            WallpaperManager.getInstance(activity.applicationContext)
                .getWallpaperId(WallpaperManager.FLAG_SYSTEM) else 0
        // Below N both values are 0, so this never rebinds there.
        if (wallId != wId) {
            wallId = wId
            notifyDataSetChanged()
        }
    }


    override fun areContentItemsTheSame(
        old: DyWallpaperEntity,
        new: DyWallpaperEntity
    ): Boolean {
        // Only uuid is compared, so a changed name or download state on the same uuid counts as
        // unchanged here.
        return old.uuid == new.uuid
    }

    override fun setIsDownloaded(isDownloaded: Boolean) {
        downloaded = isDownloaded
    }

    override fun setLayoutId(layoutId: Int) {
        this.layoutId = layoutId
    }

    override fun onCreateItemViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflates whatever layoutId holds at creation time. The parent supplies layout params,
        // but the view is not attached to it.
        return WallpaperDlViewHolder(inflater.inflate(layoutId, viewGroup, false))
    }

    /**
     * Holders of other types, and positions where getItemAt yields null, are left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? WallpaperDlViewHolder)?.let { vh ->
            getItemAt(position)?.let { vh.onBind(it, wallId, downloaded) }
        }
    }
}

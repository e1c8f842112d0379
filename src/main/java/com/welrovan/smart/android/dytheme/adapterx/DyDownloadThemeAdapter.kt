/*
 * Shows theme thumbnails in a list and marks the row whose package matches the icon pack stored in
 * local preferences. reloadAppliedTheme reads that package and resubmits the current entities, so
 * areContentItemsTheSame, which compares the previous and new applied package, rebinds only rows
 * whose applied state changed. setLayoutId and setIsDownloaded choose the row layout and the
 * downloaded-list mode; the view holder uses that mode to pick the state icon and the thumbnail
 * source, and its click handler opens the theme's package or the detail screen.
 */
package com.welrovan.smart.android.dytheme.adapterx

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.welrovan.smart.android.common.dip2px
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.core.utils.LocalThemeManager
import com.welrovan.smart.android.dytheme.DyThemeDetailActivity
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.loadScaleCropInto
import com.welrovan.smart.android.dytheme.utils.toThemeUrl

class DyDownloadThemeAdapter(fr: Fragment) :
    DyBaseDownloadsAdapter<DyThemeEntity>(fr) {
    /**
     * Package of the applied theme; previousApplied holds the value from before the latest reload
     * and equals applied outside reloadAppliedTheme.
     */
    private var applied: String? = null
    private var previousApplied: String? = null
    private var layoutId = R.layout.adapter_item_dytheme_dl
    private var downloaded = true

    init {
        reloadAppliedTheme()
    }

    /**
     * previousApplied must keep the old value while submitList runs its diff, then is set equal to
     * applied so later submissions compare both sides against the same package.
     */
    fun reloadAppliedTheme() {
        previousApplied = applied
        applied = DyLocalPrefRepository.getIconPack(activity.applicationContext)
        submitList(getNewItems())
        previousApplied = applied
    }

    /**
     * With A previously applied and B now applied, row A gives true on the old side and false on
     * the new side, so it counts as changed, as does row B; row C gives false on both and is kept.
     */
    override fun areContentItemsTheSame(old: DyThemeEntity, new: DyThemeEntity): Boolean {

        // Comparing the previously applied package with the applied package detects a row
        // becoming or ceasing to be the applied theme, so that row is rebound.
        return old.packageName == new.packageName && old.isDownloaded == new.isDownloaded &&
                (old.packageName == previousApplied) == (new.packageName == applied)

    }

    override fun setIsDownloaded(isDownloaded: Boolean) {
        downloaded = isDownloaded
    }

    /**
     * Read when each row view is inflated, so only views created after the call use the new
     * layout.
     */
    override fun setLayoutId(id: Int) {
        layoutId = id
    }

    override fun onCreateItemViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(layoutId, viewGroup, false)
        return ThemeDlItemViewHolder(view)
    }

    /**
     * Loading and empty rows give a null item from getItemAt and are left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ThemeDlItemViewHolder) {
            val model = getItemAt(position)
            if (model != null) holder.onBind(model, applied, downloaded)
        }
    }



    companion object {
        class ThemeDlItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val imImage: ImageView = itemView.findViewById(R.id.im_theme_thumb)
            private val imApplied: View = itemView.findViewById(R.id.im_theme_dl)
            private val tvName: TextView = itemView.findViewById(R.id.tv_theme_name)
            private val imState: ImageView = itemView.findViewById(R.id.im_state)
            /**
             * Package this holder was last bound to, rechecked after the background cover lookup
             * so a recycled view does not receive another row's image.
             */
            private var boundPackage: String? = null

            /**
             * Center crop, then corners rounded by 8 dp converted to pixels.
             */
            @SuppressLint("CheckResult")
            private val options = RequestOptions()
                .transform(
                    CenterCrop(),
                    RoundedCorners(dip2px(itemView.context, 8f))
                )

            fun onBind(model: DyThemeEntity, applied: String?, downloaded: Boolean) {
                tvName.text = model.name
                boundPackage = model.packageName
                // Outside the downloaded list, the state icon shows a done mark for downloaded
                // themes or a store mark for store themes and is hidden otherwise; in the
                // downloaded list it is always hidden.
                if (!downloaded) {
                    val imState = this.imState
                    imState.visibility = if (model.isDownloaded || model.themeType == ThemeType.PlayStore) {
                        imState.setImageResource(if (model.isDownloaded) R.drawable.done else R.drawable.ic_theme_google_play)
                        VISIBLE
                    } else GONE
                } else imState.visibility = GONE
                // INVISIBLE keeps the marker's space in the layout when the row is not the applied
                // theme.
                imApplied.visibility = if (applied == model.packageName) {
                    VISIBLE
                } else {
                    INVISIBLE
                }
                // Store themes with a positive id that are not this app are started through their
                // package's launch intent in a new task; when no intent exists or starting it
                // throws, and for all other themes, the detail screen opens.
                itemView.setOnClickListener {
                    val activity = itemView.context as Activity
                    if (model.themeType == ThemeType.PlayStore && model.id > 0 && model.packageName != activity.packageName) {
                        try {
                            val uninstall = activity.packageManager.getLaunchIntentForPackage(model.packageName)
                            if (uninstall != null) {
                                uninstall.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                activity.startActivity(uninstall)
                            } else DyThemeDetailActivity.start(activity, model)
                        } catch (e: Exception) {
                            DyThemeDetailActivity.start(activity, model)
                        }
                    } else DyThemeDetailActivity.start(activity, model)
                }
                // A positive-id store theme in the downloaded list uses the installed package's
                // thumbnail; other downloaded themes use a saved preview cover, else the thumb
                // URL; non-downloaded themes use the thumb URL; ids of zero or less load
                // model.thumb directly as a bitmap. Each request first shows a copy at 0.4 of the
                // size.
                if (model.id > 0) {
                    if (model.themeType == ThemeType.PlayStore && downloaded) {
                        val activity = itemView.context as Activity?
                        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                            Glide.with(activity).load(LocalThemeManager.getInstalledThumb(activity, model.packageName))
                                .thumbnail(
                                    Glide.with(itemView.context).asDrawable()
                                        .load(LocalThemeManager.getInstalledThumb(activity, model.packageName))
                                        .sizeMultiplier(0.4f)
                                ).apply(options).loadScaleCropInto(imImage)
                        }
                    } else if (downloaded) {
                        // The cover lookup runs on the IO thread and the load is posted back to
                        // the main thread, where the bound package and activity state are checked
                        // again because the holder may have been rebound or the activity closed in
                        // the meantime.
                        AppExecutors.executeOnIoThread {
                            val cover =
                                DyLocalPrefRepository.getThemePreviewDlCover(itemView.context.applicationContext, model.packageName)
                            AppExecutors.executeOnMainThread {
                                val activity = itemView.context as Activity?
                                if (boundPackage == model.packageName && activity != null && !activity.isFinishing && !activity.isDestroyed) {
                                    Glide.with(activity).load(cover ?: model.thumb.toThemeUrl())
                                        .thumbnail(
                                            Glide.with(itemView.context).asDrawable()
                                                .load(cover ?: model.thumb.toThemeUrl())
                                                .sizeMultiplier(0.4f)
                                        ).apply(options).loadScaleCropInto(imImage)
                                }
                            }
                        }
                    } else {
                        Glide.with(itemView.context.applicationContext)
                            .load(model.thumb.toThemeUrl()).thumbnail(
                                Glide.with(itemView.context)
                                    .asDrawable().load(model.thumb.toThemeUrl())
                                    .sizeMultiplier(0.4f)
                            ).apply(options).loadScaleCropInto(imImage)
                    }
                } else Glide.with(itemView.context).asBitmap().load(model.thumb).thumbnail(
                    Glide.with(itemView.context).asBitmap().load(model.thumb)
                        .sizeMultiplier(0.4f)
                ).apply(options).loadScaleCropInto(imImage)
            }
        }
    }
}

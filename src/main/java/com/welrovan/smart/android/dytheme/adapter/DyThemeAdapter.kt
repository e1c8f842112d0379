/*
 * Shows theme entities as grid cards. The applied theme's id is read from preferences once, when
 * the adapter is built. onBindViewHolder works out the column count and passes it, with that id,
 * to ThemeItemViewHolder.onBind. onBind sets edge padding by column, the state, pro and applied
 * markers, the counters and a click that opens the detail screen, then loads the thumbnail through
 * Glide along one of three paths. updateItem swaps entries by uuid and resubmits the list, and
 * areContentItemsTheSame decides which cards rebind.
 */
package com.welrovan.smart.android.dytheme.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.welrovan.smart.android.common.dip2px
import com.welrovan.smart.android.common.isTablet
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.dytheme.DyThemeDetailActivity
import com.welrovan.smart.android.dytheme.DynamicThemesActivity
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.loadScaleCropInto
import com.welrovan.smart.android.dytheme.utils.toFormatPlus
import com.welrovan.smart.android.dytheme.utils.toThemeUrl

class DyThemeAdapter(activity: Activity) :
    DyListAdapter<DyThemeEntity>(activity) {
    /**
     * Set only here; nothing in this class reassigns it, so the applied marker reflects
     * preferences as they were when the adapter was created.
     */
    private var applied: String? = loadAppliedTheme()

    private fun loadAppliedTheme(): String? {
        // The stored icon pack counts as applied only when its type is "dy_theme". Otherwise the
        // result is null and no card gets the applied marker.
        return if (DyLocalPrefRepository.getIconPackType(activity.applicationContext) == "dy_theme")
            DyLocalPrefRepository.getIconPack(activity.applicationContext)
        else null
    }


    override fun onCreateItemViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val themeAdapter = inflater.inflate(R.layout.adapter_item_dytheme, viewGroup, false)
        return ThemeItemViewHolder(themeAdapter)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ThemeItemViewHolder) {
            getItemAt(position)?.let {
                // Uses the activity's numColumns unless it is -1. In that case, and for any other
                // activity, the count is 2 on phones and 3 on tablets.
                val columSize = if (activity is LocalizationFragmentActivity) {
                    if ((activity as LocalizationFragmentActivity).numColumns != -1) {
                        (activity as LocalizationFragmentActivity).numColumns
                    } else {
                        if (!(activity as LocalizationFragmentActivity).isTablet) 2 else 3
                    }
                } else {
                    if (!activity.isTablet()) 2 else 3
                }
                holder.onBind(
                    it, applied, activity.isTablet(), columSize

                )
            }
        } else super.onBindViewHolder(holder, position)
    }


    /**
     * Every entry whose uuid matches is replaced, so duplicates are all updated. The list is then
     * resubmitted, and any exception thrown along the way is swallowed.
     */
    fun updateItem(uuid: String, updated: DyThemeEntity) {
        try {
            for (i in 0 until newItems.size) {
                if (newItems[i].uuid == uuid) newItems[i] = updated
            }
            submitList(newItems, false)
        } catch (ignored: java.lang.Exception) {
        }
    }

    /**
     * When applied is null, the third term is always true. With applied "a", an old packageName
     * "a" gives 0 and a new "b" gives nonzero, so the card rebinds and its applied marker is
     * refreshed.
     */
    override fun areContentItemsTheSame(old: DyThemeEntity, new: DyThemeEntity): Boolean {
        return old.packageName == new.packageName
                && old.isDownloaded == new.isDownloaded
                && applied?.compareTo(old.packageName) == applied?.compareTo(new.packageName)
    }


    companion object {
        class ThemeItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvDownloads: TextView? = itemView.findViewById(R.id.theme_downloads)
            private val tvViews: TextView? = itemView.findViewById(R.id.theme_views)
            private val imImage: ImageView = itemView.findViewById(R.id.im_theme_thumb)
            private val imDl = itemView.findViewById<View>(R.id.im_theme_dl)
            private val imState = itemView.findViewById<ImageView>(R.id.im_state)
            private val themeName = itemView.findViewById<TextView>(R.id.tv_theme_name)
            private val imPro = itemView.findViewById<ImageView>(R.id.im_theme_pro)

            /**
             * initPadding is 8dp in pixels. Outer grid edges get double that, so the gap between
             * two cards (8 + 8) matches the outer margin (16).
             */
            private val initPadding = dip2px(itemView.context, 8f)
            private val padding = initPadding * 2

            /**
             * Crops to fill, then rounds corners with a radius of initPadding pixels.
             */
            private val options: RequestOptions = RequestOptions()
                .transform(CenterCrop(), RoundedCorners(initPadding))

            fun onBind(
                model: DyThemeEntity,
                applied: String?,
                tablet: Boolean,
                columSize: Int,
                hasHeader: Boolean = false,
                downloads: Boolean = false
            ) {
                // Index of the item within the data, excluding a header row if there is one.
                val position =
                    if (hasHeader) bindingAdapterPosition - 1 else bindingAdapterPosition

                // Two-column phone layout decided by parity. With no header, position 0 is "end"
                // and gets left 16dp and right 8dp, while position 1 gets left 8dp and right 16dp.
                // A header shifts the parity by one.
                if (tablet.not() && columSize <= 2) {
                    val end = bindingAdapterPosition % 2 == (if (hasHeader) 1 else 0)
                    itemView.setPadding(
                        if (end) padding else initPadding,
                        initPadding,
                        if (end) initPadding else padding,
                        initPadding
                    )
                } else {

                    // Column index of this card. For example, with 3 columns, position 5 gives
                    // target 2, so the card is the last in its row and gets double right padding.
                    val target = position % columSize

                    val end = target == columSize - 1
                    val start = target == 0
                    itemView.setPadding(
                        if (start) padding else initPadding,
                        initPadding,
                        if (end) padding else initPadding,
                        initPadding
                    )
                }

                themeName.text = model.name
                // Shown for downloaded or Play Store themes. Downloaded wins, showing the done
                // icon even for a Play Store theme.
                imState.isVisible = model.isDownloaded || model.themeType == ThemeType.PlayStore
                if (model.isDownloaded || model.themeType == ThemeType.PlayStore) {
                    imState.setImageResource(if (model.isDownloaded) R.drawable.done else R.drawable.ic_theme_google_play)
                }
                // The animated badge appears only for pro themes on DynamicThemesActivity.
                // INVISIBLE keeps the badge's layout space, and setting resource 0 clears any GIF
                // left by a previous bind.
                imPro.visibility = if (model.isPro == 1 && itemView.context is DynamicThemesActivity) {
                    Glide.with(imPro).asGif().load(R.drawable.ic_pro_anim).into(imPro)
                    View.VISIBLE
                } else {
                    imPro.setImageResource(0)
                    View.INVISIBLE
                }
                // The counters are skipped when the inflated layout has no such views.
                tvDownloads?.text = model.downloads.toFormatPlus()
                tvViews?.text = model.views.toFormatPlus()
                // Marks only the card whose packageName equals the applied theme id.
                imDl.visibility = if (applied != model.packageName) View.INVISIBLE else View.VISIBLE
                itemView.setOnClickListener {
                    // Casts the item view's context to Activity to start the detail screen for
                    // this entity.
                    DyThemeDetailActivity.start(itemView.context as Activity, model)
                }
                // No thumbnail: a placeholder matching the current dark or light theme is shown,
                // and the early return skips all Glide loading.
                if (model.thumb.isEmpty()) {
                    imImage.setImageResource(if (ThemeUtils.isDark) R.drawable.placeholder_dark else R.drawable.placeholder_light)
                    return
                }


                // When id is 0, thumb is loaded as a bitmap directly. The other branches first
                // convert it with toThemeUrl. In every branch the 0.4 sizeMultiplier thumbnail
                // request shows a smaller image while the full one loads.
                if (model.id == 0) {
                    val loader = Glide.with(itemView.context.applicationContext)
                        .asBitmap()
                        .load(model.thumb)
                        .thumbnail(
                            Glide.with(itemView.context)
                                .asBitmap().load(model.thumb).sizeMultiplier(0.4f)
                        )
                        .apply(options)
                    loader.loadScaleCropInto(imImage)
                } else {
                    if (downloads) {
                        // The preview cover is read off the main thread, and Glide is then started
                        // on the main thread. Glide rejects loads for a destroyed activity, so the
                        // post checks isFinishing and isDestroyed first.
                        AppExecutors.executeOnIoThread {
                            val cover =
                                DyLocalPrefRepository.getThemePreviewDlCover(itemView.context.applicationContext, model.packageName)
                            AppExecutors.executeOnMainThread {
                                val context = itemView.context as Activity
                                if (context != null && !context.isFinishing && !context.isDestroyed) {
                                    val loader = Glide.with(context)
                                        .load(cover ?: model.thumb.toThemeUrl())
                                        .thumbnail(
                                            Glide.with(context)
                                                .asDrawable().load(cover ?: model.thumb.toThemeUrl()).sizeMultiplier(0.4f)
                                        )
                                        .apply(options)
                                    loader.loadScaleCropInto(imImage)
                                }
                            }
                        }
                    } else {
                        // The main request uses the application context, while the thumbnail
                        // request uses the view's context.
                        val loader = Glide.with(itemView.context.applicationContext)
                            .load(model.thumb.toThemeUrl())
                            .thumbnail(
                                Glide.with(itemView.context)
                                    .asDrawable().load(model.thumb.toThemeUrl()).sizeMultiplier(0.4f)
                            )
                            .apply(options)
                        loader.loadScaleCropInto(imImage)
                    }

                }
            }


        }
    }



}

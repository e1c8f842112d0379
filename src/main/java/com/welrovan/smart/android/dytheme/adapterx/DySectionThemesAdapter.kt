/*
 * Shows themes as cards in a sectioned grid whose sections, spans and reload tap are handled by
 * DySectionedAdapter. This class supplies the card layout, the holder and the per-item binding.
 * The pack name of the applied theme is read once from local preferences and passed to every bind
 * to mark the applied card. updateItemUUID swaps a freshly downloaded entity into the sections and
 * refreshes only the rows it changed. It finds those rows with a position count that includes one
 * header per section.
 */
package com.welrovan.smart.android.dytheme.adapterx

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.welrovan.smart.android.common.dip2px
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

class DySectionThemesAdapter(
    val activity: Activity,
    spanCount: Int,
    onReloadTap: () -> Unit,
    private val onBind: ((String) -> Unit)
) : DySectionedAdapter<DyThemeEntity>(activity, spanCount, onReloadTap) {

    companion object {
        class ThemeItemViewHolder(itemView: View) : DySectionedAdapter.ItemViewHolder<DyThemeEntity>(itemView) {

            private val tvDownloads: TextView = itemView.findViewById(R.id.theme_downloads)
            private val tvViews: TextView = itemView.findViewById(R.id.theme_views)

            private val imImage: ImageView = itemView.findViewById(R.id.im_theme_thumb)
            private val imApplied: View = itemView.findViewById(R.id.im_theme_dl)
            private val imState: ImageView = itemView.findViewById(R.id.im_state)

            private val tvName: TextView = itemView.findViewById(R.id.tv_theme_name)
            private val imPro: ImageView = itemView.findViewById(R.id.im_theme_pro)

            /**
             * Base spacing comes from dip2px(4f), and outer columns get three times as much.
             */
            private val initPadding = itemView.context.dip2px(4f)
            private val padding = initPadding * 3

            private val options = RequestOptions().transform(
                CenterCrop(),
                RoundedCorners(initPadding)
            )

            fun onBind(model: DyThemeEntity, applied: String?, isLeft: Boolean, isRight: Boolean, downloads: Boolean = false) {

                // Edge cards get wider outer padding. With initPadding 8, a left-column card has
                // start padding 24 and 8 on its other sides.
                itemView.setPadding(if (isLeft) padding else initPadding, initPadding, if (isRight) padding else initPadding, initPadding)
                tvName.text = model.name

                imState.apply {
                    // Downloaded wins over PlayStore: a downloaded PlayStore theme shows the done
                    // icon. A theme that is neither hides the icon entirely.
                    if (model.isDownloaded || model.themeType === ThemeType.PlayStore) {
                        setImageResource(if (model.isDownloaded) R.drawable.done else R.drawable.ic_theme_google_play)
                        visibility = View.VISIBLE
                    } else {
                        visibility = View.GONE
                    }
                }
                imPro.apply {
                    // The animated pro badge appears only inside DynamicThemesActivity; elsewhere
                    // pro themes show no badge.
                    if (model.isPro == 1 && itemView.context is DynamicThemesActivity) {
                        Glide.with(imPro).asGif().load(R.drawable.ic_pro_anim).into(imPro)
                        visibility = View.VISIBLE
                    } else {
                        // Clearing the image stops a recycled card from keeping another theme's
                        // animated badge.
                        setImageResource(0)
                        visibility = View.INVISIBLE
                    }
                }
                tvDownloads.text = model.downloads.toFormatPlus()
                tvViews.text = model.views.toFormatPlus()
                // The applied mark shows only when the stored pack name equals this theme's
                // packageName.
                imApplied.visibility = if (applied != model.packageName) View.INVISIBLE else View.VISIBLE

                itemView.setOnClickListener {
                    DyThemeDetailActivity.start(itemView.context as Activity, model)
                }

                // The branches run in this order. With no thumb, a placeholder is chosen by the
                // dark flag. With id 0, thumb is loaded as given, without toThemeUrl, as a bitmap.
                // With the downloads flag, a locally saved cover is tried first. Any other theme
                // loads the remote url.
                if (model.thumb.isEmpty()) {
                    imImage.setImageResource(if (ThemeUtils.isDark) R.drawable.placeholder_dark else R.drawable.placeholder_light)
                } else if (model.id == 0) {
                    // Loads tied to the application context are not paused or cleared with the
                    // activity's lifecycle.
                    Glide.with(itemView.context.applicationContext)
                        .asBitmap()
                        .load(model.thumb)
                        .thumbnail(
                            Glide.with(itemView.context).asBitmap()
                                .load(model.thumb).sizeMultiplier(0.4f)
                        )
                        .apply(options)
                        .loadScaleCropInto(imImage)
                } else if (downloads) {
                    // The cover lookup runs on the IO thread, and Glide is started back on the
                    // main thread, where into() must run.
                    AppExecutors.executeOnIoThread {
                        val themePreviewDlCover = DyLocalPrefRepository.getThemePreviewDlCover(
                            itemView.context.applicationContext,
                            model.packageName
                        )

                        AppExecutors.executeOnMainThread {
                            (itemView.context as Activity?)?.let { act ->
                                if (act.isFinishing || act.isDestroyed) {
                                    return@executeOnMainThread
                                }
                                // A null cover means nothing is saved locally, so the remote url
                                // is used for both the load and its 0.4-size thumbnail.
                                Glide.with(act)
                                    .load(if (themePreviewDlCover == null) model.thumb.toThemeUrl() else themePreviewDlCover)
                                    .thumbnail(
                                        Glide.with(act).asDrawable()
                                            .load(if (themePreviewDlCover == null) model.thumb.toThemeUrl() else themePreviewDlCover)
                                            .sizeMultiplier(0.4f)
                                    )
                                    .apply(options)
                                    .loadScaleCropInto(imImage)
                            }
                        }
                    }
                } else {
                    Glide.with(itemView.context.applicationContext)
                        .load(model.thumb.toThemeUrl())
                        .thumbnail(
                            Glide.with(itemView.context).asDrawable()
                                .load(model.thumb.toThemeUrl())
                                .sizeMultiplier(0.4f)
                        )
                        .apply(options)
                        .loadScaleCropInto(imImage)
                }
            }
        }
    }

    override fun getItemLayoutId(): Int {
        return R.layout.adapter_item_dytheme
    }

    /**
     * The value is read once at construction and assigned only here. A theme applied later is not
     * marked until a new adapter is built.
     */
    private var applied: String? = loadAppliedTheme()

    private fun loadAppliedTheme() : String? {
        // A pack name is returned only when the stored type is dy_theme; any other type leaves
        // applied null.
        return if (DyLocalPrefRepository.getIconPackType(activity.applicationContext) == "dy_theme") {
            DyLocalPrefRepository.getIconPack(activity.applicationContext)
        } else null
    }

    override fun onCreateItem(view: View): ItemViewHolder<DyThemeEntity> {
        return ThemeItemViewHolder(view)
    }

    override fun onBindItem(holder: ItemViewHolder<DyThemeEntity>, item: DyThemeEntity, isLeft: Boolean, isRight: Boolean) {
        (holder as? ThemeItemViewHolder)?.let {vh ->
            onBind.invoke(item.id.toString())
            // isLeft and isRight only drive the card padding inside the holder.
            vh.onBind(item, applied, isLeft, isRight)
        }
    }

    /**
     * Every item whose uuid matches is replaced, not only the first, so duplicates across sections
     * are all updated.
     */
    override fun updateItemUUID(uuid: String, downloaded: DyThemeEntity) {
        try {
            for (section in sections.indices) {
                val currentSection = sections[section]
                // currentSection and its size are taken before any replacement, so matching
                // continues on the old list even after the section is swapped.
                val itemsSize = currentSection.items.size

                for (itemIndex in 0 until itemsSize) {
                    if (currentSection.items[itemIndex].uuid == uuid) {

                        // The items are copied into a new list and the section is rebuilt with
                        // copy, so the original list object is never changed in place.
                        val mutableList = currentSection.items.toMutableList()
                        mutableList[itemIndex] = downloaded
                        sections[section] = currentSection.copy(items = mutableList)

                        // Positions count the headers. For example, with sections of 3 and 2
                        // items, item 1 of section 1 gives (3 + 1) + 1 + 1 = 6.
                        val position = positionForItemInSection(section, itemIndex)
                        notifyItemChanged(position)
                    }
                }
            }
        } catch (e: Exception) {
            // An exception stops the search in all remaining sections, while rows already notified
            // keep their update.
            e.printStackTrace()
        }
    }

    // Each section takes one header row followed by its items
    private fun positionForItemInSection(sectionIndex: Int, itemIndex: Int): Int {
        var position = 0
        for (i in 0 until sectionIndex) {
            position += sections[i].items.size + 1
        }
        return position + itemIndex + 1
    }
}

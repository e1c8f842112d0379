/*
 * Shows the Wallpapers page of the store on top of BaseSectionListFragment, naming the page,
 * picking the Wallpaper tag and building its section and trending adapters. A DyWallpaperVM is
 * created in onCreate. A local broadcast receiver is registered there too, and stays live until
 * onDestroy. Download and delete broadcasts carry the wallpaper id in extra_id and refresh that
 * item's download state. An update broadcast only makes the adapter recheck which wallpaper is
 * applied. The same recheck runs whenever the page becomes visible, so the applied mark follows
 * changes made while the page was hidden. Tapping a trending card opens the detail screen with the
 * stored entity or, lacking one, with the card's id.
 */
package com.welrovan.smart.android.dytheme.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.welrovan.smart.android.dytheme.DyWallpaperDetailActivity
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.adapterx.DySectionWallpapersAdapter
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.fragment.BaseSectionListFragment.Companion.TopItemHolder
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.model.TrendingItem
import com.welrovan.smart.android.dytheme.utils.loadScaleCropInto
import com.welrovan.smart.android.dytheme.utils.toWallpaperUrl
import com.welrovan.smart.android.dytheme.vm.DyWallpaperVM

/** The store's Wallpapers page: sections, trending row, categories and the endless "explore all". */
class AllWallpapersFragment : BaseSectionListFragment<DyWallpaperEntity>() {

    override val nameRes: Int
        get() = R.string.dy_nav_wall

    override val tagType: TagType
        get() = TagType.Wallpaper

    /** A wallpaper downloaded or deleted elsewhere is redrawn; a changed system wallpaper moves the applied mark. */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Checked first because both branches below cast and use recyclerAdapter, which is
            // assigned only in initAdapter.
            if (!isAdapterInitialized) return
            val adapter = recyclerAdapter as DySectionWallpapersAdapter
            // The update action is handled without reading extra_id; it refreshes only the applied
            // mark and returns.
            if (intent?.action == "com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_UPDATE") {
                adapter.updateWallId()
                return
            }
            // Download and delete broadcasts without an extra_id are ignored.
            val id = intent?.getStringExtra("extra_id") ?: return
            viewModel.updateDownloadStatus(id) { adapter.updateItemUUID(id, it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before the receiver is registered, since onReceive calls into the view model.
        viewModel = ViewModelProvider(this)[DyWallpaperVM::class.java]
        LocalBroadcastManager.getInstance(requireActivity().applicationContext).registerReceiver(receiver, IntentFilter().apply {
            addAction("com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DOWNLOAD")
            addAction("com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DELETE")
            addAction("com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_UPDATE")
        })
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(requireActivity().applicationContext).unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun onVisible() {
        // Rechecks the applied wallpaper before the base class's own visible handling runs, and
        // only once the adapter exists.
        if (isAdapterInitialized) (recyclerAdapter as DySectionWallpapersAdapter).updateWallId()
        super.onVisible()
    }

    override fun initAdapter(spanSize: Int) {
        // Each bound row is passed to markViewMark, and the reload tap re-runs loading through
        // reload.
        recyclerAdapter = DySectionWallpapersAdapter(requireActivity(), spanSize, onReloadTap = { reload() }, onBind = { viewModel.markViewMark(it) })
        topAdapter = object : TopAdapter() {
            override fun bindItem(holder: TopItemHolder, item: TrendingItem) {
                holder.title.text = item.name
                Glide.with(holder.image).load(item.thumb.toWallpaperUrl()).apply(options).loadScaleCropInto(holder.image)
                holder.itemView.setOnClickListener {
                    val activity = it.context as Activity
                    val wallpaper = item.wallpaper
                    // Unlike the Themes page, no entity lookup happens here; without an entity,
                    // the id is handed to the detail activity as a string.
                    if (wallpaper != null) DyWallpaperDetailActivity.start(activity, wallpaper)
                    else DyWallpaperDetailActivity.start(activity, item.id.toString(), "")
                }
            }
        }
    }

    companion object {
        fun newInstance() = AllWallpapersFragment()
    }
}

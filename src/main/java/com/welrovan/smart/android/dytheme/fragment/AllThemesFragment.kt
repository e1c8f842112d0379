/*
 * Shows the Themes page of the store on top of BaseSectionListFragment, which supplies the list
 * machinery; this class names the page, picks the Theme tag and builds its section and trending
 * adapters. A DyThemeVM is created in onCreate. A local broadcast receiver for theme download,
 * delete and update actions is registered there too, and stays live until onDestroy. Each
 * broadcast carries the theme id in extra_id; the view model refreshes that theme's download
 * status and the section adapter redraws the item. Tapping a trending card opens the detail
 * screen, fetching the theme entity first when the card holds none.
 */
package com.welrovan.smart.android.dytheme.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.welrovan.smart.android.dytheme.DyThemeDetailActivity
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.adapterx.DySectionThemesAdapter
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.fragment.BaseSectionListFragment.Companion.TopItemHolder
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.model.TrendingItem
import com.welrovan.smart.android.dytheme.utils.loadScaleCropInto
import com.welrovan.smart.android.dytheme.utils.toThemeUrl
import com.welrovan.smart.android.dytheme.vm.DyThemeVM
import kotlinx.coroutines.launch

/** The store's Themes page: sections, trending row, categories and the endless "explore all". */
class AllThemesFragment : BaseSectionListFragment<DyThemeEntity>() {

    override val nameRes: Int
        get() = R.string.dy_nav_theme

    override val tagType: TagType
        get() = TagType.Theme

    /** A theme downloaded, updated or deleted elsewhere is redrawn in its section. */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts without an extra_id are ignored.
            val id = intent?.getStringExtra("extra_id") ?: return
            // recyclerAdapter is assigned only in initAdapter, which can run after onCreate
            // registers this receiver, so early broadcasts are dropped rather than touching an
            // unset adapter.
            if (isAdapterInitialized) viewModel.updateDownloadStatus(id) { recyclerAdapter.updateItemUUID(id, it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before the receiver is registered, since onReceive calls into the view model.
        viewModel = ViewModelProvider(this)[DyThemeVM::class.java]
        LocalBroadcastManager.getInstance(requireActivity().applicationContext).registerReceiver(receiver, IntentFilter().apply {
            addAction("com.welrovan.smart.android.dytheme.action.ACTION_THEME_DOWNLOAD")
            addAction("com.welrovan.smart.android.dytheme.action.ACTION_THEME_DELETE")
            addAction("com.welrovan.smart.android.dytheme.action.ACTION_THEME_UPDATE")
        })
    }

    override fun onDestroy() {
        // Uses the same application context as onCreate, so the same manager drops the receiver it
        // registered.
        LocalBroadcastManager.getInstance(requireActivity().applicationContext).unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun initAdapter(spanSize: Int) {
        // Each bound row is passed to markViewMark, and the reload tap re-runs the page's loading
        // through reload.
        recyclerAdapter = DySectionThemesAdapter(requireActivity(), spanSize, onReloadTap = { reload() }, onBind = { viewModel.markViewMark(it) })
        topAdapter = object : TopAdapter() {
            override fun bindItem(holder: TopItemHolder, item: TrendingItem) {
                holder.title.text = item.name
                Glide.with(holder.image).load(item.thumb.toThemeUrl()).apply(options).loadScaleCropInto(holder.image)
                holder.itemView.setOnClickListener {
                    // DyThemeDetailActivity.start takes an Activity, so the card view's context is
                    // cast to one.
                    val activity = it.context as Activity
                    val theme = item.theme
                    // Through the premium gate, with the entity loaded by its id when none is stored.
                    if (theme != null) DyThemeDetailActivity.start(activity, theme)
                    else viewModel.viewModelScope.launch {
                        // Runs in the view model's scope; when getItem returns null, no screen
                        // opens.
                        viewModel.repository.getItem(activity.applicationContext, item.id.toString(), "")?.let { DyThemeDetailActivity.start(activity, it) }
                    }
                }
            }
        }
    }

    companion object {
        fun newInstance() = AllThemesFragment()
    }
}

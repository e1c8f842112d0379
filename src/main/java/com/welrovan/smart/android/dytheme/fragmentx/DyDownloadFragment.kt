/*
 * Shows the user's downloaded themes and wallpapers in two lists, with buttons that open the full
 * lists and a switch that changes between dark and light mode. reloadList reads both repositories
 * on the IO dispatcher and then hands both results to the adapters on the main thread. A local
 * broadcast receiver is registered in onCreate and removed in onDestroy. It sends theme and
 * wallpaper download or delete events to narrower reloads that refresh only one list. Every reload
 * path writes to the adapters, and those adapters exist only after onViewCreated has run.
 */
package com.welrovan.smart.android.dytheme.fragmentx

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.common.Crash
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.core.widget.StickySwitch
import com.welrovan.smart.android.dytheme.DynamicThemesActivity
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.ViewAllActivity
import com.welrovan.smart.android.dytheme.adapterx.DyDownloadThemeAdapter
import com.welrovan.smart.android.dytheme.adapterx.DyDownloadWallAdapter
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.fragment.DyDownloadsFragment
import com.welrovan.smart.android.dytheme.fragment.IFragmentCallback
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DyDownloadFragment : Fragment(), IFragmentCallback {

    /**
     * Both adapters are assigned in onViewCreated and are then used by every reload and by the
     * wallpaper-update broadcast.
     */
    lateinit var  recyclerAdapterTheme: DyDownloadThemeAdapter
    lateinit var  recyclerAdapterWall: DyDownloadWallAdapter


    /**
     * The name is looked up in resources on every call, so it needs the fragment to be attached.
     */
    override fun getScreenName(): String = titleName

    /**
     * Becoming visible and an explicit reload both fetch the two lists again in full.
     */
    override fun onVisible() {
        reloadList()
    }
    override fun reload() {
        reloadList()
    }


    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dy_downloads, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerViewTheme = view.findViewById<RecyclerView>(R.id.recyclerViewTheme)
        val recyclerViewWallpaper = view.findViewById<RecyclerView>(R.id.recyclerViewWallpaper)
        val headerTitleView = view.findViewById<TextView>(R.id.header_title)
        headerTitleView.text = titleName

        recyclerAdapterTheme = DyDownloadThemeAdapter(this@DyDownloadFragment)
        recyclerViewTheme.adapter = recyclerAdapterTheme
        recyclerAdapterWall = DyDownloadWallAdapter(this@DyDownloadFragment)
        // Only the wallpaper adapter gets placeholder text for an empty list; the theme adapter is
        // given none here.
        val emptyWall=resources.getString(R.string.empty_wall)
        recyclerAdapterWall.setEmptyPlaceHolderText(emptyWall)
        recyclerViewWallpaper.adapter = recyclerAdapterWall

        val btnShowTheme = view.findViewById<View>(R.id.txt_show_theme)
        btnShowTheme.visibility=View.VISIBLE
        btnShowTheme.setOnClickListener {
            val activity = this@DyDownloadFragment.activity
            // A click that arrives after the fragment has been detached does nothing, because
            // activity is then null.
            activity?.let { context ->
                ViewAllActivity.openViewAll(context, TagType.Theme)
            }
        }

        val btnShowWall = view.findViewById<View>(R.id.txt_show_wall)
        btnShowWall.visibility=View.VISIBLE
        btnShowWall.setOnClickListener {
            val activity = this@DyDownloadFragment.activity
            activity?.let { context ->
                ViewAllActivity.openViewAll(context, TagType.Wallpaper)
            }
        }



        val stickySwitch: StickySwitch = view.findViewById(R.id.stickySwitch)
        // The switch starts on RIGHT when ThemeUtils.isDark is true, so RIGHT stands for dark here
        // and in the listener below.
        stickySwitch.setDirection(if (ThemeUtils.isDark) StickySwitch.Direction.RIGHT else StickySwitch.Direction.LEFT)
        stickySwitch.onSelectedChangeListener=object : StickySwitch.OnSelectedChangeListener {
            override fun onSelectedChange(direction: StickySwitch.Direction, text: String) {
                // The screen view is logged under the DyDownloadsFragment class with the
                // "DyDownloads" label.
                val screenName= if (direction == StickySwitch.Direction.RIGHT) Crash.Screens.ThemeModeDark else Crash.Screens.ThemeModeLight
                Crash.logScreenView(screenName, "DyDownloads", DyDownloadsFragment::class.java)
                val act = this@DyDownloadFragment.activity
                // The mode is applied only when the host is a DynamicThemesActivity. Under any
                // other host the switch moves, but nothing else happens.
                if (act is DynamicThemesActivity) {
                    act.switchTheme(direction == StickySwitch.Direction.RIGHT)
                }

            }
        }
        // This is the first load of both lists once the adapters exist.
        reloadList()
    }

    /**
     * Themes and then wallpapers are loaded one after the other on IO. A single main-thread
     * coroutine then sets both lists, so the two update together. That coroutine is launched, not
     * awaited.
     */
    private fun reloadList() {
        lifecycleScope.launch(Dispatchers.IO) {
            val activity = this@DyDownloadFragment.activity
            // If the fragment is detached, nothing is loaded and the adapters keep their old
            // items.
            if (activity==null) {
                return@launch
            }

            // The application context is passed to the repositories, and it outlives the activity.
            val ctx=activity.applicationContext

            val repository= DyThemeRepository.getInstance()
            val themeList=repository.loadDownloads(ctx)

            val repositoryWall = DyWallpaperRepository.getInstance()
            val wallpaperList=repositoryWall.loadDownloads(ctx)

            lifecycleScope.launch(Dispatchers.Main) {
                recyclerAdapterTheme.setItems(themeList)
                recyclerAdapterWall.setItems(wallpaperList)
            }
        }
    }
    /**
     * Only the theme list is reloaded. requireActivity throws IllegalStateException when the
     * fragment is detached, while reloadList returns quietly in that case.
     */
    private fun reloadTheme() {
        lifecycleScope.launch(Dispatchers.IO) {
            val repository= DyThemeRepository.getInstance()
            val ctx=requireActivity().applicationContext
            val themeList=repository.loadDownloads(ctx)
            // The applied theme is refreshed on the main thread, before the new list is posted.
            withContext(Dispatchers.Main) { recyclerAdapterTheme.reloadAppliedTheme() }
            // withContext above suspends until reloadAppliedTheme has finished, so the list is
            // posted only after that step.
            lifecycleScope.launch(Dispatchers.Main, block = DyDownloadFragmentReloadThemeClosure(this@DyDownloadFragment, themeList))
        }
    }
    /**
     * This mirrors reloadTheme for wallpapers, without the applied-item refresh step.
     */
    private fun reloadWallpapers() {
        lifecycleScope.launch(Dispatchers.IO) {
            val repository= DyWallpaperRepository.getInstance()
            val ctx=requireActivity().applicationContext
            val wallpaperList=repository.loadDownloads(ctx)

            lifecycleScope.launch(Dispatchers.Main, block = DyDownloadFragmentReloadWallpapersClosure(this@DyDownloadFragment, wallpaperList))
        }
    }
    private val nameRes: Int
        get()=R.string.dy_nav_dl
    /**
     * This value is also used as the log tag in broadCastListener.
     */
    val titleName: String
        get() {
            return resources.getString(this.nameRes)
        }
    /**
     * The receiver is registered here and not with the view, so it lives from create to destroy
     * and outlasts any recreation of the view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter()
        filter.addAction("com.welrovan.smart.android.dytheme.action.ACTION_THEME_DOWNLOAD")
        filter.addAction("com.welrovan.smart.android.dytheme.action.ACTION_THEME_DELETE")
        filter.addAction("com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DOWNLOAD")
        filter.addAction("com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DELETE")
        filter.addAction("com.welrovan.smart.android.dytheme.action.ACTION_ICON_DOWNLOAD")
        filter.addAction("com.welrovan.smart.android.dytheme.action.ACTION_ICON_DELETE")
        // ACTION_WALLPAPER_UPDATE is added only on API 24 and above. Below that it is never
        // delivered, so updateWallId is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            filter.addAction("com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_UPDATE")
        }

        LocalBroadcastManager.getInstance(requireActivity().applicationContext).registerReceiver(broadCastListener, filter)
    }
    override fun onDestroy() {
        // getInstance on the same application context returns the manager the receiver was
        // registered with, which the unregister call needs.
        LocalBroadcastManager.getInstance(requireActivity().applicationContext).unregisterReceiver(broadCastListener)
        super.onDestroy()
    }
    private val broadCastListener: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or action is logged as " NONE".
            Log.d(titleName, "action:" + (intent?.action ?: " NONE"))
            // Theme download and delete reload only themes, and wallpaper download and delete
            // reload only wallpapers. Icon events are ignored, and a wallpaper update only
            // refreshes the wallpaper adapter's id. Any other action, including a null one,
            // reloads both lists.
            when (intent?.action) {
                "com.welrovan.smart.android.dytheme.action.ACTION_THEME_DOWNLOAD" ->
                    reloadTheme()
                "com.welrovan.smart.android.dytheme.action.ACTION_THEME_DELETE" ->
                    reloadTheme()
                "com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DOWNLOAD" ->
                    reloadWallpapers()
                "com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DELETE" ->
                    reloadWallpapers()
                "com.welrovan.smart.android.dytheme.action.ACTION_ICON_DOWNLOAD" -> {
                    // icon changes need no reload here
                }
                "com.welrovan.smart.android.dytheme.action.ACTION_ICON_DELETE" -> {
                    // icon changes need no reload here
                }
                "com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_UPDATE" ->
                    recyclerAdapterWall.updateWallId()
                else ->
                    reloadList()
            }
        }
    }


    companion object {
        /**
         * The factory takes no arguments, so the fragment carries no arguments Bundle.
         */
        fun newInstance(): DyDownloadFragment =  DyDownloadFragment()
    }
}

/*
 * Shows a profile screen with six lists: downloaded, liked and wishlisted themes and wallpapers,
 * each backed by its own adapter. onCreate registers a local broadcast receiver and onDestroy
 * removes it, while onViewCreated binds the views, builds the adapters, wires the view-all links
 * and the dark/light switch, then starts the first load. Loading goes through reloadTheme and
 * reloadWallpapers, which query the repositories on the IO dispatcher and hand the three resulting
 * lists to a block run on the main dispatcher. Broadcasts, onVisible and reload all lead into
 * these same two loaders, so a theme event never re-queries wallpapers and the reverse.
 */
package com.welrovan.smart.android.dytheme.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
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
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DyProfileFragment : Fragment(), IFragmentCallback {

    /**
     * Routes each action to the narrowest refresh: theme download or delete reloads only themes,
     * and wallpaper download or delete reloads only wallpapers. Wallpaper update calls only
     * updateAdapter, with no repository query. Any other action reloads both kinds.
     * LocalBroadcastManager delivers on the main looper, so these calls start from the UI thread.
     */
    private val broadCastListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                //icons
                "com.welrovan.smart.android.dytheme.action.ACTION_ICON_DOWNLOAD" -> {

                }
                "com.welrovan.smart.android.dytheme.action.ACTION_ICON_DELETE" -> {

                }
                "com.welrovan.smart.android.dytheme.action.ACTION_THEME_DOWNLOAD" -> reloadTheme()
                "com.welrovan.smart.android.dytheme.action.ACTION_THEME_DELETE" -> reloadTheme()
                "com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DOWNLOAD", "com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DELETE" -> reloadWallpapers()
                "com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_UPDATE" -> updateAdapter()
                else -> reloadList()
            }
        }
    }

    /**
     * Assigned only in onViewCreated, so reading any of them earlier, for example from a broadcast
     * that arrives first, throws UninitializedPropertyAccessException.
     */
    lateinit var recyclerAdapterTheme: DyDownloadThemeAdapter
    lateinit var recyclerAdapterWall: DyDownloadWallAdapter

    lateinit var recyclerAdapterWishlistTheme: DyDownloadThemeAdapter
    lateinit var recyclerAdapterWishlistWall: DyDownloadWallAdapter

    lateinit var recyclerAdapterLikedTheme: DyDownloadThemeAdapter
    lateinit var recyclerAdapterLikedWall: DyDownloadWallAdapter

    /**
     * Stay null until onViewCreated looks them up. Every use goes through ?., so an id missing
     * from the layout skips that step instead of crashing.
     */
    internal var recyclerThemeDownload: RecyclerView? = null
    internal var recyclerWallDownload: RecyclerView? = null
    internal var txtViewAllThemeDownload: View? = null
    internal var txtViewAllWallDownload: View? = null
    internal var linHeaderThemeDownload: View? = null
    internal var linHeaderWallDownload: View? = null

    internal var recyclerThemeLiked: RecyclerView? = null
    internal var recyclerWallLiked: RecyclerView? = null
    internal var txtViewAllThemeLiked: View? = null
    internal var txtViewAllWallLiked: View? = null
    internal var linHeaderThemeLiked: View? = null
    internal var linHeaderWallLiked: View? = null

    internal var recyclerThemeWishlist: RecyclerView? = null
    internal var recyclerWallWishlist: RecyclerView? = null
    internal var txtViewAllThemeWishlist: View? = null
    internal var txtViewAllWallWishlist: View? = null
    internal var linHeaderThemeWishlist: View? = null
    internal var linHeaderWallWishlist: View? = null

    internal var linWallpapers: View? = null
    internal var headerWallpapers: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dy_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the fragment is not attached, the whole setup is skipped, including the first load,
        // and the lateinit adapters stay unassigned.
        val activity = activity ?: return

        recyclerThemeDownload = view.findViewById(R.id.recyclerViewTheme)
        recyclerWallDownload = view.findViewById(R.id.recyclerViewWallpaper)

        recyclerThemeLiked = view.findViewById(R.id.recyclerViewLikedTheme)
        recyclerWallLiked = view.findViewById(R.id.recyclerViewLikedWallpaper)

        recyclerThemeWishlist = view.findViewById(R.id.recyclerViewWishlistTheme)
        recyclerWallWishlist = view.findViewById(R.id.recyclerViewWishlistWallpaper)

        txtViewAllThemeDownload = view.findViewById(R.id.txt_show_theme)
        txtViewAllThemeLiked = view.findViewById(R.id.txt_liked_theme)
        txtViewAllThemeWishlist = view.findViewById(R.id.txt_wishlist_theme)

        txtViewAllWallDownload = view.findViewById(R.id.txt_show_wall)
        txtViewAllWallLiked = view.findViewById(R.id.txt_Liked_wall)
        txtViewAllWallWishlist = view.findViewById(R.id.txt_wishlist_wall)

        linHeaderThemeDownload = view.findViewById(R.id.lin_theme_dl)
        linHeaderThemeLiked = view.findViewById(R.id.lin_theme_liked)
        linHeaderThemeWishlist = view.findViewById(R.id.lin_theme_wishlist)

        linHeaderWallDownload = view.findViewById(R.id.lin_wall_dl)
        linHeaderWallLiked = view.findViewById(R.id.lin_wall_liked)
        linHeaderWallWishlist = view.findViewById(R.id.lin_wall_wishlist)

        linWallpapers = view.findViewById(R.id.lin_wall)
        headerWallpapers = view.findViewById(R.id.header_wall)

        // INVISIBLE rather than GONE, so these views still take their layout space while hidden.
        linWallpapers?.visibility = View.INVISIBLE
        headerWallpapers?.visibility = View.INVISIBLE

        // The header shows the same string that getScreenName reports.
        val title = view.findViewById<TextView>(R.id.header_title)
        title.text = titleName

        // Only the two download adapters pass true to setIsDownloaded. The liked and wishlist
        // adapters pass false but reuse the same item layout per kind, and differ only in their
        // placeholder strings.
        recyclerAdapterTheme = DyDownloadThemeAdapter(this).apply {
            setIsDownloaded(true)
            setLayoutId(R.layout.adapter_item_dytheme_dl_mine)
            setEmptyPlaceHolderText(activity.getString(R.string.empty_theme))
        }
        recyclerThemeDownload?.adapter = recyclerAdapterTheme

        recyclerAdapterWall = DyDownloadWallAdapter(this).apply {
            setIsDownloaded(true)
            setLayoutId(R.layout.adapter_item_dywallpaper_dl_mine)
            setEmptyPlaceHolderText(activity.getString(R.string.empty_wall))
        }
        recyclerWallDownload?.adapter = recyclerAdapterWall

        recyclerAdapterWishlistTheme = DyDownloadThemeAdapter(this).apply {
            setLayoutId(R.layout.adapter_item_dytheme_dl_mine)
            setIsDownloaded(false)
            setEmptyPlaceHolderText(activity.getString(R.string.empty_wishlist_theme))
        }
        recyclerAdapterLikedTheme = DyDownloadThemeAdapter(this).apply {
            setLayoutId(R.layout.adapter_item_dytheme_dl_mine)
            setIsDownloaded(false)
            setEmptyPlaceHolderText(activity.getString(R.string.empty_liked_theme))
        }

        recyclerAdapterLikedWall = DyDownloadWallAdapter(this).apply {
            setLayoutId(R.layout.adapter_item_dywallpaper_dl_mine)
            setIsDownloaded(false)
            setEmptyPlaceHolderText(activity.getString(R.string.empty_liked_wall))
        }
        recyclerAdapterWishlistWall = DyDownloadWallAdapter(this).apply {
            setLayoutId(R.layout.adapter_item_dywallpaper_dl_mine)
            setIsDownloaded(false)
            setEmptyPlaceHolderText(activity.getString(R.string.empty_wishlist_wall))
        }
        recyclerThemeLiked?.adapter = recyclerAdapterLikedTheme
        recyclerWallLiked?.adapter = recyclerAdapterLikedWall

        recyclerThemeWishlist?.adapter = recyclerAdapterWishlistTheme
        recyclerWallWishlist?.adapter = recyclerAdapterWishlistWall

        // Download links pass only the tag type, wishlist links add 1 and liked links add 2. The
        // activity is resolved at click time, so a click after detach does nothing.
        txtViewAllThemeDownload?.setOnClickListener {
            this@DyProfileFragment.activity?.let { me -> ViewAllActivity.openViewAll(me, TagType.Theme) }
        }

        txtViewAllWallDownload?.setOnClickListener {
            this@DyProfileFragment.activity?.let { me -> ViewAllActivity.openViewAll(me, TagType.Wallpaper) }
        }

        txtViewAllThemeLiked?.setOnClickListener {
            this@DyProfileFragment.activity?.let { me -> ViewAllActivity.openViewAll(me, TagType.Theme, 2) }
        }

        txtViewAllWallLiked?.setOnClickListener {
            this@DyProfileFragment.activity?.let { me -> ViewAllActivity.openViewAll(me, TagType.Wallpaper, 2) }
        }

        txtViewAllThemeWishlist?.setOnClickListener {
            this@DyProfileFragment.activity?.let { me -> ViewAllActivity.openViewAll(me, TagType.Theme, 1) }
        }

        txtViewAllWallWishlist?.setOnClickListener {
            this@DyProfileFragment.activity?.let { me -> ViewAllActivity.openViewAll(me, TagType.Wallpaper, 1) }
        }

        val ss = view.findViewById<StickySwitch>(R.id.stickySwitch)
        // Below API 21 the switch is hidden but is still configured by the lines that follow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ss.visibility = View.GONE
        }
        // RIGHT stands for dark: the start position mirrors ThemeUtils.isDark, and the listener
        // passes true to switchTheme exactly when RIGHT is selected. The safe cast means that
        // under any other host activity the change is only logged.
        ss.setDirection(if (ThemeUtils.isDark) StickySwitch.Direction.RIGHT else StickySwitch.Direction.LEFT)
        ss.setOnSelectedChangeListener(object : StickySwitch.OnSelectedChangeListener {
            override fun onSelectedChange(direction: StickySwitch.Direction, text: String) {
                Crash.logScreenView(if (direction == StickySwitch.Direction.RIGHT) Crash.Screens.ThemeModeDark else Crash.Screens.ThemeModeLight, "DyDownloads", DyDownloadsFragment::class.java)
                (this@DyProfileFragment.activity as? DynamicThemesActivity)?.switchTheme(direction == StickySwitch.Direction.RIGHT)
            }
        })

        // First load, done once the adapters exist so the loaded lists have somewhere to go.
        reloadList()
    }

    override fun onRecreated(): Boolean {
        return super.onRecreated()
    }

    /**
     * Becoming visible triggers a full reload of both kinds, not a cached redraw.
     */
    override fun onVisible() {
        reloadList()
    }

    override fun reload() {
        reloadList()
    }

    private fun reloadList() {
        reloadTheme()
        reloadWallpapers()
    }

    private fun reloadTheme() {
        // The activity is read on the IO thread, and the load stops if it has already gone. The
        // three queries run one after another with the application context, then the lists move to
        // a main-dispatcher block together with this fragment. Both coroutines live in the
        // fragment's lifecycleScope, so they are cancelled when the fragment is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            val me = activity ?: return@launch
            val listDownload = DyThemeRepository.getInstance().loadDownloads(me.applicationContext)
            val listLiked = DyThemeRepository.getInstance().loadLikedItems(me.applicationContext)
            val listWishlist = DyThemeRepository.getInstance().loadWishlistItems(me.applicationContext)
            lifecycleScope.launch(
                Dispatchers.Main,
                block = DyProfileFragmentReloadThemeClosure(this@DyProfileFragment, listDownload, listLiked, listWishlist)
            )
        }
    }

    private fun reloadWallpapers() {
        // Same two-step pattern as reloadTheme, using the wallpaper repository. Theme and
        // wallpaper loads are separate coroutines, so which one finishes first is not fixed.
        lifecycleScope.launch(Dispatchers.IO) {
            val me = activity ?: return@launch
            val listDownload = DyWallpaperRepository.getInstance().loadDownloads(me.applicationContext)
            val listLiked = DyWallpaperRepository.getInstance().loadLikedItems(me.applicationContext)
            val listWishlist = DyWallpaperRepository.getInstance().loadWishlistItems(me.applicationContext)
            lifecycleScope.launch(
                Dispatchers.Main,
                block = DyProfileFragmentReloadWallpapersClosure(this@DyProfileFragment, listDownload, listLiked, listWishlist)
            )
        }
    }

    override fun getScreenName(): String {
        return titleName
    }

    private val nameRes: Int
        get() = R.string.theme_nav_mine

    /**
     * Fragment.resources needs an attached context; reading this while detached throws
     * IllegalStateException, and the same goes for getScreenName.
     */
    val titleName: String
        get() = resources.getString(nameRes)

    /**
     * Touches only the downloaded-wallpaper adapter and skips the liked and wishlist ones. It
     * requires recyclerAdapterWall to be assigned already.
     */
    private fun updateAdapter() {
        lifecycleScope.launch(Dispatchers.Main) {
            recyclerAdapterWall.updateWallId()
        }
    }

    /**
     * Registration happens in onCreate, before any view exists, which is why the adapters must be
     * created in onViewCreated before updateAdapter can safely run. The wallpaper-update action is
     * added only on API 24 and above, so on older devices that broadcast never reaches the
     * receiver.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.welrovan.smart.android.dytheme.action.ACTION_THEME_DOWNLOAD")
        intentFilter.addAction("com.welrovan.smart.android.dytheme.action.ACTION_THEME_DELETE")
        intentFilter.addAction("com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DOWNLOAD")
        intentFilter.addAction("com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DELETE")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intentFilter.addAction("com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_UPDATE")
        }
        LocalBroadcastManager.getInstance(requireActivity().applicationContext)
            .registerReceiver(broadCastListener, intentFilter)
    }

    /**
     * Unregisters from the same application-context instance used in onCreate, and does so before
     * super.onDestroy so that no broadcast is delivered to a destroyed fragment.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(requireActivity().applicationContext)
            .unregisterReceiver(broadCastListener)
        super.onDestroy()
    }

    companion object {
        /**
         * Takes no arguments, so every instance starts from the same state and reads everything it
         * shows from the repositories.
         */
        fun newInstance(): DyProfileFragment {
            return DyProfileFragment()
        }
    }
}

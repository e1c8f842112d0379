/*
 * Runs the lock-screen notification area and keeps a shared map of notifications, grouped by
 * package and app label. It renders one of two things into the inherited container: a RecyclerView
 * list with a music header (initList) or a standalone music player view (initMusic). onItemsAdded
 * and onRemoved edit the map while holding its lock. updateUI then rebuilds a flat list on the
 * main thread and hands it to the adapter. A left swipe dismisses a notification through the
 * listener service, and swipes, drags and row touches are blocked while the control panel is open.
 * The theme hooks set the adapter's shared colours and then redraw either the list or the music
 * view.
 */
package com.welrovan.smart.android.screenlock.ui

import android.app.Service
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.service.notification.StatusBarNotification
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welrovan.smart.android.R
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.diy.Tool
import com.welrovan.smart.android.screenlock.ILockerService
import com.welrovan.smart.android.screenlock.INotificationService
import com.welrovan.smart.android.screenlock.NLService
import com.welrovan.smart.android.screenlock.NTBean
import com.welrovan.smart.android.screenlock.locker.INotificationController
import com.welrovan.smart.android.screenlock.locker.ScreenLock
import com.welrovan.smart.android.screenlock.ui.adapter.LockNotificationAdapter
import com.welrovan.smart.android.screenlock.ui.adapter.LockNotificationAdapter.NotificationViewHolder
import com.welrovan.smart.android.screenlock.ui.adapter.LockPackageUserKey

import java.util.LinkedHashMap

class NotificationControllerCompat(service: Service) :
    INotificationController(service) {

    companion object {
        /**
         * The map is insertion-ordered, so each package keeps the position where it was first
         * added until its entry is removed. It lives in the companion, so all controller instances
         * share it. Most writers and readers lock on the map itself.
         */
        val notificationMap: MutableMap<LockPackageUserKey, MutableList<NTBean>> =
            LinkedHashMap()

        @JvmStatic
        private fun logMessage(message: String) {
        }
    }

    private var adapter: LockNotificationAdapter? = null
    private var listRecyclerView: RecyclerView? = null

    private var musicParent: ViewGroup? = null

    @JvmField
    var musicOverlay: MusicOverlay? = null


    /**
     * Read once at construction from the inherited context. getAppName uses it to build the label
     * part of each map key.
     */
    private val packageManager: PackageManager = mContext.getPackageManager()

    /**
     * Drag directions are 0 and the base swipe direction is LEFT. getSwipeDirs can narrow this
     * further for each row.
     */
    private val itemTouchHelper =
        ItemTouchHelper(object :
            ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            // Returns 0, meaning no swipe, when the control panel is open, when the row is not a
            // NotificationViewHolder (such as the music header), or when the holder reports that
            // it cannot be dismissed.
            override fun getSwipeDirs(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                if (lsvController?.isControlPanelOpen == true) {
                    return 0
                }
                if (viewHolder !is NotificationViewHolder) {
                    return 0
                }
                if (!viewHolder.canDismiss()) {
                    return 0
                }
                return ItemTouchHelper.LEFT
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder,
            ): Boolean {
                if (lsvController?.isControlPanelOpen == true) {
                    return false
                }
                if (viewHolder is NotificationViewHolder) {
                    return viewHolder.canDismiss()
                }
                return true
            }

            // A swiped row stays translated off screen until the adapter reports a change for it.
            // Every path that reaches a notification item therefore ends with notifyItemRemoved,
            // so the row animates away, or with notifyItemChanged, so it rebinds and slides back.
            override fun onSwiped(
                viewHolder: RecyclerView.ViewHolder,
                direction: Int
            ) {
                if (lsvController?.isControlPanelOpen == true) {
                    return
                }
                val listAdapter = adapter
                if (listAdapter == null) {
                    Log.e("TAG", "Adapter is NULL")
                    return
                }
                if (viewHolder !is NotificationViewHolder) {
                    return
                }
                // A holder with no bound item ends the swipe here without notifying the adapter.
                val mNotificationItem: NTBean = viewHolder.notificationItem ?: return
                try {
                    val notificationService = NLService.getService()
                    if (notificationService != null) {
                        // The notification is cleared by its id, key and package. The row is then
                        // removed at the holder's current adapter position, and onUpdateAll is
                        // called on the service.
                        notificationService.onClear(
                            mNotificationItem.mId,
                            mNotificationItem.mKey,
                            mNotificationItem.packageName
                        )

                        listAdapter.notifyItemRemoved(viewHolder.bindingAdapterPosition)
                        notificationService.onUpdateAll()
                    } else {
                        // With no listener service running, nothing is cleared, so the row is
                        // restored in place. The catch block below does the same when the clear
                        // throws.
                        listAdapter.notifyItemChanged(viewHolder.bindingAdapterPosition)
                    }
                } catch (e: Exception) {
                    listAdapter.notifyItemChanged(viewHolder.bindingAdapterPosition)
                }
            }


        })


    /**
     * Forces black and white into the adapter's shared colours. A list that has not changed would
     * not rebind, so notifyDataSetChanged runs after the submit commits to repaint every row. With
     * no adapter (music mode), the standalone music view is recoloured instead.
     */
    override fun onAmoledUI() {
        LockNotificationAdapter.backgroundColor = Color.BLACK
        LockNotificationAdapter.textColor = Color.WHITE
        adapter?.let { listAdapter ->
            listAdapter.submitList(
                LockNotificationAdapter.buildNotificationList(
                    musicOverlay,
                    notificationMap
                )
            ) {
                listAdapter.notifyDataSetChanged()
            }
        } ?: bindMusicPlayer()
    }

    /**
     * Only scrolls when the list has items. A missing RecyclerView or layout manager makes this a
     * no-op.
     */
    fun resetScroll() {
        val listView = listRecyclerView ?: return
        val manager = listView.layoutManager ?: return
        if (manager.itemCount > 0) {
            listView.scrollToPosition(0)
        }
    }

    /**
     * Takes the inherited backgroundColor and textColor after super.onColorUI() has run. It then
     * redraws the list or the music view as in onAmoledUI, and scrolls back to the top.
     */
    override fun onColorUI() {
        super.onColorUI()
        LockNotificationAdapter.backgroundColor = backgroundColor
        LockNotificationAdapter.textColor = textColor
        adapter?.let { listAdapter ->
            listAdapter.submitList(
                LockNotificationAdapter.buildNotificationList(
                    musicOverlay,
                    notificationMap
                )
            ) {
                listAdapter.notifyDataSetChanged()
            }
        } ?: bindMusicPlayer()
        resetScroll()
    }

    /**
     * The clock's height is only known after layout, so the work is posted to the clock view.
     * Example: a clock height of 300 with dp2px(50) returning 100 gives spacing 400 and a trigger
     * distance of 300. A height of 0 gives a trigger distance of 1, which keeps the divisor-like
     * value above zero.
     */
    private fun setup(
        recyclerView: RecyclerView,
        root: View,
        headerLayout: MotionLayout
    ) {
        val clockContainer = root.findViewById<View>(R.id.clock_container)
        clockContainer.post {
            val clockHeight = clockContainer.height
            val distanceToTrigger = clockHeight.toFloat().coerceAtLeast(1f)
            val spacing = clockHeight + Tool.dp2px(50, recyclerView.context) //50 dp spacing after clock!
            // The top decoration leaves room for the clock plus a gap before the first row. The
            // scroll listener gets the same spacing, so header and clock changes line up with
            // where the list starts.
            recyclerView.addItemDecoration(TopSpacingDecoration(spacing))
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            recyclerView.addOnScrollListener(
                NotificationControllerCompatScrollListener(
                    layoutManager,
                    spacing,
                    distanceToTrigger,
                    this,
                    headerLayout,
                    clockContainer
                )
            )
        }
    }

    /**
     * Only does work in music mode, where musicParent is set. Track title and play button get the
     * full text colour. The other labels and controls get the same colour with alpha 200.
     */
    private fun bindMusicPlayer() {
        val view = musicParent
        if (view == null) {
            return
        }
        view.findViewById<TextView?>(R.id.track_title)
            ?.setTextColor(LockNotificationAdapter.textColor)
        view.findViewById<TextView?>(R.id.artist_name)
            ?.setTextColor(
                LockNotificationAdapter.setAlpha(
                    LockNotificationAdapter.textColor,
                    200
                )
            )
        view.findViewById<TextView?>(R.id.time_start)
            ?.setTextColor(
                LockNotificationAdapter.setAlpha(
                    LockNotificationAdapter.textColor,
                    200
                )
            )
        view.findViewById<TextView?>(R.id.time_end)
            ?.setTextColor(
                LockNotificationAdapter.setAlpha(
                    LockNotificationAdapter.textColor,
                    200
                )
            )
        view.findViewById<TextView?>(R.id.noti_appname)
            ?.setTextColor(
                LockNotificationAdapter.setAlpha(
                    LockNotificationAdapter.textColor,
                    200
                )
            )
        view.findViewById<ImageButton?>(R.id.play_pause_button)
            ?.setColorFilter(LockNotificationAdapter.textColor, PorterDuff.Mode.SRC_ATOP)
        view.findViewById<ImageButton?>(R.id.prev_button)
            ?.setColorFilter(
                LockNotificationAdapter.setAlpha(LockNotificationAdapter.textColor, 200),
                PorterDuff.Mode.SRC_ATOP
            )
        view.findViewById<ImageButton?>(R.id.next_button)
            ?.setColorFilter(
                LockNotificationAdapter.setAlpha(LockNotificationAdapter.textColor, 200),
                PorterDuff.Mode.SRC_ATOP
            )
        view.findViewById<ImageButton?>(R.id.toggle)
            ?.setColorFilter(
                LockNotificationAdapter.setAlpha(LockNotificationAdapter.textColor, 200),
                PorterDuff.Mode.SRC_ATOP
            )
        // The seek bar's progress and thumb are tinted with SRC_IN, so only their drawn pixels
        // take the text colour.
        view.findViewById<SeekBar?>(R.id.seek_bar)?.let {
            it.progressDrawable.setColorFilter(
                LockNotificationAdapter.textColor,
                PorterDuff.Mode.SRC_IN
            )
            it.thumb.setColorFilter(
                LockNotificationAdapter.textColor,
                PorterDuff.Mode.SRC_IN
            )
        }

        // The background is tinted only when the drawable is a GradientDrawable. It is filled with
        // the shared background colour at alpha 150 out of 255.
        val backgroundD =
            view.context.resources.getDrawable(R.drawable.bg_lock_noty_music)
        if (backgroundD is GradientDrawable) {
            backgroundD.setColor(LockNotificationAdapter.backgroundColor)
            backgroundD.alpha = 150
            view.background = backgroundD
        }

    }

    /**
     * Runs once per music session, because it returns while musicParent is set. reset() clears
     * musicParent so this can run again. Setting adapter to null makes updateUI a no-op and sends
     * the theme hooks to bindMusicPlayer.
     */
    override fun initMusic(lock: ScreenLock, root: View) {
        if (musicParent != null) {
            println("returning since there is musicParent is Not null")
            return
        }
        val container = container ?: return

        container.removeAllViews()
        val view = LayoutInflater.from(root.context)
            .inflate(R.layout.layout_music_noty, container, false) as ViewGroup
        container.addView(view)

        val lc = root.findViewById<View>(R.id.clock_container)
        // After the clock is laid out, the player is pushed below it with 100 dp of extra top
        // padding and 8 dp side padding.
        lc.post {
            val height = lc.height
            val dp = Tool.dp2px(8, root.context)
            container.setPadding(dp, height + Tool.dp2px(100, root.context), dp, 0)
        }
        clearNotification?.visibility = View.INVISIBLE

        adapter = null

        musicParent = view

        val holderService = mHolderService

        // The overlay and toggle are wired up only when the host service is an ILockerService.
        // Otherwise the layout stays inflated but has no player attached.
        if (holderService is ILockerService) {
            val headerLayout: MotionLayout =
                view.findViewById(R.id.music_header)
            musicOverlay = holderService.musicOverlay
            musicOverlay?.addOverlay(view)
            musicParent?.let {
                val toggle = it.findViewById<ImageButton>(R.id.toggle)
                if (toggle != null) {
                    toggle.visibility = View.VISIBLE
                    toggle.setOnClickListener {
                        // At the start state, the header expands to its end state and the arrow
                        // points down. In any other state, it collapses back to start and the
                        // arrow points up.
                        if (headerLayout.getCurrentState() == headerLayout.startState) {
                            toggle.setImageResource(R.drawable.arrow_down)
                            headerLayout.transitionToEnd()
                        } else {
                            // collapsed
                            headerLayout.transitionToStart()
                            toggle.setImageResource(R.drawable.arrow_up)
                        }
                    }
                }
            }

        }


    }


    /**
     * The map is emptied under its lock before the base reload runs, so that reload starts from no
     * entries.
     */
    override fun reloadAll(service: INotificationService) {
        synchronized(notificationMap) { notificationMap.clear() }

        super.reloadAll(service)

    }

    /**
     * Drops the music view reference so initMusic can rebuild it, then empties the container and
     * the shared map.
     */
    override fun reset() {
        musicParent = null
        container?.removeAllViews()
        notificationMap.clear()
    }

    /**
     * Returns early when a list is already active and the container still has children. Otherwise
     * any previous adapter is emptied and detached before a new layout and adapter are created.
     */
    override fun initList(lock: ScreenLock, root: View) {
        if (adapter != null && (container?.childCount ?: 0) > 0) {
            println("returning since there is no")
            return
        }
        val container = container ?: return
        container.removeAllViews()
        container.setPadding(0, 0, 0, 0)

        val listAdapter = adapter
        if (listAdapter != null) {
            listAdapter.submitList(emptyList())
            musicOverlay = null
            listRecyclerView?.removeAllViews()
            listRecyclerView?.adapter = null
        }
        adapter = null

        val view = LayoutInflater.from(root.context)
            .inflate(R.layout.layout_notification_compat, container, false)
        container.addView(view)

        clearNotification = root.findViewById(R.id.im_clear_all_notification)
        clearNotification?.visibility = View.INVISIBLE

        val listView = view.findViewById<RecyclerView>(R.id.recycler_lock_notifications)

        // The music layout is inflated as a header row of the list. The music overlay attaches to
        // this header, and musicParent stays null so bindMusicPlayer does not touch it.
        val header =
            LayoutInflater.from(root.context)
                .inflate(R.layout.layout_music_noty, listView, false)

        setup(listView, root, header.findViewById(R.id.music_header))

        val ad = LockNotificationAdapter

        // Tapping a row stores the notification on the lock only when it has a pending intent. The
        // lock is asked to open in both cases.
        adapter = LockNotificationAdapter(true, header) {
            if (it.pIntent != null) {
                lock.setNotificationBean(it)
            }
            lsvController?.openLock(lock)
        }
        val holderService = mHolderService

        if (holderService is ILockerService) {
            musicOverlay = holderService.musicOverlay
            musicParent = null
            musicOverlay?.addOverlay(header as ViewGroup)
        }



        listView.adapter = adapter

        itemTouchHelper.attachToRecyclerView(listView)

        // Returning true while the control panel is open takes touches away from the rows, so they
        // cannot be tapped or swiped.
        listView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // Intercept the touch event only if the control panel is open
                return lsvController?.isControlPanelOpen == true
            }
        })
        listRecyclerView = listView

        // Clear-all goes through the lock's service. Any exception, or a missing service, leaves
        // the notifications as they were.
        clearNotification?.setOnClickListener {
            try {
                println("Here its enabled")
                lock.getService()?.onClearAll()
            } catch (e: Exception) {
            }
        }

    }

    override fun update() {
        updateUI()

    }

    // Handle when a notification is removed
    override fun onRemoved(
        i: Int,
        key: String?,
        packageName: String?
    ) {
        // A null package is ignored. The map key combines the package with its current app label,
        // so the lookup depends on getAppName returning the same label it returned when the item
        // was added.
        packageName ?: return
        val lockKey = getLockKey(packageName)
        synchronized(notificationMap) {
        val list = notificationMap[lockKey]
        logMessage("onNotificationRemoved=> " + packageName + ": " + (list?.size ?: 0))
        if (list != null) {
            // Only the first item with a matching key is removed. A list left empty drops its
            // package from the map, so updateUI no longer shows an entry for it.
            val mItem = list.firstOrNull { it.mKey == key }
            if (mItem != null && list.remove(mItem)) {
                if (list.isEmpty()) {
                    notificationMap.remove(lockKey)
                } else {
                    notificationMap[lockKey] = list // update map
                }
            } else {
                logMessage("Notification not found to remove=> " + packageName + ": " + mItem?.mKey)
            }
        }
        }
        // Runs even when nothing matched, which re-syncs the list with the map.
        updateUI()

    }

    /**
     * Only updates the map; the caller is expected to trigger a UI refresh, since no updateUI
     * happens here. A repost of a notification replaces its row.
     */
    override fun onItemsAdded(items: List<NTBean>?, reset: Boolean) {
        // With reset, the map is emptied before the items are applied. For each item, older
        // entries with the same key are removed before it is appended, so a repost moves it to the
        // end: [a, b] with a reposted becomes [b, a].
        synchronized(notificationMap) {
        if (reset) {
            notificationMap.clear()
        }
        items?.forEach {
            val key = getLockKey(it.packageName)
            val list = notificationMap.getOrPut(key) { mutableListOf() }
            list.removeAll { old -> old.mKey == it.mKey }
            list.add(it)
        }
        }
    }

    /**
     * Only notifications that detectIsCallKey recognises, and only when the host is a
     * CallAccessibilityService, are forwarded as a call pair. All others are ignored here.
     */
    override fun onNewNotificationPosted(sbn: StatusBarNotification) {
        val callPair = detectIsCallKey(sbn)
        if (callPair == null) {
            return
        }
        if (mHolderService is CallAccessibilityService) {
            (mHolderService as CallAccessibilityService).onNewNotification(
                callPair.first,
                callPair.second
            )
        }

    }

    /**
     * Stops listening and empties both the map and the adapter's list before reset() clears the
     * container. The adapter is detached from the RecyclerView only if it still reports items, and
     * it is always dropped at the end.
     */
    override fun unregister() {
        super.unregister()
        notificationMap.clear()
        NLService.stopListeningLockUI()
        adapter?.submitList(emptyList())
        reset()
        musicOverlay = null
        listRecyclerView?.removeAllViews()


        val listAdapter = adapter ?: return
        if (listAdapter.itemCount > 0) {
            listRecyclerView?.adapter = null
        }
        adapter = null
    }

    /**
     * Two notifications from one package share a key because the label comes from the same lookup.
     */
    private fun getLockKey(pack: String): LockPackageUserKey {
        return LockPackageUserKey(pack, getAppName(pack))
    }

    /**
     * Does nothing in music mode, where adapter is null. The list is built on the main thread from
     * a snapshot taken under the map lock. An empty result hides both the container and the
     * clear-all button.
     */
    private fun updateUI() {
        if (adapter == null) return


        synchronized(this) {
            val container = container ?: return
            AppExecutors.executeOnMainThread {
                val notificationList = synchronized(notificationMap) {
                    LockNotificationAdapter.buildNotificationList(musicOverlay, notificationMap)
                }
                if (notificationList.isEmpty()) {
                    clearNotification?.visibility = View.INVISIBLE
                    container.visibility = View.INVISIBLE
                } else {
                    container.visibility = View.VISIBLE
                    // When the list is not empty, clear-all is shown only if the adapter reports
                    // at least one cancelable notification.
                    clearNotification?.visibility =
                        if (LockNotificationAdapter.hasCancelableNotifications()) View.VISIBLE else View.INVISIBLE
                }


                val listAdapter = adapter
                if (listAdapter != null) {
                    // Once the diff has been committed, the RecyclerView is asked to redraw.
                    listAdapter.submitList(notificationList) {
                        listRecyclerView?.postInvalidate()
                    }
                } else {
                    logMessage(
                        "NULL Adapter=> " + notificationMap.size + " " + container.visibility
                    )
                }
            }
        }


    }

    /**
     * Falls back to an empty label when the package is not installed or the lookup throws, so
     * getLockKey always gets a usable key.
     */
    private fun getAppName(pack: String): String {
        var mAppName = ""
        try {
            val info = packageManager.getApplicationInfo(pack, 0)
            val applicationName = packageManager.getApplicationLabel(info)
            mAppName = applicationName.toString()
        } catch (_: Exception) {
        }
        return mAppName
    }

}

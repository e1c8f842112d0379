/*
 * Renders the lock screen notification list as a RecyclerView with three row kinds: an optional
 * music player banner, one header per app group, and the notification rows of that group. The
 * companion's buildNotificationList turns a map of app keys to notifications into that flat,
 * ordered list, and submitList diffs it against the current list before notifying the adapter.
 * getItemViewType and onBindViewHolder map each item subclass to the same holder type, so the
 * casts in binding depend on that pairing. All holders read the shared backgroundColor and
 * textColor when they bind, so changes to those colors show on rows bound afterwards.
 */
package com.welrovan.smart.android.screenlock.ui.adapter

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.welrovan.smart.android.R
import com.welrovan.smart.android.Utilities
import com.welrovan.smart.android.common.dip2px
import com.welrovan.smart.android.screenlock.NTBean
import com.welrovan.smart.android.screenlock.locker.INotificationController
import com.welrovan.smart.android.screenlock.ui.MusicOverlay
import com.welrovan.smart.android.screenlock.ui.NotificationControllerCompat
import com.welrovan.smart.android.settings.LockSetting

import kotlin.jvm.JvmStatic

/**
 * The single musicPlayerView instance backs every music banner row. dark picks the layout
 * variants, and itemCallback receives the NTBean of a tapped notification row.
 */
class LockNotificationAdapter(
    private val dark: Boolean,
    private val musicPlayerView: View,
    private val itemCallback: (NTBean) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Empty until the first submitList call, and only replaced there.
     */
    private var items = listOf<LockNotificationListItem>()



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_TOP_BANNER -> {
                (musicPlayerView.parent as? ViewGroup)?.removeView(musicPlayerView)
                TopBannerViewHolder(musicPlayerView)
            }
            VIEW_TYPE_HEADER -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(
                            if(dark) R.layout.lock_notification_header_dark else R.layout.lock_notification_header,
                            parent,
                            false
                        )
                HeaderViewHolder(view)
            }
            else -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(
                            if (dark) R.layout.lock_notification_item_dark else R.layout.lock_notification_item,
                            parent,
                            false
                        )
                NotificationViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder's class is the one getItemViewType chose for this position, so each cast
        // matches the item subclass.
        when (val item = getItem(position)) {
            is LockNotificationListItem.MusicPlayer -> (holder as TopBannerViewHolder).bind()
            is LockNotificationListItem.Header -> {
                (holder as HeaderViewHolder).bind(item.appName, item.time)
            }
            is LockNotificationListItem.Notification -> {
                (holder as NotificationViewHolder).bind(item.notification, item.isLast, dark)
                // The listener is set again on every bind, which replaces any listener left from a
                // recycled row and captures the current notification.
                holder.itemView.setOnClickListener {
                    itemCallback(item.notification)
                }
            }
        }
    }

    override fun getItemViewType(position: Int) = when (getItem(position)) {
        is LockNotificationListItem.MusicPlayer -> VIEW_TYPE_TOP_BANNER
        is LockNotificationListItem.Header -> VIEW_TYPE_HEADER
        is LockNotificationListItem.Notification -> VIEW_TYPE_NOTIFICATION
    }

    /**
     * The diff is computed against the old list before items is replaced, and dispatchUpdatesTo
     * runs after the replacement, so getItemCount already reports the new size while RecyclerView
     * applies the changes. toList copies the caller's list, so later edits to a MutableList from
     * buildNotificationList do not change the adapter. The optional runnable runs after the
     * updates have been dispatched.
     */
    fun submitList(newItems: List<LockNotificationListItem>, runnable: Runnable?=null) {
        val result = DiffUtil.calculateDiff(LockNotificationDiffCallback(items, newItems))
        items = newItems.toList()

        result.dispatchUpdatesTo(this)
        runnable?.run()
    }

    private fun getItem(position: Int): LockNotificationListItem {
        return items[position]
    }

    override fun getItemCount(): Int {
        return items.size
    }
    
    inner class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rowLayout: View = itemView.findViewById(R.id.row)
        private val logoImageView: ImageView = itemView.findViewById(R.id.logoImageView)
        private val smallIconImageView: ImageView = itemView.findViewById(R.id.smallIconImageView)
        private val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        private val messageTextView: TextView = itemView.findViewById(R.id.messageTextView)
        private val remoteParent: FrameLayout = itemView.findViewById(R.id.remote_view_parent)
        
        /**
         * Stores the last bound notification so canDismiss can answer for this row.
         */
        var notificationItem: NTBean? = null

        /**
         * Returns false when no notification has been bound yet.
         */
        fun canDismiss() = notificationItem?.cancelable ?: false

        fun bind(notification: NTBean, last: Boolean, dark: Boolean) {
            notificationItem = notification
            // A custom notification shows its own RemoteViews in remoteParent. The normal row is
            // set to INVISIBLE, not GONE, and the text, icon and background steps below are
            // skipped by the early return.
            if (notification.isCustom) {
                remoteParent.visibility = View.VISIBLE
                rowLayout.visibility = View.INVISIBLE
                // Holders are reused, so any view left from an earlier bind is removed before the
                // new one is added.
                remoteParent.removeAllViews()

                if (last) {
                    // The last row of a group gets 8dp of bottom padding. Other rows reset it to
                    // 0, because a recycled holder may still have the padding from a last row.
                    itemView.setPadding(0, 0, 0, dip2px(itemView.context, 8f))
                } else {
                    itemView.setPadding(0, 0, 0, 0)
                }
                try {
                    // apply inflates the RemoteViews without a parent. If inflation throws, the
                    // stack trace is printed and the container stays empty.
                    val newView = notification.viewSmall?.apply(itemView.context, null)
                    if (newView != null) {
                        remoteParent.addView(newView)
                        newView.clearFocus()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return
            } else {
                remoteParent.visibility = View.GONE
                rowLayout.visibility = View.VISIBLE
            }
            messageTextView.visibility =
                if (LockSetting.lock.isNotificationHideEnabled || notification.isSensitive) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            val largeIcon = notification.largeIcon
            val appIcon = notification.appIcon
            // With a large icon, that icon fills the main slot and the app icon shows as a small
            // badge. Without one, the app icon takes the main slot and the badge is hidden.
            if (largeIcon != null) {
                logoImageView.setImageDrawable(largeIcon)
                smallIconImageView.visibility = View.VISIBLE
                smallIconImageView.setImageDrawable(appIcon)
            } else {
                logoImageView.setImageDrawable(appIcon)
                smallIconImageView.visibility = View.GONE
            }

            titleTextView.text = notification.title
            messageTextView.text = notification.content
            titleTextView.setTextColor(textColor)
            // The message uses the text color at alpha 200. For example, opaque white 0xFFFFFFFF
            // becomes 0xC8FFFFFF.
            messageTextView.setTextColor(setAlpha(textColor, 200))

            if (last) {
                val bgDrawable =
                    itemView.context.resources.getDrawable(R.drawable.bg_lock_noty_last)

                // If the resource is a GradientDrawable, it is tinted with the shared background
                // color at alpha 150. Otherwise the untinted resource chosen by the dark flag is
                // used as the background.
                if (bgDrawable is GradientDrawable) {
                    val drawable = bgDrawable as GradientDrawable
                    drawable.setColor(backgroundColor)
                    drawable.alpha = 150
                    rowLayout.background = bgDrawable
                } else {
                    val resId =
                        if (dark) R.drawable.bg_lock_noty_last_dark else R.drawable.bg_lock_noty_last
                    rowLayout.setBackgroundResource(resId)
                }
                itemView.setPadding(0, 0, 0, dip2px(itemView.context, 8f))
            } else {
                // Rows that are not last get a flat background at alpha 150, and the padding is
                // reset because holders are recycled.
                rowLayout.setBackgroundColor(setAlpha(backgroundColor, 150))
                itemView.setPadding(0, 0, 0, 0)
            }
        }
    }


    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val appNameHeaderTextView: TextView = itemView.findViewById(R.id.appNameHeaderTextView)
        private val appTimeTextView: TextView = itemView.findViewById(R.id.appTimeTextView)

        fun bind(name: String, time: Long) {
            // The dark header drawable is loaded whatever the dark flag says. It is used only when
            // it is a GradientDrawable, and is then tinted with the shared background color.
            // Otherwise the layout's own background stays.
            val bgDrawable =
                itemView.context.resources.getDrawable(R.drawable.bg_lock_noty_header_dark)

            if (bgDrawable is GradientDrawable) {
                bgDrawable.setColor(backgroundColor)
                bgDrawable.alpha = 200
                itemView.background = bgDrawable
            }
            appNameHeaderTextView.setTextColor(setAlpha(textColor, 240))
            appTimeTextView.setTextColor(setAlpha(textColor, 200))
            appNameHeaderTextView.text = name
            // A time of 0 or less shows an empty label. Under 60 seconds shows "Just Now". Under
            // 86,400,000 ms (24 hours), a relative span with minute resolution is used, so a post
            // 90 minutes old has a diff of 5,400,000 and takes that branch. Anything older uses
            // hour resolution.
            val formattedTime =
                if (time > 0) {
                    val now = System.currentTimeMillis()
                    val diff = now - time
                    when {
                        diff < 60_000 -> "Just Now"
                        diff < 24 * 60 * 60 * 1000 ->
                            android.text.format.DateUtils.getRelativeTimeSpanString(
                                time, now, android.text.format.DateUtils.MINUTE_IN_MILLIS,
                                android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE
                            )

                        else ->
                            android.text.format.DateUtils.getRelativeTimeSpanString(
                                time, now, android.text.format.DateUtils.HOUR_IN_MILLIS,
                                android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE
                            )
                    }
                } else ""
            appTimeTextView.text = formattedTime
        }
    }

    inner class TopBannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        fun bind(){
            // Each view is looked up on every bind with safe calls, so any id that is missing from
            // the player layout is skipped.
            itemView.findViewById<TextView>(R.id.track_title)?.setTextColor(textColor)
            itemView.findViewById<TextView>(R.id.artist_name)
                ?.setTextColor(setAlpha(textColor, 200))
            itemView.findViewById<TextView>(R.id.time_start)
                ?.setTextColor(setAlpha(textColor,200))
            itemView.findViewById<TextView>(R.id.time_end)
                ?.setTextColor(setAlpha(textColor,200))
            itemView.findViewById<TextView>(R.id.noti_appname)
                ?.setTextColor(setAlpha(textColor,200))

            // The play/pause button gets the full text color, while the previous and next buttons
            // get the text color at alpha 200, making play/pause stand out.
            itemView.findViewById<ImageButton?>(R.id.play_pause_button)
                ?.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)

            itemView.findViewById<ImageButton>(R.id.prev_button)
                ?.setColorFilter(setAlpha(textColor, 200), PorterDuff.Mode.SRC_ATOP)

            itemView.findViewById<ImageButton>(R.id.next_button)
                ?.setColorFilter(setAlpha(textColor, 200), PorterDuff.Mode.SRC_ATOP)

            itemView.findViewById<SeekBar>(R.id.seek_bar)?.apply {
                // SRC_IN keeps the drawables' shapes and replaces their colors with the text
                // color.
                progressDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
                thumb.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
            }

            val bgDrawable =
                itemView.context.resources.getDrawable(R.drawable.bg_lock_noty_music)

            // As in the header, the banner background is tinted only when the resource is a
            // GradientDrawable.
            if (bgDrawable is GradientDrawable) {
                bgDrawable.setColor(backgroundColor)
                bgDrawable.alpha = 150
                itemView.background = bgDrawable
            }
        }

    }

    companion object {

        /**
         * Mutable and shared by every adapter instance. Its starting value comes from
         * INotificationController when the companion is first loaded.
         */
        @JvmStatic
        var backgroundColor = INotificationController.backgroundColor
        /**
         * Shared text color, read at bind time by every holder, just like backgroundColor.
         */
        @JvmStatic
        var textColor = INotificationController.textColor
        /**
         * These three values must stay distinct because onCreateViewHolder uses them to choose the
         * holder class.
         */
        private const val VIEW_TYPE_TOP_BANNER = 0
        private const val VIEW_TYPE_HEADER = 1
        private const val VIEW_TYPE_NOTIFICATION = 2

        @JvmStatic
        fun setAlpha(color: Int, alpha: Int): Int {
            val red = Color.red(color)
            val green = Color.green(color)
            val blue = Color.blue(color)
            return Color.argb(alpha, red, green, blue)
        }

        fun hasCancelableNotifications(): Boolean {
            // Returns true as soon as any app's list holds a cancelable notification. An empty map
            // returns false.
            return NotificationControllerCompat.notificationMap.values.any { notifications ->
                notifications.any { it.cancelable }
            }
        }

        /**
         * Builds the flat list in this order: the music item first, when there is one, then for
         * each app a Header followed by its Notification items. The last item of each group is
         * flagged so its row gets rounded, padded styling.
         */
        fun buildNotificationList(musicOverlay: MusicOverlay?, map: Map<LockPackageUserKey, List<NTBean>>): MutableList<LockNotificationListItem> {
            val items = mutableListOf<LockNotificationListItem>()
            try {
                // Locks on the companion object, so concurrent calls build their lists one at a
                // time.
                synchronized(this) {
                    // The music banner is added only when an overlay is given, the ATLEAST_L check
                    // passes, and music is currently active.
                    if (musicOverlay != null && Utilities.ATLEAST_L) {
                        if (musicOverlay.isMusicActive()) {
                            items.add(LockNotificationListItem.MusicPlayer(musicOverlay))
                        }
                    }

                    // Create a list of packages with their last notification post times for sorting
                    data class PackageInfo(
                        val packageInfo: LockPackageUserKey,
                        val notifications: List<NTBean>,
                        val lastNotificationTime: Long
                    )

                    // Each group's sort key is its newest postTime. Apps with an empty list are
                    // dropped, so no header ever appears without rows.
                    map.entries
                        .mapNotNull { (packageInfo, notifications) ->
                            // Calculate the actual last notification time for this package
                            val actualLastTime = notifications.maxOfOrNull { it.postTime } ?: 0L

                            if (notifications.isNotEmpty()) {
                                PackageInfo(packageInfo, notifications, actualLastTime)
                            } else null
                        }
                        .sortedWith { a, b ->
                            // Handle zero times by putting them at the end
                            val timeA = a.lastNotificationTime
                            val timeB = b.lastNotificationTime

                            // Real times sort newest first, and groups with time 0 go last. For
                            // example, keys 500, 0 and 900 come out as 900, 500, 0. sortedWith is
                            // stable, so groups with equal times keep the map's iteration order.
                            when {
                                timeA == timeB -> 0 // Same time
                                timeA == 0L -> 1    // a goes to end
                                timeB == 0L -> -1   // b goes to end
                                else -> timeB.compareTo(timeA) // Descending for real times
                            }
                        }
                        .forEach { (packageInfo, notifications, lastNotificationTime) ->
                            // Use the actual time (or 0 for display if none)
                            items.add(LockNotificationListItem.Header(packageInfo, packageInfo.appName, lastNotificationTime))
                            // Notifications keep their order within the group. Only the item at
                            // lastIndex gets the last flag.
                            notifications.forEachIndexed { idx, notificationData ->
                                items.add(LockNotificationListItem.Notification(packageInfo, notificationData, idx == notifications.lastIndex))
                            }
                        }
                }
            } catch (e: Exception) {
            }
            // Any exception during the build is swallowed, so the list returned here may be
            // partial or empty. The count is printed to standard output.
            println("Items => ${items.size}")
            return items
        }

    }



}

/*
 * Supplies DiffUtil with the rules for updating the lock-screen notification list between two
 * snapshots. DiffUtil first asks areItemsTheSame to pair rows as the same item, then asks
 * areContentsTheSame on each matched pair to decide whether the row needs a rebind. The position
 * overrides look up both items and delegate to the item-level overload, which is public and can
 * also be called with items directly.
 */
package com.welrovan.smart.android.screenlock.ui.adapter

import androidx.recyclerview.widget.DiffUtil
import com.welrovan.smart.android.Utilities
import com.welrovan.smart.android.screenlock.ui.adapter.LockNotificationListItem.Header
import com.welrovan.smart.android.screenlock.ui.adapter.LockNotificationListItem.MusicPlayer
import com.welrovan.smart.android.screenlock.ui.adapter.LockNotificationListItem.Notification

class LockNotificationDiffCallback(private val oldList: List<LockNotificationListItem>, private val newList: List<LockNotificationListItem>) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return areItemsTheSame(oldList[oldItemPosition], newList[newItemPosition])
    }

    fun areItemsTheSame(oldItem: LockNotificationListItem, newItem: LockNotificationListItem): Boolean {
        // Items of different kinds never match. When Utilities.ATLEAST_O is false, no branch
        // accepts a MusicPlayer pair, so the player row is always treated as removed and
        // reinserted.
        return if (Utilities.ATLEAST_O && oldItem is MusicPlayer && newItem is MusicPlayer) {
            newItem.musicOverlay == oldItem.musicOverlay
        } else if (oldItem is Header && newItem is Header) {
            // Only the key's package name is compared, so headers whose keys differ in any other
            // field still count as the same row.
            oldItem.key.packageName == newItem.key.packageName
        } else if (oldItem is Notification && newItem is Notification && oldItem.notification.mKey == newItem.notification.mKey && oldItem.notification.cancelable == newItem.notification.cancelable && oldItem.notification.postTime == newItem.notification.postTime) {
            // A repost with a new postTime, or a changed cancelable flag, is a different item, so
            // the row is removed and inserted rather than updated in place.
            true
        } else false
    }

    /**
     * Relies on data class equality over every field, so a change to isLast alone still triggers a
     * rebind. NTBean equality covers only its identity, so a reposted text is compared as well.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]
        // For Header or MusicPlayer pairs the result is plain equality. For example, a Header
        // whose time moves from 100 to 200 is not equal, so it is rebound.
        return oldItem == newItem && (oldItem !is Notification || newItem !is Notification ||
                (oldItem.notification.title == newItem.notification.title && oldItem.notification.content == newItem.notification.content))
    }
}

/*
 * Lets DiffUtil compare two AdapterItem lists. Header, loading and empty rows match any row of the
 * same kind, news rows match by news.id, and extra items match by data.data.id. Contents are
 * compared by equality. For changed rows, a Bundle payload carries only the fields that a partial
 * rebind needs.
 */
package com.welrovan.smart.android.news.adapter

import android.os.Bundle
import androidx.recyclerview.widget.DiffUtil
import com.welrovan.smart.android.news.model.AdapterItem

class NewsDiffCallback(
    private val oldList: List<AdapterItem>,
    private val newList: List<AdapterItem>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldList.size
    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        // Items of different kinds never match, so a row changing kind is treated as a removal
        // plus an insertion.
        return when {
            oldItem is AdapterItem.HeaderItem && newItem is AdapterItem.HeaderItem -> {
                true
            }

            oldItem is AdapterItem.NewsItem && newItem is AdapterItem.NewsItem -> {
                oldItem.news.id == newItem.news.id
            }

            oldItem is AdapterItem.TblItem && newItem is AdapterItem.TblItem -> {
                oldItem.data.data.id == newItem.data.data.id
            }

            oldItem is AdapterItem.LoadingItem && newItem is AdapterItem.LoadingItem -> true
            oldItem is AdapterItem.EmptyItem && newItem is AdapterItem.EmptyItem -> true
            else -> false
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        return when {
            // Header, loading and empty rows carry nothing compared here, so they never count as
            // changed.
            oldItem is AdapterItem.HeaderItem && newItem is AdapterItem.HeaderItem -> {
                true
            }

            oldItem is AdapterItem.NewsItem && newItem is AdapterItem.NewsItem -> {
                oldItem.news == newItem.news
            }

            oldItem is AdapterItem.TblItem && newItem is AdapterItem.TblItem -> {
                oldItem.data == newItem.data
            }

            oldItem is AdapterItem.LoadingItem && newItem is AdapterItem.LoadingItem -> true
            oldItem is AdapterItem.EmptyItem && newItem is AdapterItem.EmptyItem -> true
            else -> false
        }
    }

    /**
     * DiffUtil calls this only for pairs that are the same item with changed contents.
     */
    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        // Only the title is sent, so if another field changed, the Bundle is empty.
        if (oldItem is AdapterItem.NewsItem && newItem is AdapterItem.NewsItem) {
            if (oldItem.news.id == newItem.news.id) {
                val diff = Bundle()
                if (oldItem.news.title != newItem.news.title) {
                    diff.putString("title", newItem.news.title)
                }
                return diff
            }
        }

        // Only the marked flag travels in the payload; other differences leave the Bundle empty.
        if (oldItem is AdapterItem.TblItem && newItem is AdapterItem.TblItem) {
            if (oldItem.data.data.id == newItem.data.data.id) {
                val diff = Bundle()
                if (oldItem.data.marked != newItem.data.marked) {
                    diff.putBoolean("marked", newItem.data.marked)
                }
                return diff
            }
        }

        // A null payload makes the adapter rebind the whole row.
        return null
    }

}

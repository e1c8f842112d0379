/*
 * Gives DiffUtil its comparisons for lists of EntityListItem. Loading, center-loading, empty and
 * header rows count as the same item whenever their kinds match. Content rows are matched by the
 * supplied itemSame predicate. Content equality relies on each row's own equals.
 */
package com.welrovan.smart.android.dytheme.adapter

import androidx.recyclerview.widget.DiffUtil

class EntDiffCallback<Entity>(
        private val oldList: List<EntityListItem<Entity>>,
        private val newList: List<EntityListItem<Entity>>,
        private val itemSame: (Entity, Entity) -> Boolean,
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    /**
     * For example, a ContentItem next to a LoadingItem falls through to false, and two
     * ContentItems are compared by itemSame on their wrapped entities.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]
        return when {
            oldItem is EntityListItem.HeaderItem && newItem is EntityListItem.HeaderItem -> true
            oldItem is EntityListItem.LoadingItem && newItem is EntityListItem.LoadingItem -> true
            oldItem is EntityListItem.CenterLoadingItem && newItem is EntityListItem.CenterLoadingItem -> true
            oldItem is EntityListItem.EmptyItem && newItem is EntityListItem.EmptyItem -> true
            oldItem is EntityListItem.HeaderItem && newItem is EntityListItem.HeaderItem -> {
                itemSame(oldItem.header, newItem.header)
            }
            oldItem is EntityListItem.ContentItem && newItem is EntityListItem.ContentItem -> {
                itemSame(oldItem.item, newItem.item)
            }
            else -> {
                false
            }
        }
    }

    /**
     * Header and content rows are data classes, so they compare by their wrapped entity.
     * Placeholder rows compare by reference, so two separately created LoadingItems are never
     * equal here.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition] == newList[newItemPosition]

}

/*
 * Turns a list of entities into adapter rows in a loading, empty or content state and pushes
 * changes through DiffUtil. newItems keeps the latest entities, while adapterItems holds the rows
 * actually shown. Every update goes through submitList, which rebuilds the rows, diffs them
 * against the old ones and swaps them in. Subclasses decide how two content entities compare.
 */
package com.welrovan.smart.android.dytheme.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.welrovan.smart.android.dytheme.DynamicThemesActivity
import com.welrovan.smart.android.dytheme.R

abstract class DyListAdapter<Entity>(activity: Activity) : BaseDyAdapter<Entity>(activity) {

    /**
     * Latest entities from setItems; updateLoading reuses them, so toggling the loading row keeps
     * the content.
     */
    protected val newItems: MutableList<Entity> = mutableListOf()
    /**
     * Starts with one centered spinner row, so the list shows loading before any data arrives.
     */
    private var adapterItems = mutableListOf<EntityListItem<Entity>>()

    private var emptyText: String
    private var isLoading: Boolean

    init {
        adapterItems.add(EntityListItem.CenterLoadingItem.create())
        emptyText = ""
        isLoading = true
    }

    /**
     * Returns null for loading, empty and header rows; position must be within the current rows.
     */
    fun getItemAt(position: Int): Entity? =
        if (adapterItems[position] is EntityListItem.ContentItem<Entity>)
            (adapterItems[position] as EntityListItem.ContentItem<Entity>).item
        else
            null

    fun setEmptyPlaceHolderText(txt: String) {
        emptyText = txt
    }

    override fun getEmptyLayout(inf: LayoutInflater, parent: ViewGroup): View {
        val v = super.getEmptyLayout(inf, parent)
        // With no custom text the base layout keeps its own text; the view lookup may return null,
        // and the text is then not set.
        if (emptyText.isNotEmpty()) {
            val txtView = v.findViewById<TextView>(R.id.tv_empty_txt)
            txtView?.text = emptyText
        }
        return v
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val activity = activity
        // 2 is the empty view type; tapping it reloads
        if (holder.itemViewType == 2 && activity !== null && activity is DynamicThemesActivity) {
            holder.itemView.setOnClickListener { v: View? -> activity.reload() }
        }
    }

    override fun getItemCount(): Int = adapterItems.size

    /**
     * Type numbers are 0 for the centered spinner, 1 for the trailing loading row, 2 for empty, 3
     * for header and 4 for content; subclasses check 2 and 3 when binding.
     */
    override fun getItemViewType(position: Int) = when {
        adapterItems.isEmpty() -> 2
        else -> when (adapterItems[position]) {
            is EntityListItem.CenterLoadingItem -> 0
            is EntityListItem.LoadingItem -> 1
            is EntityListItem.EmptyItem -> 2
            is EntityListItem.HeaderItem -> 3
            is EntityListItem.ContentItem -> 4
        }
    }


    /**
     * Updates the loading state and rebuilds the list from the current items.
     */
    fun updateLoading(loading: Boolean) {
        this.isLoading = loading
        submitList(newItems, loading)
    }

    abstract fun areContentItemsTheSame(old: Entity, p1: Entity): Boolean

    /**
     * Row rules: each item gives one content row, plus a trailing loading row when loading, so 3
     * items while loading become 4 rows with the last of type 1. No items give a centered spinner
     * when loading and the empty row otherwise.
     */
    fun submitList(itemList: List<Entity>, loading: Boolean) {
        val items = mutableListOf<EntityListItem<Entity>>()
        when {
            itemList.isNotEmpty() -> {
                for (item in itemList) {
                    items.add(EntityListItem.ContentItem(item))
                }
                if (loading) {
                    items.add(EntityListItem.LoadingItem.create())
                }
            }
            loading -> items.add(EntityListItem.CenterLoadingItem.create())
            else -> items.add(EntityListItem.EmptyItem.create())
        }
        isLoading = loading
        val result: DiffUtil.DiffResult =
            DiffUtil.calculateDiff(EntDiffCallback(adapterItems, items) { o1, o2 ->
                areContentItemsTheSame(o1, o2)
            })
        // adapterItems is swapped before dispatching, so the adapter already reports the new rows
        // while RecyclerView applies the diff.
        adapterItems = items
        result.dispatchUpdatesTo(this)
    }

    /**
     * Copies the entities into newItems so later calls can reuse them, and submits without a
     * loading row.
     */
    override fun setItems(list: List<Entity>) {
        newItems.clear()
        newItems.addAll(list)
        submitList(newItems, false)
    }

    fun reset() {
        // An empty list that is not loading shows the empty placeholder; newItems is emptied too,
        // so a later update or loading row does not bring the old items back.
        newItems.clear()
        submitList(listOf(), false)
    }
}

/*
 * Keeps the rows behind a RecyclerView: an optional header, followed by either the entity rows, a
 * single loading row or a single empty row. setItems, addItem, updateHeader and reset store
 * entities in newItems and the header in header. Each then calls submitList, which rebuilds the
 * rows and diffs them against the previous ones. The loading flag starts true and only setItems
 * clears it, so an empty list shows the loading row until the first setItems and the empty row
 * after it.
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

abstract class BaseDetailsDyAdapter<Entity>(activity: Activity) :
    BaseDyAdapter<Entity>(activity) {

    /**
     * Rows as last dispatched, assigned only in submitList, so the count and view types match what
     * RecyclerView was told.
     */
    private var adapterItems: List<EntityListItem<Entity>> = emptyList()

    protected var header: Entity? = null
    protected val newItems: MutableList<Entity> = mutableListOf()
    private var emptyText = ""

    private var loading = true

    /**
     * Returns null for header, loading and empty rows; position must be below getItemCount.
     */
    fun getItemAt(position: Int): Entity? {
        if (adapterItems[position] is EntityListItem.ContentItem<Entity>) {
            return (adapterItems[position] as EntityListItem.ContentItem<Entity>).item
        }
        return null
    }

    fun setEmptyPlaceHolderText(txt: String) {
        this.emptyText = txt
    }

    override fun getEmptyLayout(inf: LayoutInflater, parent: ViewGroup): View {
        val inflate = super.getEmptyLayout(inf, parent)
        // An empty string leaves the default layout's text untouched.
        if (emptyText.isNotEmpty()) {
            val view = inflate.findViewById<TextView>(R.id.tv_empty_txt)
            view?.text = emptyText
        }
        return inflate
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only the empty row gets a click handler, and only when hosted by DynamicThemesActivity,
        // so tapping it retries through reload.
        if (holder.itemViewType == TYPE_EMPTY && activity is DynamicThemesActivity) {
            (activity as DynamicThemesActivity).let { themesActivity ->
                holder.itemView.setOnClickListener {
                    themesActivity.reload()
                }
            }
        }
    }

    override fun getItemCount() = adapterItems.size


    fun reset() {
        newItems.clear()
        submitList(emptyList(), header)
    }

    abstract fun areContentItemsTheSame(old: Entity, newItem: Entity): Boolean

    override fun getItemViewType(position: Int): Int {
        if (adapterItems.isEmpty()) return TYPE_LOADING
        val item = adapterItems[position]
        return when (item) {
            is EntityListItem.HeaderItem -> TYPE_HEADER
            is EntityListItem.ContentItem<Entity> -> TYPE_ITEM
            is EntityListItem.EmptyItem -> TYPE_EMPTY
            else -> {
                // Loading placeholder
                TYPE_LOADING
            }
        }
    }

    fun submitList(itemList: List<Entity>, header: Entity?) {
        val newItems: MutableList<EntityListItem<Entity>> = mutableListOf()
        header?.let { newItems.add(EntityListItem.HeaderItem(it)) }

        when {
            // Example: header set with three entities gives four rows; no header and no entities
            // after setItems gives one empty row.
            itemList.isNotEmpty() -> newItems.addAll(itemList.map { EntityListItem.ContentItem(it) })
            loading -> newItems.add(EntityListItem.LoadingItem.create<Entity>())
            else -> newItems.add(EntityListItem.EmptyItem.create<Entity>())
        }
        DiffUtil.calculateDiff(EntDiffCallback<Entity>(adapterItems, newItems) { old, new -> areContentItemsTheSame(old, new) })
            .apply {
                // Assigned before dispatching so the adapter already reports the new size when
                // RecyclerView applies the updates.
                adapterItems = newItems
                dispatchUpdatesTo(this@BaseDetailsDyAdapter)
            }
    }

    override fun setItems(list: List<Entity>) {
        this@BaseDetailsDyAdapter.newItems.clear()
        this@BaseDetailsDyAdapter.newItems.addAll(list)
        loading = false
        submitList(this@BaseDetailsDyAdapter.newItems, this@BaseDetailsDyAdapter.header)
    }

    fun addItem(tblList: List<Entity>, loading: Boolean) {
        newItems.addAll(tblList)
        submitList(newItems, header)
    }

    fun updateHeader(tbl: Entity?) {
        header = tbl
        submitList(newItems, tbl)
    }
}

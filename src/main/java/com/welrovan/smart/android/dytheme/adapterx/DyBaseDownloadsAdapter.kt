/*
 * Base for download lists that wraps each entity in a list item and adds a loading or empty row in
 * the RecyclerView. The list starts as a single loading row; setItems stores the entities, ends
 * loading and calls submitList, which rebuilds the rows and applies a DiffUtil result whose
 * content comparison subclasses supply through areContentItemsTheSame. Row type, item lookup and
 * the empty-row text all read the current adapterItems and emptyText.
 */
package com.welrovan.smart.android.dytheme.adapterx

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.adapter.BaseDyAdapter
import com.welrovan.smart.android.dytheme.adapter.EntDiffCallback
import com.welrovan.smart.android.dytheme.adapter.EntityListItem

abstract class DyBaseDownloadsAdapter<Entity>(fragment: Fragment) : BaseDyAdapter<Entity>(fragment.requireActivity()) {
    private var adapterItems: MutableList<EntityListItem<Entity>> = mutableListOf()

    init {
        adapterItems.add(EntityListItem.LoadingItem.create())
    }

    /**
     * Last list given to setItems; subclasses read it through getNewItems to resubmit the same
     * entities.
     */
    private val newItems: MutableList<Entity> = mutableListOf()
    protected fun getNewItems(): List<Entity> {
        return newItems
    }

    private var isLoading = false
    private var emptyText = ""
    /**
     * Returns the entity for a content row and null for loading or empty rows.
     */
    fun getItemAt(position: Int): Entity? {
        return if (adapterItems[position] is EntityListItem.ContentItem<*>) (adapterItems[position] as EntityListItem.ContentItem<Entity>).item else null
    }

    override fun getItemCount(): Int {
        return adapterItems.size
    }

    // View types: 4 = content, 2 = empty, 1 = loading
    override fun getItemViewType(position: Int): Int {
        if (adapterItems.isEmpty()) return 2
        val item = adapterItems[position]
        return if (item is EntityListItem.ContentItem<*>) {
            4
        } else if (item is EntityListItem.EmptyItem) {
            2
        } else {
            1
        }
    }

    /**
     * One content row per entity, an empty row only when the list is empty and loading has ended,
     * and a trailing loading row while loading; three entities while loading give four rows.
     * adapterItems is swapped before dispatching so the counts match the updates.
     */
    fun submitList(itemList: List<Entity>) {
        val newItems: MutableList<EntityListItem<Entity>> = ArrayList()
        if (itemList.isNotEmpty()) {
            for (item in itemList) {
                newItems.add(EntityListItem.ContentItem(item))
            }
        } else if (!isLoading) {
            newItems.add(EntityListItem.EmptyItem.create())
        }
        if (isLoading) newItems.add(EntityListItem.LoadingItem.create())
        val result = DiffUtil.calculateDiff(EntDiffCallback(adapterItems, newItems) { old, new ->
            areContentItemsTheSame(
                old,
                new
            )
        })
        adapterItems = newItems
        result.dispatchUpdatesTo(this)
    }

    abstract fun areContentItemsTheSame(old: Entity, new: Entity): Boolean

    /**
     * Runs after the property initializers above, so the adapter starts in the loading state that
     * matches its initial loading row.
     */
    init {
        isLoading = true
        emptyText = ""
    }

    override fun setItems(list: List<Entity>) {
        newItems.clear()
        newItems.addAll(list)
        isLoading = false
        submitList(newItems)
    }

    fun setEmptyPlaceHolderText(txt: String) {
        emptyText = txt
    }

    /**
     * Keeps the base empty layout's text unless a non-empty placeholder was set.
     */
    override fun getEmptyLayout(inf: LayoutInflater, parent: ViewGroup): View {
        val view = super.getEmptyLayout(inf, parent)
        if (emptyText.isNotEmpty()) {
            val text = view.findViewById<TextView>(R.id.tv_empty_txt)
            text?.text = emptyText
        }
        return view
    }

    abstract fun setLayoutId(id: Int)
    abstract fun setIsDownloaded(isDownloaded: Boolean)
}

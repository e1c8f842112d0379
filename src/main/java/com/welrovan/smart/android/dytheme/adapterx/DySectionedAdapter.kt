/*
 * Flattens a list of sections into RecyclerView rows: each section gives one header row followed
 * by its items, and one extra trailing row shows either an error footer or a paging spinner. While
 * centerLoading is set, or when no sections are held, the list becomes a single full-screen
 * loading or empty row. setSections, appendItems and addSection change the section list.
 * setLoading and the placeholder setters change the flags that getItemViewType, getItemCount and
 * the position walkers read. Subclasses supply the item layout, holder and binding.
 */
package com.welrovan.smart.android.dytheme.adapterx

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.core.R as CoreR
import com.welrovan.smart.android.core.widget.LoadingView
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.model.DySectionItem

/**
 * spanCount is used only to work out the isLeft and isRight flags from an item's position inside
 * its own section.
 */
abstract class DySectionedAdapter<T>(
    private val context: Context,
    private val spanCount: Int,
    private val onReloadTap: () -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val TYPE_CENTER_EMPTY = 0
        const val TYPE_CENTER_LOADING = 1
        const val TYPE_SECTION_HEADER = 2
        const val TYPE_ITEM = 3
        /**
         * TYPE_ITEM also serves as the section index value that appendItems looks for.
         */
        const val TYPE_ENDLESS_SCROLL_ITEM = 4
        const val TYPE_FOOTER_ERROR = 5
    }

    // When true, getItemCount adds one trailing spinner row, unless error text is set, in which
    // case that row is the error footer.
    private var isLoading = false
    protected val sections = mutableListOf<DySectionItem<T>>()
    private var emptyText = ""
    private var errorText = ""
    // Starts true, so the first layout shows the single loading row until sections arrive or a
    // flag method clears it.
    private var centerLoading = true

    // Abstract methods to be implemented by subclasses
    abstract fun getItemLayoutId(): Int
    abstract fun onCreateItem(view: View): ItemViewHolder<T>
    abstract fun onBindItem(holder: ItemViewHolder<T>, item: T, isLeft: Boolean, isRight: Boolean)

    open class ItemViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView)

    open class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(title: Int) {
            itemView.findViewById<TextView>(R.id.section_title).setText(title)
        }
    }

    class EndlessScrollViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // Drops sections with no items, groups the rest by index in order of first appearance, and
    // joins their items under the first title. Example: index 3 [a,b], index 2 [], index 3 [c]
    // gives one section, index 3 [a,b,c].
    private fun removeDuplicatesAndMerge(sections: List<DySectionItem<T>>): List<DySectionItem<T>> {
        val distinctSections = sections.filter { it.items.isNotEmpty() }

        // Group by index
        val groupedSections = distinctSections.groupBy { it.index }

        // Merge items for each index while preserving order
        return groupedSections.map { (index, sectionList) ->
            val mergedItems = sectionList.flatMap { it.items }
            DySectionItem(
                title = sectionList.first().title,
                index = index,
                items = mergedItems
            )
        }
    }

    // Returns true when the adapter is left in the center-loading state. Example: an empty input
    // after sections were shown clears them, sets centerLoading and returns true. An empty input
    // when none were held returns the current centerLoading and sends no notification.
    fun setSections(sections: List<DySectionItem<T>>): Boolean {
        val oldSize = this.sections.size

        this.sections.clear()
        // Each section gets its own item list, so later appends do not write into the caller's
        // lists.
        val revSections = sections.map {
            it.copy(items = it.items.toList())
        }
        val mergedSections = removeDuplicatesAndMerge(revSections)
        var result = centerLoading
        if (mergedSections.isNotEmpty()) {
            result = false
            centerLoading = false
            this.sections.addAll(mergedSections)
            notifyDataSetChanged()
        } else if (oldSize > 0) {
            centerLoading = true
            result = true
            notifyDataSetChanged()
        }
        return result
    }

    open fun appendItems(items: List<T>) {
        if (items.isEmpty()) return

        // Find the last section with TYPE_ITEM
        val lastSectionIndex = sections.indexOfLast { it.index == TYPE_ITEM }

        if (lastSectionIndex >= 0) {
            val newSection = sections[lastSectionIndex].let { oldSection ->
                val appendedItems = oldSection.items.toMutableList().apply {
                    addAll(items)
                }
                oldSection.copy(items = appendedItems)
            }

            sections[lastSectionIndex] = newSection
            // The new items end that section: its rows run up to the header and items of every
            // section before it, plus its own.
            var end = 0
            // Example: sections of 2 and 3 items, 2 appended to the second (now 5): end =
            // (2+1)+(5+1) = 9, so rows 7 and 8 are reported as inserted.
            for (i in 0..lastSectionIndex) end += sections[i].items.size + 1
            notifyItemRangeInserted(end - items.size, items.size)
        } else {
            // With no such section a new one is created and center loading ends; a full refresh is
            // needed because the single placeholder row gives way to real rows.
            val newSection = DySectionItem(
                title = CoreR.string.dy_explore_all,
                index = TYPE_ITEM,
                items = items.toList()
            )
            sections.add(newSection)
            centerLoading = false
            notifyDataSetChanged()
        }
    }

    // Adds the section as given, with no merge by index and no empty check.
    fun addSection(section: DySectionItem<T>) {
        sections.add(section)
        notifyDataSetChanged()
    }

    fun isStillLoading(): Boolean {
        return centerLoading
    }

    // The checks run in order: center loading wins, then the empty state, then the trailing row
    // (error before spinner), then headers.
    override fun getItemViewType(position: Int): Int {
        if (centerLoading) {
            return TYPE_CENTER_LOADING
        }
        if (sections.isEmpty()) {
            Log.e("getItemViewType", " NOW the catch $emptyText")
        }
        return when {
            sections.isEmpty() -> TYPE_CENTER_EMPTY
            position == itemCount - 1 && errorText.isNotEmpty() -> TYPE_FOOTER_ERROR
            position == itemCount - 1 && isLoading -> TYPE_ENDLESS_SCROLL_ITEM
            isHeader(position) -> TYPE_SECTION_HEADER
            else -> TYPE_ITEM
        }
    }

    override fun getItemCount(): Int {
        // Loading and empty states both show exactly one placeholder row.
        if (sections.isEmpty() || centerLoading) return 1
        // Count all items: headers + normal items
        var count = 0
        for (section in sections) {
            count++ // Header
            count += section.items.size // Items
        }
        return if (isLoading || errorText.isNotEmpty()) count + 1 else count
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // The empty placeholder reuses EndlessScrollViewHolder, which binds nothing itself;
            // onBindViewHolder fills it by view type.
            TYPE_CENTER_EMPTY -> {
                val view = LayoutInflater.from(context).inflate(R.layout.adapter_item_dyempty, parent, false);
                EndlessScrollViewHolder(view)
            }

            TYPE_CENTER_LOADING -> {
                val view =
                    LayoutInflater.from(context).inflate(R.layout.adapter_item_dyloading_center, parent, false)
                view.findViewById<LoadingView>(R.id.loading_view).setColor(0xFF4360FF.toInt())
                return EndlessScrollViewHolder(view)
            }

            TYPE_SECTION_HEADER -> {
                val view =
                    LayoutInflater.from(context).inflate(R.layout.item_section_container, parent, false)
                SectionHeaderViewHolder(view)
            }

            TYPE_ENDLESS_SCROLL_ITEM -> {
                val view =
                    LayoutInflater.from(context).inflate(R.layout.adapter_item_dyloading, parent, false)
                view.findViewById<LoadingView>(R.id.loading_view).setColor(0xFF4360FF.toInt())
                EndlessScrollViewHolder(view)
            }

            TYPE_FOOTER_ERROR -> {
                val view =
                    LayoutInflater.from(context).inflate(R.layout.adapter_item_dyempty_footer, parent, false)
                EndlessScrollViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(context).inflate(getItemLayoutId(), parent, false)
                onCreateItem(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer and empty rows are told apart by itemViewType, since both use
        // EndlessScrollViewHolder and the holder type alone cannot separate them.
        if (holder.itemViewType == TYPE_FOOTER_ERROR) {
            holder.itemView.findViewById<TextView?>(R.id.tv_error_txt)?.text = errorText
            holder.itemView.setOnClickListener {
                onReloadTap()
            }
            return
        }
        if (holder.itemViewType == TYPE_CENTER_EMPTY) {
            holder.itemView.findViewById<TextView?>(R.id.tv_empty_txt)?.text = emptyText
            holder.itemView.setOnClickListener {
                onReloadTap()
            }
            return
        }

        // Covers the center loading row, which has no section data to bind.
        if (sections.isEmpty()) return

        when (holder) {
            is SectionHeaderViewHolder -> {
                // For a header the relative position is -1, so only the section index is used.
                val (sectionIndex, _) = findSectionAndRelativePosition(position)
                holder.bind(sections[sectionIndex].title)
            }
            is EndlessScrollViewHolder -> {
            }
            is ItemViewHolder<*> -> {
                val (sectionIndex, itemPosition) = findSectionAndRelativePosition(position)
                // Example with spanCount 2: positions 0 and 2 are left, 1 and 3 are right; with
                // spanCount 1 every item is both.
                val isLeft = (itemPosition % spanCount) == 0
                val isRight = (itemPosition % spanCount) == spanCount - 1
                val item = sections[sectionIndex].items.get(itemPosition)
                onBindItem(holder as ItemViewHolder<T>, item, isLeft, isRight)
            }
        }
    }

    // Walks the sections, taking one row for each header and then that section's items. Example:
    // sizes [2,3], position 4 gives (1, 0). A position past the last item throws; the trailing row
    // never reaches here because it binds through the EndlessScrollViewHolder branch.
    private fun findSectionAndRelativePosition(position: Int): Pair<Int, Int> {
        var currentPosition = position
        val sectionsSize = sections.size

        for (sectionIndex in 0..<sectionsSize) {
            val section = sections[sectionIndex]

            if (currentPosition == 0) {
                return sectionIndex to -1
            }
            currentPosition--

            if (currentPosition < section.items.size) {
                return sectionIndex to currentPosition
            }

            currentPosition -= section.items.size
        }

        throw IndexOutOfBoundsException("Invalid adapter position: $position")
    }

    // Same walk as findSectionAndRelativePosition, but returns false instead of throwing for
    // positions past the sections.
    private fun isHeader(position: Int): Boolean {
        var currentPosition = position

        for (section in sections) {
            if (currentPosition == 0) {
                return true
            }
            currentPosition--

            if (currentPosition < section.items.size) {
                return false
            }
            currentPosition -= section.items.size
        }

        return false
    }

    fun setLoading(isLoading: Boolean) {
        try {
            // While error text is set, the call returns before storing the flag, so isLoading
            // keeps its old value.
            if (errorText.isNotEmpty()) return
            val previousItemCount = itemCount
            this.isLoading = isLoading

            // The spinner row is the last one: it is inserted at the old count, or removed from the
            // new one; with no change of row count nothing is reported.
            val count = itemCount
            // Example: 6 rows, loading turned on gives 7, so the row at 6 is reported as inserted.
            // During center loading both counts are 1 and nothing is reported.
            if (count > previousItemCount) notifyItemInserted(previousItemCount)
            else if (count < previousItemCount) notifyItemRemoved(count)
        } catch (e: Exception) {
            // Any exception from the granular notifications falls back to a full refresh.
            notifyDataSetChanged()
        }
    }

    open fun update() {
        notifyDataSetChanged()
    }

    fun setEmptyPlaceHolderText(emptyText: String) {
        this.emptyText = emptyText
    }

    fun setErrorPlaceHolderText(errorText: String) {
        this.errorText = errorText
        // Non-empty text ends center loading so the footer can show, but only when sections exist;
        // otherwise the empty row shows. Empty text removes the footer.
        if (errorText.isNotEmpty()) {
            centerLoading = false;
        }
        notifyDataSetChanged()
    }

    // With no sections held, this leaves the single empty placeholder row.
    fun setLoadingCallbackDone() {
        centerLoading = false;
        notifyDataSetChanged()
    }

    fun updateLoading(loading: Boolean) {
        // Refreshes when centerLoading disagrees with the empty state or loading is requested.
        // Example: sections held, centerLoading true, loading false sets it false; no sections,
        // centerLoading true, loading false changes nothing.
        if (centerLoading != sections.isEmpty() || loading) {
            centerLoading = sections.isEmpty() || loading
            notifyDataSetChanged()
        }
    }

    abstract fun updateItemUUID(uuid: String, downloaded: T)
}

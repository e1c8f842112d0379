package com.welrovan.smart.android.dytheme.adapterx

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

/**
 * Shows at most ten items, each inflated from the single layoutResId.
 */
class DyEntityAdapter<T>(
    private val items: List<T>,
    private val itemViewBinder: (T) -> ViewHolder,
    private val layoutResId: Int
) : RecyclerView.Adapter<ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
        return object : ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // The binder's returned holder is ignored and the created holder's view is never handed to
        // it, so whatever it draws does not reach this row.
        itemViewBinder(item)
    }

    override fun getItemCount(): Int {
        // Caps the list at ten rows; a shorter list shows all of its items.
        return Math.min(items.size, 10)
    }
}

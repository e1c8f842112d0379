/*
 * Generic list adapter that inflates one layout per row, leaves all binding to the caller's lambda
 * and shows at most ten items.
 */
package com.welrovan.smart.android.dytheme.adapterx

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

class DyEntityAdapter<T>(
    private val items: List<T>,
    private val itemViewBinder: (ViewHolder, T) -> Unit,
    private val layoutResId: Int
) : RecyclerView.Adapter<ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
        // ViewHolder is abstract, so an empty anonymous subclass is enough when the binder finds
        // its views itself.
        return object : ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // The binder fills the row's own holder with the item.
        itemViewBinder(holder, item)
    }

    override fun getItemCount(): Int {
        // Caps the list at ten rows: 25 items show 10 and 4 show 4, so every bound position stays
        // within items.
        return Math.min(items.size, 10)
    }
}

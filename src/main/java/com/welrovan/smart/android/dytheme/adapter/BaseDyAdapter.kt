/*
 * Base RecyclerView adapter that builds view holders for the shared row kinds and leaves real item
 * rows to subclasses. onCreateViewHolder maps the TYPE_ constants to layouts: two loading
 * spinners, an empty placeholder that subclasses can swap through getEmptyLayout, and a header.
 * Any other view type goes to onCreateItemViewHolder, and subclasses supply data through setItems.
 */
package com.welrovan.smart.android.dytheme.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.core.widget.LoadingView
import com.welrovan.smart.android.dytheme.R

abstract class BaseDyAdapter<T>(protected val activity: Activity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Values 0 to 3 are built here; any other view type, such as TYPE_ITEM, goes to
     * onCreateItemViewHolder.
     */
    companion object {
        const val TYPE_CENTER_LOADING = 0
        const val TYPE_LOADING = 1
        const val TYPE_EMPTY = 2
        const val TYPE_HEADER = 3
        const val TYPE_ITEM = 4

        class OtherViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Looked up once when the holder is made, so setTitle only sets text on a reused view.
             */
            private val headerTxtView = itemView.findViewById<TextView>(R.id.header_title)
            fun setTitle(title: String) {
                headerTxtView.text = title
            }
        }
    }

    protected val inflater: LayoutInflater = LayoutInflater.from(activity)

    abstract fun setItems(list: List<T>)

    protected abstract fun onCreateItemViewHolder(viewGroup: ViewGroup, viewType: Int) : RecyclerView.ViewHolder

    protected open fun getEmptyLayout(inf: LayoutInflater,parent: ViewGroup): View {
        return inf.inflate(R.layout.adapter_item_dyempty, parent, false)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_CENTER_LOADING -> {
                val view = inflater.inflate(R.layout.adapter_item_dyloading_center, viewGroup, false)
                val progressView = view.findViewById<LoadingView>(R.id.loading_view)
                // The hex literal is a Long in Kotlin because it exceeds Int range; toInt keeps
                // the same 32 ARGB bits.
                progressView.setColor(0xff4360ff.toInt())
                Companion.OtherViewHolder(view)
            }

            TYPE_LOADING -> {
                val view = inflater.inflate(R.layout.adapter_item_dyloading, viewGroup, false)
                val progressView = view.findViewById<LoadingView>(R.id.loading_view)
                progressView.setColor(0xff4360ff.toInt())
                Companion.OtherViewHolder(view)
            }

            TYPE_EMPTY -> {
                // Uses the overridable hook instead of inflating directly so subclasses can change
                // the placeholder text or layout.
                val view = getEmptyLayout(inflater,viewGroup)
                Companion.OtherViewHolder(view)
            }
            TYPE_HEADER -> {
                val view = inflater.inflate(R.layout.adapter_item_dyheader, viewGroup, false)
                Companion.HeaderViewHolder(view)
            }
            else -> {
                onCreateItemViewHolder(viewGroup, viewType)
            }

        }
    }

}

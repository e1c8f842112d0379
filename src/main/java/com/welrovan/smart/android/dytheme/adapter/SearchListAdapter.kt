/*
 * Backs a dropdown of search suggestions with fuzzy matching and bold highlighting of the matched
 * characters. resetValues stores the full item set; the Filter from getFilter scores a copy of it
 * through search and publishes the sorted matches into the adapter's visible list.
 * performFiltering also rebuilds the shared fuzzyScore field from the query, and getView reads it
 * through displayHighlighted, so highlighting follows the latest filter run. An empty query clears
 * both the results and the highlighter.
 */
package com.welrovan.smart.android.dytheme.adapter

import android.app.Activity
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import com.welrovan.smart.android.core.utils.FuzzyScore
import com.welrovan.smart.android.core.utils.StringNormalizer
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.model.SearchModel
import java.util.Comparator

internal open class SearchListAdapter(context: Activity) : ArrayAdapter<SearchModel>(
    context,
    android.R.layout.simple_dropdown_item_1line,
    ArrayList()
) {

    /**
     * Matcher for the latest query, written by the filter and read while rows are drawn; null
     * means rows are shown without highlighting.
     */
    private var fuzzyScore: FuzzyScore? = null
    private var filter: Filter? = null
    /**
     * Full unfiltered item set; the adapter's own list holds only the current matches.
     */
    private val mOriginalValues: MutableList<SearchModel> = ArrayList()
    fun resetValues(items: List<SearchModel>) {
        mOriginalValues.clear()
        mOriginalValues.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Sets the row text with each matched range in bold and returns whether a match was
     * highlighted. Matched sequences are index pairs in the normalized code points, so mapPosition
     * turns each end back into a position in the original text before the span is set.
     */
    private fun displayHighlighted(
        normalized: StringNormalizer.Result,
        text: String,
        view: TextView
    ): Boolean {
        val score = fuzzyScore
        if (score == null) {
            view.text = text
            return false
        }
        val result = score.match(normalized.codePoints)
        if (!result.match) {
            view.text = text
            return false
        }
        val spannable: Spannable = SpannableString(text)
        for (pair in result.matchedSequences) {
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                normalized.mapPosition(pair.first!!),
                normalized.mapPosition(pair.second!!),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        view.text = spannable
        return true
    }


    /**
     * Reuses the stock single-line row, then adds highlighting and a right-side icon: the tag icon
     * for tag items, the launch icon otherwise.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        if (view is TextView) {
            val item = getItem(position) ?: return view
            val result = item.queryNormalized()
            displayHighlighted(result, item.name, view)
            view.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, if (item.isTag) R.drawable.ic_tag else R.drawable.ic_launch, 0
            )
        }
        return view
    }

    override fun getFilter(): Filter {
        if (filter == null) filter = ArrayFilter()
        return filter!!
    }

    /**
     * Keeps items whose fuzzy match succeeds with a positive score, stores that score as the
     * item's relevance and returns them highest first. A query that normalizes to no code points
     * yields an empty list.
     */
    private fun search(
        query: String,
        searchItems: List<SearchModel>
    ): List<SearchModel> {
        val filteredList: MutableList<SearchModel> = ArrayList()
        val res = StringNormalizer.normalizeWithResult(query, false)
        val codePoints = res.codePoints
        if (codePoints.isEmpty()) return filteredList
        val fuzzyScore = FuzzyScore(res.codePoints)
        for (appInfo in searchItems) {
            val result = fuzzyScore.match(appInfo.queryNormalized().codePoints)
            if (result.match && result.score > 0) {
                appInfo.relevance = result.score
                filteredList.add(appInfo)
            }
        }
        // On newer API levels the list is sorted by negated relevance, so a relevance of 9 comes
        // before 4; if that sort throws, the comparator below is used instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                filteredList.sortWith(Comparator.comparingInt { (_, _, _, _, relevance): SearchModel ->
                    -relevance
                })
                return filteredList
            } catch (e: Exception) {
            }
        }
        // Fallback ordering: highest relevance first
        filteredList.sortWith(Comparator { o1: SearchModel, o2: SearchModel ->
            val result = o2.relevance.compareTo(o1.relevance)
            if (result != 0) return@Comparator result
            // Equal relevances are ordered by hash code.
            o1.hashCode().compareTo(o2.hashCode())
        })

        return filteredList
    }

    private inner class ArrayFilter : Filter() {
        private val mLock = Any()

        /**
         * An empty prefix returns no results and drops the highlighter; otherwise the search runs
         * on a copy of the source list and a new highlighter is built from the normalized prefix.
         */
        override fun performFiltering(prefix: CharSequence?): FilterResults {
            val results = FilterResults()
            if (prefix != null && prefix.isEmpty()) {
                fuzzyScore = null
                results.values = synchronized(mLock) { ArrayList<Any>() }
                results.count = 0
            } else {
                val prefixString = prefix.toString()
                val values: List<SearchModel> = synchronized(mLock) { ArrayList(mOriginalValues) }
                val newValues: List<SearchModel> = synchronized(mLock) { search(prefixString, values) }
                results.values = newValues
                results.count = newValues.size
                val result = StringNormalizer.normalizeWithResult(prefixString, false)
                fuzzyScore = if (result.codePoints.isEmpty())
                    null else FuzzyScore(result.codePoints, true)
            }
            return results
        }

        /**
         * Notifications are suspended so clear and addAll do not each notify; one changed notice
         * follows for matches, an invalidated notice for none, then automatic notification is
         * restored.
         */
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            if (results == null || results.values == null) return
            @Suppress("UNCHECKED_CAST")
            val items = results.values as List<SearchModel>
            //clear Only After perform filter
            this@SearchListAdapter.setNotifyOnChange(false)
            this@SearchListAdapter.clear()
            this@SearchListAdapter.addAll(items)
            if (results.count > 0) {
                this@SearchListAdapter.notifyDataSetChanged()
            } else {
                this@SearchListAdapter.notifyDataSetInvalidated()
            }
            this@SearchListAdapter.setNotifyOnChange(true)
        }
    }
}

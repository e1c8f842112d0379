/*
 * Once categories are known, it shows or hides the horizontal category strip. A non-empty list
 * gets a CategoryAdapter and a visible title. An empty list hides both and shrinks the header
 * limits the fragment uses for padding and translation.
 */
package com.welrovan.smart.android.dytheme.fragment

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity

import kotlinx.coroutines.CoroutineScope

internal class BaseSectionListFragmentUpdateCategoriesClosure<T>(
    private val categories: List<DyCategoryEntity>,
    private val view: View,
    private val fragment: BaseSectionListFragment<T>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (categories.isNotEmpty()) {
            val hrList = view.findViewById<RecyclerView>(R.id.hr_list)
            view.findViewById<View>(R.id.cat_title).visibility = View.VISIBLE
            hrList.visibility = View.VISIBLE
            hrList.adapter =
                fragment.CategoryAdapter(categories)
        } else {
            view.findViewById<View>(R.id.hr_list).visibility = View.GONE
            view.findViewById<View>(R.id.cat_title).visibility = View.GONE
            // With no strip, the limits become 95dp of translation and 170dp of top padding, and
            // the padding is applied to the list at once.
            fragment.maxTranslate = 95f * fragment.oneDp
            fragment.maxPadding = (170 * fragment.oneDp).toInt()
            fragment.mRecyclerView.setPadding(0, fragment.maxPadding, 0, 0)
        }
    }
}

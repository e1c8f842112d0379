/*
 * Callback that replaces the entry under itemKey in the activity's DyThemeAdapter when it receives
 * a DyThemeEntity.
 */
package com.welrovan.smart.android.dytheme

import com.welrovan.smart.android.dytheme.adapter.DyThemeAdapter
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity

internal class DySearchThemeActivityThemeUpdateClosure(
    private val activity: DySearchThemeActivity,
    private val itemKey: String
) :
    Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        // Null and non-theme values are ignored.
        if (p1 is DyThemeEntity) {
            (activity.recyclerAdapter as DyThemeAdapter).updateItem(itemKey, p1)
        }
    }

}

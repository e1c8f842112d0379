/*
 * Suspend callback object that acts on a theme item only when done is true. A campaign equal to
 * "apply" applies the item through ThemeUtils by its package name. Any other value, null included,
 * opens the theme detail screen with content and source.
 */
package com.welrovan.smart.android.dytheme

import androidx.fragment.app.FragmentActivity

import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity

import kotlinx.coroutines.CoroutineScope

/** Callback được gọi khi InstallReferrer done. */
internal class DynamicThemesActivityCompanionHandleReferrerThemeClosure(
    private val done: Boolean,
    private val campaign: String?,
    private val activity: FragmentActivity,
    private val item: DyThemeEntity,
    private val content: String,
    private val source: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (done) {
            if ("apply" == campaign) {
                ThemeUtils.applyDIYTheme(activity, item.packageName)
            } else {
                DyThemeDetailActivity.start(activity, content, source)
            }
        }
    }
}

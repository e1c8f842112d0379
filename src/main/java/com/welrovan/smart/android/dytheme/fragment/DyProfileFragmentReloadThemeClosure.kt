/*
 * Pushes three theme lists, downloaded, liked and wishlisted, into the fragment's three theme
 * adapters and then shows or hides each list's section. Each adapter first reloads its applied
 * theme and then takes its new items, in that order. For each list, an empty list hides its
 * recycler, header and view-all text. A non-empty list shows its recycler and header, and shows
 * the view-all text only when it has more than two items.
 */
package com.welrovan.smart.android.dytheme.fragment

import android.view.View
import androidx.core.view.isVisible
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import kotlinx.coroutines.CoroutineScope

/**
 * The three lists are fixed at construction, so every call of invoke applies the same snapshot
 * again.
 */
internal class DyProfileFragmentReloadThemeClosure(
    private val fragment: DyProfileFragment,
    private val downloads: List<DyThemeEntity>,
    private val liked: List<DyThemeEntity>,
    private val wishListed: List<DyThemeEntity>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Update the applied theme before setting new items
        fragment.recyclerAdapterTheme.reloadAppliedTheme()
        fragment.recyclerAdapterLikedTheme.reloadAppliedTheme()
        fragment.recyclerAdapterWishlistTheme.reloadAppliedTheme()

        // Set Items
        fragment.recyclerAdapterTheme.setItems(downloads)
        fragment.recyclerAdapterLikedTheme.setItems(liked)
        fragment.recyclerAdapterWishlistTheme.setItems(wishListed)

        //////// VISIBILITY

        var visibility = View.VISIBLE

        // Download
        if (downloads.isEmpty()) {
            visibility = View.GONE
            fragment.txtViewAllThemeDownload?.isVisible = false
        } else {
            // With two or fewer items the text is INVISIBLE, so it keeps its layout space: 2 items
            // gives INVISIBLE and 3 gives VISIBLE.
            fragment.txtViewAllThemeDownload?.visibility = if (downloads.size > 2) View.VISIBLE else View.INVISIBLE
        }
        // These views are nullable, and the safe call skips any that is null.
        fragment.recyclerThemeDownload?.isVisible = visibility == View.VISIBLE
        fragment.linHeaderThemeDownload?.isVisible = visibility == View.VISIBLE

        // Liked
        visibility = View.VISIBLE
        if (liked.isEmpty()) {
            visibility = View.GONE
            fragment.txtViewAllThemeLiked?.isVisible = false
        } else {
            fragment.txtViewAllThemeLiked?.visibility = if (liked.size > 2) View.VISIBLE else View.INVISIBLE
        }
        fragment.recyclerThemeLiked?.isVisible = visibility == View.VISIBLE
        fragment.linHeaderThemeLiked?.isVisible = visibility == View.VISIBLE

        // Wishlisted
        visibility = View.VISIBLE
        if (wishListed.isEmpty()) {
            visibility = View.GONE
            fragment.txtViewAllThemeWishlist?.isVisible = false
        } else {
            fragment.txtViewAllThemeWishlist?.visibility = if (wishListed.size > 2) View.VISIBLE else View.INVISIBLE
        }
        fragment.recyclerThemeWishlist?.isVisible = visibility == View.VISIBLE
        fragment.linHeaderThemeWishlist?.isVisible = visibility == View.VISIBLE
    }
}

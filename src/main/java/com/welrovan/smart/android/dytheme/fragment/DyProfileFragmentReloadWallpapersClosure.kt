/*
 * Pushes three wallpaper lists, downloaded, liked and wishlisted, into the fragment's three
 * wallpaper adapters after each adapter has updated its wallpaper id, then sets view visibility.
 * The whole wallpapers container and its header show when at least one list has items and hide
 * only when all three are empty. Each list then follows its own rule: an empty list hides its
 * recycler, header and view-all text, while a non-empty list shows its recycler and header and
 * shows the view-all text only above one item.
 */
package com.welrovan.smart.android.dytheme.fragment

import android.view.View
import androidx.core.view.isVisible
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import kotlinx.coroutines.CoroutineScope

/**
 * Works like the theme closure, but with a lower view-all threshold and an extra toggle for the
 * whole section.
 */
internal class DyProfileFragmentReloadWallpapersClosure(
    private val fragment: DyProfileFragment,
    private val downloads: List<DyWallpaperEntity>,
    private val liked: List<DyWallpaperEntity>,
    private val wishListed: List<DyWallpaperEntity>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Update the current wallpaper id before setting new items
        fragment.recyclerAdapterWall.updateWallId()
        fragment.recyclerAdapterLikedWall.updateWallId()
        fragment.recyclerAdapterWishlistWall.updateWallId()

        // Set Items
        fragment.recyclerAdapterWall.setItems(downloads)
        fragment.recyclerAdapterLikedWall.setItems(liked)
        fragment.recyclerAdapterWishlistWall.setItems(wishListed)

        //////// VISIBILITY

        // Whole wallpapers section
        if (downloads.isEmpty() && liked.isEmpty() && wishListed.isEmpty()) {
            fragment.linWallpapers?.isVisible = false
            fragment.headerWallpapers?.isVisible = false
        } else {
            // Both branches set the flags, so a section hidden by an earlier call comes back once
            // any list has items.
            fragment.linWallpapers?.isVisible = true
            fragment.headerWallpapers?.isVisible = true
        }

        var visibility = View.VISIBLE

        // Download
        if (downloads.isEmpty()) {
            visibility = View.GONE
            fragment.txtViewAllWallDownload?.isVisible = false
        } else {
            // One item gives INVISIBLE, which keeps the space, and two or more give VISIBLE.
            fragment.txtViewAllWallDownload?.visibility = if (downloads.size > 1) View.VISIBLE else View.INVISIBLE
        }
        fragment.recyclerWallDownload?.isVisible = visibility == View.VISIBLE
        fragment.linHeaderWallDownload?.isVisible = visibility == View.VISIBLE

        // Liked
        visibility = View.VISIBLE
        // visibility was reset just above, so the downloads result does not carry over into the
        // liked section.
        if (liked.isEmpty()) {
            visibility = View.GONE
            fragment.txtViewAllWallLiked?.isVisible = false
        } else {
            fragment.txtViewAllWallLiked?.visibility = if (liked.size > 1) View.VISIBLE else View.INVISIBLE
        }
        fragment.recyclerWallLiked?.isVisible = visibility == View.VISIBLE
        fragment.linHeaderWallLiked?.isVisible = visibility == View.VISIBLE

        // Wishlisted
        visibility = View.VISIBLE
        if (wishListed.isEmpty()) {
            visibility = View.GONE
            fragment.txtViewAllWallWishlist?.isVisible = false
        } else {
            fragment.txtViewAllWallWishlist?.visibility = if (wishListed.size > 1) View.VISIBLE else View.INVISIBLE
        }
        fragment.recyclerWallWishlist?.isVisible = visibility == View.VISIBLE
        fragment.linHeaderWallWishlist?.isVisible = visibility == View.VISIBLE
    }
}

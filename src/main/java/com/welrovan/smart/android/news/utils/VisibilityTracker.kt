/*
 * Reports adapter positions of RecyclerView children as they attach (true) or detach (false) from
 * the window, between start() and stop(); both calls are guarded by a flag so repeating them adds
 * or removes the listener once.
 */
package com.welrovan.smart.android.news.utils

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class VisibilityTracker(
    private val recyclerView: RecyclerView,
    private val onVisibilityChanged: (position: Int, isVisible: Boolean) -> Unit
) {
    private var listening = false
    /**
     * Remembers each child's position at attach time, since a detaching view may no longer have an
     * adapter position.
     */
    private val attachedPositions = HashMap<View, Int>()
    private val attachListener = object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            val pos = recyclerView.getChildAdapterPosition(view)
            // Children attached with no adapter position are neither stored nor reported.
            if (pos != RecyclerView.NO_POSITION) {
                // Attached/visible
                attachedPositions[view] = pos
                onVisibilityChanged(pos, true)
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) {
            val stored = attachedPositions.remove(view)
            val pos = recyclerView.getChildAdapterPosition(view).let {
                // Falls back to the stored position only when the live lookup fails.
                if (it == RecyclerView.NO_POSITION) stored ?: it else it
            }
            if (pos != RecyclerView.NO_POSITION) {
                // Detached/not visible
                onVisibilityChanged(pos, false)
            }
        }
    }

    fun start() {
        if (!listening) {
            listening = true
            recyclerView.addOnChildAttachStateChangeListener(attachListener)
        }
    }

    fun stop() {
        if (listening) {
            listening = false
            recyclerView.removeOnChildAttachStateChangeListener(attachListener)
        }
    }
}

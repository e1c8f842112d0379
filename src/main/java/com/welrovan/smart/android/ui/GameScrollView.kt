/*
 * A NestedScrollView whose touch handling can be switched off at runtime. While disabled, both
 * touch paths return false without calling the parent class, so the view neither scrolls nor
 * claims gestures.
 */
package com.welrovan.smart.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.core.widget.NestedScrollView

class GameScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    NestedScrollView(context, attrs) {

    private var enableScrolling = true

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (scrollingEnabled()) {
            super.onInterceptTouchEvent(ev)
        } else {
            // Returning false lets the touch go on to the child under the finger instead of this
            // view taking it as a scroll.
            false
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (scrollingEnabled()) {
            super.onTouchEvent(ev)
        } else {
            false
        }
    }

    private fun scrollingEnabled(): Boolean {
        return enableScrolling
    }

    /**
     * Takes effect from the next touch event the view receives.
     */
    fun setScrolling(enableScrolling: Boolean) {
        this.enableScrolling = enableScrolling
    }
}

/*
 * A ViewPager that ignores all touch input, so pages change only from code.
 */
package com.welrovan.smart.android.dytheme.widgets

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class NonSwipeableViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    init {
        Log.e("NonSwipeableViewPager", "Inflated successfully")
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return false
    }
    /**
     * Returning false here and in onTouchEvent means the pager neither takes touches from its
     * children nor handles its own.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return false
    }
}

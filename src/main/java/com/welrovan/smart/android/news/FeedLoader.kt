/*
 * A LoadingView subclass whose only change is setting its color once, in init, from a fixed hex
 * string.
 */
package com.welrovan.smart.android.news

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

import com.welrovan.smart.android.core.widget.LoadingView

class FeedLoader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LoadingView(context, attrs) {
    init {
        setColor(Color.parseColor("#4286F4"))
    }
}

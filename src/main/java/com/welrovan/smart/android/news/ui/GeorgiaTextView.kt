/*
 * A TextView whose constructor falls back to the font/helveticanue.ttf asset whenever
 * getTypeface() returns null, then sets its current typeface again.
 */
package com.welrovan.smart.android.news.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView

class GeorgiaTextView  @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {

    companion object {
        const val TAG = "GeorgiaTextView"

        var typeface: Typeface? = null
    }

    init {
        if (getTypeface() == null) {
            // The font is read from assets again on every construction.
            setTypeface(Typeface.createFromAsset(context.assets, "font/helveticanue.ttf"))
        }
        getTypeface()?.let {
            setTypeface(it)
        }
    }
}

package com.welrovan.smart.android.dytheme.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.TextView

/** An app cell of the theme preview (HomeScreen): its icon drawn above its label. */
class BubbleTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    fun setIcon(icon: Bitmap) {
        // Intrinsic bounds size the icon from the bitmap scaled to the screen density; the left,
        // right and bottom drawables are cleared.
        setCompoundDrawablesWithIntrinsicBounds(null, BitmapDrawable(resources, icon), null, null)
    }
}

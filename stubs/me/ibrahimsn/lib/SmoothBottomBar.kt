// Stand-in for SmoothBottomBar (JitPack com.github.ibrahimsn98:SmoothBottomBar, not served by Maven
// Central): a bottom bar of equal cells whose labels come from android:entries; a tap selects a
// cell, highlights it and tells the listener.
package me.ibrahimsn.lib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class SmoothBottomBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val items: Array<CharSequence>
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pill = RectF()
    private val density = resources.displayMetrics.density

    var onItemSelectedListener: OnItemSelectedListener? = null

    /**
     * Setting the index redraws the bar at once, whereas SmoothBottomBar animates the indicator to
     * the new item.
     */
    var itemActiveIndex: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    init {
        // SmoothBottomBar builds its items, with icons, from the menu resource in app:menu; this
        // stub reads only text labels from android:entries.
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.entries))
        items = a.getTextArray(0) ?: emptyArray()
        a.recycle()
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 14 * resources.displayMetrics.scaledDensity
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize((56 * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && items.isNotEmpty()) {
            val pos = (event.x / (width / items.size)).toInt().coerceIn(0, items.size - 1)
            if (onItemSelectedListener?.onItemSelect(pos) != false) itemActiveIndex = pos
            performClick()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    override fun onDraw(canvas: Canvas) {
        if (items.isEmpty()) return
        val cell = width.toFloat() / items.size
        val textY = height / 2f - (paint.descent() + paint.ascent()) / 2f
        items.forEachIndexed { i, label ->
            if (i == itemActiveIndex) {
                paint.color = 0x334360FF
                pill.set(i * cell + 8 * density, 8 * density, (i + 1) * cell - 8 * density, height - 8 * density)
                canvas.drawRoundRect(pill, height / 2f, height / 2f, paint)
            }
            paint.color = if (i == itemActiveIndex) 0xFF4360FF.toInt() else 0xFF8A8A8A.toInt()
            canvas.drawText(label.toString(), i * cell + cell / 2f, textY, paint)
        }
    }
}

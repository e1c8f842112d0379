/*
 * Builds a horizontally scrolling row of rounded language labels from a key-to-label map and
 * tracks which key is selected. A click on a label recolors the row, stores the choice with
 * setNewsLanguage and passes the key to the listener. The selected key and the shown/hidden flag
 * live in the companion object, so every instance shares them.
 */
package com.welrovan.smart.android.news

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.children

import com.welrovan.smart.android.news.utils.setNewsLanguage

import kotlin.jvm.JvmStatic

class LanguagesLayout @JvmOverloads constructor(context: Context,
                                                attrs: AttributeSet? = null,
                                                defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {
    private val mFlowLayout: LinearLayout
    private val mScrollView: HorizontalScrollView
    /**
     * Stays a no-op until create sets it, so before create a click only recolors the row and
     * stores the language.
     */
    private var callback: (String) -> Unit = {}

    companion object {
        @JvmStatic
        private var showing = true
        @JvmStatic
        val bgColor = Color.parseColor("#303F9F")
        @JvmStatic
        private var selectedLanguage = ""
        @JvmStatic
        fun dip2px(context: Context, dpValue: Float): Int {
            val scale = context.resources.displayMetrics.density
            // Adding 0.5 before truncating rounds to the nearest pixel, so 30dp at density 2.75
            // gives 82.5 + 0.5, which is 83px.
            return (dpValue * scale + 0.5f).toInt()
        }

        @JvmStatic
        fun generateBackgroundWithShadow(c: Context,
                                         backgroundColor: Int,
                                         cornerRadius: Int): Drawable {
            val cornerRadius2 = dip2px(c, cornerRadius.toFloat()).toFloat()
            // Eight values, an x and a y radius for each of the four corners, all set to the same
            // converted pixel radius.
            val cornerRadiusArray = floatArrayOf(
                    cornerRadius2, cornerRadius2, cornerRadius2, cornerRadius2,
                    cornerRadius2, cornerRadius2, cornerRadius2, cornerRadius2)

            val shadowLayer = Paint()
            shadowLayer.style = Paint.Style.FILL
            shadowLayer.setShadowLayer(cornerRadius2, 0f, 0f, 0)
            val shape = ShapeDrawable()
            shape.paint.color = backgroundColor
            shape.shape = RoundRectShape(cornerRadiusArray, null, null)
            return LayerDrawable(arrayOf<Drawable>(shape))
        }
    }

    fun create(lang: String,
               map: Map<String, String> = mapOf(),
               listener: (String) -> Unit): Boolean {
        // An empty map hides the row and returns false, whatever the shared showing flag holds.
        if (map.isEmpty()) {
            visibility = View.GONE
            return false
        } else {
            selectedLanguage = lang

            // A key that is not in the map falls back to the map's first key, so "xx" with keys
            // [en, de] selects en.
            if (!map.keys.contains(selectedLanguage))
                selectedLanguage = map.keys.first()
            callback = listener
            setupUiTrends(map)
            // Visibility follows the shared flag, so a row hidden earlier by toggle stays hidden
            // here.
            visibility = if (showing) View.VISIBLE else View.GONE
        }
        return showing
    }

    /**
     * Reapplies the colors for the shared selection, which a click on another instance may have
     * changed.
     */
    fun reset() = updateColors(selectedLanguage)

    fun toggle(): Boolean {
        showing = !showing
        visibility = if (showing) View.VISIBLE else View.GONE
        return showing
    }

    private val mTrendsClick = OnClickListener { view: View ->
        if (view.tag == null) return@OnClickListener
        val tagKey = view.tag as String
        // A click on the label that is already selected does nothing, so the listener runs only
        // when the selection changes.
        if (selectedLanguage != tagKey) {
            selectedLanguage = tagKey
            updateColors(selectedLanguage)
            context.setNewsLanguage(tagKey)
            callback(tagKey)
        }
    }

    private fun setupUiTrends(languagesMap: Map<String, String>) {
        mFlowLayout.removeAllViews()
        for ((key, value) in languagesMap) {
            val isSelected = key == selectedLanguage
            addTagTrend(key, value, isSelected)
        }
        mFlowLayout.requestLayout()
    }

    private fun addTagTrend(itemKey: String, itemText: String, isSelected: Boolean) {
        val height = dip2px(context, 30f)
        val lp = MarginLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height)
        val margin = dip2px(context, 5f)
        val padding = dip2px(context, 8f)
        lp.setMargins(margin, 0, margin, 0)
        val textView = TextView(context)
        textView.setPadding(padding, 0, padding, 0)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        textView.text = itemText
        textView.gravity = Gravity.CENTER_VERTICAL
        textView.setLines(1)
        // The tag holds the map key, which the click listener and updateColors match against. The
        // visible text is the map value.
        textView.tag = itemKey
        textView.setTextColor(if (isSelected) Color.WHITE else Color.BLACK)
        textView.background = generateBackgroundWithShadow(context,
                if (isSelected) bgColor else Color.LTGRAY, 8)
        mFlowLayout.addView(textView, lp)

        textView.setOnClickListener(mTrendsClick)
    }

    private fun updateColors(lang: String) {
        var left = 0
        for (itemView in mFlowLayout.children) {
            if (itemView is TextView) {
                val selected = itemView.tag?.toString() == lang

                // left stays 0 when no label matches or the match sits at the start of the row,
                // and that skips the scroll below.
                if (selected) left = itemView.left

                itemView.setTextColor(if (selected) Color.WHITE else Color.BLACK)
                itemView.background = generateBackgroundWithShadow(context,
                        if (selected) bgColor else Color.LTGRAY, 8)
            }
        }
        mFlowLayout.requestLayout()
        // scroll the selected language into view once layout has run
        if (left > 0)
            mScrollView.post { mScrollView.smoothScrollTo(left, 0) }
    }

    /**
     * Kotlin runs this block during construction, after the property initializers above it, so
     * both views are found before any method can use them.
     */
    init {
        inflate(context, R.layout.include_layout_languages, this)
        mFlowLayout = findViewById(R.id.lin_layout_lang)
        mScrollView = findViewById(R.id.scroll_language)
    }
}

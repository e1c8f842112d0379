/*
 * Draws card-style backgrounds behind the list rows, inset 3dp on each side. Position 0 gets a
 * fully rounded white card with a grey border. Position 1 starts 8dp lower with only its top
 * corners rounded. Later rows are plain rectangles. Every row after the first gets a 4dp divider
 * strip at its bottom. The two Path fields are reused for each child, so they are reset per row.
 */
package com.welrovan.smart.android.news.adapter

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.recyclerview.widget.RecyclerView

class NewsItemBackgroundDecoration(private val dp: Float) : RecyclerView.ItemDecoration() {
    /**
     * For example, with dp 2.75 the radius is 33 px.
     */
    private val cornerRadius: Float = 12 * dp

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xffc9c9c9.toInt()
        style = Paint.Style.STROKE
        // The border is one dp wide.
        strokeWidth = dp
    }
    private val divider = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xffe5e5eb.toInt()
        style = Paint.Style.FILL
    }

    private val path = Path()
    private val pathStroke = Path()

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i) ?: continue
            val position = parent.getChildAdapterPosition(child)

            // Children without an adapter position, such as rows being removed, get no background.
            if (position == RecyclerView.NO_POSITION) continue

            val top = child.top.toFloat()
            val bottom = child.bottom.toFloat()
            val left = child.left.toFloat()
            val right = child.right.toFloat()

            // For a child at left 0 with dp 3, the card starts at 9 px.
            val m = left + dp * 3
            val n = right - dp * 3

            val rect = RectF(m, top, n, bottom)

            // The divider covers the bottom 4dp of the row; with dp 2, that is bottom - 8 to
            // bottom.
            val lineRect = RectF(m, bottom - dp * 4f, n, bottom)

            path.reset()
            pathStroke.reset()
            when (position) {
                0 -> {
                    path.addRoundRect(
                        rect,
                        floatArrayOf(
                            cornerRadius, cornerRadius,
                            cornerRadius, cornerRadius,
                            cornerRadius, cornerRadius,
                            cornerRadius, cornerRadius
                        ),
                        Path.Direction.CW
                    )

                    val stroke = RectF(rect.left, rect.top, rect.right, rect.bottom)

                    pathStroke.addRoundRect(
                        stroke,
                        floatArrayOf(
                            cornerRadius, cornerRadius,
                            cornerRadius, cornerRadius,
                            cornerRadius, cornerRadius,
                            cornerRadius, cornerRadius
                        ),
                        Path.Direction.CW
                    )
                }
                1 -> {
                    // This runs after lineRect is built, so only the card moves down and the
                    // divider stays at the row bottom.
                    rect.top += dp * 8f
                    path.addRoundRect(
                        rect,
                        floatArrayOf(
                            cornerRadius, cornerRadius,
                            cornerRadius, cornerRadius,
                            0f, 0f,
                            0f, 0f
                        ),
                        Path.Direction.CW
                    )
                }
                else -> {
                    path.addRect(rect, Path.Direction.CW)
                }
            }
            c.drawPath(path, paint)
            // Row 0 gets the border outline in place of a divider.
            if (position > 0)
                c.drawRoundRect(lineRect, dp / 2f, dp / 2f, divider)
            else c.drawPath(pathStroke, border)
        }
    }
}

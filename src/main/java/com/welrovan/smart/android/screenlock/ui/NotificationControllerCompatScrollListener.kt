/*
 * Drives the lock-screen header from the notification list's scroll. As the list moves up, the
 * clock fades, shrinks and rises, and the clear button fades, rises and is disabled once past half
 * of maxScroll. Past maxScroll, the clock and clear button are held at zero alpha and the header
 * at full progress.
 */
package com.welrovan.smart.android.screenlock.ui

import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class NotificationControllerCompatScrollListener internal constructor(
    private val lm: LinearLayoutManager,
    private val paddingTop: Int,
    private val maxScroll: Float,
    private val compat: NotificationControllerCompat,
    private val headerLayout: MotionLayout?,
    private val clockContainer: View
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        val firstVisible = lm.findFirstVisibleItemPosition()
        var scroll = if (firstVisible > 0) paddingTop.toFloat() else 0f
        scroll += rv.computeVerticalScrollOffset().toFloat()

        // Handle scroll range and UI changes
        if (scroll <= maxScroll) {
            compat.musicOverlay?.let { overlay ->
                if (overlay.isMusicActive()) {
                    headerLayout?.setProgress(scroll / maxScroll)
                }
            }
            compat.clearNotification?.let {
                it.isEnabled = (0.5f > (scroll / maxScroll))
            }
            // Worked example with maxScroll 400 and scroll 100: the ratio is 0.25, the clear
            // button stays enabled, alpha is 0.75, translation is 50 and scale is 0.875. At 400
            // the scale reaches 0.5 and the translation 200.
            val translationProgress = (scroll * 0.5f).coerceAtMost(maxScroll)
            // Fade out the clock and the clear button as the list scrolls up
            clockContainer.alpha = (1f - (scroll / maxScroll).coerceIn(0f, 1f))
            compat.clearNotification?.alpha = (1f - (scroll / maxScroll).coerceIn(0f, 1f))
            // The transform is posted to the clock's message queue. Above maxScroll it is not
            // updated, so scale and translation keep their last values.
            clockContainer.post {
                val baseScale = 0.5f - (scroll / maxScroll) / 2f + 0.5f
                clockContainer.scaleX = baseScale
                clockContainer.scaleY = baseScale
                clockContainer.translationY = -translationProgress
                compat.clearNotification?.translationY = -translationProgress
            }
        } else {
            compat.musicOverlay?.let { overlay ->
                if (overlay.isMusicActive()) {
                    headerLayout?.setProgress(1f)
                }
            }
            clockContainer.alpha = 0f
            compat.clearNotification?.alpha = 0f
            compat.clearNotification?.isEnabled = false
        }
    }
}

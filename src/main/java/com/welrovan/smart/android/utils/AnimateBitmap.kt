/*
 * Plays a numbered sequence of drawables in an ImageView, one frame every frameDuration
 * milliseconds, on the main looper. start decodes a small window of frames around the current one
 * and posts frameUpdater. Each run shows a frame, steps the index, decodes the new window and
 * recycles cached frames outside it, then posts itself again. stop cancels the pending run and
 * empties the cache. Call setReversing before start so the first window is decoded around the last
 * frame.
 */
package com.welrovan.smart.android.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

class AnimateBitmap(
    private val context: Context,
    private val imageView: ImageView,
    private val totalFrames: Int,
    private val frameDuration: Int
) {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Frame index from 1 to totalFrames, matching the number in the drawable name.
     */
    private var currentFrame = 1
    private var displayedBitmap: Bitmap? = null

    /**
     * Holds at most the frames within PRELOAD_FRAMES of currentFrame. Keys outside 1..totalFrames
     * are never added.
     */
    private val bitmapCache = mutableMapOf<Int, Bitmap>()
    private var isPlaying = false
    private var isReversing = false

    private var onAnimationEndListener: OnAnimationEndListener? = null

    interface OnAnimationEndListener {
        fun onAnimationEnd()
    }

    fun setOnAnimationEndListener(listener: OnAnimationEndListener) {
        onAnimationEndListener = listener
    }

    fun start() {
        isPlaying = true
        loadBitmaps()
        // Posting rather than calling run means the first frame appears on the next pass of the
        // main loop.
        handler.post(frameUpdater)
    }

    fun stop() {
        isPlaying = false
        handler.removeCallbacks(frameUpdater)
        recycleAllBitmaps()
    }

    fun setReversing(reversing: Boolean) {
        isReversing = reversing
        if (reversing) {
            // Only turning reversal on moves the index. Turning it off keeps the current position.
            currentFrame = totalFrames
        }
    }

    /**
     * Shows the current frame, then steps one frame forward or back. Past either end it stops,
     * which recycles every cached bitmap but the one on screen, and then notifies the listener.
     */
    private val frameUpdater = object : Runnable {
        override fun run() {
            if (!isPlaying) return

            bitmapCache[currentFrame]?.let { bitmap ->
                imageView.setImageBitmap(bitmap)
                displayedBitmap = bitmap
            }

            if (isReversing) {
                currentFrame--
                if (currentFrame < 1) {
                    // Resetting to the end lets a later start replay the reverse run from the last
                    // frame.
                    currentFrame = totalFrames
                    stop()
                    onAnimationEndListener?.onAnimationEnd()
                    return
                }
            } else {
                currentFrame++
                if (currentFrame > totalFrames) {
                    currentFrame = 1
                    stop()
                    onAnimationEndListener?.onAnimationEnd()
                    return
                }
            }

            // Example: going forward to frame 5 decodes frames 3 to 7 and recycles frames 1, 2 and
            // 8 onward. The frame just shown, 4, stays inside the window.
            loadBitmaps()
            recycleUnusedBitmaps()

            handler.postDelayed(this, frameDuration.toLong())
        }
    }

    // Decodes the frames around the current one from the "animation_logo_N" drawables
    private fun loadBitmaps() {
        (currentFrame - PRELOAD_FRAMES..currentFrame + PRELOAD_FRAMES).forEach { frame ->
            if (frame in 1..totalFrames && !bitmapCache.containsKey(frame)) {
                val resId = context.resources.getIdentifier(
                    "animation_logo_$frame",
                    "drawable",
                    context.packageName
                )
                // getIdentifier returns 0 when no such drawable exists, so that frame is left out
                // and its turn shows nothing new.
                if (resId != 0) {
                    bitmapCache[frame] = BitmapFactory.decodeResource(context.resources, resId)
                }
            }
        }
    }

    private fun recycleUnusedBitmaps() {
        val keysToRemove = mutableListOf<Int>()

        // When currentFrame is 3 or less, this range is empty.
        for (frame in (currentFrame - (PRELOAD_FRAMES + 1)) downTo 1) {
            bitmapCache[frame]?.takeIf { !it.isRecycled }?.recycle()
            keysToRemove.add(frame)
        }

        for (frame in (currentFrame + (PRELOAD_FRAMES + 1))..totalFrames) {
            bitmapCache[frame]?.takeIf { !it.isRecycled }?.recycle()
            keysToRemove.add(frame)
        }

        keysToRemove.forEach { bitmapCache.remove(it) }
    }

    private fun recycleAllBitmaps() {
        bitmapCache.values.forEach { bitmap ->
            if (!bitmap.isRecycled && bitmap !== displayedBitmap) bitmap.recycle()
        }
        bitmapCache.clear()
    }

    companion object {
        /**
         * With 2, the cache holds at most five decoded frames.
         */
        private const val PRELOAD_FRAMES = 2
    }
}

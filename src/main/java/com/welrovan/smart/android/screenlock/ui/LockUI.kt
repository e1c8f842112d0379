/*
 * Lock overlay that owns a ServiceLayout and, when it is removed, launches whatever notification
 * or intent was clicked on it. A click is recorded first, through setNotificationClick or
 * setPendingIntent. onRemove then detaches the view and fires the intent, after which the stored
 * intent and notification are cleared. When the holder service is a CallAccessibilityService, the
 * clicked notification is also cleared through NLService once it is sent. Send callbacks run on
 * the main-thread handler.
 */
package com.welrovan.smart.android.screenlock.ui

import android.app.PendingIntent
import android.app.Service
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import com.welrovan.smart.android.screenlock.NLService
import com.welrovan.smart.android.screenlock.NTBean
import com.welrovan.smart.android.screenlock.locker.ServiceLayout

class LockUI(private val context: Service, private val serviceLayout: ServiceLayout) : BaseLockUi {

    private var pendingIntent: PendingIntent? = null
    private var bean: NTBean? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun getView(): ViewGroup = serviceLayout

    /**
     * The intent is sent only if removeView succeeds. An exception from removeView is swallowed,
     * and both stored references stay set.
     */
    override fun onRemove(windowManager: WindowManager) {
        try {
            windowManager.removeView(serviceLayout)
            if (pendingIntent != null) {
                executePendingIntent()
            }
        } catch (e: Exception) {
            // ignore
        }
    }


    /**
     * Replaces the intent from any earlier click but keeps the stored notification, so a later
     * send can still clear it.
     */
    override fun setPendingIntent(pi: PendingIntent?) {
        this.pendingIntent = pi
    }

    override fun setNotificationClick(bean: NTBean) {
        this.pendingIntent = bean.pIntent
        this.bean = bean
    }

    /**
     * On Android 12+, immutable intents are sent with request code 2 and a completion callback on
     * the main handler. All others are sent plainly and cleared at once. In the callback path, the
     * notification reference is dropped only for a CallAccessibilityService holder; in the plain
     * and error paths it is always dropped.
     */
    private fun executePendingIntent() {
        val pi = pendingIntent ?: return
        try {
            // Immutable intents on Android 12+ are sent with a callback that opens the package's
            // launcher entry when the intent resolves to no activity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && pi.isImmutable) {
                pi.send(context, 2, null, { _, inPendingIntent, _, _, _ ->
                    inPendingIntent?.let { intent ->
                        // send has started a resolved activity already; only an intent that
                        // resolves to none falls back.
                        val resolveInfo = intent.resolveActivity(context.packageManager)
                        if (resolveInfo == null) {
                            // Failed to resolve; try main intent as fallback
                            try {
                                val package3 = intent.getPackage() ?: ""
                                val fallback = getMainIntent(package3)
                                fallback?.send()
                            } catch (fallbackEx: Exception) {
                                Log.e("LockUI", "Fallback intent failed: ${fallbackEx.message}", fallbackEx)
                            }
                        }
                    }

                    // Clean up references after callback
                    pendingIntent = null
                    if (context is CallAccessibilityService) {
                        bean?.let { ntBean ->
                            NLService.getService()?.onClear(ntBean.mId, ntBean.mKey, ntBean.packageName)
                        }
                        bean = null
                    }
                }, handler)
            } else {
                // Fallback for pre-Android 12 or mutable intents
                pi.send()
                if (context is CallAccessibilityService) {
                    bean?.let { ntBean ->
                        NLService.getService()?.onClear(ntBean.mId, ntBean.mKey, ntBean.packageName)
                    }
                }
                bean = null
                pendingIntent = null
            }
        } catch (e: Exception) {
            // Top-level fallback
            Log.e("LockUI", "Failed to send PendingIntent: ${e.message}")
            // Ensure proper cleanup even on error
            try {
                if (context is CallAccessibilityService) {
                    bean?.let { ntBean ->
                        NLService.getService()?.onClear(ntBean.mId, ntBean.mKey, ntBean.packageName)
                    }
                }
                bean = null
                pendingIntent = null
            } catch (cleanupEx: Exception) {
                // Swallow - already in error handling
            }
        }
    }

    private fun getMainIntent(packageName: String): PendingIntent? {
        return try {
            val intent = context.packageManager.getLaunchIntentForPackage(packageName)
            // Taking the request code from elapsed time makes each fallback a distinct
            // PendingIntent, so FLAG_UPDATE_CURRENT does not rewrite one made earlier with the
            // same code.
            val uniqueId = SystemClock.elapsedRealtime().toInt()
            // FLAG_IMMUTABLE is added from API 31, where a mutability flag is required.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            PendingIntent.getActivity(context, uniqueId, intent, flags)
        } catch (e: Exception) {
            Log.e("LockUI", "Failed to get main intent for $packageName: ${e.message}", e)
            null
        }
    }
}

/*
 * Turns a StatusBarNotification into an NTBean. shouldPostedNotification drops minimum-priority
 * notifications and reads the title and text. When there is no text, it keeps the notification's
 * content RemoteViews instead and marks the bean as custom. On M and later, text notifications
 * also get a time and both icons. On Lollipop and later, the tap intent falls back to a launch
 * PendingIntent from getMainIntent. Any exception leads to null.
 */
@file:JvmName("NTBeanKt")

package com.welrovan.smart.android.screenlock

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.widget.RemoteViews

/**
 * BIG_TEXT wins over TEXT, and the result is trimmed. Below M this always returns null, so every
 * notification there becomes a custom one.
 */
fun Notification.getContent(): String? {
    var se: String? = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (extras.containsKey(Notification.EXTRA_TEXT) || extras.containsKey(
                        Notification.EXTRA_BIG_TEXT
                )
        ) {
            var obj = extras.get(Notification.EXTRA_BIG_TEXT)
            if (obj == null) {
                obj = extras.get(Notification.EXTRA_TEXT)
            }
            if (obj != null) {
                se = obj.toString()?.trim()
            }
        }
    }
    return se
}

fun StatusBarNotification.shouldPostedNotification(context: Context, appName: String): NTBean? {
    try {
        if (notification.priority == Notification.PRIORITY_MIN) {
            return null
        }
        // The post time is kept only when EXTRA_SHOW_WHEN is present and true, otherwise it is 0.
        val showWhen = if (notification.extras.containsKey(Notification.EXTRA_SHOW_WHEN)
                && notification.extras.getBoolean(Notification.EXTRA_SHOW_WHEN, false)
        ) {
            this.notification.`when`
        } else {
            0L
        }
        val content = notification.getContent()
        val obj = notification.extras.get(Notification.EXTRA_TITLE)
        // The app name is used as the title when EXTRA_TITLE is missing.
        var title = obj?.toString() ?: appName
        val viewSmall = if (content == null) {
            this.notification.getContentViewKt(context)
        } else {
            null
        }
        // isSensitive is true only for VISIBILITY_SECRET, and always false before Lollipop.
        var model = NTBean(
                packageName = this.packageName,
                isCustom = content == null,
                mKey = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) this.key else tag
                ,
                mId = this.id,
                isSensitive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) this.notification.visibility == Notification.VISIBILITY_SECRET else false,
                title = title,
                appName = appName,
                cancelable = isClearable, viewSmall = viewSmall, postTime = showWhen
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!model.isCustom) {
                if (content != null) {
                    this.notification.apply {
                        // Icons are loaded only on this path, so custom beans carry no icons. time
                        // repeats the same EXTRA_SHOW_WHEN rule used for postTime.
                        model = model.copy(content = content,
                                time = if (extras.containsKey(Notification.EXTRA_SHOW_WHEN)
                                        && extras.getBoolean(Notification.EXTRA_SHOW_WHEN, false)
                                ) {
                                    `when`
                                } else {
                                    0L
                                },
                                largeIcon = getLargeIcon()?.loadDrawable(context),
                                appIcon = getSmallIcon()?.loadDrawable(context)
                        )
                    }

                }

            }
        }

        // The notification's own tap intent opens it; without one, the app's launch intent does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && model.pIntent == null) {
            model = model.copy(pIntent = this.notification.contentIntent ?: context.getMainIntent(model.packageName))
        }
        return model
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

/**
 * The request code is the truncated elapsed realtime, so calls made at different moments get
 * different codes. FLAG_UPDATE_CURRENT therefore does not overwrite earlier intents. On S and
 * later the intent must also be marked immutable. Any exception, such as a package with no launch
 * intent, yields null.
 */
fun Context.getMainIntent(pack: String): PendingIntent? {
    return try {
        val launchIntent =
                packageManager.getLaunchIntentForPackage(pack)
        PendingIntent.getActivity(
                this,
                SystemClock.elapsedRealtime().toInt(),
                launchIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) (PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) else PendingIntent.FLAG_UPDATE_CURRENT
        )
    } catch (e: java.lang.Exception) {
        null
    }
}

/**
 * Returns the legacy contentView when it is set. Otherwise, on N and later, it rebuilds a Builder
 * from the notification to create the view. On older versions, or if that throws, it returns null.
 */
private fun Notification.getContentViewKt(context: Context): RemoteViews? {
    try {
        if (this.contentView != null) {
            return this.contentView
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Notification.Builder.recoverBuilder(
                    context,
                    this
            ).createContentView()
        }
    } catch (e: Exception) {
        return null
    }
    return null
}

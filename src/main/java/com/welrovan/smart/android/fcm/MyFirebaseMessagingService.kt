/*
 * Turns Firebase Cloud Messaging data messages into system notifications and forwards refreshed
 * registration tokens to the backend. onMessageReceived reads the fields from the data map,
 * falling back to the notification block for the title and body. When an image or icon URL is
 * present, it downloads the bitmaps on a background coroutine before calling postNotification;
 * otherwise it posts right away. postNotification picks the target screen, channel and style from
 * whether an id was sent. Bitmap loads and token uploads share one coroutine scope, which
 * onDestroy cancels.
 */
package com.welrovan.smart.android.fcm

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.common.Crash
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.utils.toValidBaseFileUrl
import com.welrovan.smart.android.settings.ui.ThemesActivity
import com.welrovan.smart.android.utils.PermissionUtils
import com.welrovan.smart.android.wizard.WelcomeWizard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "MessagingService"

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Shared by the bitmap downloads and the token upload so that onDestroy can stop both with one
     * cancel; launched work runs on the IO dispatcher.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO)

    /**
     * Called when message is received.
     *
     * @param message Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Check if message contains a data payload.
        message.data.let {
            // Only a non-empty data map leads to a notification here; a message that carries just
            // a notification block is logged in the else branch and nothing is posted.
            if (it.isNotEmpty()) {
                Log.d(TAG, "Message data payload: ${message.data}")
                try {
                    // The title and body prefer the data keys, then the notification block, then
                    // an empty string, so postNotification never receives null text.
                    val title: String =
                        message.data["title"] ?: message.notification?.title ?: ""
                    val msg: String =
                        message.data["msg"] ?: message.notification?.body ?: ""
                    val id: String = message.data["id"] ?: ""
                    val clickAction: String = message.data["clickAction"] ?: ""
                    // The URLs are trimmed and normalised here, but loadBitmap still rejects any
                    // result that does not start with "http", which yields a null bitmap rather
                    // than an error.
                    val image: String = (message.data["image"] ?: "").trim().toValidBaseFileUrl()
                    val icon: String = (message.data["icon"] ?: "").trim().toValidBaseFileUrl()
                    val type: String = message.data["type"] ?: ""
                    // The analytics event uses the literal "no_id" when no id was sent, so these
                    // pushes still appear under one label.
                    Crash.logEventTheme("PushNotification", "MyFirebaseMessagingService", id.ifEmpty { "no_id" })
                    // If either URL is non-empty, the whole post moves into the coroutine. The
                    // notification then appears only after both loads finish or fail.
                    if (image.isNotEmpty() || icon.isNotEmpty()) {
                        serviceScope.launch {
                            try {
                                // The icon is requested as a 96 by 96 pixel bitmap for the
                                // large-icon slot.
                                val iconDimension = 96
                                val iconBitmap =
                                    loadBitmap(
                                        url = icon,
                                        width = iconDimension,
                                        height = iconDimension
                                    )
                                // The big picture is sized as screen width by half that width,
                                // e.g. a 1080 px wide display requests 1080 x 540.
                                val imageWidth =
                                    applicationContext.resources.displayMetrics.widthPixels
                                val imageHeight = imageWidth / 2
                                val imageBitmap =
                                    loadBitmap(url = image, width = imageWidth, height = imageHeight)
                                // A failed download passes null here. postNotification then uses a
                                // bundled large icon or skips the big-picture style, so the text
                                // still gets posted.
                                postNotification(
                                    this@MyFirebaseMessagingService,
                                    title, msg, iconBitmap, imageBitmap, id, type, clickAction
                                )
                            } catch (e: Exception) {
                                Log.e("FCM", "Error while posting notification", e)
                            }
                        }
                    } else {
                        // With no URLs there is nothing to download, so the notification is built
                        // synchronously on the thread that delivered the message.
                        try {
                            postNotification(
                                this@MyFirebaseMessagingService,
                                title, msg, null, null, id, type, clickAction
                            )
                        } catch (e: Exception) {
                            Log.e("FCM", "Error while posting notification", e)
                        }
                    }
                } catch (_: Exception) {
                }
            } else {
                // Check if message contains a notification payload.
                message.notification?.let {
                    try {
                        Log.d(
                            TAG, "Message notification : ${
                                message.notification!!.title
                            } - ${message.notification!!.body}"
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }


    /**
     * Returns null for empty or non-http URLs and for any Glide error, so callers never see a load
     * exception. submit().get() blocks until the bitmap is ready, which is why the call is wrapped
     * in withContext(Dispatchers.IO).
     */
    private suspend fun loadBitmap(url: String, width: Int, height: Int): Bitmap? {
        return if (url.isNotEmpty() && url.startsWith("http")) {
            try {
                withContext(Dispatchers.IO) {
                    Glide.with(applicationContext).asBitmap().load(url).submit(width, height).get()
                }
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
    }

    /**
     * Called if the FCM registration token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the FCM registration
     * token is initially generated so this is where you would retrieve the token.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        try {
            // The upload runs in serviceScope, so it is abandoned if the service is destroyed
            // before it completes.
            serviceScope.launch {
                DyApiService.updateFirebaseToken(applicationContext, token)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        try {
            // Cancelling also drops any notification still waiting on its bitmap downloads; that
            // notification is never posted.
            serviceScope.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    companion object {

        /**
         * Kept in the companion object so it can be called with any Context. It returns silently
         * when PermissionUtils.ATLEAST_T holds and POST_NOTIFICATIONS is not granted; builder or
         * manager errors propagate to the caller.
         */
        @SuppressLint("MissingPermission")
        @Throws(Exception::class)
        fun postNotification(
            context: Context,
            title: String,
            messageBody: String,
            icon: Bitmap?,
            image: Bitmap?,
            id: String,
            type: String,
            click: String
        ) {
            if (PermissionUtils.ATLEAST_T && context.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            // A non-empty id marks a theme notification. With an id, the target is ThemesActivity;
            // without one, an http click opens ACTION_VIEW on that URL; otherwise it is Launcher.
            val theme = id.isNotEmpty()
            val intent = if (!theme && click.isNotEmpty() && click.startsWith("http")) {
                Intent(Intent.ACTION_VIEW, Uri.parse(click))
            } else {
                Intent(context, if (theme) ThemesActivity::class.java else Launcher::class.java)
            }
            // Any non-empty click value becomes the intent data, including on the ThemesActivity
            // and Launcher intents, not only the ACTION_VIEW case.
            if (click.isNotEmpty()) {
                intent.data = Uri.parse(click)
            }
            // The target activity reads these extras under the keys ID, TYPE and FROM.
            if (theme) {
                intent.putExtra("ID", id)
                intent.putExtra("TYPE", type)
                intent.putExtra("FROM", "PROMO_NOTIFICATION")
            }
            // Assigning flags replaces any earlier ones before CLEAR_TOP is added. NEW_TASK is
            // needed because the activity may be started from a non-activity Context such as this
            // service.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The request code matches the notification id, and FLAG_UPDATE_CURRENT refreshes the
            // extras when a notification is replaced. FLAG_ONE_SHOT lets each fire only once.
            // FLAG_IMMUTABLE is added from Android 12, where a mutability flag is required.
            val pendingIntent = PendingIntent.getActivity(
                context, title.hashCode(), intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                else PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // On Android O and later, the channel comes from
            // WelcomeWizard.getNotificationChannelId with a separate id and name pair for theme
            // and plain messages. Older versions use the builder without a channel.
            val notificationBuilder: NotificationCompat.Builder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(
                    context,
                    if (theme) WelcomeWizard.getNotificationChannelId(
                        context.applicationContext,
                        "theme_notification", "Theme Recommendation"
                    ) else WelcomeWizard.getNotificationChannelId(
                        context.applicationContext,
                        "message", "Important Message"
                    )
                )
            } else {
                NotificationCompat.Builder(context.applicationContext)
            })
                .setLargeIcon(
                    icon ?: BitmapFactory.decodeResource(
                        context.resources,
                        if (theme) com.welrovan.smart.android.core.R.drawable.app_launcher_theme
                        else com.welrovan.smart.android.R.drawable.ic_settings_theme
                    )
                )
                .setSmallIcon(com.welrovan.smart.android.R.drawable.ic_settings_theme)
                .setContentTitle(title).setContentText(messageBody).setContentInfo(messageBody)
            // Without a downloaded image, the default text style is kept, and the large icon above
            // falls back to a drawable chosen by the theme flag.
            if (image != null) {
                notificationBuilder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(image)
                        .setBigContentTitle(title)
                        .setSummaryText(messageBody)
                )
            }
            // Auto-cancel removes the notification once it is tapped.
            notificationBuilder.setAutoCancel(true)
                .setContentIntent(pendingIntent)
            // The class-based getSystemService overload needs API 23, so older devices look the
            // manager up by its string name and cast.
            val notificationManager = if (PermissionUtils.ATLEAST_M) {
                context.getSystemService(NotificationManager::class.java)
            } else {
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }
            // The notification id is the title's hash, so a second push with the same title
            // replaces the visible one instead of adding another.
            notificationManager.notify(title.hashCode(), notificationBuilder.build())
        }

    }
}

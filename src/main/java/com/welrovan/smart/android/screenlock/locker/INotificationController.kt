/*
 * Base for lock-screen notification panels. init links a controller to a LockScreenViewController
 * and the notification listener, sets the shared text colours from the shared background colour,
 * and then shows the full notification list, a music-only view, or nothing. Subclasses supply list
 * building and the add, remove and update callbacks; the companion holds the checks and view
 * styling they share. The colour fields live in the companion, so every controller and traceView
 * read the same values, and init must run before traceView for the text colour to match the
 * current background.
 */
package com.welrovan.smart.android.screenlock.locker

import android.app.Notification.CATEGORY_CALL
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.welrovan.smart.android.R
import com.welrovan.smart.android.Utilities
import com.welrovan.smart.android.applock.AccessibilityUtils
import com.welrovan.smart.android.screenlock.INotificationService
import com.welrovan.smart.android.screenlock.NLService
import com.welrovan.smart.android.screenlock.NTBean
import com.welrovan.smart.android.settings.LockSetting
import com.welrovan.smart.android.utils.PermissionUtils
import kotlin.jvm.JvmStatic

abstract class INotificationController(val mHolderService: Service) {
    @JvmField
    var clearNotification: View? = null
    @JvmField
    protected var container: ViewGroup? = null
    protected var lsvController: LockScreenViewController? = null
    @JvmField
    protected var mContext: Context = mHolderService

    protected abstract fun initList(locker: ScreenLock, view: View)

    protected open fun initMusic(locker: ScreenLock, view: View) {}

    /**
     * The order matters. NLService registration comes first. The colours are then set before
     * initList, so any view styled during list setup already sees them. The full list needs
     * notification access (isEnabled) and the notification setting. The music-only path needs API
     * 26 or later, the notification permission and the music-only setting. Otherwise the container
     * is made INVISIBLE, so it still keeps its layout space.
     */
    fun init(
        context: Context,
        view: View,
        locker: ScreenLock,
        lockScreenViewController: LockScreenViewController
    ) {
        this.lsvController = lockScreenViewController
        this.mContext = context
        NLService.startListeningLockUI(this)
        Log.e(
            "TAG",
            "init called killed:" + AccessibilityUtils.hasNotificationProcessKilled(this.mContext)
        )

        this.container = view.findViewById(R.id.notification_container)

        textColor = if (isColorDark(backgroundColor)) Color.WHITE else Color.BLACK
        traceTextColor = if (isColorDark(backgroundColor)) -0x545455 else -0xa3a3a4

        if (isEnabled(this.mContext) && LockSetting.getLock().isNotificationEnabled) {
            container?.visibility = View.VISIBLE
            initList(locker, view)
            // reloadAll runs only when the locker returns a service; without one the list stays as
            // initList left it.
            locker.getService()?.let {
                reloadAll(it)
                Log.e("AA", "onUpdateAll called")
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PermissionUtils.hasNotification(mHolderService) && LockSetting.getLock().isNotificationMusicOnlyEnabled) {
            container = view.findViewById(R.id.notification_container)
            container?.visibility = View.VISIBLE
            initMusic(locker, view)
        } else {
            container?.visibility = View.INVISIBLE
        }
    }

    protected fun isExpandedController(): Boolean = lsvController?.isExpanded ?: false

    abstract fun onItemsAdded(items: List<NTBean>?, reset: Boolean)

    open fun onNewNotificationPosted(statusBarNotification: StatusBarNotification) {}

    abstract fun onRemoved(id: Int, key: String?, packageName: String?)

    open fun onColorUI() {}

    open fun onAmoledUI() {}

    abstract fun update()

    open fun unregister() {
        NLService.stopListeningLockUI()
    }

    open fun reloadAll(iNotificationService: INotificationService) {
        iNotificationService.onUpdateAll()
    }

    protected open fun reset() {}

    /**
     * Returns null below Lollipop, for a null package, for an ongoing call-category notification
     * without a full-screen intent, or on any exception. An ongoing call with a full-screen intent
     * gives (package, true). Every other notification, including a call that is not ongoing, gives
     * (package, false).
     */
    protected fun detectIsCallKey(statusBarNotification: StatusBarNotification): Pair<String, Boolean>? {
        try {
            if (!Utilities.ATLEAST_L) {
                return null
            }
            val packageName = statusBarNotification.packageName
            return if (packageName != null) {
                val notification = statusBarNotification.notification
                if (CATEGORY_CALL == notification.category && statusBarNotification.isOngoing) {
                    if (notification.fullScreenIntent != null) {
                        Pair(statusBarNotification.packageName, true)
                    } else {
                        null
                    }
                } else {
                    Pair(statusBarNotification.packageName, false)
                }
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    companion object {
        private const val ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners"
        @JvmField
        var backgroundColor = 0xFF0A45A8.toInt()
        @JvmField
        var textColor = -0x1
        var traceTextColor = -0x1

        /**
         * Compares the weighted luminance 0.299R + 0.587G + 0.114B against 128. Pure red (255,0,0)
         * scores about 76 and counts as dark; white scores 255 and does not.
         */
        fun isColorDark(color: Int): Boolean {
            return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) < 128
        }

        /**
         * Splits the colon-separated secure setting into component names and returns true as soon
         * as one entry's package equals this app's. For "a.b/.X:c.d/.Y:" the trailing empty entry
         * is dropped and two components are checked. An empty or unset value, entries that do not
         * parse, and any exception all give false.
         */
        @JvmStatic
        fun isEnabled(context: Context): Boolean {
            try {
                val packageName = context.packageName
                val flat =
                    Settings.Secure.getString(
                        context.contentResolver,
                        ENABLED_NOTIFICATION_LISTENERS
                    )
                if (!TextUtils.isEmpty(flat)) {
                    for (name in flat!!.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                        val cn = ComponentName.unflattenFromString(name)
                        if (cn != null && TextUtils.equals(packageName, cn.packageName)) {
                            return true
                        }
                    }
                }
            } catch (ignored: Exception) {
            }
            return false
        }

        /**
         * Walks the view tree depth-first and restyles each leaf by its type. ImageButton is
         * tested before ImageView, so buttons turn transparent instead of getting the tinted
         * background. On API 29 up to but not including S_V2, a TextView whose text equals the app
         * name is hidden, unless the app name also equals the title.
         */
        @JvmStatic
        fun traceView(view: View, systemNotification: NTBean) {
            when (view) {
                is ViewGroup -> {
                    for (i in 0 until view.childCount) {
                        traceView(view.getChildAt(i), systemNotification)
                    }
                }
                is ImageButton -> {
                    view.setBackgroundColor(Color.TRANSPARENT)
                }
                is TextView -> {
                    if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2) {
                        if (isAppName(view.text.toString(), systemNotification)) {
                            view.visibility = View.INVISIBLE
                        }
                    }
                    view.setTextColor(traceTextColor)
                }
                is ImageView -> {
                    // The view with the framework icon id keeps its own background. Every other
                    // image gets the shared background colour at alpha 170 of 255.
                    if (view.id != android.R.id.icon) {
                        val alphaBackgroundColor = Color.argb(
                            170,
                            Color.red(backgroundColor),
                            Color.green(backgroundColor),
                            Color.blue(backgroundColor)
                        )
                        view.setBackgroundColor(alphaBackgroundColor)
                    }
                }
            }
        }

        private fun isAppName(text: String, systemNotification: NTBean): Boolean {
            return text == systemNotification.appName && systemNotification.appName != systemNotification.title
        }
    }
}

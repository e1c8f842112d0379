/*
 * Runs a custom lock screen from an accessibility service. When a window-change event arrives
 * while the keyguard is locked, it gets a lock pack from the subclass and starts a
 * ScreenLockImplAccess with it. Screen on and off broadcasts switch the lock between AMOLED and
 * COLOR modes through a debounced updateMode. Control broadcasts enable, disable or reload the
 * lock. Carrier call state and in-app voice call windows both hide the lock and show it again
 * afterwards. The flags enabled, isOnCall, isVoipCall and lockMode are shared by every one of
 * these paths and decide which of them act.
 */
package com.welrovan.smart.android.screenlock.ui

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import android.view.accessibility.AccessibilityEvent


import com.akexorcist.localizationactivity.core.LocalizationServiceDelegate
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.diy.theme.LockInterface
import com.welrovan.smart.android.screenlock.ILockerService
import com.welrovan.smart.android.screenlock.locker.INotificationController
import com.welrovan.smart.android.screenlock.locker.ScreenLock
import com.welrovan.smart.android.settings.LockSetting
import com.welrovan.smart.android.utils.PermissionUtils

import java.util.concurrent.Executor

import kotlin.jvm.JvmStatic

/**
 * Subclasses supply the notification controller and the asynchronous or synchronous lock pack
 * loading that every show, start and reset below depends on.
 */
abstract class CallAccessibilityService : AccessibilityService(), ILockerService {
    /**
     * The context and resource overrides pass through this delegate, so resources resolved by the
     * service use the delegate's locale rather than the system one.
     */
    private val localizationDelegate = LocalizationServiceDelegate(this)
    override fun getBaseContext(): Context? {
        return localizationDelegate.getBaseContext(super.getBaseContext())
    }

    override fun getApplicationContext(): Context? {
        return localizationDelegate.getApplicationContext(super.getApplicationContext())
    }

    override fun getResources(): Resources {
        return localizationDelegate.getResources(super.getResources())
    }

    companion object {
        /**
         * Lives in the companion, so the value is shared by all instances. It becomes true only
         * when startListeningLockState registers a call-state listener. It gates accessibility
         * events, screen broadcasts, onCall and onNewNotification.
         */
        var enabled = false

        @JvmStatic
        fun logMessage(message: String) {
        }

        private const val TAG = "MyAccessibilityService"
    }

    /**
     * Created on first use, which can be a getMusicOverlay call or the first screen on or off
     * broadcast.
     */
    private val music by lazy {
        MusicOverlay(this@CallAccessibilityService)
    }

    override fun getMusicOverlay(): MusicOverlay? {
        return music;
    }

    override fun getContainerService(): Service? {
        return this
    }

    /**
     * Package of the app last seen in a voice call; it is cleared when the device is locked at
     * screen-off.
     */
    private var inCallApp: String? = null
    /**
     * True from a call=true report in onNewNotification until the same package reports call=false
     * or any carrier call-state change arrives. While true, the lock is neither started nor
     * restarted.
     */
    private var isVoipCall = false
    /**
     * Read at connect and again at every screen-off, so an AMOLED setting change takes effect
     * without reconnecting.
     */
    private var supportAmoled = false
    /**
     * When true, window class names are not used for call detection.
     */
    private var useNotificationVoip = false
    protected var controller: INotificationController? = null
    override fun notificationController(): INotificationController? {
        // When controller is null, this returns a fresh controller from initNotificationController
        // and does not assign the field.
        return controller ?: initNotificationController()
    }

    private var powerManager: PowerManager? = null
    fun isPowerNotDim(): Boolean {
        // Before onServiceConnected sets powerManager, the screen counts as interactive, so
        // screen-on chooses COLOR.
        return powerManager?.isInteractive ?: true
    }

    /**
     * NONE until a mode is first applied. UNLOCKED after onUnlock, which stops accessibility
     * events from restarting the lock until USER_PRESENT resets it to NONE or a later updateMode
     * applies a screen mode.
     */
    private var lockMode: LockMode = LockMode.NONE
    private var isOnCall = false
    private var screenLock: ScreenLock? = null

    private var phoneListener: PhoneListener? = null
    private var telephonyManager: TelephonyManager? = null
    private var telephonyCallback: MyTelephonyCallback? = null

    override fun onUnbind(intent: Intent?): Boolean {
        logMessage("onUnbind${intent?.action} enabled:$enabled")
        return super.onUnbind(intent)
    }

    override fun onCreate() {
        super.onCreate()
        // screenLock is still null here, so the loaded pack is only cached.
        LockSetting.initLock(applicationContext)
        reloadLockPack()
    }

    /**
     * Cancels any pending retry first. If the last applied change was under 1000 ms ago, it
     * reposts itself after 1100 ms, so the newest requested mode wins. Example: a mode is applied
     * at t=0 and a call comes at t=400, so a retry is posted for t=1500. Another call at t=600
     * removes that retry and posts one for t=1700, which applies because 1700 ms have passed.
     */
    private fun updateMode(mode: LockMode) {
        runnable?.let {
            handler.removeCallbacks(it)
        }
        // Debounce mode changes that come in quick succession
        if (SystemClock.elapsedRealtime() - lastModeTime < 1000) {
            runnable = Runnable {
                updateMode(mode)
            }
            handler.postDelayed(runnable!!, 1100)
            return
        }
        lockMode = mode
        lastModeTime = SystemClock.elapsedRealtime()
        runnable = null
        // Only a ScreenLockImplAccess is told the new mode; lockMode itself is updated either way.
        if (screenLock != null) {
            if (screenLock is ScreenLockImplAccess) {
                (screenLock as ScreenLockImplAccess).updateMode(lockMode)
            }
        } else {
            println("ScreenLock is NULL")
        }
    }

    /**
     * With a cached pack and reset false, the callback runs at once on the caller's thread.
     * Otherwise the pack is stored before the callback runs, so callbacks can rely on lockPack!!.
     * Without a callback, an existing screenLock is reset to the new pack.
     */
    private fun reloadLockPack(
        reset: Boolean = false,
        callback: (() -> Unit)? = null
    ) {
        if (lockPack != null && !reset) {
            callback?.invoke()
            return
        }
        loadLockPack { pack ->
            lockPack = pack
            if (callback != null) {
                callback.invoke()
            } else
                screenLock?.reset(pack)
        }
    }

    protected abstract fun initNotificationController(): INotificationController

    /**
     * Must invoke callback with a pack; every deferred start or show below waits on it.
     */
    abstract fun loadLockPack(
        callback: (LockInterface) -> Unit
    )

    abstract fun lockScreen()

    /**
     * Cached pack, replaced only when the pack is first loaded or a reset is forced.
     */
    private var lockPack: LockInterface? = null

    /**
     * screenLock is created before reloadLockPack, so the loaded pack reaches it through reset.
     * getLock()!! throws if initLock left no settings.
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        LockSetting.initLock(applicationContext)
        isOnCall = false
        useNotificationVoip = PermissionUtils.hasNotification(applicationContext);
        logMessage("Service connected useNotificationVoip:$useNotificationVoip")
        isVoipCall = false
        supportAmoled = LockSetting.getLock()!!.isLockAmoledEnabled
        initNotificationController()
        powerManager = getSystemService(POWER_SERVICE) as PowerManager?

        screenLock = ScreenLockImplAccess(this@CallAccessibilityService)
        reloadLockPack()

        registerReceivers()

        // Without locker permission or with the preference off, enabled stays false and events and
        // screen broadcasts are ignored until an ENABLE broadcast arrives.
        if (PermissionUtils.hasLockerPermission(applicationContext) && LockSetting.getLock()!!
                .isLockScreenEnablePref
        ) {
            startListeningLockState()
        }
    }

    /**
     * A failure is only logged, and connection goes on without screen or control broadcasts.
     */
    private fun registerReceivers() {
        try {
            // Register screen receiver
            val screenFilter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            val serviceControlFilter = IntentFilter().apply {
                addAction("com.welrovan.smart.android.ScreenRecieverService.ENABLE")
                addAction("com.welrovan.smart.android.ScreenRecieverService.DISABLE")
                addAction("com.welrovan.smart.android.action.ACTION_RELOAD_LOCK")
            }


            // The boolean passed differs between the two registrations and is interpreted by
            // ThemeUtils.
            ThemeUtils.registerReceiver(this, screenReceiver, screenFilter, true)

            ThemeUtils.registerReceiver(this, lockControlReceiver, serviceControlFilter, false)
        } catch (e: Exception) {
            Log.i(TAG, "Failed to register receivers: ${e.message}", e)
        }
    }

    override fun onDestroy() {
        // enabled being true implies a listener was registered, so only then is there one to
        // remove.
        if (enabled) {
            stopListeningLockState()
        }
        enabled = false
        isOnCall = false
        isVoipCall = false
        mapKeys.clear()
        try {
            unregisterReceiver(screenReceiver)
            unregisterReceiver(lockControlReceiver)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to unregister receivers: ${e.message}", e)
        }
        screenLock?.onStop(false)
        super.onDestroy()
    }

    /**
     * Matches a listed package against case-insensitive substrings of the foreground window class.
     * On a match it records the package and reports call=true. Example: a window class containing
     * "VoipActivity" under a matching package returns true. Unlisted packages always return false.
     * onNewNotification drops the report if isVoipCall is already true.
     */
    private fun checkIfActiveCall(packageName: String, className: String): Boolean {
        when (packageName) {

            "org.telegram.messenger" -> {
                // Telegram call detection
                if (className.contains(
                        "voip",
                        ignoreCase = true
                    ) || className.contains("call", ignoreCase = true)
                ) {
                    inCallApp = packageName
                    onNewNotification(pack = packageName, true)
                    return true
                }
            }

            "com.whatsapp", "com.whatsapp.w4b" -> {
                // WhatsApp call detection
                if (className.contains("VoipActivity", ignoreCase = true)) {
                    inCallApp = packageName
                    onNewNotification(pack = packageName, true)
                    return true
                }
            }

            "com.viber.voip" -> {
                // Viber call detection
                if (className.contains(
                        "PhoneFragmentActivity",
                        ignoreCase = true
                    ) || className.contains("InCall", ignoreCase = true)
                ) {
                    inCallApp = packageName
                    onNewNotification(pack = packageName, true)
                    return true
                }
            }

            "com.facebook.orca" -> {
                // Facebook Messenger call detection
                if (className.contains(
                        "incoming",
                        ignoreCase = true
                    ) || className.contains("call", ignoreCase = true)
                ) {
                    inCallApp = packageName
                    onNewNotification(pack = packageName, true)
                    return true
                }
            }

            "jp.naver.line.android" -> {
                // LINE call detection
                if (className.contains("VoIP", ignoreCase = true) ||
                    className.contains("Call", ignoreCase = true)
                ) {
                    inCallApp = packageName
                    onNewNotification(pack = packageName, true)
                    return true
                }
            }

            "com.tencent.mm" -> {
                // WeChat call detection
                if (className.contains("voip", ignoreCase = true) ||
                    className.contains("VideoActivity", ignoreCase = true) ||
                    className.contains("VoiceActivity", ignoreCase = true)
                ) {
                    inCallApp = packageName
                    onNewNotification(pack = packageName, true)
                    return true
                }
            }

            "com.imo.android.imoim" -> {
                // IMO call detection
                if (className.contains(
                        "InCall",
                        ignoreCase = true
                    ) || className.contains("CallActivity", ignoreCase = true)
                ) {
                    inCallApp = packageName
                    onNewNotification(pack = packageName, true)
                    return true
                }
            }

            "com.instagram.android" -> {
                // Instagram call detection
                if (className.contains(
                        "call",
                        ignoreCase = true
                    ) || className.contains("rtc", ignoreCase = true)
                ) {
                    inCallApp = packageName
                    onNewNotification(pack = packageName, true)
                    return true
                }
            }

            "com.mygate.user" -> {
                // MyGate call detection
                if (className.contains(
                        "notifications.ui.NotificationResponseActivity",
                        ignoreCase = true
                    ) || className.contains("request", ignoreCase = true)
                ) {
                    inCallApp = packageName
                    onNewNotification(pack = packageName, true)
                    return true
                }
            }
        }
        return false
    }

    /**
     * "keyguard" is the keyguard service name. A missing service or an exception counts as
     * unlocked, so the lock is not started.
     */
    private fun isDeviceLocked(): Boolean {
        return try {
            val km = getSystemService("keyguard") as? KeyguardManager
            km?.isKeyguardLocked ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Packages that reported an active voice call. An entry is removed when that package reports
     * the call ended. The map is cleared on any carrier call-state change, on a locked screen-off
     * and on destroy.
     */
    private val mapKeys = mutableMapOf<String, Boolean>()
    /**
     * Posts to the main looper, so telephony callbacks and onCall run on the main thread.
     */
    private val mainExecutor = Executor { runnable -> Handler(Looper.getMainLooper()).post(runnable) }
    /**
     * Time of the last applied mode change; the initial 0 lets the first updateMode apply
     * immediately.
     */
    private var lastModeTime = 0L
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        if (!enabled || isOnCall || lockMode == LockMode.UNLOCKED) return // Skip while disabled, on a call or unlocked by the user

        val packageName = event.packageName?.toString() ?: return
        val className = event.className?.toString() ?: return

        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
            AccessibilityEvent.TYPE_WINDOWS_CHANGED -> {
                // While the lock is shown, window changes are used only to spot voice call
                // windows, which hide the lock through onNewNotification.
                if (screenLock != null && screenLock!!.isAdded()) {
                    if (!useNotificationVoip) {
                        val isActiveCall = checkIfActiveCall(packageName, className)
                        if (isActiveCall) {
                            logMessage("returning Call active removed  $packageName/$className")
                        }
                    }
                    return
                } else if (isDeviceLocked()) {
                    // A voice call in progress keeps the lock from being restarted over the call
                    // screen.
                    if (isVoipCall) {
                        logMessage("isVoipCall active returned $packageName/$className $inCallApp")
                        return
                    }
                    logMessage("Device locked, starting lock screen $packageName/$className")
                    if (screenLock == null) {
                        screenLock = ScreenLockImplAccess(this)
                    }
                    // Uses the cached pack at once when one exists; otherwise onStart waits for
                    // loadLockPack.
                    reloadLockPack(false) {
                        screenLock?.onStart(lockPack!!)
                    }
                } else {
                    logMessage("Device not locked , No lock screen $packageName/$className voip=> $isVoipCall $mapKeys")
                }
            }

            else -> {
                logMessage("event.eventType=> ${event.eventType} : $event")
            }
        }
    }

    override fun onInterrupt() {
        Log.w(TAG, "Service interrupted")
    }


    /**
     * Setting UNLOCKED makes onAccessibilityEvent return early, so the lock is not immediately
     * restarted after the user unlocks.
     */
    override fun onUnlock() {
        lockMode = LockMode.UNLOCKED
        logMessage("onUnlock called")
        screenLock?.onStop(false)
    }


    /**
     * Pending debounced updateMode retry, shared by updateMode and the USER_PRESENT branch.
     */
    private var runnable: Runnable? = null
    /**
     * Screen broadcasts are ignored while a carrier call is ringing or connected, or while the
     * service is disabled.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            logMessage("Screen Receiver ${intent?.action} enabled:$enabled")
            if (!isOnCall && enabled) {
                when (intent?.action) {
                    Intent.ACTION_USER_PRESENT -> {
                        logMessage("User unlocked device")
                        // Cancelling the queued mode keeps a delayed COLOR or AMOLED from
                        // overwriting NONE. With NONE, a finished call or voice call does not show
                        // the lock again.
                        if (lockMode == LockMode.UNLOCKED) {
                            runnable?.let {
                                handler.removeCallbacks(it)
                            }
                            lockMode = LockMode.NONE
                        }
                    }

                    Intent.ACTION_SCREEN_OFF -> {
                        supportAmoled =
                            LockSetting.initLock(context!!).isLockAmoledEnabled ?: false
                        useNotificationVoip = PermissionUtils.hasNotification(context!!)
                        val mode =
                            if (supportAmoled) LockMode.AMOLED else LockMode.COLOR
                        // A locked screen-off discards all voice call tracking, so the next locked
                        // window event can start the lock.
                        if (isDeviceLocked()) {
                            mapKeys.clear()
                            isVoipCall = false
                            inCallApp = null
                            logMessage("Device locked Screen OFF")
                        } else {
                            logMessage("Screen OFF")
                        }
                        // If a voice call is still flagged, onStart and music pause are skipped
                        // but the screen-off is still forwarded. When the pack must load first,
                        // onStart can run after setPendingIntent and onScreenOff.
                        screenLock?.let {
                            reloadLockPack(false) {
                                if (!isVoipCall) {
                                    it.onStart(lockPack!!)
                                    music.onPaused()
                                }
                            }
                            it.setPendingIntent(null)
                            it.onScreenOff()
                        }
                        // Example: supportAmoled true gives AMOLED, applied now or after the
                        // debounce delay.
                        updateMode(mode)
                    }

                    Intent.ACTION_SCREEN_ON -> {
                        logMessage("Screen ON")
                        // The local copy keeps the field from changing between the null check and
                        // its uses.
                        val screenLock = this@CallAccessibilityService.screenLock
                        if (screenLock != null) {
                            // AMOLED is chosen only when supported and powerManager reports the
                            // device not interactive. A normal wake, with isInteractive true,
                            // gives COLOR.
                            val mode =
                                if (supportAmoled && !isPowerNotDim()) LockMode.AMOLED
                                else LockMode.COLOR

                            screenLock.setPendingIntent(null)
                            screenLock.onScreenOn()
                            updateMode(mode)
                            music.onResume()
                        }
                    }
                }
            }
        }
    }

    /**
     * Main-looper handler used for the updateMode retries.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Not gated by enabled, so ENABLE can turn the service on while it is disabled.
     */
    private val lockControlReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.welrovan.smart.android.ScreenRecieverService.ENABLE" -> {
                    // enabled becomes true only if READ_PHONE_STATE is granted and registration
                    // succeeds.
                    logMessage("Lock enabled")
                    isOnCall = false
                    startListeningLockState()
                }

                "com.welrovan.smart.android.action.ACTION_RELOAD_LOCK" -> {
                    logMessage("Reload lock")
                    isOnCall = false
                    // reset true forces a new load; with no callback, the existing screenLock is
                    // reset to the new pack.
                    reloadLockPack(true)
                }

                "com.welrovan.smart.android.ScreenRecieverService.DISABLE" -> {
                    logMessage("Lock disabled")
                    if (enabled) stopListeningLockState()
                    enabled = false
                    isOnCall = false
                    screenLock?.onStop(true)
                }
            }
        }
    }

    /**
     * Listener for releases before S; the S-and-later path uses MyTelephonyCallback. Both pass the
     * state to onCall.
     */
    private inner class PhoneListener : PhoneStateListener() {
        @Deprecated("Deprecated in Java")
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            onCall(state)
        }
    }

    inner class MyTelephonyCallback : TelephonyCallback(), TelephonyCallback.CallStateListener {
        override fun onCallStateChanged(state: Int) {
            onCall(state);
        }
    }

    /**
     * The permission check comes first, and enabled is set true only after registration, so a
     * failure leaves the service disabled.
     */
    private fun startListeningLockState() {
        try {
            if (!PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                enabled = false;
                return
            }
            telephonyManager = getSystemService(TELEPHONY_SERVICE) as? TelephonyManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                telephonyCallback = MyTelephonyCallback()
                telephonyManager?.registerTelephonyCallback(
                    mainExecutor,
                    telephonyCallback!!
                );
            } else {
                phoneListener = PhoneListener();
                telephonyManager?.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
            enabled = true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start listening phone state: ${e.message}", e)
            enabled = false
        }
    }

    /**
     * return@let skips the unregister call when no listener object exists. telephonyManager is
     * cleared in either case.
     */
    private fun stopListeningLockState() {
        try {
            telephonyManager?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    it.unregisterTelephonyCallback(telephonyCallback ?: return@let)
                    telephonyCallback = null
                } else {
                    it.listen(phoneListener ?: return@let, PhoneStateListener.LISTEN_NONE)
                    phoneListener = null
                }
            }
            telephonyManager = null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop listening phone state: ${e.message}", e)
        }
    }

    /**
     * Every state change clears voice call tracking. RINGING sets isOnCall, which hides the lock
     * and blocks accessibility and screen events until IDLE. Example: RINGING hides the lock,
     * OFFHOOK changes nothing, and IDLE shows the lock again if a mode is set. An outgoing call
     * goes straight to OFFHOOK, so isOnCall stays false.
     */
    private fun onCall(state: Int) {
        // state will be one of:
        // TelephonyManager#CALL_STATE_IDLE
        // TelephonyManager#CALL_STATE_OFFHOOK
        // TelephonyManager#CALL_STATE_RINGING

        if (!enabled) return;
        mapKeys.clear();
        isVoipCall = false

        logMessage("Call state changed: $state $lockMode")

        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> {
                // Incoming call
                isOnCall = true
                screenLock?.hide()
            }

            TelephonyManager.CALL_STATE_OFFHOOK -> {}

            TelephonyManager.CALL_STATE_IDLE -> {
                // Call ended
                if (isOnCall) {
                    // NONE means the user unlocked or no screen mode was ever applied, so the lock
                    // is not brought back.
                    if (lockMode != LockMode.NONE) {
                        if (enabled) reloadLockPack(false) {
                            screenLock?.show(lockPack!!)
                        }
                    }
                }
                isOnCall  = false
            }
        }
    }

    fun onMusicNotification(notification: StatusBarNotification) {
    }

    /**
     * Reports from checkIfActiveCall and notification handling. A report whose call flag equals
     * isVoipCall is dropped, so a repeated start or end does nothing. Example: true from package A
     * hides the lock and records A. A later false from A shows the lock and clears A. A false from
     * an unrecorded package B passes the first check but changes nothing.
     */
    fun onNewNotification(
        pack: String, call: Boolean,
    ) {
        if (!enabled || isOnCall || call == isVoipCall) return
        logMessage("key $pack  isCall: $call isVoipCall: $isVoipCall")

        when {
            call -> {
                inCallApp = pack
                isVoipCall = true
                screenLock?.hide()
                mapKeys.put(pack, true)
            }

            mapKeys.keys.contains(pack) -> {
                if (isVoipCall) {
                    if (lockMode != LockMode.NONE) {
                        // Only a cached pack is shown; with none loaded, the lock stays hidden.
                        lockPack?.let { screenLock?.show(it) }
                    }
                }
                isVoipCall = false
                mapKeys.remove(pack)

            }
        }
        println(mapKeys)
    }
}

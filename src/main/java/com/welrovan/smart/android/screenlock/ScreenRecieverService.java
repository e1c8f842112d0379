/*
 * Replaces the system keyguard with the app's own lock flow by disabling the keyguard while the
 * service lives and tracking screen and call events. Screen-off is acted on only when enabled and
 * no call is active: the app's screen-off action is broadcast only if LockService was already
 * running, and otherwise LockService is started. Screen-on is relayed as the app's own screen-on
 * action. Call-state changes send hide or show lock actions so the lock steps aside for a ringing
 * call. onDestroy undoes the registrations and re-enables the keyguard.
 */
package com.welrovan.smart.android.screenlock;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;

import com.akexorcist.localizationactivity.ui.LocalizationService;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.screenlock.locker.ActionConsts;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.utils.PermissionUtils;

public class ScreenRecieverService extends LocalizationService {
    /**
     * Static, so it is shared by every instance; onDestroy nulls it after unregistering so a later
     * instance starts clean.
     */
    private static BroadcastReceiver mBroadcastReceiver;
    /**
     * Class-wide lock that makes call-state callbacks run one at a time.
     */
    private static final Object mObject = new Object();
    /**
     * Gates screen-off handling; cleared when READ_PHONE_STATE is missing or the disable action
     * arrives, and set again by the enable action.
     */
    private boolean enabled = true;
    /**
     * Returned from onBind; startService's connection only uses the bind to learn that the service
     * is up.
     */
    private final LocalBinder binder = new LocalBinder(this);
    private KeyguardManager.KeyguardLock mLock;
    private PhoneListener mPhoneListener = null;
    private TelephonyManager mTelephoneManager;
    /**
     * Set when the phone rings and cleared on idle, so the lock is re-shown only after a call that
     * actually hid it.
     */
    private boolean isOnCall = false;

    /**
     * Hands in-process clients a direct reference to the running service.
     */
    public static class LocalBinder extends Binder {
        final ScreenRecieverService service;

        LocalBinder(ScreenRecieverService screenRecieverService) {
            this.service = screenRecieverService;
        }

        public ScreenRecieverService getService() {
            return this.service;
        }
    }

    class PhoneListener extends PhoneStateListener {
        PhoneListener() {
        }

        @Override
        public void onCallStateChanged(int callState, String str) {
            super.onCallStateChanged(callState, str);
            // Serializes onCall so the isOnCall flag and the hide/show broadcasts stay consistent.
            synchronized (ScreenRecieverService.mObject) {
                ScreenRecieverService.this.onCall(callState);
            }
        }
    }

    @Override
    public void onCreate() {
        // WebView.disableWebView throws if a WebView was already loaded in this process, so it has
        // to run before anything else here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WebView.disableWebView();
        }
        super.onCreate();
        // Devices whose brand matches this check get no keyguard handling; the service stops
        // itself at the end instead.
        if (!Build.BRAND.contains("Amazon")) {
            KeyguardManager.KeyguardLock keyguardLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock(ActionConsts.KEYGAURD_NAME);
            this.mLock = keyguardLock;
            // The keyguard stays disabled until onDestroy re-enables it through the same lock
            // object.
            keyguardLock.disableKeyguard();
            this.enabled = true;
            this.mTelephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Without this permission no call listener is registered and enabled is false, so
            // screen-off does nothing until the enable action arrives.
            if (PermissionUtils.hasPermission(this, "android.permission.READ_PHONE_STATE")) {
                PhoneListener phoneListener = new PhoneListener();
                this.mPhoneListener = phoneListener;
                // 32 is PhoneStateListener.LISTEN_CALL_STATE, so only onCallStateChanged fires.
                this.mTelephoneManager.listen(phoneListener, 32);
            } else {
                this.enabled = false;
            }
            logMessage("ON onCreate Called");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.SCREEN_OFF");
            intentFilter.addAction("android.intent.action.SCREEN_ON");
            intentFilter.addAction(ActionConsts.ACTION_LOCK_DISABLED);
            intentFilter.addAction(ActionConsts.ACTION_LOCK_ENABLED);
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    ScreenRecieverService screenRecieverService = ScreenRecieverService.this;
                    StringBuilder sb = new StringBuilder();
                    sb.append("Action :");
                    sb.append(action);
                    sb.append(" ");
                    sb.append(ScreenRecieverService.this.enabled);
                    screenRecieverService.logMessage(sb.toString());
                    // Disable stops the service, which runs onDestroy and restores the keyguard,
                    // while enable only flips the flag.
                    if (action.endsWith(ActionConsts.ACTION_LOCK_ENABLED)) {
                        ScreenRecieverService.this.enabled = true;
                    } else if (action.contains(ActionConsts.ACTION_LOCK_DISABLED)) {
                        ScreenRecieverService.this.enabled = false;
                        ScreenRecieverService.this.stopSelf();
                    } else if (action.equals("android.intent.action.SCREEN_ON")) {
                        // setPackage limits delivery to this app's own receivers.
                        ScreenRecieverService.this.sendBroadcast(
                                new Intent(ActionConsts.ACTION_SCREEN_ON).setPackage(context.getPackageName()));
                    } else if (action.equals("android.intent.action.SCREEN_OFF")) {
                        if (ScreenRecieverService.this.enabled) {
                            ScreenRecieverService.this.onScreenOff(context);
                        }
                    }
                }
            };
            ThemeUtils.registerReceiver(this, mBroadcastReceiver, intentFilter, true);
            return;
        }
        stopSelf();
    }

    private void onScreenOff(Context context) {
        // Both checks are needed because isOnCall is only set on ringing. For an outgoing call the
        // state goes 0 to 2, onCall ignores 2, isOnCall stays false, but getCallState returns 2,
        // so no lock is shown.
        if (this.mTelephoneManager != null && !this.isOnCall && this.mTelephoneManager.getCallState() != 2
                && checkAndStartService(this, LockService.class)) {
            sendBroadcast(
                    new Intent(ActionConsts.ACTION_SCREEN_OFF).setPackage(context.getPackageName()));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // 1 is START_STICKY, so the system recreates the service after killing it.
        return 1;
    }

    @Override
    public void onDestroy() {
        try {
            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
            if (!(this.mPhoneListener == null || this.mTelephoneManager == null)) {
                // 0 is LISTEN_NONE, which removes the call-state listener.
                this.mTelephoneManager.listen(this.mPhoneListener, 0);
            }
        } catch (Exception e) {
        }
        Log.e("onDestroy", "ON Destroy Called");
        stopForeground(true);
        KeyguardManager.KeyguardLock keyguardLock = this.mLock;
        if (keyguardLock != null) {
            // Undoes disableKeyguard from onCreate so the system lock returns once this service is
            // gone.
            keyguardLock.reenableKeyguard();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Returns true only when the class is already running. Otherwise it starts the class and
     * returns false, and it also returns false after any exception, so callers treat false as not
     * ready yet.
     */
    static boolean checkAndStartService(Context context, Class<?> cls) {
        try {
            for (ActivityManager.RunningServiceInfo info : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                    .getRunningServices(Integer.MAX_VALUE)) {
                if (cls.getName().equals(info.service.getClassName())) {
                    Log.e("Service", "checkAndStartService: Running=>" + cls.getName());
                    return true;
                }
            }
            Log.e("Service", "checkAndStartService: starting=>" + cls.getName());
            context.startService(new Intent(context, cls));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Service", "checkAndStartService: Error=>" + cls.getName(), e);
        }
        return false;
    }

    private void onCall(int callState) {
        // 0 is CALL_STATE_IDLE; the lock is re-shown only if a ring had hidden it.
        if (callState == 0) {
            if (this.isOnCall) {
                sendBroadcast(new Intent(ActionConsts.ACTION_SHOW_LOCK).setPackage(getPackageName()));
            }
            this.isOnCall = false;
        } else if (callState == 1) {
            this.isOnCall = true;
            sendBroadcast(new Intent(ActionConsts.ACTION_HIDE_LOCK).setPackage(getPackageName()));
        }
    }

    /**
     * Above API 21 it only broadcasts the enable action, and only when the preference is on and
     * the lock may be drawn. That action reaches a receiver registered by an already-running
     * instance. On older versions it checks for a running instance, then binds and starts one.
     */
    public static void startService(final Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (LockSetting.get().isLockScreenEnablePref() && PermissionUtils.canDrawLock(context)) {
                context.sendBroadcast(
                        new Intent(ActionConsts.ACTION_LOCK_ENABLED).setPackage(context.getPackageName()));
            }
            return;
        }
        try {
            for (ActivityManager.RunningServiceInfo info : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                    .getRunningServices(Integer.MAX_VALUE)) {
                if (ScreenRecieverService.class.getName().equals(info.service.getClassName())) {
                    return;
                }
            }
            // Binding first; the service is started once the connection is up
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    context.startService(new Intent(context, ScreenRecieverService.class));
                    context.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    Log.w("TAG", "Service is disconnected..");
                }

                @Override
                public void onBindingDied(ComponentName componentName) {
                    Log.w("TAG", "Binding has dead.");
                }

                @Override
                public void onNullBinding(ComponentName componentName) {
                    Log.w("TAG", "Bind was null.");
                }
            };
            try {
                // Flag 1 is BIND_AUTO_CREATE, which creates the service. The startService call in
                // onServiceConnected keeps it alive after the unbind that follows.
                context.bindService(new Intent(context, ScreenRecieverService.class), connection, 1);
            } catch (RuntimeException e) {
                // If binding throws, the service is started directly instead.
                context.startService(new Intent(context, ScreenRecieverService.class));
            }
        } catch (Exception e) {
        }
    }

    private void logMessage(String str) {
    }
}

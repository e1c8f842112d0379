/*
 * Drives the lock screen's clock, date, AM/PM and battery widgets. onInit binds the views from a
 * layout and applies lock-pack colors, loads the camera icon and date typeface on an IO thread,
 * then calls register. register shows the current time and the sticky battery state at once, then
 * subscribes a receiver to time and battery broadcasts. The receiver posts messages to a
 * main-looper Handler, which routes them to handleTimeUpdate and handleBatteryUpdate. One shared
 * instance holds every view reference and the registered flag, and onAmoledUI and onColorMode need
 * onInit to have bound the views first.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.booster.DigitalClockView;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.utils.TypefaceHelper;

public class DynamicHandler {
    /**
     * The Handler sends its messages to this field rather than to its enclosing object; with the
     * constructor private, it is the only instance the shown code creates.
     */
    static DynamicHandler _instance = new DynamicHandler();

    private ImageView imageBattery;

    private TextView tvDate, tvAm, tvBattery;

    private ImageButton btn;

    /**
     * Lock pack supplying colors, bitmaps and typefaces, set by onInit. When null, onColorMode
     * does nothing and setImage uses only built-in resources.
     */
    LockInterface lp;

    private DynamicHandler() {

    }

    /**
     * Forces plain white on all text and tints the battery and camera images white; the views must
     * already be bound by onInit.
     */
    void onAmoledUI() {
        tvDate.setTextColor(Color.WHITE);
        tvAm.setTextColor(Color.WHITE);
        tvBattery.setTextColor(Color.WHITE);
        imageBattery.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        btn.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        mClockView.toAmoledUI();
    }

    /**
     * Restores the lock pack's colors, using the same fallback color as onInit. It clears the
     * white tints so that pack images show their own colors.
     */
    void onColorMode() {
        if (lp == null) {
            return;
        }
        tvDate.setTextColor(lp.getColor("clock_date", -328966));
        tvAm.setTextColor(lp.getColor("clock_am", -328966));
        tvBattery.setTextColor(lp.getColor("battery_text", -328966));
        btn.clearColorFilter();
        imageBattery.clearColorFilter();
        mClockView.toColorUI();
    }

    private DigitalClockView mClockView;

    private static final int MSG_TIME_UPDATE = 301;
    private static final int MSG_BATTERY_UPDATE = 302;
    /**
     * Bound to the main looper, so the widget updates posted by mReceiver run on the UI thread.
     * For battery messages, arg1 carries the status and arg2 the level.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BATTERY_UPDATE:
                    _instance.handleBatteryUpdate(msg.arg1, msg.arg2);
                    break;
                case MSG_TIME_UPDATE:
                    _instance.handleTimeUpdate();
                    break;
            }
        }
    };

    /**
     * Charging wins over level; otherwise the level picks a bucket, for example 25 falls in 11 to
     * 30 and gives battery_2 or lock_battery_20. A level of 0 or below matches no branch, so the
     * text shows, for example, "0%" while the icon stays as it was. Only imageBattery is
     * null-checked, on the assumption that onInit bound tvBattery along with it.
     */
    protected void handleBatteryUpdate(int status, int level) {
        if (imageBattery == null)
            return;
        tvBattery.setText(level + "%");
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            setImage(imageBattery, "battery_0", R.drawable.lock_battery_charging);
        } else if (level > 0 && level <= 10) {
            setImage(imageBattery, "battery_1", R.drawable.lock_battery_0);
        } else if (level > 10 && level <= 30) {
            setImage(imageBattery, "battery_2", R.drawable.lock_battery_20);
        } else if (level > 30 && level <= 50) {
            setImage(imageBattery, "battery_3", R.drawable.lock_battery_40);
        } else if (level > 50 && level <= 70) {
            setImage(imageBattery, "battery_4", R.drawable.lock_battery_60);
        } else if (level > 70 && level <= 90) {
            setImage(imageBattery, "battery_5", R.drawable.lock_battery_80);
        } else if (level > 90) {
            setImage(imageBattery, "battery_6", R.drawable.lock_battery_100);
        }
    }

    /**
     * With a lock pack, the bitmap is loaded on the IO thread and applied on the main thread, with
     * the resource id as the fallback when the bitmap is null or recycled. Without a pack, the
     * resource is set directly.
     */
    public void setImage(ImageView im, String key, int id) {
        if (lp != null) {
            // Load the lock pack bitmap off the main thread, fall back to the built-in resource
            AppExecutors.INSTANCE.executeOnIoThread(() -> {
                Bitmap bitmap = lp.loadBitmap(key);
                if (im == null) {
                    return;
                }
                AppExecutors.INSTANCE.executeOnMainThread(() -> {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        im.setImageBitmap(bitmap);
                    } else {
                        im.setImageResource(id);
                    }
                });
            });
        } else {
            im.setImageResource(id);
        }
    }

    protected void handleTimeUpdate() {
        if (mClockView != null) {
            // Called from register and from each time broadcast, so the clock updates on every
            // minute tick and on every clock or zone change.
            mClockView.setCurrentTime(true);
        }
    }

    public void onInit(Context context, View v, LockInterface lp) {
        this.lp = lp;

        mClockView = v.findViewById(R.id.digitalClockView);
        mClockView.updateLockPack(lp);
        tvDate = v.findViewById(R.id.date_view);
        tvAm = v.findViewById(R.id.am_view);
        btn = v.findViewById(R.id.image_camera);
        tvBattery = v.findViewById(R.id.text_battery_value);
        imageBattery = v.findViewById(R.id.image_battery_indicator);

        // lp is dereferenced here without a check, so onInit needs a non-null lock pack.
        tvDate.setTextColor(lp.getColor("clock_date", -328966));
        tvAm.setTextColor(lp.getColor("clock_am", -328966));
        tvBattery.setTextColor(lp.getColor("battery_text", -328966));
        try {
            AppExecutors.INSTANCE.executeOnIoThread(() -> {
                Drawable drawable = lp.loadDrawable("camera");

                // The pack's date typeface is preferred, with the bundled font as the fallback;
                // finalTf is the effectively final copy the lambda needs.
                Typeface tf = lp.getDateTypeface();
                if (tf == null) {
                    tf = TypefaceHelper.get(context, "font/helveticanue.ttf");
                }
                Typeface finalTf = tf;
                AppExecutors.INSTANCE.executeOnMainThread(() -> {
                    if (drawable != null && btn != null) {
                        btn.setImageDrawable(drawable);
                    }
                    if (finalTf != null) {
                        if (tvAm != null) {
                            tvAm.setTypeface(finalTf);
                        }
                        if (tvDate != null) {
                            tvDate.setTypeface(finalTf);
                        }
                        if (tvBattery != null) {
                            tvBattery.setTypeface(finalTf);
                        }
                    }
                });
            });
        } catch (Exception e) {
        }
        // Registering at the end of binding makes the time and battery appear as soon as the views
        // exist.
        register(context);
    }

    private boolean registered = false;

    public void register(Context context) {
        // This runs before the registered check, so every register call refreshes the clock even
        // when the receiver is already subscribed.
        handleTimeUpdate();
        try {
            if (registered) {
                return;
            }
            IntentFilter ifi = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // A null receiver only returns the sticky ACTION_BATTERY_CHANGED intent, without
                // subscribing, which gives the current level at once. On Android 13 and later the
                // overload needs an export flag.
                batteryStatus = context.registerReceiver(null, ifi, Context.RECEIVER_EXPORTED);
            } else {
                batteryStatus = context.registerReceiver(null, ifi);
            }
            int sLevel = -1;
            if (batteryStatus != null) {
                sLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            }
            int status = -1;
            if (batteryStatus != null) {
                status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
            }
            // -1 means there was no sticky intent or it had no level, so no battery update is
            // made.
            if (sLevel != -1) {
                handleBatteryUpdate(status, sLevel);
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            // With battery changes in the filter, later level or charging changes reach mReceiver.
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            registered = true;
            ThemeUtils.registerReceiver(context, mReceiver, filter, true);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing unless registered, and clears the flag only after unregisterReceiver returns
     * without throwing.
     */
    public void unRegister(Context context) {
        try {
            if (!registered) {
                return;
            }
            context.unregisterReceiver(mReceiver);
            registered = false;
        } catch (Exception e) {
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_TIME_TICK.equals(action)
                    || Intent.ACTION_TIME_CHANGED.equals(action)
                    || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_TIME_UPDATE));
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                // The default here is 0, not the -1 used in register, so an intent without a level
                // still reaches handleBatteryUpdate.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                Message msg = mHandler.obtainMessage(MSG_BATTERY_UPDATE,
                        status, level);
                mHandler.sendMessage(msg);
            }
        }
    };

    public void release() {

    }
}

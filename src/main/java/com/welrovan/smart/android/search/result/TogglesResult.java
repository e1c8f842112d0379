/*
 * Represents one quick toggle by its key and reads and flips it through the shared TogglesHandler.
 * getState maps each key to the handler's reading, and Result.bindState shows that reading as a
 * checkbox or as icon opacity. doLaunch writes the opposite value back and, when given a view,
 * redraws the state at once.
 */
package com.welrovan.smart.android.search.result;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.search.utils.TogglesHandler;

/** A quick toggle; launching flips it through the TogglesHandler. */
public class TogglesResult extends Result {
    public static final String WIFI = "wifi", BLUETOOTH = "bluetooth", ROTATION = "rotation", SOUND = "sound",
            TORCH = "torch";
    public final String toggle;
    private final TogglesHandler handler;

    public TogglesResult(String toggle, String name, TogglesHandler handler) {
        super("toggle://" + toggle, name);
        this.toggle = toggle;
        this.handler = handler;
    }

    @Override
    public Drawable getIcon(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_search_toggle);
    }

    @Override
    public Boolean getState(Context context) {
        // Any key other than the first four is treated as the torch.
        switch (toggle) {
            case WIFI:
                return handler.getWifiState();
            case BLUETOOTH:
                return handler.getBluetoothState();
            case ROTATION:
                return handler.getAutorotationState();
            case SOUND:
                // Only the normal ringer mode counts as on. Vibrate and silent both read as off.
                return handler.getSoundMode() == AudioManager.RINGER_MODE_NORMAL;
            default:
                return handler.getTorchState();
        }
    }

    @Override
    protected void doLaunch(Launcher launcher, View v) {
        // Reads the current state first. With the ringer on vibrate, the state is false, so on
        // becomes true and the ringer is set to normal.
        boolean on = !getState(launcher);
        switch (toggle) {
            case WIFI:
                handler.setWifiState(on);
                break;
            case BLUETOOTH:
                handler.setBluetoothState(on);
                break;
            case ROTATION:
                handler.setAutorotationState(on);
                break;
            case SOUND:
                // Turning sound off always picks silent, never vibrate.
                handler.setSoundMode(on ? AudioManager.RINGER_MODE_NORMAL : AudioManager.RINGER_MODE_SILENT);
                break;
            default:
                handler.setTorchState(on);
        }
        // With a null view, only the toggle changes and nothing is redrawn.
        if (v != null) bindState(launcher, v);
    }
}

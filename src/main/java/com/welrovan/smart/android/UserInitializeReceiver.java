/*
 * Sets the static Launcher.mShouldRestart flag on any broadcast it receives, ignoring the intent's
 * contents.
 */
package com.welrovan.smart.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UserInitializeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Launcher.mShouldRestart = true;
    }
}

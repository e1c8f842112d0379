package com.welrovan.smart.android.utils;

/**
 * The app's log. Crash reports go to the system log as well; no crash analytics service is
 * linked, so they stay local.
 */
public final class Log {
    private static final String TAG = "Launcher";

    private Log() {
    }

    /**
     * Only logged at error level under the Launcher tag; nothing is sent elsewhere.
     */
    public static void sendCrash(String report) {
        android.util.Log.e(TAG, "crash report:\n" + report);
    }
}

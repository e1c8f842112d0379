package com.taboola.android.utils;

import android.content.Context;

/** Stand-in for the Taboola SDK: device details. */
public final class TBLSdkDetailsHelper {
    private TBLSdkDetailsHelper() {
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}

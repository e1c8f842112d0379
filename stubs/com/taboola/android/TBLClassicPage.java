package com.taboola.android;

import android.content.Context;

import com.taboola.android.listeners.TBLClassicListener;

/** Stand-in for the Taboola SDK: one page of classic units. */
public class TBLClassicPage {
    private final String pageUrl;
    private final String pageType;
    private String targetType = "mix";

    TBLClassicPage(String pageUrl, String pageType) {
        this.pageUrl = pageUrl;
        this.pageType = pageType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public TBLClassicUnit build(Context context, String placement, String mode, int placementType,
                                TBLClassicListener listener) {
        // Placement, mode and type go unused here, unlike in Taboola's SDK.
        return new TBLClassicUnit(context, listener);
    }
}

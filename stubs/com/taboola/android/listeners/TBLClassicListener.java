package com.taboola.android.listeners;

/** Stand-in for the Taboola SDK: callbacks of a classic unit, each doing nothing by default. */
public abstract class TBLClassicListener {
    public boolean onItemClick(String placementName, String itemId, String clickUrl, boolean isOrganic,
                               String customData) {
        return true;
    }

    public void onUpdateContentCompleted() {
    }

    public void onAdReceiveSuccess() {
    }

    public void onAdReceiveFail(String reason) {
    }

    public void onEvent(int eventType, String message) {
    }

    public void onTaboolaWidgetOnTop() {
    }

    public void onResize(int height) {
    }
}

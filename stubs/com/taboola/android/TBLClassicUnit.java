package com.taboola.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.taboola.android.listeners.TBLClassicListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Taboola SDK's classic unit: an empty view. Fetching or updating content
 * reports, on the main thread, that no content was received.
 */
public class TBLClassicUnit extends FrameLayout {
    private final TBLClassicListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> extraProperties = new HashMap<>();
    private boolean destroyed;

    TBLClassicUnit(Context context, TBLClassicListener listener) {
        super(context);
        this.listener = listener;
    }

    public void fetchContent() {
        noContent();
    }

    public void updateContent() {
        noContent();
    }

    private void noContent() {
        if (destroyed || listener == null) return;
        handler.post(() -> {
            if (destroyed) return;
            listener.onAdReceiveFail("No content");
            listener.onResize(0);
        });
    }

    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
    }

    /**
     * From here, the display setters do nothing in this stub, while Taboola's SDK applies them to
     * the unit.
     */
    public void setProgressBarEnabled(boolean enabled) {
    }

    public void setProgressBarDuration(float seconds) {
    }

    public void setProgressBarColor(int color) {
    }

    public void setAutoResizeHeight(boolean autoResize) {
    }

    public void setInterceptScroll(boolean intercept) {
    }

    public void setScrollEnabled(boolean enabled) {
    }

    public void setUnitExtraProperties(HashMap<String, String> properties) {
        extraProperties.putAll(properties);
    }
}

package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Intent;

/**
 * An icon on the home screen or in the app drawer: its label, the intent it starts, and for the
 * launcher's own shortcuts the drawable it shows.
 */
public class ShortcutInfo {
    public final CharSequence title;
    public final Intent intent;
    /**
     * 0 for app icons; only the launcher's own shortcuts pass a drawable.
     */
    public final int iconResource;

    public ShortcutInfo(CharSequence title, Intent intent, int iconResource) {
        this.title = title;
        this.intent = intent;
        this.iconResource = iconResource;
    }

    public ComponentName getTargetComponent() {
        // Null when the intent names no component, as for the booster's action intent.
        return intent.getComponent();
    }
}

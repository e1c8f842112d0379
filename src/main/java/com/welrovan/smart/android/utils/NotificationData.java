package com.welrovan.smart.android.utils;

import java.util.ArrayList;
import java.util.List;

/** The active notifications of one package, by their keys. */
public class NotificationData {
    private final String mPackageName;
    /**
     * Insertion order is kept; contains makes each add linear in the number of keys.
     */
    private final List<String> mKeys = new ArrayList<>();

    public NotificationData(String packageName) {
        mPackageName = packageName;
    }

    /**
     * A null key leaves this empty.
     */
    public NotificationData(String packageName, String key) {
        this(packageName);
        addKey(key);
    }

    /** Adds a notification key; a key already held is not counted twice. */
    public void addKey(String key) {
        // Null keys are ignored, so isEmpty reflects only real, distinct keys.
        if (key != null && !mKeys.contains(key)) {
            mKeys.add(key);
        }
    }

    public String getPackageName() {
        return mPackageName;
    }

    public boolean isEmpty() {
        return mKeys.isEmpty();
    }
}

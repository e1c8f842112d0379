package com.welrovan.smart.android.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/** Loads typefaces from the app's assets once and keeps them. */
public final class TypefaceHelper {
    private static final Map<String, Typeface> sCache = new HashMap<>();

    private TypefaceHelper() {
    }

    /** The typeface of the asset path, or the default one when the asset can't be read. */
    public static Typeface get(Context context, String assetPath) {
        // The lock covers both the lookup and the load, so a path is loaded at most once and the
        // HashMap is never used by two threads at a time.
        synchronized (sCache) {
            Typeface typeface = sCache.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                } catch (RuntimeException e) {
                    // A failure is not cached, so a later call tries the asset again.
                    return Typeface.DEFAULT;
                }
                sCache.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}

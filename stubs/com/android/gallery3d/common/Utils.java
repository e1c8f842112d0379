/*
 * Stand-in for the gallery library's Utils (not served by any registry): only the member the
 * wallpaper picker calls.
 */
package com.android.gallery3d.common;

import java.io.Closeable;

public class Utils {
    /**
     * Unlike the gallery's version, which catches only IOException and logs it, this catches any
     * Exception and logs nothing.
     */
    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }
}

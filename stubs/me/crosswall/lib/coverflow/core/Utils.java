// Stand-in for the coverflow library's Utils (me.crosswall.lib:coverflow, not served by any
// registry): only the member the app calls.
package me.crosswall.lib.coverflow.core;

import android.content.res.Resources;

public class Utils {
    public static int dpToPx(Resources resources, int dp) {
        return Math.round(dp * resources.getDisplayMetrics().density);
    }
}

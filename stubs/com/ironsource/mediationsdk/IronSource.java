/* Stand-in for the ironSource mediation SDK (not served by a registry here): it shows no ad; the
 * lifecycle calls the app makes do nothing. */
package com.ironsource.mediationsdk;

import android.app.Activity;

public final class IronSource {
    private IronSource() {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}

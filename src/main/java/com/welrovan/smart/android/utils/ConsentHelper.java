package com.welrovan.smart.android.utils;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Runs the ad consent flow before any ad is asked for, and keeps its outcome in the
 * "consent_info" preferences, where the news feed's ad requests read it.
 */
public final class ConsentHelper {
    public interface OnConsentListener {
        void onConsentDone(boolean canRequestAds);
    }

    static final String PREFS = "consent_info";

    private ConsentHelper() {
    }

    /** Updates the consent state, shows the form when one is required, then reports the result. */
    public static void initConsentForm(Activity activity, OnConsentListener listener) {
        ConsentInformation info = UserMessagingPlatform.getConsentInformation(activity);
        // Both the success path, after any form closes, and the failure path end in done, so the
        // listener hears a result either way.
        info.requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, error -> done(activity, info, listener)),
                error -> done(activity, info, listener));
    }

    private static void done(Activity activity, ConsentInformation info, OnConsentListener listener) {
        // Read after the form, so it reflects any answer just given.
        boolean canRequestAds = info.canRequestAds();
        // The form stores the TCF answer in the default preferences: 1 when GDPR applies.
        boolean gdprApplies = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                .getInt("IABTCF_gdprApplies", 0) == 1;
        // The application context means the same preferences file is used whichever activity ran
        // the flow.
        activity.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("gdprApplies", gdprApplies)
                .putString("KEY_EXISTS", canRequestAds ? "TRUE_CONSENT" : "FALSE_CONSENT")
                .apply();
        if (listener != null) {
            listener.onConsentDone(canRequestAds);
        }
    }
}

/* Stand-in for the localization library com.akexorcist:localization (not served by a registry here), with the members this app calls, including its own variants (LocalizationFragmentActivity, printLogTag2): the per-app language is kept in preferences and applied to each activity and service context. */
package com.akexorcist.localizationactivity.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * The language chosen in the app, kept where the news feed reads the app language (DateUtls.getLang:
 * "pref_language"/"key_language", as "pt_BR"); none means the system's.
 */
public final class LanguageSetting {
    static final String PREFS = "pref_language";
    static final String KEY_LANGUAGE = "key_language";

    private LanguageSetting() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The chosen language, or null while the app follows the system. */
    public static Locale getLanguage(Context context) {
        String tag = prefs(context).getString(KEY_LANGUAGE, null);
        return tag == null || tag.isEmpty() ? null : Locale.forLanguageTag(tag.replace('_', '-'));
    }

    public static void setLanguage(Context context, Locale locale) {
        prefs(context).edit().putString(KEY_LANGUAGE, locale.toString()).apply();
    }

    public static void clear(Context context) {
        prefs(context).edit().remove(KEY_LANGUAGE).apply();
    }
}

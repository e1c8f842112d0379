/* Stand-in for the localization library com.akexorcist:localization (not served by a registry here), with the members this app calls, including its own variants (LocalizationFragmentActivity, printLogTag2): the per-app language is kept in preferences and applied to each activity and service context. */
package com.akexorcist.localizationactivity.core;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

public final class LocalizationUtility {
    private LocalizationUtility() {
    }

    /** The context with the chosen language applied; the same context when none is chosen. */
    public static Context applyLocalizationContext(Context base) {
        Locale locale = LanguageSetting.getLanguage(base);
        if (locale == null || locale.equals(currentLocale(base.getResources().getConfiguration()))) {
            return base;
        }
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        config.setLocales(new LocaleList(locale));
        return base.createConfigurationContext(config);
    }

    /** Resources showing the chosen language. */
    public static Resources getLocalizedResources(Context context, Resources resources) {
        Locale locale = LanguageSetting.getLanguage(context);
        if (locale == null || locale.equals(currentLocale(resources.getConfiguration()))) {
            return resources;
        }
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        config.setLocales(new LocaleList(locale));
        return context.createConfigurationContext(config).getResources();
    }

    static Locale currentLocale(Configuration config) {
        return config.getLocales().isEmpty() ? Locale.getDefault() : config.getLocales().get(0);
    }

    /**
     * A service key of the app that the original library hides; no key is held here, so the
     * value is empty and the servers here ask for none.
     */
    public static String printLogTag2() {
        return "";
    }
}

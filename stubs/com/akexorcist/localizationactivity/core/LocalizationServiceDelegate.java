/* Stand-in for the localization library com.akexorcist:localization (not served by a registry here), with the members this app calls, including its own variants (LocalizationFragmentActivity, printLogTag2): the per-app language is kept in preferences and applied to each activity and service context. */
package com.akexorcist.localizationactivity.core;

import android.app.Service;
import android.content.Context;
import android.content.res.Resources;

/** Lets a service show the chosen language through its contexts and resources. */
public class LocalizationServiceDelegate {
    private final Service service;

    public LocalizationServiceDelegate(Service service) {
        this.service = service;
    }

    public Context getBaseContext(Context base) {
        return base == null ? null : LocalizationUtility.applyLocalizationContext(base);
    }

    public Context getApplicationContext(Context applicationContext) {
        return applicationContext == null ? null : LocalizationUtility.applyLocalizationContext(applicationContext);
    }

    public Resources getResources(Resources resources) {
        Context base = service.getApplicationContext();
        return base == null ? resources : LocalizationUtility.getLocalizedResources(base, resources);
    }
}

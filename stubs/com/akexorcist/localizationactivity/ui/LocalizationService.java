/* Stand-in for the localization library com.akexorcist:localization (not served by a registry here), with the members this app calls, including its own variants (LocalizationFragmentActivity, printLogTag2): the per-app language is kept in preferences and applied to each activity and service context. */
package com.akexorcist.localizationactivity.ui;

import android.app.Service;
import android.content.Context;
import android.content.res.Resources;

import com.akexorcist.localizationactivity.core.LocalizationServiceDelegate;

public abstract class LocalizationService extends Service {
    private final LocalizationServiceDelegate localizationDelegate = new LocalizationServiceDelegate(this);

    @Override
    public Context getBaseContext() {
        return localizationDelegate.getBaseContext(super.getBaseContext());
    }

    @Override
    public Context getApplicationContext() {
        return localizationDelegate.getApplicationContext(super.getApplicationContext());
    }

    @Override
    public Resources getResources() {
        return localizationDelegate.getResources(super.getResources());
    }
}

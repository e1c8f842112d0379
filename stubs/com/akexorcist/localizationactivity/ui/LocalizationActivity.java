/* Stand-in for the localization library com.akexorcist:localization (not served by a registry here), with the members this app calls, including its own variants (LocalizationFragmentActivity, printLogTag2): the per-app language is kept in preferences and applied to each activity and service context. */
package com.akexorcist.localizationactivity.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.akexorcist.localizationactivity.core.LanguageSetting;
import com.akexorcist.localizationactivity.core.LocalizationUtility;

import java.util.Locale;
import java.util.Objects;

/** An activity shown in the app's chosen language; it recreates itself when that changes. */
public abstract class LocalizationActivity extends AppCompatActivity {
    private Locale createdWith;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocalizationUtility.applyLocalizationContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        createdWith = LanguageSetting.getLanguage(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!Objects.equals(createdWith, LanguageSetting.getLanguage(this))) {
            recreate();
        }
    }
}

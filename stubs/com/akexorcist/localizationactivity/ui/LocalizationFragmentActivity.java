/* Stand-in for the localization library com.akexorcist:localization (not served by a registry here), with the members this app calls, including its own variants (LocalizationFragmentActivity, printLogTag2): the per-app language is kept in preferences and applied to each activity and service context. */
package com.akexorcist.localizationactivity.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.akexorcist.localizationactivity.core.LanguageSetting;
import com.akexorcist.localizationactivity.core.LocalizationUtility;

import java.util.Locale;
import java.util.Objects;

/**
 * The app's variant of the localized activity: AppCompat-based, shown in the app's chosen
 * language (recreated when it changes), with a theme given at creation, and told its screen type
 * (tablet, foldable and the columns a foldable asks for) through onUpdateScreenType.
 */
public abstract class LocalizationFragmentActivity extends AppCompatActivity {
    private Locale createdWith;
    private boolean foldable;
    /** Columns asked for by a foldable screen; -1 when the screen sets none. */
    private int numColumns = -1;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocalizationUtility.applyLocalizationContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        createdWith = LanguageSetting.getLanguage(this);
        super.onCreate(savedInstanceState);
    }

    /** Creates the activity with the given theme, set before any view is made. */
    protected void onCreate(Bundle savedInstanceState, int theme) {
        setTheme(theme);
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

    /**
     * Reports the screen type now, and again whenever a fold of the screen appears or goes.
     */
    protected void readWindowListener(Bundle savedInstanceState) {
        updateScreenType(false, savedInstanceState);
        WindowWatcherKt.watchFolds(this, isFolded -> {
            if (isFolded != foldable) {
                updateScreenType(isFolded, savedInstanceState);
            }
        });
    }

    private void updateScreenType(boolean isFoldable, Bundle savedInstanceState) {
        foldable = isFoldable;
        numColumns = isFoldable
                ? Math.max(2, Math.min(4, getResources().getConfiguration().screenWidthDp / 180)) : -1;
        onUpdateScreenType(numColumns, foldable, savedInstanceState);
    }

    /**
     * Told the screen type. Unless skipOrientation(), phones are held in portrait while tablets
     * and foldables turn freely.
     */
    protected void onUpdateScreenType(int column, boolean foldable, Bundle savedInstanceState) {
        if (!skipOrientation()) {
            setRequestedOrientation(foldable || isTablet()
                    ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /** Whether the subclass sets the orientation itself. */
    protected boolean skipOrientation() {
        return false;
    }

    public boolean isTablet() {
        Configuration config = getResources().getConfiguration();
        return config.smallestScreenWidthDp >= 600;
    }

    public boolean isFoldable() {
        return foldable;
    }

    public int getNumColumns() {
        return numColumns;
    }
}

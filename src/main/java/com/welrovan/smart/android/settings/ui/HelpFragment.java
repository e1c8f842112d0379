/*
 * Shows the Help settings screen: an FAQ link, a language picker and two checkboxes that switch
 * usage statistics and crash reports on or off. onViewCreated loads both flags from AppSettings
 * into static fields on LauncherApplication, and the checkbox listeners write every change back to
 * both places. onClick sends each row tap to its action, and tapping a checkbox row toggles the
 * box so its listener runs. Changing the language, or turning statistics on, sets
 * Launcher.mShouldRestart, and a language change also recreates the activity so the new locale is
 * applied.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.os.ConfigurationCompat;

import com.akexorcist.localizationactivity.core.LanguageSetting;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.wizard.CustomToast;

import java.util.Locale;

/**
 * This fragment contains layout for Help.
 */
public class HelpFragment extends BaseSettingFragment implements View.OnClickListener {

    /**
     * Assigned in onViewCreated; onClick toggles them, so row taps only work after the view has
     * been created.
     */
    private CheckBox mCbCrash, mCbAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null) return;
        getActivity().setTitle(R.string.setting_title_help);
    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        rootView.findViewById(R.id.lin_faq).setOnClickListener(this);
        rootView.findViewById(R.id.lin_analytics).setOnClickListener(this);
        rootView.findViewById(R.id.lin_send_report).setOnClickListener(this);
        rootView.findViewById(R.id.lin_lang).setOnClickListener(this);

        // Read the values
        LauncherApplication.LAUNCHER_SEND_STATS = AppSettings.get().getAnalytics();
        LauncherApplication.LAUNCHER_SEND_CRASH = AppSettings.get().getCrash();

        // The flags above are loaded even with no activity, but the views are only wired up when
        // one is attached.
        if (getActivity() == null) return;
        ((TextView) rootView.findViewById(R.id.txt_setting_language)).setText(getCurrentLanguage(getActivity()));
        mCbAnalytics = rootView.findViewById(R.id.cb__analytics);
        mCbCrash = rootView.findViewById(R.id.cb__send_report);
        // Listeners are removed before the initial setChecked calls so that restoring the saved
        // state does not run them, which would write the settings back and could set the restart
        // flag.
        mCbAnalytics.setOnCheckedChangeListener(null);
        mCbCrash.setOnCheckedChangeListener(null);
        mCbAnalytics.setChecked(LauncherApplication.LAUNCHER_SEND_STATS);
        mCbCrash.setChecked(LauncherApplication.LAUNCHER_SEND_CRASH);

        // Only a change from off to on requests a restart; turning statistics off, or any
        // crash-report change, just stores the new value.
        mCbAnalytics.setOnCheckedChangeListener((buttonView, b) -> {
            if (!LauncherApplication.LAUNCHER_SEND_STATS && b)
                Launcher.mShouldRestart = true;
            AppSettings.get().setAnalytics(b);
            LauncherApplication.LAUNCHER_SEND_STATS = b;
        });

        mCbCrash.setOnCheckedChangeListener((buttonView, b) -> {
            AppSettings.get().setCrash(b);
            LauncherApplication.LAUNCHER_SEND_CRASH = b;
        });
    }

    /**
     * Maps the stored locale to its display name. R.array.languages_locale and R.array.languages
     * are read as parallel arrays: the position of the current language code in the first picks
     * the label in the second. For example, a code found at position 2 returns languages[2]. If no
     * code matches, i ends at localeArray.length, and the name at that position is used if it
     * exists, otherwise the one at position 0. With no stored locale the result is "System
     * Default".
     */
    static String getCurrentLanguage(Activity activity) {
        String[] languages = activity.getResources().getStringArray(R.array.languages);
        String language = "System Default";
        int langIndex = 0;
        Locale locale = LanguageSetting.getLanguage(activity.getApplicationContext());
        if (locale != null) {
            String[] localeArray = activity.getResources().getStringArray(R.array.languages_locale);
            String current = locale.getLanguage();
            int i = 0;

            for (String s : localeArray) {
                if (s.equals(current)) {
                    break;
                }
                ++i;
            }
            langIndex = i < languages.length ? i : 0;

            if (langIndex >= 0)
                language = languages[langIndex];
        }
        return language;
    }

    @Override
    public void onClick(View view) {
        // The dialog preselects the stored language's position in languages_locale, or position 0
        // when nothing is stored or no code matches. The dialog labels come from
        // R.array.languages, so that array must stay in the same order as languages_locale.
        if (view.getId() == R.id.lin_lang) {
            if (getActivity() == null) return;
            String[] languages = getActivity().getResources().getStringArray(R.array.languages_locale);
            int langIndex = 0;
            Locale locale = LanguageSetting.getLanguage(getActivity().getApplicationContext());
            if (locale != null) {
                String current = locale.getLanguage();
                int i = 0;

                for (String s : languages) {
                    if (s.equals(current)) {
                        langIndex = i;
                        break;
                    }
                    ++i;
                }
                langIndex = langIndex < languages.length ? langIndex : 0;
            }

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_choose_language)
                    .setSingleChoiceItems(R.array.languages, langIndex, (dialog, which) -> {
                        // Position 0 means "follow the system": the locale is taken from the
                        // platform's own "android" package resources. If that lookup throws, the
                        // saved language is cleared instead.
                        if (which == 0) {
                            try {
                                Resources def = getActivity().getPackageManager().getResourcesForApplication("android");
                                Locale locale1 = ConfigurationCompat.getLocales(def.getConfiguration()).get(0);
                                LanguageSetting.setLanguage(getActivity(), locale1);
                            } catch (Exception e) {
                                LanguageSetting.clear(getActivity());
                                e.printStackTrace();
                            }
                            Launcher.mShouldRestart = true;
                            getActivity().recreate();
                            return;
                        }

                        // Any other choice builds a Locale from the code at the same position in
                        // languages_locale.
                        String code = languages[which];
                        LanguageSetting.setLanguage(getActivity(), new Locale(code));
                        dialog.dismiss();
                        Launcher.mShouldRestart = true;
                        getActivity().recreate();

                    }).setNegativeButton(android.R.string.cancel, null).create().show();
        } else if (view.getId() == R.id.lin_faq) {
            // Without a network connection a toast is shown and the FAQ page is not opened.
            if (!Utilities.isNetworkAvailable(getActivity())) {
                new CustomToast.Builder(getActivity()).setMessage(R.string.no_internet).setBottom().show();
                return;
            }
            Utilities.openUrl(getActivity(), getString(R.string.setting_title_faq),
                    "https://launcher-help.example/faq/");
        } else if (view.getId() == R.id.lin_analytics) {
            // toggle() fires the checkbox listener, so a row tap saves the setting the same way a
            // tap on the box does.
            mCbAnalytics.toggle();
        } else if (view.getId() == R.id.lin_send_report) {
            mCbCrash.toggle();
        }
    }
}

package com.welrovan.smart.android.settings;

import android.content.Context;

import com.welrovan.smart.android.diy.themepack.ThemePack;

/**
 * Preferences that belong to the applied theme (file "theme_settings"); the theme factory makes the
 * instance for each pack it loads, and a change of pack clears them.
 */
public class ThemeSettings extends AppSettingsBase {
	private static ThemeSettings _instance;

	private ThemeSettings(Context context) {
		super(context, "theme_settings");
	}

	public static ThemeSettings get() {
		// Null until init is called.
		return _instance;
	}

	public static void init(Context context, ThemePack pack) {
		// Each call replaces the instance; every instance reads the same "theme_settings" file.
		_instance = new ThemeSettings(context);
	}

	public void resetSettings() {
		// Clears every key in the file.
		getDefaultPreferencesEditor().clear().apply();
	}
}

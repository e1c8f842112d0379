/*
 * Keeps the search overlay's options in the "search" preferences file through a lazily created
 * singleton. The no-argument get() takes its context from LauncherAppState, so that state must
 * exist when get() is first called. DataHandler reads its "enable-" provider switches from this
 * same file.
 */
package com.welrovan.smart.android.settings;

import android.content.Context;

import com.welrovan.smart.android.LauncherAppState;

import java.util.ArrayList;
import java.util.List;

/**
 * Preferences of the search overlay (file "search"): keyboard options, the apps excluded from
 * search, and the engine and provider switches that SearchFragment writes as
 * "searchenable-&lt;Engine&gt;" and "enable-&lt;Provider&gt;".
 */
public class SearchSettings extends AppSettingsBase {
	private static SearchSettings _instance;

	private SearchSettings(Context context) {
		super(context, "search");
	}

	/**
	 * The context matters only on the first call; later calls return the same instance whatever
	 * they pass.
	 */
	public static SearchSettings get(Context context) {
		if (_instance == null) {
			_instance = new SearchSettings(context);
		}
		return _instance;
	}

	public static SearchSettings get() {
		return get(LauncherAppState.getInstance().getContext());
	}

	public boolean displayKeyboardOnStart() {
		return getBool("search_keyboard_on_start", true);
	}

	public void setDisplayKeyboardOnStart(boolean show) {
		setBool("search_keyboard_on_start", show);
	}

	public boolean isEnabledKeyboardWorkaround() {
		return getBool("search_keyboard_workaround", false);
	}

	public void setIsEnabledKeyboardWorkaround(boolean enabled) {
		setBool("search_keyboard_workaround", enabled);
	}

	public List<String> excludeAppInSearch() {
		// Reads the list that the setter below writes; it is empty when nothing is stored.
		return getStringList("search_excluded_apps");
	}

	public void excludeAppInSearch(Context context, ArrayList<String> apps) {
		setStringList("search_excluded_apps", apps);
	}
}

/*
 * Builds one SettingsResult per system settings action and names each with the entry at the same
 * index of a string-array resource. Nothing is queried from the system.
 */
package com.welrovan.smart.android.search.provider;

import android.content.Context;
import android.provider.Settings;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.search.result.SettingsResult;

import java.util.ArrayList;
import java.util.List;

/** The main system settings screens; names from R.array.search_settings, in ACTIONS' order. */
public class SettingsProvider extends Provider<SettingsResult> {
    private static final String[] ACTIONS = {Settings.ACTION_SETTINGS, Settings.ACTION_WIFI_SETTINGS,
            Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_DISPLAY_SETTINGS, Settings.ACTION_SOUND_SETTINGS,
            Settings.ACTION_APPLICATION_SETTINGS, Settings.ACTION_BATTERY_SAVER_SETTINGS,
            Settings.ACTION_LOCATION_SOURCE_SETTINGS, Settings.ACTION_SECURITY_SETTINGS, Settings.ACTION_DATE_SETTINGS,
            Settings.ACTION_LOCALE_SETTINGS, Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_DEVICE_INFO_SETTINGS};

    public SettingsProvider(Context context) {
        super(context);
    }

    @Override
    protected List<SettingsResult> load() {
        String[] names = context.getResources().getStringArray(R.array.search_settings);
        List<SettingsResult> list = new ArrayList<>();
        // names must have at least as many entries as the 13 ACTIONS. A shorter array throws here,
        // and Provider.reload then publishes an empty list. Extra names are ignored.
        for (int i = 0; i < ACTIONS.length; i++) list.add(new SettingsResult(ACTIONS[i], names[i]));
        return list;
    }
}

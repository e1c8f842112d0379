/*
 * Shows one switch on the display settings page that reads the 24-hour clock flag from the shared
 * AppSettings instance and writes the toggled value back.
 */
package com.welrovan.smart.android.settings.ui;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.AppSettings;

/** Display settings: the clock's 24-hour format. */
public class DisplayFragment extends ChoiceSettingFragment {

    @Override
    protected int getTitle() {
        return R.string.setting_title_display;
    }

    @Override
    protected void addControls() {
        final AppSettings settings = AppSettings.get();
        addSwitch(R.string.setting_title_clock_24, new Value<Boolean>() {
            // The getter needs the fragment's context, but the setter takes only the value.
            public Boolean get() { return settings.is24Time(getContext()); }
            public void set(Boolean v) { settings.set24Time(v); }
        });
    }
}

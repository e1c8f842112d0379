/*
 * Builds the desktop settings screen as one column choice followed by five switches, in the order
 * they are added. Each control is bound to a pair of AppSettings calls through a Value.
 * ChoiceSettingFragment sets Launcher.mShouldRestart on any change, so edits take effect after the
 * launcher restarts. GRID_COLUMNS defined here also feeds AppDrawerFragment's column choice.
 */
package com.welrovan.smart.android.settings.ui;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.AppSettings;

/** Desktop settings: grid columns, labels, the search bar, the weather chip, the booster and the news page. */
public class DesktopFragment extends ChoiceSettingFragment {

    @Override
    protected int getTitle() {
        return R.string.setting_title_desktop;
    }

    @Override
    protected void addControls() {
        final AppSettings settings = AppSettings.get();
        // A stored count that is not in GRID_COLUMNS shows as the first entry, the -1 one, because
        // indexOf in ChoiceSettingFragment falls back to index 0.
        addChoice(R.string.setting_title_columns, getResources().getStringArray(R.array.grid_columns), GRID_COLUMNS,
                new Value<Integer>() {
                    public Integer get() { return settings.getDesktopColumnCount(); }
                    public void set(Integer v) { settings.setDesktopColumnCount(v); }
                });
        addSwitch(R.string.setting_title_show_label, new Value<Boolean>() {
            public Boolean get() { return settings.isDesktopShowLabel(); }
            public void set(Boolean v) { settings.setDesktopShowLabel(v); }
        });
        addSwitch(R.string.setting_title_search_bar, new Value<Boolean>() {
            public Boolean get() { return settings.getSearchBarEnable(); }
            public void set(Boolean v) { settings.setSeachBarEnabled(v); }
        });
        addSwitch(R.string.setting_title_desktop_weather, new Value<Boolean>() {
            public Boolean get() { return settings.isDesktopWeatherInfo(); }
            public void set(Boolean v) { settings.setDesktopWeatherInfo(v); }
        });
        addSwitch(R.string.setting_title_desktop_booster, new Value<Boolean>() {
            public Boolean get() { return settings.canAddBooster(); }
            public void set(Boolean v) { settings.setDesktopBooster(v); }
        });
        addSwitch(R.string.setting_title_left_page, new Value<Boolean>() {
            public Boolean get() { return settings.isShowLeftPage(); }
            public void set(Boolean v) { settings.setShowLeftPage(v); }
        });
    }

    /** The stored column counts of R.array.grid_columns; -1 lets the device decide. */
    static final int[] GRID_COLUMNS = {-1, 4, 5, 6};
}

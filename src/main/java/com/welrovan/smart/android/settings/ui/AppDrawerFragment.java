/*
 * Builds the drawer settings screen from ChoiceSettingFragment controls. It adds a column-count
 * choice that shares DesktopFragment's GRID_COLUMNS values, and a label switch, each reading and
 * writing AppSettings through a Value.
 */
package com.welrovan.smart.android.settings.ui;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.AppSettings;

/** App drawer settings: grid columns and labels. */
public class AppDrawerFragment extends ChoiceSettingFragment {

    @Override
    protected int getTitle() {
        return R.string.setting_title_drawer;
    }

    @Override
    protected void addControls() {
        final AppSettings settings = AppSettings.get();
        // Entries of R.array.grid_columns pair with GRID_COLUMNS by index, so the two must keep
        // the same length and order.
        addChoice(R.string.setting_title_columns, getResources().getStringArray(R.array.grid_columns), DesktopFragment.GRID_COLUMNS,
                new Value<Integer>() {
                    public Integer get() { return settings.getDrawerColumnCount(); }
                    public void set(Integer v) { settings.setDrawerColumnCount(v); }
                });
        addSwitch(R.string.setting_title_show_label, new Value<Boolean>() {
            public Boolean get() { return settings.isDrawerShowLabel(); }
            public void set(Boolean v) { settings.setDrawerShowLabel(v); }
        });
    }
}

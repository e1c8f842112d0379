/*
 * Lets the user pick the launcher icon size with a seek bar, next to six fixed preview icons. The
 * stored setting is a fraction and the bar works in percent, so a saved 0.9 shows as 90. Each
 * change is saved at once, resizes the previews and flags the launcher for restart.
 */
package com.welrovan.smart.android.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.PagedViewIcon;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.AppSettings;
import com.xw.repo.BubbleSeekBar;

public class IconSizeFragment extends BaseSettingFragment {

    private PagedViewIcon icon1, icon2, icon3;
    private PagedViewIcon icon4, icon5, icon6;

    private BubbleSeekBar iconSeekBar;

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.setting_title_iconsize);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_iconsize, container, false);

        icon1 = view.findViewById(R.id.icon1);
        icon2 = view.findViewById(R.id.icon2);
        icon3 = view.findViewById(R.id.icon3);
        icon4 = view.findViewById(R.id.icon4);
        icon5 = view.findViewById(R.id.icon5);
        icon6 = view.findViewById(R.id.icon6);

        iconSeekBar = view.findViewById(R.id.seek_icon_size);
        // Allows sizes from 70 to 125 percent in steps of 1.
        iconSeekBar.getConfigBuilder().min(70).max(125).sectionTextInterval(1).build();
        final float bubble = AppSettings.get().getIconSizeModifier();
        // Converts the saved fraction into the bar's percent scale, for example 1.1 becomes 110.
        final float percent = bubble * 100;
        iconSeekBar.setProgress(percent);

        // The previews only show size, so they are disabled and take no clicks.
        icon1.setEnabled(false);
        icon2.setEnabled(false);
        icon3.setEnabled(false);
        icon4.setEnabled(false);
        icon5.setEnabled(false);
        icon6.setEnabled(false);

        icon1.applyDirect(getString(R.string.title_themes), R.drawable.app_launcher_theme);
        icon2.applyDirect(getString(R.string.title_cmm_setting), R.drawable.app_launcher_setting);
        icon3.applyDirect(getString(R.string.title_settings), R.drawable.app_system_settings);
        icon4.applyDirect("Facebook", R.drawable.app_facebook);
        icon5.applyDirect("File Manager", R.drawable.app_filemanager);
        icon6.applyDirect("WhatsApp", R.drawable.app_whatsapp);

        // The listener is attached after the initial setProgress, so restoring the saved value
        // neither writes it back nor sets the restart flag.
        iconSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                // Saves the percent as a fraction, for example 110 becomes 1.1f.
                AppSettings.get().setIconSizeModifier(progress / 100.0f);
                icon1.onUpdatePreview(progress);
                icon2.onUpdatePreview(progress);
                icon3.onUpdatePreview(progress);
                icon4.onUpdatePreview(progress);
                icon5.onUpdatePreview(progress);
                icon6.onUpdatePreview(progress);
                Launcher.mShouldRestart = true;
            }
        });

        return view;
    }

}

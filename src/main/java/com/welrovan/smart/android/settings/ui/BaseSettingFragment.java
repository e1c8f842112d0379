package com.welrovan.smart.android.settings.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the settings screens. Screens are added over the main list (SettingsFragment.showFragment),
 * so each one takes the window background and its taps, and the screen below neither shows through
 * nor reacts.
 */
public class BaseSettingFragment extends Fragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clickable so taps end here instead of reaching the screen beneath.
        view.setClickable(true);
        // A layout's own background is kept; otherwise the theme's colorBackground hides the
        // screen below.
        if (view.getBackground() == null) {
            TypedValue value = new TypedValue();
            if (view.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, value, true)) {
                view.setBackgroundColor(value.data);
            }
        }
    }
}

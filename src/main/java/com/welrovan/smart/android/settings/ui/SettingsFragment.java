/*
 * Builds the launcher's top-level settings screen and wires each row of the inflated layout to
 * onClick. A click opens a sub-screen fragment into the settings container through showFragment,
 * starts an activity, or runs an action such as a restart. Which rows are shown depends on API
 * level, on whether the pro package is installed and on whether this app is the default home.
 * Notification-access, battery-optimization and permission state also decide what shows, and they
 * are refreshed in onResume and whenever a result returns. Opening hidden apps may first pass
 * through a lock-verification activity whose result comes back in onActivityResult, and a row id
 * in the host intent is clicked automatically on first creation.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.lock.PasscodeActivity;
import com.welrovan.smart.android.lock.PatternActivity;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.search.utils.DataHandler;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.utils.PermissionUtils;
import com.welrovan.smart.android.weather.WeatherActivity;
import com.welrovan.smart.android.wizard.CustomToast;
import com.welrovan.smart.android.wizard.DialogUtils;

/**
 * The tag constants identify the sub-screens pushed by showFragment, and each of those sub-screens
 * is added on top of this screen.
 */
public class SettingsFragment extends BaseSettingFragment implements View.OnClickListener {

    /**
     * This is the back-stack name that every sub-screen transaction in showFragment is recorded
     * under.
     */
    public static final String TAG_SETTINGS = "tag_main";
    public static final String TAG_DISPLAY = "tag_display";
    public static final String TAG_LOCKER = "tag_lockscreen";
    public static final String TAG_HIDENLOC = "tag_hiddenlock";
    public static final String TAG_HIDDENAPPS = "tag_hiddenapps";
    public static final String TAG_PERMISSION = "tag_permission";
    public static final String TAG_ABOUT = "tag_about";
    public static final String TAG_DRAWER = "tag_drawer";
    public static final String TAG_DESKTOP = "tag_desktop";
    public static final String TAG_SEARCH = "tag_search";
    public static final String TAG_HELP = "tag_help";
    public static final String TAG_EFFECT = "tag_effects";
    /**
     * Request code for the passcode or pattern check launched from the hidden apps row;
     * onActivityResult opens HiddenAppsFragment only when this code comes back with RESULT_OK.
     */
    private static final int REQUEST_VERIFY_LOCK = 18;
    public static final String TAG_GESTURE = "tag_gesture";
    public static final String TAG_HIDEAPPS = "tag_hideapps";
    public static final String TAG_ICONSIZE = "tag_iconsize";
    /**
     * Bound only on API 23+, together with arrowPermission; resetPermission treats a null txtError
     * as "no permission row", so it never touches arrowPermission while that is unbound.
     */
    private TextView txtError;
    /**
     * This badge is shown while Utilities.newLayoutIcon reports the lock screen feature as unseen,
     * and it is hidden once the locker row is opened.
     */
    private TextView txtNew;
    private View arrowPermission;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notification-access row and its info icon are bound only on API 21+; each tap on the
        // info icon flips the note between VISIBLE and GONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TextView noteMsg = view.findViewById(R.id.tv_notification_note);
            view.findViewById(R.id.im_info_notification).setOnClickListener(view1 -> {
                if (noteMsg.getVisibility() == View.VISIBLE)
                    noteMsg.setVisibility(View.GONE);
                else
                    noteMsg.setVisibility(View.VISIBLE);
            });
            view.findViewById(R.id.lin_notification).setOnClickListener(this);

        }

        // The battery optimization row and its info toggle are bound only on API 23+, where
        // per-app battery optimization exemption exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.findViewById(R.id.lin_batteryOpt).setOnClickListener(this);
            TextView noteMsg = view.findViewById(R.id.tv_battery_note);
            view.findViewById(R.id.im_info_battery).setOnClickListener(view1 -> {
                if (noteMsg.getVisibility() == View.VISIBLE)
                    noteMsg.setVisibility(View.GONE);
                else
                    noteMsg.setVisibility(View.VISIBLE);
            });
        }


        view.findViewById(R.id.lin_home).setOnClickListener(this);

        view.findViewById(R.id.lin_display).setOnClickListener(this);
        view.findViewById(R.id.lin_desktop).setOnClickListener(this);

        view.findViewById(R.id.lin_app_drawer).setOnClickListener(this);
        view.findViewById(R.id.lin_locker).setOnClickListener(this);
        view.findViewById(R.id.lin_themes).setOnClickListener(this);
        view.findViewById(R.id.lin_search).setOnClickListener(this);

        view.findViewById(R.id.lin_hideapps).setOnClickListener(this);
        view.findViewById(R.id.lin_gesture).setOnClickListener(this);
        view.findViewById(R.id.lin_iconsize).setOnClickListener(this);

        view.findViewById(R.id.lin_about).setOnClickListener(this);
        view.findViewById(R.id.lin_rate).setOnClickListener(this);

        view.findViewById(R.id.lin_restart).setOnClickListener(this);
        // With the pro package installed, the buy row and its divider are hidden and get no
        // listener; otherwise the row opens the store page.
        if (LauncherApplication.isProInstalled)
        {
            view.findViewById(R.id.lin_buy_pro).setVisibility(View.GONE);
            view.findViewById(R.id.divider_buy_pro).setVisibility(View.GONE);
        }
        else
            view.findViewById(R.id.lin_buy_pro).setOnClickListener(this);
        // Below API 21, separate like and share rows are shown and the combined social row is
        // hidden; from API 21 up it is the reverse, so only one set is visible and clickable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            view.findViewById(R.id.lin_fblike).setOnClickListener(this);
            view.findViewById(R.id.lin_share).setOnClickListener(this);
            view.findViewById(R.id.lin_fblike).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lin_share).setVisibility(View.VISIBLE);
            view.findViewById(R.id.div_fblike).setVisibility(View.VISIBLE);
            view.findViewById(R.id.div_share).setVisibility(View.VISIBLE);
            view.findViewById(R.id.div_social).setVisibility(View.GONE);
            view.findViewById(R.id.lin_social).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.lin_fblike).setVisibility(View.GONE);
            view.findViewById(R.id.lin_share).setVisibility(View.GONE);
            view.findViewById(R.id.div_fblike).setVisibility(View.GONE);
            view.findViewById(R.id.div_share).setVisibility(View.GONE);
            view.findViewById(R.id.div_social).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lin_social).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lin_social).setOnClickListener(this);
        }
        view.findViewById(R.id.lin_help).setOnClickListener(this);
        view.findViewById(R.id.lin_weather).setOnClickListener(this);
        // The permission row, its error marker and its arrow are shown and bound only on API 23+;
        // below that txtError stays null and resetPermission does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            txtError = view.findViewById(R.id.icon_err);
            arrowPermission = view.findViewById(R.id.im_permission_arrow);
            view.findViewById(R.id.lin_permission).setVisibility(View.VISIBLE);
            view.findViewById(R.id.div_permission).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lin_permission).setOnClickListener(this);

        }
        txtNew = view.findViewById(R.id.icon_change);
        // Called after txtError may have been bound, so the marker reflects the current permission
        // state as soon as the view appears.
        resetPermission();
        // isNew drives two opposite markers: the "new" badge shows when it is true, and on API 21+
        // the lock screen icon shows when it is false; opening the locker row flips both.
        boolean isNew = Utilities.newLayoutIcon(getActivity());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.findViewById(R.id.icon_lockscreen).setVisibility(!isNew?View.VISIBLE:View.GONE);
        }
        txtNew.setVisibility(isNew?View.VISIBLE:View.GONE);

        FragmentActivity ac = getActivity();
        if(ac== null){
            return;
        }
        // A nonzero EXTRA_ID is taken as a view id in this layout and clicked, jumping straight to
        // that row, while 0 means no target. This is skipped when savedInstanceState exists, so a
        // recreated fragment does not open the sub-screen again.
        if(ac.getIntent().hasExtra(SettingsActivity.EXTRA_ID) && savedInstanceState == null){
            int fromHome = ac.getIntent().getIntExtra(SettingsActivity.EXTRA_ID,0);
            if(fromHome != 0)
                view.findViewById(fromHome).performClick();
        }
    }

    /**
     * Every returned result refreshes the permission marker, since a launched screen may have
     * changed permissions; only REQUEST_VERIFY_LOCK with RESULT_OK opens hidden apps.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VERIFY_LOCK && Activity.RESULT_OK == resultCode) {
            showFragment(HiddenAppsFragment.getInstance(), TAG_HIDDENAPPS);
        }
        resetPermission();
    }

    /**
     * The set-home row shows while this app is not the default home. The battery and notification
     * prompt rows show only once it is the default home and the matching setting is still off.
     * Example: default home set on API 26 with battery optimization still active gives set-home
     * GONE and the battery prompt VISIBLE.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null)
            return;
        boolean isDefaultSet = HomeUtils.isDefaultSet(getActivity());
        boolean isBatteryOptEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isDefaultSet)
            isBatteryOptEnabled = !PermissionUtils.isBatteryOptimizationDisabled(getActivity());

        if (getView() != null) {
            getView().findViewById(R.id.lin_set_home).setVisibility(isDefaultSet ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.lin__batteryOpt).setVisibility(isBatteryOptEnabled ? View.VISIBLE : View.GONE);
            boolean isnotificationBadgeEnabled = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isDefaultSet)
                isnotificationBadgeEnabled = !INotificationController.isEnabled(getActivity());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getView().findViewById(R.id.lin__notification).setVisibility(isnotificationBadgeEnabled ? View.VISIBLE : View.GONE);
        }

        resetPermission();

    }

    /**
     * Shows either the error marker or the arrow, never both: the error marker when
     * PermissionUtils.hasAllPermission returns false, the arrow otherwise.
     */
    private void resetPermission() {
        if (txtError != null) {
            boolean isSet = PermissionUtils.hasAllPermission(getActivity(), true);
            if (isSet == false) {
                arrowPermission.setVisibility(View.GONE);
                txtError.setVisibility(View.VISIBLE);
            } else {
                txtError.setVisibility(View.GONE);
                arrowPermission.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * First tries the direct per-package exemption request and returns if some activity can handle
     * it. If none can, or building the request throws, it falls back to a dialog whose allow
     * button opens the general battery optimization settings list. Both paths use request code
     * 113.
     */
    private void batteryAlert(final Activity ac) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ac != null) {
            try {
                Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                // The package URI limits the system request to this app only.
                intent.setData(Uri.parse("package:" + ac.getPackageName()));
                if (PermissionUtils.isCallable(ac, intent)) {
                    ac.startActivityForResult(intent, 113);
                    return;
                }
            } catch (Exception ex) {

            }
            new AlertDialog.Builder(ac)
                    .setTitle(R.string.permission_title_nokill)
                    .setMessage(R.string.permission_message_nokill)
                    .setPositiveButton(R.string.btn_allow, (dialog, which) -> {
                        try {
                            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivityForResult(intent, 113);
                        } catch (Exception e1) {
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, null)
                    .show();
        }
    }

    /**
     * The notification row returns early; the rows after it form one else-if chain, so at most one
     * of those branches runs per click.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        FragmentActivity ac = getActivity();
        if (ac == null)
            return;
        if (id == R.id.lin_home) {
            // The home chooser is asked for only while this app is not already the default home.
            if (!HomeUtils.isDefaultSet(getActivity())) {
                HomeUtils.selectHome(getActivity(), SettingsActivity.class);
            }
        }
        if (id == R.id.lin_notification) {
            // The badge permission dialog is shown only while notification access is off; 998 is
            // the request code passed along with it.
            if (!INotificationController.isEnabled(ac))
                PermissionUtils.showNotificationBadgeDialog(ac, 998);
            return;
        }
        if (id == R.id.lin_batteryOpt) {
            if (!PermissionUtils.isBatteryOptimizationDisabled(ac)) {
                batteryAlert(ac);
            }
        } else if (id == R.id.lin_permission) {
            resetPermission();
            showFragment(new PermissionsCheckNewFragment(), TAG_PERMISSION);
        } else if (id == R.id.lin_display) {
            showFragment(new DisplayFragment(), TAG_DISPLAY);
        } else if (id == R.id.lin_desktop) {
            showFragment(new DesktopFragment(), TAG_DESKTOP);
        } else if (id == R.id.lin_app_drawer) {
            showFragment(new AppDrawerFragment(), TAG_DRAWER);
        } else if (id == R.id.lin_locker) {
            // Lock screen settings are refused with a toast on devices whose brand string contains
            // the checked name, and this happens before the new-feature marker is cleared.
            if (Build.BRAND.contains("Amazon")) {
                new CustomToast.Builder(getActivity()).center()
                        .setMessage("Sorry!! Unfortunately We don't support lock screen on Amazon Devices due to their restrictions").show();
                return;
            }
            // Opening the locker marks the feature as seen, hiding the "new" badge and on API 21+
            // showing the lock screen icon, which is what onViewCreated will show from then on.
            Utilities.markReadLayoutIcon(getActivity());
            txtNew.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                if (getView() != null)
                    getView().findViewById(R.id.icon_lockscreen).setVisibility(View.VISIBLE);
            showFragment(new LockSettingFragment(), TAG_LOCKER);

        } else if (id == R.id.lin_themes) {
            startActivity(new Intent(getActivity(), ThemesActivity.class));
        } else if (id == R.id.lin_search) {

            showFragment(new SearchFragment(), TAG_SEARCH);
        } else if (id == R.id.lin_hideapps) {

            // 1 = passcode lock, 2 = pattern lock
            int type = LockSetting.get().getLockMode();
            // Verification is required only when the mode is set and its recovery secret is
            // non-empty; mode 1 with an empty passcode, or any other mode, opens hidden apps
            // directly.
            if (type == 1 && !LockSetting.get().getRecoveryPasscode().isEmpty())
                startActivityForResult(
                        new Intent(getActivity(), PasscodeActivity.class), REQUEST_VERIFY_LOCK);
            else if (type == 2 && !LockSetting.get().getRecoveryPattern().isEmpty())
                startActivityForResult(
                        new Intent(getActivity(), PatternActivity.class), REQUEST_VERIFY_LOCK);
            else
                showFragment(HiddenAppsFragment.getInstance(), TAG_HIDDENAPPS);
        } else if (id == R.id.lin_gesture) {

            showFragment(new GestureFragment(), TAG_GESTURE);
        } else if (id == R.id.lin_iconsize) {
            showFragment(new IconSizeFragment(), TAG_ICONSIZE);
        } else if (id == R.id.lin_about) {
            startActivity(new Intent(getActivity(), AboutusActivity.class));
        } else if (id == R.id.lin_help) {
            showFragment(new HelpFragment(), TAG_HELP);
        } else if (id == R.id.lin_buy_pro) {
            ThemeUtils.openMarketPackage(getActivity(), "com.welrovan.smart.android.pro");
        } else if (id == R.id.lin_fblike) {
            if (Utilities.isPackageInstalled(getActivity(), "com.facebook.katana"))
                Utilities.openFacebookApp(getActivity());
            else
                Utilities.openFbInBrowser(getActivity());
        } else if (id == R.id.lin_rate) {
            ThemeUtils.openMarketPackage(getActivity(), "com.welrovan.smart.android");
        } else if (id == R.id.lin_social) {
            DialogUtils.openSocialDialog(getActivity());
        } else if (id == R.id.lin_share) {
            ThemeUtils.shareLauncher(getActivity());
        } else if (id == R.id.lin_weather) {
            startActivity(new Intent(getActivity(), WeatherActivity.class));
        } else if (id == R.id.lin_restart) {
            shouldRestart();
        }


    }

    /**
     * Disconnects all search data connections and reloads the theme, then in the reload callback
     * relaunches the home screen in a fresh task. It first targets this package's HOME activity
     * and, if that launch throws, targets Launcher explicitly; finish runs in either case.
     */
    private void shouldRestart() {
        try {
            Activity ac = getActivity();
            if (ac == null)
                return;
            DataHandler.get(ac.getApplicationContext()).disconnectAll();
            ThemeHelper.get().reload(() -> {
                Intent reStartElder = new Intent(Intent.ACTION_MAIN);
                reStartElder.addCategory(Intent.CATEGORY_HOME);
                // CLEAR_TASK takes effect only together with NEW_TASK, which is why both are set;
                // setFlags replaces any earlier flags before addFlags adds the second one.
                reStartElder.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                reStartElder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {

                    reStartElder.setPackage(ac.getPackageName());
                    startActivity(reStartElder);
                } catch (Exception ex) {

                    reStartElder.setComponent(new ComponentName(ac.getApplicationContext(), Launcher.class));
                    startActivity(reStartElder);
                } finally {
                    ac.finish();
                }
                // The process ends once the restart has been asked for.
                android.os.Process.killProcess(android.os.Process.myPid());
            });
        } catch (Exception e) {

        }
    }

    /**
     * The fragment is added rather than replaced, so this screen stays beneath it, and each
     * transaction goes on the back stack under TAG_SETTINGS so Back removes it.
     * commitAllowingStateLoss does not throw when called after state is saved, such as from
     * onActivityResult. The host must be an AppCompatActivity or the cast throws, and the up arrow
     * is enabled for the sub-screen.
     */
    public void showFragment(Fragment fragment, String tag) {
        AppCompatActivity ac = (AppCompatActivity) getActivity();
        if (ac == null)
            return;
        FragmentManager fm = ac.getSupportFragmentManager();
        fm.beginTransaction().add(R.id.content_settings, fragment, tag).addToBackStack(TAG_SETTINGS).commitAllowingStateLoss();
        ac.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

}

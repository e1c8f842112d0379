/*
 * Handles the app's runtime permissions and special-access screens: it picks which dangerous
 * permissions to ask for on each API level, checks whether they are granted, opens system request
 * dialogs or settings screens, and shows dialogs that explain why. Denials are tracked in the
 * "_permission" SharedPreferences. requestPermissions sets "just_before_never_" markers when a
 * rationale could be shown, onRequestPermissionsResult turns qualifying denials into "disabled_"
 * flags, and checkPermission reads those flags to map each permission to ASK, DISABLE or
 * PERMITTED. The request helpers therefore rely on the host activity passing its permission
 * results to onRequestPermissionsResult. Settings screens are launched with startActivityForResult
 * and the IOnPermissionActivity request codes, and nested helper classes choose device-specific
 * overlay screens from Build.MANUFACTURER.
 */
package com.welrovan.smart.android.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.applock.AccessibilityUtils;
import com.welrovan.smart.android.screenlock.locker.NotificationViewController;
import com.welrovan.smart.android.settings.SearchSettings;
import com.welrovan.smart.android.widget.ExpandableLayout;
import com.welrovan.smart.android.wizard.WelcomeWizard;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members. The two public counters below are mutable statics shared across the
 * whole process.
 */
public class PermissionUtils {

    /**
     * Each flag is computed once, when the class loads, from the device's SDK level, so it stays
     * fixed for the life of the process.
     */
    public static final boolean ATLEAST_M = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean ATLEAST_L = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean ATLEAST_LM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    public static final boolean ATLEAST_T = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    /**
     * Wall-clock milliseconds of the latest batch runtime request. The batch request methods set
     * it right after calling requestPermissions, and it stays zero until one has run.
     */
    public static long requestPermissionTime = 0;
    /**
     * Goes up by one for each batch request issued by onApplyAllPermissionRequestNoLock,
     * requestAllNormalPermissions or onApplyLockerPermission. Nothing in this class resets it.
     */
    public static int requestPermissionCounter = 0;



    /**
     * Returns a new array on each call, so callers can change it freely. On API 33 and up,
     * POST_NOTIFICATIONS replaces the two storage permissions; below that, storage read and write
     * are listed instead. READ_EXTERNAL_STORAGE comes before WRITE, so in the batch methods the
     * WRITE entry can see whether READ was already put in the disabled list.
     */
    public static String[] getAllPermissions() {

        if (ATLEAST_T) {
            return new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.POST_NOTIFICATIONS
            };
        }

        return new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }

    /**
     * The same lists as getAllPermissions without READ_PHONE_STATE. That is the permission the
     * lock-screen checks hasLockerPermission and canDrawLock look for.
     */
    public static String[] getAllPermissionsNoLock() {
        if (ATLEAST_T) {
            return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.POST_NOTIFICATIONS};
        }
        return new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * Reports WRITE_SETTINGS special access. Before API 23 there is no such per-app switch, so the
     * method returns true.
     */
    public static boolean canWrite(Context context) {
        if (ATLEAST_M) {
            return Settings.System.canWrite(context);
        }
        return true;
    }

    /**
     * Returns true when the runtime permission is not yet granted, and false below API 23, where
     * permissions are granted at install. An Activity context uses the framework check directly;
     * any other context goes through ContextCompat.
     */
    private static boolean shouldAskPermission(Context context, String permission) {
        if (ATLEAST_M) {
            int permissionCheck;

            if (context instanceof Activity) {
                permissionCheck = ((Activity) context).checkSelfPermission(permission);
            } else {
                permissionCheck = ContextCompat.checkSelfPermission(context, permission);
            }

            return permissionCheck != PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    /**
     * Result of checkPermission. ASK means a system request can still appear. DISABLE means a
     * permanent denial was recorded and no rationale is pending. PERMITTED means the permission is
     * granted or the device is below API 23.
     */
    public enum PermissionState {
        ASK,
        DISABLE,
        PERMITTED
    }



    /**
     * Combines the live grant check with the stored "disabled_" flag. Example: permission denied,
     * flag set, and shouldShowRequestPermissionRationale false gives DISABLE. If the rationale
     * turns true again, the user can be asked once more, so the flag is cleared and ASK is
     * returned. A denied permission with no flag always gives ASK.
     */
    public static PermissionState checkPermission(Activity context, String permission) {
        if (ATLEAST_M && shouldAskPermission(context, permission)) {
            if (isDisabledPermission(context, permission)) {
                if (context.shouldShowRequestPermissionRationale(permission)) {
                    // Clears the old flag so that later checks stop reporting DISABLE for a
                    // permission that can be asked again.
                    disabledPermission(context, permission, false);
                    return PermissionState.ASK;
                } else {
                    return PermissionState.DISABLE;
                }
            } else {
                return PermissionState.ASK;
            }
        }
        return PermissionState.PERMITTED;
    }





    /**
     * The activity must call this from its permission-result callback, because this is where
     * denials become the persistent "disabled_" flags that checkPermission reads. It returns false
     * only below API 23. grantResults is read by the same index as the permission array, so the
     * two arrays must have equal length and order.
     */
    public static boolean onRequestPermissionsResult(Activity context, int requestCode, String[] permission, int[] grantResults) {
        if (!ATLEAST_M) {
            return false;
        }
        // The editor and the reader point at the same preferences file. All flag writes in this
        // pass are batched into one editor.
        SharedPreferences.Editor editor = context.getSharedPreferences("_permission", Context.MODE_PRIVATE).edit();
        int i = 0;
        String permissionName;
        SharedPreferences sharedPreferences = context.getSharedPreferences("_permission", Context.MODE_PRIVATE);

        for (String permissionArray : permission) {
            permissionName = permissionArray;
            // requestPermissions set this marker when a rationale could be shown just before the
            // dialog. A denial now, with no rationale afterwards, means the user picked "don't ask
            // again". The marker is not cleared here.
            boolean asked = sharedPreferences.getBoolean("just_before_never_" + permissionName, false);

            // Denied after a rationale was shown and no rationale anymore: "never ask again" was chosen
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED && asked) {
                if (!context.shouldShowRequestPermissionRationale(permissionName)) {
                    editor.putBoolean("disabled_" + permissionName, true);
                }
            }
            // Keeps the grantResults index in step with the current permission name.
            ++i;
        }
        // Applied once after the loop, so every flag from this result goes out in a single
        // asynchronous write.
        editor.apply();
        return true;
    }

    /**
     * Sets or clears the "disabled_" flag for one permission. checkPermission passes false to
     * reset it.
     */
    public static void disabledPermission(Context context, String permission, boolean denied) {
        context.getSharedPreferences("_permission", Context.MODE_PRIVATE).edit().putBoolean("disabled_" + permission, denied).apply();
    }

    /**
     * Defaults to false, so a permission that never appeared in a result counts as not disabled.
     */
    public static boolean isDisabledPermission(Context context, String permission) {
        return context.getSharedPreferences("_permission", Context.MODE_PRIVATE).getBoolean("disabled_" + permission, false);
    }

    public static boolean hasNotification(Context context) {
        return NotificationViewController.isEnabled(context);
    }

    /**
     * Unlike shouldAskPermission, this catches any exception from the check and returns false, so
     * a failed check counts as not granted. Below API 23 it always returns true.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (ATLEAST_M) {
            try {
                if (context instanceof Activity) {
                    return ((Activity) context).checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                }
                return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            } catch (Exception e) {
            }
            return false;
        }
        return true;
    }

    /**
     * Coarse or fine location alone is enough for this to return true.
     */
    public static boolean hasLocationPermission(Context context) {
        return !ATLEAST_M || hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) || hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Returns true only when location can already be used. Every other path returns false, after
     * starting a request, showing the settings alert, or doing nothing. Example: coarse DISABLE
     * with fine ASK requests only fine; both DISABLE opens showAlertForLocation. Each branch uses
     * the location request code, so one result handler covers all three request shapes.
     */
    public static boolean onLocationPermission(Activity context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        String[] permission = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Both states are read before any branching. Each checkPermission call may clear an old
        // disabled flag as a side effect.
        PermissionUtils.PermissionState state = PermissionUtils.checkPermission(context, permission[0]);
        PermissionUtils.PermissionState fineState = PermissionUtils.checkPermission(context, permission[1]);
        if (fineState == PermissionState.PERMITTED || state == PermissionState.PERMITTED) {
            return true;
        }
        if (state == PermissionState.ASK && fineState == PermissionState.ASK) {
            requestPermissions(context, permission, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_LOCATION);
        } else if (state == PermissionState.ASK) {
            requestPermissions(context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_LOCATION);
        } else if (fineState == PermissionState.ASK) {
            requestPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_LOCATION);
        } else if (state == PermissionState.DISABLE || fineState == PermissionState.DISABLE) {
            showAlertForLocation(context);
        }
        return false;
    }

    /**
     * Wraps Activity.requestPermissions. First it writes a "just_before_never_" marker for each
     * permission whose rationale can be shown right now, which lets onRequestPermissionsResult
     * tell a "don't ask again" denial from an ordinary first one. It needs API 23, and every
     * caller in this class checks that before calling.
     */
    private static void requestPermissions(Activity context, String[] permission, int code) {
        SharedPreferences.Editor editor = context.getSharedPreferences("_permission", Context.MODE_PRIVATE).edit();

        for (String s : permission) {
            if (context.shouldShowRequestPermissionRationale(s)) {
                editor.putBoolean("just_before_never_" + s, true);
            }
        }
        // The markers are applied before the system dialog opens, so the in-memory preferences
        // already hold them when the result callback reads them.
        editor.apply();
        context.requestPermissions(permission, code);
    }

    /**
     * Asks for storage read access only on API 23 to 32; outside that range it returns false. True
     * means a request dialog or the settings screen was started, so the caller should wait for a
     * result. False means access is already granted or nothing could be launched.
     */
    public static boolean onWallpaperPermission(Activity context) {
        if (!ATLEAST_T && ATLEAST_M) {
            String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE};
            PermissionUtils.PermissionState state = PermissionUtils.checkPermission(context, permission[0]);
            if (state == PermissionState.PERMITTED) {
                return false;
            }
            if (state == PermissionState.ASK) {
                requestPermissions(context, permission, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_WALL);
                return true;
            } else if (state == PermissionState.DISABLE) {
                // A DISABLE state can only be undone from the app's system settings page, so that
                // page opens with the app-settings request code. The toast shows only if the
                // launch did not throw.
                try {
                    context.startActivityForResult(getAppSettings(context), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_APPSETTING);
                    Toast.makeText(context, "Allow Files and Media(Storage) Permission", Toast.LENGTH_LONG).show();
                    return true;
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    /**
     * All-or-nothing check over getAllPermissions that stops at the first missing permission. With
     * canSkipFL, coarse location can stand in for fine, and each storage permission counts as met
     * when its partner is granted. Example on API 30 with READ granted and WRITE denied: WRITE is
     * skipped, so the result can still be true.
     */
    public static boolean hasAllPermissionEnabled(Activity context, boolean canSkipFL) {
        if (!ATLEAST_M) {
            return true;
        }
        boolean perm = true;
        for (String permission : getAllPermissions()) {

            // The skip rules run before the permission's own grant check, so fine location is also
            // skipped when coarse is held, even if fine is granted. The result is the same either
            // way.
            if (canSkipFL && permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                continue;
            }



            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                continue;
            }



            if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) && hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                continue;
            }

            if (!hasPermission(context, permission)) {
                perm = false;
                break;
            }
        }
        return perm;
    }

    /**
     * Applies the same rules as hasAllPermissionEnabled to the list without READ_PHONE_STATE. Here
     * the skip rules run only after a permission is found missing.
     */
    public static boolean hasAllPermissionNoLock(Activity context, boolean canSkipFL) {
        if (!ATLEAST_M) {
            return true;
        }
        boolean perm = true;
        for (String permission : getAllPermissionsNoLock()) {
            if (!hasPermission(context, permission)) {
                if (canSkipFL && permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    continue;
                }

                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    continue;
                }

                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) && hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    continue;
                }
                perm = false;
                break;
            }
        }
        return perm;
    }

    /**
     * Full readiness check: runtime permissions, WRITE_SETTINGS and the accessibility service.
     * Below API 22 only canDraw counts. On API 22 only the accessibility service counts. From API
     * 23 the loop result, canWrite and accessibility must all be true.
     */
    public static boolean hasAllPermission(Activity context, boolean canSkipFL) {
        if (!ATLEAST_LM) {
            return canDraw(context);
        }
        // Read once at the start, so the API 22 branch and the API 23+ branch use the same value.
        boolean acc = AccessibilityUtils.isAccessibilityServiceEnabled(context);
        if (!ATLEAST_M) {
            return acc;
        }

        boolean perm = true;
        for (String permission : getAllPermissions()) {
            if (!hasPermission(context, permission)) {

                if (canSkipFL && permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    continue;
                }



                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    continue;
                }




                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) && hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    continue;
                }
                // Logs only the first missing permission, because the loop stops there.
                Log.d("Permission", "required :" + permission);
                perm = false;
                break;
            }
        }
        return perm && canWrite(context) && acc;


    }

    /**
     * Asks PowerManager whether this package is exempt from battery optimizations. Below API 23 it
     * reports true.
     */
    public static boolean isBatteryOptimizationDisabled(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        }

        return true;
    }

    /**
     * Works only on API 33 and up, where POST_NOTIFICATIONS is a runtime permission. Returns true
     * when the system dialog was launched. A DISABLE or PERMITTED state returns false and shows
     * nothing.
     */
    public static boolean onApplyPostNotificationPermission(Activity context){
        if(!ATLEAST_T){
            return false;
        }
        String[] perms = {Manifest.permission.POST_NOTIFICATIONS};
        if(checkPermission(context,perms[0]) == PermissionState.ASK){
            requestPermissions(context,perms, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_POST_NOTY);
            return true;
        }
        return false;
    }
    /**
     * Launch failures are swallowed, so the caller gets no sign when no activity handles the
     * settings intent.
     */
    public static void openSetting(Activity context) {
        try {
            context.startActivityForResult(getAppSettings(context), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_APPSETTING);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sorts each permission that is not granted into a request list or a disabled list, then sends
     * one system request for everything in the request list. A dialog pointing to app settings
     * appears only when nothing can be requested and something is disabled. With canSkipFL and a
     * non-null onSkip, that dialog also has a skip button that runs onSkip.
     */
    public static void onApplyAllPermissionRequestNoLock(Activity context, boolean canSkipFL, Runnable onSkip) {
        if (!ATLEAST_M) {
            return;
        }
        final List<String> permRequest = new ArrayList<>();
        final List<String> disabled = new ArrayList<>();

        for (String permission : getAllPermissionsNoLock()) {
            PermissionUtils.PermissionState state = PermissionUtils.checkPermission(context, permission);

            if (state != PermissionState.PERMITTED) {

                // A storage permission is dropped when its partner is granted or already in the
                // disabled list, so the pair never produces a second request or a second disabled
                // entry. Because READ is processed before WRITE, only the WRITE check can find its
                // partner in the disabled list.
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && (hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) || disabled.contains(Manifest.permission.READ_EXTERNAL_STORAGE))) {
                    continue;
                }

                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) && (hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) || disabled.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                    continue;
                }

                if (canSkipFL && permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    continue;
                }
                // Only a recorded permanent denial goes to the disabled list; ASK goes to the
                // request list.
                if (state == PermissionState.DISABLE) {
                    disabled.add(permission);
                } else {
                    permRequest.add(permission);
                }
            }
        }

        if (!permRequest.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(context, permRequest.toArray(new String[0]), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_ALL_NOLOCK);
                // The timestamp and counter change only when a system dialog was actually
                // requested, not when the disabled alert is shown.
                requestPermissionTime = System.currentTimeMillis();
                requestPermissionCounter++;
            }
        } else if (!disabled.isEmpty()) {
            if (canSkipFL && onSkip != null) {
                showAlertToNOLockDisabled(context, onSkip);
            } else {
                showAlertToDisabled(context);
            }
        }
    }
    /**
     * Sorts permissions the same way as onApplyAllPermissionRequestNoLock, but over the full list
     * that includes READ_PHONE_STATE. Three differences: the fine-location skip is checked first,
     * the method returns early when nothing is missing, and the choice of disabled dialog depends
     * only on whether onSkip is null. Example: contacts DISABLE and all else granted gives an
     * empty request list, so showAlertToDisabled opens when onSkip is null.
     */
    public static void requestAllNormalPermissions(Activity context, boolean canSkipFL, Runnable onSkip) {
        if (!ATLEAST_M) {
            return;
        }
        final List<String> permRequest = new ArrayList<>();
        final List<String> disabled = new ArrayList<>();

        for (String permission : getAllPermissions()) {
            PermissionUtils.PermissionState state = PermissionUtils.checkPermission(context, permission);

            if (state != PermissionState.PERMITTED) {
                if (canSkipFL && permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    continue;
                }

                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && (hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) || disabled.contains(Manifest.permission.READ_EXTERNAL_STORAGE))) {
                    continue;
                }

                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) && (hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) || disabled.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                    continue;
                }

                if (state == PermissionState.DISABLE) {
                    disabled.add(permission);
                } else {
                    permRequest.add(permission);
                }
            }
        }

        // Logs both lists at error level so the sorting result appears in logcat.
        Log.e("DISABLED", "disabled=>" + disabled);
        Log.e("ASK", permRequest.toString());
        if (disabled.isEmpty() && permRequest.isEmpty()) {
            return;
        }
        if (!permRequest.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(context, permRequest.toArray(new String[0]), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_ALL);
                requestPermissionTime = System.currentTimeMillis();
                requestPermissionCounter++;
            }
        } else {
            // Reached only when the request list is empty and the disabled list is not, because of
            // the early return above.
            if (onSkip == null) {
                showAlertToDisabled(context);
            } else {
                showAlertToNOLockDisabled(context, onSkip);
            }
        }
    }


    /**
     * Search needs contacts access and WRITE_SETTINGS. Below API 23 it returns true.
     */
    public static boolean hasAllSearchPermission(Activity context) {
        if (!ATLEAST_M) {
            return true;
        }
        String permission = Manifest.permission.READ_CONTACTS;

        if (!hasPermission(context, permission)) {
            return false;
        }
        return canWrite(context);
    }

    /**
     * A DISABLE state goes to startAppSetting, which opens nothing if hasAllPermission(context,
     * true) already holds. Any other state sends a runtime request with the search request code.
     */
    public static void onSearchPermissionRequest(Activity context) {
        if (!ATLEAST_M) {
            return;
        }

        String[] permission = {Manifest.permission.READ_CONTACTS};
        PermissionUtils.PermissionState state = PermissionUtils.checkPermission(context, permission[0]);
        if (state == PermissionState.DISABLE) {
            startAppSetting(context);
        } else {
            requestPermissions(context, permission, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_SEARCH);
        }
    }

    /**
     * Custom dialog with no title that asks for notification-listener access. The cancel label
     * reads "not now" when onSkip is given and "cancel" otherwise, and onSkip runs after the
     * dialog closes. OK opens getIntentForNotificationAccess with the notification request code
     * and ignores launch failures.
     */
    public static void showNotificationDialog(Activity context, Runnable onSkip) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the inflated layout supply its own shape and edges.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = context.getLayoutInflater().inflate(R.layout.dialog_notification_layout, null);
        dialog.setContentView(view);
        TextView cancel = (TextView) view.findViewById(R.id.dialog_cancel);
        cancel.setText(onSkip == null ? com.welrovan.smart.android.core.R.string.btn_cancel : com.welrovan.smart.android.core.R.string.btn_not_now);
        cancel.setOnClickListener(v -> {
            dialog.dismiss();
            if (onSkip != null) {
                onSkip.run();
            }
        });
        view.findViewById(R.id.dialog_ok).setOnClickListener(v -> {
            try {
                context.startActivityForResult(getIntentForNotificationAccess(context), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_NOTIFICATION);
            } catch (Exception ignored) {
            }
            dialog.dismiss();
        });
        // Shown through runOnUiThread, so it also works when called from a background thread.
        // Nothing is shown if the activity is finishing.
        if (!context.isFinishing()) {
            context.runOnUiThread(() -> dialog.show());
        }
    }

    /**
     * Consent dialog for the accessibility service. Until the checkbox is ticked, OK only shows a
     * toast. Once ticked, OK closes the dialog, opens accessibility settings with the
     * accessibility request code and shows a reminder toast.
     */
    public static void showAccessibilityDialog(Activity context, Runnable onSkip) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View view = context.getLayoutInflater().inflate(R.layout.dialog_layout_enable_lock, null);
        dialog.setContentView(view);
        View linCheckYes = view.findViewById(R.id.lin_check_yes);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_yes);
        // Tapping anywhere on the row toggles the checkbox, which makes it easier to hit.
        linCheckYes.setOnClickListener(view1 -> checkBox.toggle());
        view.findViewById(R.id.dialog_cancel).setOnClickListener(v -> {
            dialog.dismiss();
            if (onSkip != null) {
                onSkip.run();
            }
        });
        view.findViewById(R.id.dialog_ok).setOnClickListener(v -> {
            if (!checkBox.isChecked()) {
                Toast.makeText(context, R.string.toast_accessibility, Toast.LENGTH_LONG).show();
                return;
            }
            dialog.dismiss();
            try {
                context.startActivityForResult(AccessibilityUtils.getAccessibilitySettingsIntent(), PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_ACCESSIBILITY);
            } catch (Exception ignored) {
            }
            Toast.makeText(context, R.string.toast_accessibility_required, Toast.LENGTH_LONG).show();
        });
        // Also requires the activity not to be destroyed before showing.
        if (!context.isDestroyed() && !context.isFinishing()) {
            context.runOnUiThread(() -> dialog.show());
        }
    }



    /**
     * Builds an intent for the notification-listener settings. Below API 22 it returns the general
     * list with no extras. From API 30 it opens the detail page for this app's listener component.
     * From API 22 to 29, the general list gets extras naming the component. The listener class is
     * named by a string, so renaming that class breaks this intent without a compile error.
     */
    public static Intent getIntentForNotificationAccess(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        }

        final ComponentName component = new ComponentName(context, "com.welrovan.smart.android.screenlock.NLService");
        Intent intent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            intent = new Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS");
            intent.putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME", component.flattenToString());
        } else {
            intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        }

        // Extras that let the settings screen highlight this app's listener entry
        String cnfs= context.getPackageName() + "/" +component.getClassName();
        intent.putExtra(":settings:fragment_args_key", cnfs);
        Bundle bundle = new Bundle();
        bundle.putString(":settings:fragment_args_key", cnfs);
        intent.putExtra(":settings:show_fragment_args", bundle);

        intent.putExtra(":settings:fragment_args_key", component.flattenToString());
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and
        // the recents list once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }
    /**
     * Lock-screen readiness: READ_PHONE_STATE, overlay access through canDraw, and WRITE_SETTINGS
     * must all be true.
     */
    public static boolean hasLockerPermissionEnabled(Context context){
        if(!hasLockerPermission(context)){
            return false;
        }
        return canDraw(context) && canWrite(context);
    }

    /**
     * Checks only READ_PHONE_STATE and returns true below API 23.
     */
    public static boolean hasLockerPermission(Context context) {
        if (!ATLEAST_M) {
            return true;
        }
        String permission = Manifest.permission.READ_PHONE_STATE;
        if (!hasPermission(context, permission)) {
            return false;
        }
        return true;
    }
    /**
     * Lock-screen readiness used by the lock-screen alerts. Below API 22 it checks overlay access
     * only. On API 22 it checks overlay plus accessibility. From API 23 it checks
     * READ_PHONE_STATE, WRITE_SETTINGS and accessibility, and overlay access is not checked on
     * that path.
     */
    public static boolean canDrawLock(Context context) {
        if (!ATLEAST_LM) {
            return canDraw(context);
        }

        boolean acc = AccessibilityUtils.isAccessibilityServiceEnabled(context);
        if(!ATLEAST_M){
            return canDraw(context) && acc;
        }

        String permission = Manifest.permission.READ_PHONE_STATE;
        if (!hasPermission(context, permission)) {
            return false;
        }

        return canWrite(context) && acc;
    }

    /**
     * Handles one missing lock-screen requirement per call, in this order: phone-state runtime
     * request, WRITE_SETTINGS screen, accessibility settings, then app settings for a disabled
     * phone-state permission. Reaching the next step takes another call. Below API 23 it only
     * opens the overlay screen, and only when canDraw is false.
     */
    static void onApplyLockerPermission(Activity context) {
        if (!ATLEAST_M) {
            if (!canDraw(context)) {
                startOverdraw(context);
            }
            return;
        }

        // Both values are read before branching. The order of the if-else chain below decides
        // which step runs.
        boolean acc = AccessibilityUtils.isAccessibilityServiceEnabled(context);
        boolean writeEnable =  canWrite(context);


        final List<String> permRequest = new ArrayList<>();
        final List<String> disabled = new ArrayList<>();
        String[] permission = {Manifest.permission.READ_PHONE_STATE};


        // ASK and DISABLE each put the single permission into one of the lists. PERMITTED leaves
        // both lists empty.
        PermissionUtils.PermissionState state = PermissionUtils.checkPermission(context, permission[0]);
        if (state == PermissionState.ASK) {
            permRequest.add(permission[0]);
        } else if (state == PermissionState.DISABLE) {
            disabled.add(permission[0]);
        }

        if (!permRequest.isEmpty()) {
            requestPermissions(context, permRequest.toArray(new String[0]), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_LOCK);
            requestPermissionTime = System.currentTimeMillis();
            requestPermissionCounter++;
        } else if (!writeEnable) {
            startWrite(context);
        } else if (!acc) {
            try {
                context.startActivityForResult(AccessibilityUtils.getAccessibilitySettingsIntent(), PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_ACCESSIBILITY);
            } catch (Exception ignored) {
            }
        } else if(!disabled.isEmpty()) {
            // Reached only when write settings and accessibility are already granted, so app
            // settings opens only for a permanently denied phone-state permission.
            startAppSetting(context);
        }

    }

    /**
     * Shows a confirm dialog only while canDrawLock is false. Continue runs
     * onApplyLockerPermission, which handles the first missing requirement. The dialog is built on
     * the calling thread, and only show runs on the UI thread.
     */
    public static void showAlertForLockScreen(final Activity context) {
        if (canDrawLock(context))
            return;

        if(!context.isFinishing() && !context.isDestroyed()) {
            context.runOnUiThread(new AlertDialog.Builder(context).setTitle(com.welrovan.smart.android.core.R.string.permission_dialog_title_lockscreen).setMessage(com.welrovan.smart.android.core.R.string.permission_dialog_msg_lockscreen_first).setPositiveButton(com.welrovan.smart.android.core.R.string.btn_continue, (dialog1, which) -> {
                onApplyLockerPermission(context);
            }).setNegativeButton(com.welrovan.smart.android.core.R.string.btn_cancel, null).create()::show);
        }
    }

    /**
     * Explains location use after a permanent denial. Continue opens app settings through
     * startAppSetting, which does nothing when hasAllPermission(context, true) already holds.
     */
    public static void showAlertForLocation(final Activity context) {
        if(!context.isFinishing() && !context.isDestroyed()) {
        String title = context.getString(com.welrovan.smart.android.core.R.string.permission_dialog_title) + " " + context.getString(com.welrovan.smart.android.core.R.string.permission_title_location);
        context.runOnUiThread(new AlertDialog.Builder(context).setTitle(title).setMessage(com.welrovan.smart.android.core.R.string.permission_desc_location).setPositiveButton(com.welrovan.smart.android.core.R.string.btn_continue, (dialog1, which) -> {
            PermissionUtils.startAppSetting(context);
            dialog1.dismiss();
        }).setNegativeButton(com.welrovan.smart.android.core.R.string.btn_cancel, null).create()::show);
        }
    }

    /**
     * Shown only while canDraw is false. Continue opens the overlay screen through startOverdraw.
     */
    public static void showAlertForLockScreenOverlay(final Activity context) {
        if (canDraw(context))
            return;

        if(!context.isFinishing() && !context.isDestroyed()) {
            context.runOnUiThread(new AlertDialog.Builder(context).setTitle(com.welrovan.smart.android.core.R.string.permission_title_overlay).setMessage(com.welrovan.smart.android.core.R.string.permission_dialog_msg_lockscreen_overlay).setPositiveButton(com.welrovan.smart.android.core.R.string.btn_continue, (dialog1, which) -> {
                startOverdraw(context);
                dialog1.dismiss();
            }).setNegativeButton(com.welrovan.smart.android.core.R.string.btn_cancel, null).create()::show);
        }
    }

    /**
     * Shown only while canWrite is false. Continue opens this app's write-settings page through
     * startWrite.
     */
    public static void showAlertForLockScreenWrite(final Activity context) {
        if (canWrite(context))
            return;

        if(!context.isFinishing() && !context.isDestroyed()) {
            context.runOnUiThread(new AlertDialog.Builder(context).setTitle(com.welrovan.smart.android.core.R.string.permission_title_writesetting).setMessage(com.welrovan.smart.android.core.R.string.permission_dialog_msg_lockscreen_write).setPositiveButton(com.welrovan.smart.android.core.R.string.btn_continue, (dialog1, which) -> {
                startWrite(context);
                dialog1.dismiss();
            }).setNegativeButton(com.welrovan.smart.android.core.R.string.btn_cancel, null).create()::show);
        }
    }

    /**
     * First tries the direct exemption request for this package. If no activity resolves it, or
     * building it throws, it falls back to an explanatory dialog whose proceed button opens the
     * general optimization list through startBattery. Unlike the other alerts it calls show
     * directly, so it expects to run on the UI thread.
     */
    public static void openBatteryOptimization(final Activity ac) {
        if (!ATLEAST_M || ac == null) {
            return;
        }
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + ac.getPackageName()));
            // isCallable checks that an activity resolves the intent first, so a missing settings
            // activity leads to the fallback dialog instead of an exception.
            if (isCallable(ac, intent)) {
                ac.startActivityForResult(intent, PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_BATTERY);
                return;
            }
        } catch (Exception ignored) {
        }
        new AlertDialog.Builder(ac)
                .setTitle(com.welrovan.smart.android.core.R.string.permission_title_nokill)
                .setMessage(com.welrovan.smart.android.core.R.string.permission_message_nokill)
                .setPositiveButton(com.welrovan.smart.android.core.R.string.btn_proceed, (dialog1, which) -> {
                    PermissionUtils.startBattery(ac);
                })
                .setNegativeButton(com.welrovan.smart.android.core.R.string.btn_cancel, null)
                .show();
    }


    /**
     * Has no negative button, so it closes only through continue, back, or a touch outside it.
     */
    public static void showAlertToDisabled(final Activity context) {
        if (!context.isFinishing() && !context.isDestroyed()) {
            context.runOnUiThread(new AlertDialog.Builder(context).setTitle(com.welrovan.smart.android.core.R.string.permission_dialog_title_other).setMessage(com.welrovan.smart.android.core.R.string.permission_dialog_msg_all).setPositiveButton(com.welrovan.smart.android.core.R.string.btn_continue, (dialog1, which) -> openSetting(context)).create()::show);
        }
    }

    /**
     * onSkip runs from the neutral button and must not be null.
     */
    public static void showAlertToNOLockDisabled(final Activity context,Runnable onSkip) {
        if (!context.isFinishing() && !context.isDestroyed()) {
            context.runOnUiThread(new AlertDialog.Builder(context)
                    .setTitle(com.welrovan.smart.android.core.R.string.permission_dialog_title_other)
                    .setMessage(com.welrovan.smart.android.core.R.string.permission_dialog_msg_all)
                    .setPositiveButton(com.welrovan.smart.android.core.R.string.btn_continue,
                            (dialog1, which) -> openSetting(context))
                    .setNeutralButton(com.welrovan.smart.android.core.R.string.btn_skip,(dialog1, which) -> onSkip.run())
                    .setNegativeButton(com.welrovan.smart.android.core.R.string.btn_cancel, null).create()::show);
        }
    }

    /**
     * Works like showAlertForLockScreen but with a different message, and it closes the dialog
     * after starting the next step.
     */
    public static void showAlertForLockScreenOther(final Activity context) {
        if (canDrawLock(context))
            return;
        if (!context.isFinishing() && !context.isDestroyed())
            context.runOnUiThread(new AlertDialog.Builder(context).setTitle(com.welrovan.smart.android.core.R.string.permission_dialog_title_lockscreen).setMessage(com.welrovan.smart.android.core.R.string.permission_dialog_msg_lockscreen).setPositiveButton(com.welrovan.smart.android.core.R.string.btn_continue, (dialog1, which) -> {
                onApplyLockerPermission(context);
                dialog1.dismiss();
            }).setNegativeButton(com.welrovan.smart.android.core.R.string.btn_cancel, null).create()::show);
    }

    /**
     * Shown directly on the calling thread, not through runOnUiThread, and only on API 23 and up
     * when write access is missing.
     */
    public static void showWriteSettingsAlert(final Activity context) {
        if (!ATLEAST_M) {
            return;
        }
        if(canWrite(context)) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(context).
                setTitle(com.welrovan.smart.android.core.R.string.permission_title_writesetting)
                .setMessage(com.welrovan.smart.android.core.R.string.permission_dialog_msg_search_write)
                .setPositiveButton(com.welrovan.smart.android.core.R.string.btn_continue, (d, which) -> startWrite(context))
                .setNegativeButton(com.welrovan.smart.android.core.R.string.btn_not_now, null).create();
        dialog.show();
    }

    /**
     * Posts a status-bar notification instead of a dialog, so it works with any context, not just
     * an Activity. From API 26 it uses a channel from WelcomeWizard.getNotificationChannelId.
     * Tapping it opens the vendor overlay screen when getScreenOverlayIntent returns one;
     * otherwise the notification has no tap action. Any failure is swallowed.
     */
    public static void showAlertNotificationDrawPermission(Context mContext) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (mContext == null) {
            return;
        }

        try {


            NotificationCompat.Builder notificationBuilder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder = new NotificationCompat.Builder(mContext, WelcomeWizard.getNotificationChannelId(mContext.getApplicationContext(), "_set_permission_channel", "Permission Alert"));
            } else {
                notificationBuilder = new NotificationCompat.Builder(mContext);
            }

            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentText(mContext.getString(com.welrovan.smart.android.core.R.string.perm_notification_content));
            notificationBuilder.setContentTitle(mContext.getString(com.welrovan.smart.android.core.R.string.perm_notification_title));

            Intent intent = PermissionUtils.getScreenOverlayIntent(mContext);

            if (intent != null) {
                // setFlags replaces the flags from getScreenOverlayIntent with NEW_TASK, which an
                // activity started from a notification needs because there is no calling task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // From API 31 a PendingIntent must declare mutability, so that branch adds
                // FLAG_IMMUTABLE and replaces any earlier one; older versions update the existing
                // intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 41, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pendingIntent);
            }

            Notification notification = notificationBuilder.build();
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses a fixed notification id, so a new post replaces the previous one instead of
            // stacking.
            notificationManager.notify(237, notification);
        } catch (Exception ignored) {
        }

    }

    /**
     * Returns the vendor overlay intent only when some activity can handle it, otherwise null.
     * Callers must handle null.
     */
    public static Intent getScreenOverlayIntent(Context context) {
        Intent intent = getOverlayIntentOther(context);
        if(isCallable(context,intent)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            return intent;
        }
        return null;
    }

    /**
     * Shows at most one dialog, for the first missing item in this order: overlay, write settings,
     * accessibility, notification access. Shows nothing when all four are present.
     */
    public static void openOtherPermissionAlert(Activity context, Runnable onSkip) {
        if (!canDraw(context)) {
            showAlertForLockScreenOverlay(context);
        }else if (!canWrite(context)) {
            showWriteSettingsAlert(context);
        } else if(!AccessibilityUtils.isAccessibilityServiceEnabled(context)){
            showAccessibilityDialog(context, onSkip);
        } else if(!hasNotification(context)){
            showNotificationDialog(context, onSkip);
        }
    }

    /**
     * A package: data URI points the settings screen at this app's own WRITE_SETTINGS switch
     * instead of the full list.
     */
    public static Intent getWriteSettingsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    /**
     * If building the full intent throws, the catch returns a bare app-details intent with no
     * package data.
     */
    public static Intent getAppSettings(Context context) {
        try {
            final Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            i.setData(Uri.fromParts("package", context.getPackageName(), null));
            return i;
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            return intent;
        }
    }

    /**
     * Returns true only when the overlay screen was launched. It returns false when access already
     * exists or the launch fails.
     */
    public static boolean startOverdraw(Activity context) {
        if (canDraw(context)) {
            return false;
        }
        try {
            context.startActivityForResult(getScreenOverlayIntent(context), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_OVERLAY);
            return true;

        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Returns true only when the write-settings screen was launched. It returns false when access
     * is already granted or the launch throws.
     */
    public static boolean startWrite(Activity context) {
        if (canWrite(context)) {
            return false;
        }
        try {
            context.startActivityForResult(getWriteSettingsIntent(context), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_WRITE);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Opens the general battery-optimization list with the battery request code. Does nothing
     * below API 23 and ignores launch failures.
     */
    public static void startBattery(Activity context) {
        try {
            if (!ATLEAST_M) {
                return;
            }
            Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivityForResult(i, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_BATTERY);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false and opens nothing when hasAllPermission(context, true) already holds. So
     * callers asking about one permission get the settings screen only while the full set is
     * incomplete.
     */
    public static boolean startAppSetting(Activity context) {
        if (hasAllPermission(context, true)) {
            return false;
        }

        try {
            context.startActivityForResult(getAppSettings(context), IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_APPSETTING);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * From API 23 this returns true without checking. Below API 23 it reads the operation mode
     * through AppOpsManager, and any reflection failure counts as allowed.
     */
    public static boolean canDraw(Context context) {
        Context mContext = context.getApplicationContext();
        if (ATLEAST_M) {
            return true;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AppOpsManager appOpsMgr = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            int mode ;
            try {
                // Op 24 is SYSTEM_ALERT_WINDOW; checkOpNoThrow is hidden, so it is called by reflection
                Method method = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
                method.setAccessible(true);
                // Outside an incoming binder call, Binder.getCallingUid returns this app's own
                // uid, which is the uid the operation is checked for.
                mode = (Integer) method.invoke(appOpsMgr, 24, Binder.getCallingUid(), mContext.getPackageName());
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }

            return mode == AppOpsManager.MODE_ALLOWED;

        } else {
            return getScreenOverlayIntent(context) == null;
        }
    }

    /**
     * Chooses a manufacturer-specific settings intent from Build.MANUFACTURER, compared without
     * regard to case. Any other manufacturer gets null. These intents are not checked for a
     * handling activity here; getScreenOverlayIntent does that.
     */
    public static Intent getOverlayIntentOther(Context activity) {
        if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
            return Huawei.overlay(activity);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("meizu")) {
            return Meizu.getOverlay(activity);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
            return Oppo.getOverlay();
        } else if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
            return Xiaomi.getOverlay(activity);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("zte")) {
            return ZTE.getOverlay();
        }
        return null;
    }

    /**
     * Returns true when at least one activity matches with MATCH_DEFAULT_ONLY, the same filter
     * implicit startActivity uses. A null intent or a failed query gives false.
     */
    public static boolean isCallable(Context ac, Intent intent) {
        if (intent == null) {
            return false;
        }
        try {
            List<ResolveInfo> list = ac.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            return !list.isEmpty();
        } catch (Exception e) {
        }
        return false;

    }

    /**
     * Reads a system property through the hidden SystemProperties.get, using reflection. On any
     * failure it returns "1.0", which the first vendor helper's switch treats as its own case.
     */
    public static String getVersion(String propName) {
        try {
            @SuppressLint("PrivateApi") Class<?> cls = Class.forName("android.os.SystemProperties");
            return (String) cls.getDeclaredMethod("get", String.class).invoke(cls, propName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ignored) {
        }
        return "1.0";
    }

    /**
     * Header model for the read-more list: a string resource id for the title and a drawable
     * resource id for the icon.
     */
    private static class Permission {
        public final int textId;
        public final int iconId;

        public Permission(final int textId, final int iconId) {
            this.textId = textId;
            this.iconId = iconId;
        }
    }

    /**
     * Request codes passed to startActivityForResult and requestPermissions, plus the two
     * callbacks a host activity implements to route results back by code.
     */
    public interface IOnPermissionActivity {
        int REQUEST_CODE_PERMISSIONS_OVERLAY = 993;
        int REQUEST_CODE_PERMISSIONS_WRITE = 994;
        int REQUEST_CODE_PERMISSIONS_BATTERY = 113;
        int REQUEST_CODE_PERMISSIONS_APPSETTING = 997;
        int REQUEST_CODE_PERMISSIONS_NOTIFICATION = 998;
        int REQUEST_CODE_PERMISSIONS_ACCESSIBILITY = 996;


        int REQUEST_CODE_PERMISSIONS_CHECK = 991;
        int REQUEST_CODE_PERMISSIONS_NOTIFICATION_LOCK = 990;
        int REQUEST_CODE_PERMISSIONS_LOCK = 989;
        int REQUEST_CODE_PERMISSIONS_SEARCH = 988;
        int REQUEST_CODE_PERMISSIONS_POST_NOTY = 992;
        int REQUEST_CODE_PERMISSIONS_WALL = 986;
        int REQUEST_CODE_PERMISSIONS_LOCATION = 985;

        int REQUEST_CODE_PERMISSIONS_ALL_NOLOCK = 987;
        int REQUEST_CODE_PERMISSIONS_ALL = 987;
        boolean onActivityResultHandle(int requestCode, int resultCode, Intent data);

        boolean onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Vendor helper that reduces the UI version property to a short code and picks an overlay
     * settings intent from it.
     */
    public static class Huawei {
        /**
         * Turns three known major-version prefixes into "e3", "e4" and "e5". Any other value,
         * including the "1.0" fallback from getVersion, is returned unchanged.
         */
        public static String getEmui() {
            String value = PermissionUtils.getVersion("ro.build.version.emui");
            if (value.startsWith("EmotionUI_3")) {
                return "e3";
            }
            if (value.startsWith("EmotionUI_4")) {
                return "e4";
            }
            if (value.startsWith("EmotionUI_5")) {
                return "e5";
            }
            return value;
        }

        /**
         * "e3" opens the system manager app's launcher intent, which is null when that app is
         * missing. "1.0", meaning the property could not be read, opens app settings. Everything
         * else, e4 included, opens the permission manager activity.
         */
        public static Intent overlay(Context context) {
            switch (getEmui()) {
                case "e3":
                    return systemMngrIntent(context);
                case "e5":
                    return permIntent();
                case "1.0":
                    return PermissionUtils.getAppSettings(context);
                default:
                    return permIntent();
            }
        }

        /**
         * Explicit intent for the vendor's startup-app list activity. Whether any activity handles
         * it is not checked here.
         */
        public static Intent startupListIntent() {
            Intent intent = new Intent();
            intent.setPackage("com.huawei.systemmanager");
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
            return intent;
        }

        private static Intent permIntent() {
            Intent intent = new Intent();
            intent.setPackage("com.huawei.systemmanager");
            intent.setClassName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
            return intent;

        }

        /**
         * getLaunchIntentForPackage returns null when the package is not installed, and that null
         * is returned to the caller.
         */
        private static Intent systemMngrIntent(Context context) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager");
            if (intent == null)
                return null;
            return intent;
        }

    }

    /**
     * Implicit action for the vendor security app, with this app's package name passed as an
     * extra.
     */
    public static class Meizu {
        public static Intent getOverlay(Context context) {
            Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("packageName", context.getPackageName());
            return intent;
        }
    }

    /**
     * Only ROM versions starting with "V3" get an explicit float-window list intent. All others
     * get null, so getScreenOverlayIntent also returns null for them.
     */
    public static class Oppo {
        public static Intent getOverlay() {
            String version = PermissionUtils.getVersion("ro.build.version.opporom");
            if (version.startsWith("V3")) {
                Intent intent = new Intent();
                intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity");
                return intent;
            }
            return null;
        }
    }

    /**
     * "V5" opens the standard app-details page. "V8" and any other value open the vendor
     * permission editor for this package.
     */
    public static class Xiaomi {
        public static Intent getOverlay(Context context) {
            switch (PermissionUtils.getVersion("ro.miui.ui.version.name")) {
                case "V5":
                    return appInfoDetail(context);
                case "V8":
                    return permEditor(context);
                default:
                    return permEditor(context);
            }
        }

        public static Intent appInfoDetail(Context context) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            return intent;
        }

        private static Intent permEditor(Context context) {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.addFlags(0);
            intent.putExtra("extra_pkgname", context.getPackageName());
            return intent;
        }
    }

    /**
     * Implicit action with no extras or package data. Whether it resolves is decided by the
     * caller.
     */
    public static class ZTE {
        public static Intent getOverlay() {
            Intent intent = new Intent();
            intent.setAction("com.zte.heartyservice.intent.action.startActivity.PERMISSION_SCANNER");
            return intent;
        }
    }



    /**
     * Callbacks for showReadMoreDialog: continue calls requestSplashPermissions and skip calls
     * start.
     */
    public interface SplashCallback {
        void requestSplashPermissions();

        void start();
    }

    /**
     * Returns true when the search-permission prompt is enabled in SearchSettings (on by default)
     * and search permissions are still missing.
     */
    public static boolean showSearch(Activity activity) {
        if (!SearchSettings.get().getBool("show_search_permission", true)) {
            return false;
        }
        return !PermissionUtils.hasAllSearchPermission(activity);
    }
    /**
     * Builds an expandable list that explains each permission group, then shows it with continue,
     * cancel and skip buttons routed to the callback. The storage section is added only below API
     * 33, matching getAllPermissions, and it is the only section expanded at first. The
     * accessibility section appears from API 21.
     */
    public static void showReadMoreDialog(final Activity context, final SplashCallback callback) {
        View view = context.getLayoutInflater().inflate(R.layout.inclide_layout_permission, null);
        ExpandableLayout layout = view.findViewById(R.id.el);
        // The renderer binds a Permission to the header row and an Integer string resource to the
        // child row. Both renderParent and updateState set the arrow drawable from the expanded
        // state, so the arrow stays correct after a toggle.
        layout.setRenderer(R.layout.layout_parent, R.layout.layout_child, new ExpandableLayout.Renderer<Permission, Integer>() {

            @Override
            public void renderParent(View view, Permission model, boolean isExpanded, int parentPosition) {
                ((TextView) view.findViewById(R.id.tvParent)).setText(model.textId);
                ((ImageView) view.findViewById(R.id.icon)).setImageResource(model.iconId);
                view.findViewById(R.id.arrow).setBackgroundResource(isExpanded ? R.drawable.arrow_up : R.drawable.arrow_down);

            }

            @Override
            public void renderChild(View view, Integer model, int parentPosition) {
                ((TextView) view.findViewById(R.id.tvChild)).setText(model.intValue());
            }

            @Override
            public void updateState(int parentIndex, boolean expanded, View view) {
                view.findViewById(R.id.arrow).setBackgroundResource(expanded ? R.drawable.arrow_up : R.drawable.arrow_down);
            }

        });

        // A new Section is created before each addSection, so sections already added are never
        // changed by the next assignment.
        ExpandableLayout.Section section = new ExpandableLayout.Section<Permission, Integer>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            section.parent = new Permission(com.welrovan.smart.android.core.R.string.permission_title_storage, R.drawable.ic_folder_black_24dp);
            section.children = com.welrovan.smart.android.core.R.string.permission_desc_storage;
            section.expanded = true;
            layout.addSection(section);
        }

        section = new ExpandableLayout.Section<Permission, Integer>();
        section.parent = new Permission(com.welrovan.smart.android.core.R.string.permission_title_phone, R.drawable.ic_call_black_24dp);
        section.children = com.welrovan.smart.android.core.R.string.permission_desc_phone;
        layout.addSection(section);

        section = new ExpandableLayout.Section<Permission, Integer>();
        section.parent = new Permission(com.welrovan.smart.android.core.R.string.permission_title_location, R.drawable.ic_place_black_24dp);
        section.children = com.welrovan.smart.android.core.R.string.permission_desc_location;
        layout.addSection(section);


        section = new ExpandableLayout.Section<Permission, Integer>();
        section.parent = new Permission(com.welrovan.smart.android.core.R.string.permission_title_contact, R.drawable.ic_contacts_black_24dp);
        section.children = com.welrovan.smart.android.core.R.string.permission_desc_contact;
        layout.addSection(section);


        section = new ExpandableLayout.Section<Permission, Integer>();
        section.parent = new Permission(com.welrovan.smart.android.core.R.string.permission_title_writesetting, R.drawable.ic_settings_applications_black_24dp);
        section.children = com.welrovan.smart.android.core.R.string.permission_desc_writesetting;
        layout.addSection(section);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            section = new ExpandableLayout.Section<Permission, Integer>();
            section.parent = new Permission(com.welrovan.smart.android.core.R.string.permission_title_accessibility, R.drawable.ic_accessibility_new);
            section.children = com.welrovan.smart.android.core.R.string.permission_desc_accessibility;
            layout.addSection(section);
        }
        // The dialog is built on the calling thread, and only show runs on the UI thread. Cancel
        // has no listener and just closes the dialog.
        context.runOnUiThread(
                new AlertDialog.Builder(context)
                        .setView(view).setTitle(com.welrovan.smart.android.core.R.string.permission_dialog_title)
                        .setPositiveButton(com.welrovan.smart.android.core.R.string.btn_continue, (dialog1, which) -> callback.requestSplashPermissions())
                        .setNegativeButton(com.welrovan.smart.android.core.R.string.btn_cancel, null)
                        .setNeutralButton(com.welrovan.smart.android.core.R.string.btn_skip, (dialog1, which) -> callback.start())
                        .create()::show);


    }

    /**
     * Reuses the notification dialog layout with a different title. OK opens notification-listener
     * settings with the request code the caller passed in. Cancel only closes the dialog and runs
     * no callback.
     */
    public static void showNotificationBadgeDialog(final Activity context, int requestCode) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = context.getLayoutInflater().inflate(R.layout.dialog_notification_layout, null);
        dialog.setContentView(view);
        TextView title = (TextView) view.findViewById(R.id.dialog_theme_name);
        title.setText(R.string.permission_note_notification);
        TextView cancel = (TextView) view.findViewById(R.id.dialog_cancel);
        cancel.setText(R.string.btn_cancel);
        cancel.setOnClickListener(v -> {
            dialog.dismiss();
        });
        view.findViewById(R.id.dialog_ok).setOnClickListener(v -> {
            try {
                context.startActivityForResult(getIntentForNotificationAccess(context), requestCode);
            } catch (Exception ignored) {
            }
            dialog.dismiss();
        });
        if (!context.isFinishing()) {
            context.runOnUiThread(() -> dialog.show());
        }
    }

    public static void onApplyAllPermissionRequestNoLock(Activity context) {}
}

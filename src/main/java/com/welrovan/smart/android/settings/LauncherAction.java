/*
 * Maps the integer action codes stored by AppSettings' gesture settings onto launcher operations,
 * and handles the permission paths that screen locking and recents need. onAction checks the
 * launcher's state and then switches on the code. On Android 9 (API 28) and later, locking and
 * recents send a broadcast restricted to this package only when the accessibility service is
 * running, and otherwise prompt the user; earlier versions use DevicePolicyManager or the launcher
 * directly. The remaining helpers query or remove this app's DeviceAdminReceiver as an active
 * admin, turning any exception into false.
 */
package com.welrovan.smart.android.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.applock.AccessibilityUtils;
import com.welrovan.smart.android.lock.DeviceAdminReceiver;
import com.welrovan.smart.android.wizard.CustomToast;

import java.lang.reflect.Method;

/**
 * These codes are persisted in preferences, so changing a value changes what already saved
 * gestures do.
 */
public class LauncherAction {
	public static final int ACTION_NONE = 0;
	public static final int ACTION_LOCK = 1;
	public static final int ACTION_BOOST = 2;
	public static final int ACTION_OPEN_SEARCH = 3;
	public static final int ACTION_SHOWAPPS = 4;
	public static final int ACTION_NOTIFICATION = 5;
	public static final int ACTION_THEME = 6;
	public static final int ACTION_SETTINGS = 7;
	public static final int ACTION_SHOWRECENT = 8;
	public static final int ACTION_SHOWMENU = 9;

	public static final int ACTION_SYSTEM_SETTINGS = 10;
	public static final int ACTION_WALLPAPER = 11;
	public static final int ACTION_HIDDEN_APPS = 12;

	/**
	 * Below API 28 the launcher shows recents itself; from API 28 a broadcast goes out when the
	 * accessibility service runs, else the user is prompted. Any exception is swallowed and
	 * nothing happens.
	 */
	public static void showRecent(Launcher launcher) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				launcher.showRecent();

				return;
			}

			if (AccessibilityUtils.Companion.isAccessibilityServiceRunning(launcher)) {
				launcher.sendBroadcast(new Intent("com.welrovan.smart.android.lock.ACTION_RECENT").setPackage(launcher.getPackageName()));
			} else {
				AccessibilityUtils.Companion.handleAccessibility(launcher, R.string.pref_accessibility_alert_message, null);
			}
		} catch (Exception ignored) {
		}
	}

	public static boolean onAction(int action, final Launcher launcher) {
		// A null launcher or a workspace in overview mode runs nothing and reports false.
		if (launcher == null || launcher.mWorkspace.isInOverviewMode()) {
			return false;
		}

		// Returns true when the action was handled; ACTION_NONE and unknown codes fall through to
		// false.
		switch (action) {
			case ACTION_LOCK:
				// On API 28+ this tests whether the accessibility service is enabled, not whether
				// a device admin is active.
				if (isDeviceAdminEnabled(launcher)) {
					try {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
							((DevicePolicyManager) launcher.getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
						} else {
							if (AccessibilityUtils.Companion.isAccessibilityServiceRunning(launcher)) {
								launcher.sendBroadcast(new Intent("com.welrovan.smart.android.lock.ACTION_LOCK_SCREEN").setPackage(launcher.getPackageName()));
							} else {
								// Service enabled but not running: fall back to device admin
								// locking if the admin is active.
								if (isDeviceAdminEnabledOnly(launcher)) {
									((DevicePolicyManager) launcher.getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
								} else {
									// Allow opens the system add-admin screen for
									// DeviceAdminReceiver with request code 12 and shows a toast;
									// failures starting it are ignored.
									new AlertDialog.Builder(launcher).setTitle(R.string.pref_dm_alert_title).setMessage(R.string.pref_dm_alert_message)
											.setPositiveButton(R.string.btn_allow, (dialog, which) -> {
												try {
													Intent intent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
													intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
															launcher.getString(com.welrovan.smart.android.core.R.string.pref_dm_explanation));
													intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
															new ComponentName(launcher, DeviceAdminReceiver.class));
													launcher.startActivityForResult(intent, 12);
													new CustomToast.Builder(launcher).setMessage(R.string.toast_device_admin_required).center().show();
												} catch (Exception e) {
												}
											})
											.create().show();
								}
							}
						}

						// True is also returned when only a prompt was shown.
						return true;
					} catch (Exception e) {
						return false;
					}
				} else {
					// Nothing enabled: API 28+ asks for the accessibility service, earlier
					// versions ask for device admin.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						AccessibilityUtils.Companion.handleAccessibility(launcher, R.string.pref_accessibility_alert_message, null);
					} else {
						new AlertDialog.Builder(launcher).setTitle(R.string.pref_dm_alert_title).setMessage(R.string.pref_dm_alert_message)
								.setPositiveButton(R.string.btn_allow, (dialog, which) -> {
									try {
										Intent intent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
										intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
												launcher.getString(com.welrovan.smart.android.core.R.string.pref_dm_explanation));
										intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(launcher, DeviceAdminReceiver.class));
										launcher.startActivityForResult(intent, 12);

										new CustomToast.Builder(launcher).setMessage(R.string.toast_device_admin_required).center().show();
									} catch (Exception e) {
									}
								})
								.create().show();
					}

					return true;
				}
			case ACTION_BOOST:
				launcher.boost();

				return true;
			case ACTION_OPEN_SEARCH:
				launcher.openSearch();

				return true;
			case ACTION_SHOWAPPS:
				launcher.showAppDrawer();

				return true;
			case ACTION_NOTIFICATION:
				try {
					// Expands the notification shade through reflection on StatusBarManager; any
					// failure along the way returns false.
					Object statusBarService = launcher.getSystemService("statusbar");
					Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
					Method expand = statusbarManager.getMethod("expandNotificationsPanel");

					expand.invoke(statusBarService);
				} catch (Exception e) {
					return false;
				}

				return true;
			case ACTION_THEME:
				launcher.startThemeSettings();

				return true;
			case ACTION_SETTINGS:
				launcher.startLauncherSettings();

				return true;
			case ACTION_SHOWRECENT:
				showRecent(launcher);

				return true;
			case ACTION_WALLPAPER:
				launcher.startWallpaper();

				return true;
			case ACTION_HIDDEN_APPS:
				launcher.showHiddenApps();

				return true;
			case ACTION_SYSTEM_SETTINGS:
				launcher.startSettings();

				return true;
			case ACTION_SHOWMENU:
				launcher.showMenu();
				break;
		}

		return false;
	}

	public static boolean isDeviceAdminEnabled(Context context) {
		try {
			// Meaning depends on version: accessibility service enabled on API 28+, this app's
			// device admin active below it. Exceptions give false.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? AccessibilityUtils.Companion.isAccessibilityServiceEnabled(context)
					: isDeviceAdminEnabledOnly(context);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * On API 28+ this removes the device admin if it is active and always reports success. The
	 * Context overload below always tries to remove the admin.
	 */
	public static boolean setDeviceAdminDeactivated(Activity context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				setDeviceAdminDeactivated((Context) context);

				return true;
			}

			DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName cn = new ComponentName(context, DeviceAdminReceiver.class);

			if (devicePolicyManager.isAdminActive(cn)) {
				devicePolicyManager.removeActiveAdmin(cn);

				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True only when the admin was active and removal was requested; false when inactive or on any
	 * exception.
	 */
	public static boolean setDeviceAdminDeactivated(Context context) {
		try {
			DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName cn = new ComponentName(context, DeviceAdminReceiver.class);

			if (devicePolicyManager.isAdminActive(cn)) {
				devicePolicyManager.removeActiveAdmin(cn);

				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Checks only this app's DeviceAdminReceiver, whatever the API level.
	 */
	public static boolean isDeviceAdminEnabledOnly(Context context) {
		try {
			DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName cn = new ComponentName(context, DeviceAdminReceiver.class);

			return devicePolicyManager.isAdminActive(cn);
		} catch (Exception e) {
			return false;
		}
	}
}

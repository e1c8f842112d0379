package com.welrovan.smart.android.settings;

import android.content.ContentValues;
import android.content.Context;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.db.UserPreferenceProvider;
import com.welrovan.smart.android.utils.PermissionUtils;

/**
 * The lock screen's and the app lock's preferences (file "_pref_screenlock"), which also hold the
 * icon-pack keys. Lock modes: 0 none, 1 passcode, 2 pattern. The passcode is kept per digit count
 * (4, 5 or 6) and the pattern as the hash its view gives; a secure lock is on when the chosen
 * mode has its secret set.
 */
public class LockSetting extends AppSettingsBase {
	public static final int MODE_NONE = 0;
	public static final int MODE_PASSCODE = 1;
	public static final int MODE_PATTERN = 2;

	/**
	 * Set once by init; get and getLock return null before that.
	 */
	public static LockSetting lock;

	private LockSetting(Context context) {
		super(context, "_pref_screenlock");
	}

	public static void init(Context context) {
		// Later calls keep the first instance and ignore their context.
		if (lock == null) {
			lock = new LockSetting(context);
		}
	}

	public static LockSetting initLock(Context context) {
		init(context);
		return lock;
	}

	public static LockSetting get() {
		return lock;
	}

	public static LockSetting getLock() {
		return lock;
	}

	/** Both keys in one edit, so a reader never sees a pack with the type of another. */
	public void setIconPack(String pack, String type) {
		getDefaultPreferencesEditor().putString(rstr(R.string.pref_key__icon_pack), pack)
				.putString(rstr(R.string.pref_key__icon_pack_type), type).apply();
		// Each key reaches the provider by its own insert, after both local keys are stored.
		putUserPreference(rstr(R.string.pref_key__icon_pack), pack);
		putUserPreference(rstr(R.string.pref_key__icon_pack_type), type);
	}

	/** The theme store reads the applied pack through the user-preference provider; its insert replaces by key. */
	private void putUserPreference(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("pref_key", key);
		values.put("value", value);
		values.put("type", "String");
		_context.getContentResolver().insert(UserPreferenceProvider.CONTENT_URI, values);
	}

	public String getIconPack() {
		// With nothing stored, the app's own package with type "package".
		return getString(R.string.pref_key__icon_pack, "com.welrovan.smart.android");
	}

	public String getIconPackType() {
		return getString(R.string.pref_key__icon_pack_type, "package");
	}

	public int getLockMode() {
		// Unset means MODE_NONE.
		return getInt("pref_lock_mode", MODE_NONE);
	}

	public void setLockMode(int mode) {
		setInt("pref_lock_mode", mode);
	}

	public int getRecoveryPasscodeDigit() {
		// Four digits until set.
		return getInt("pref_passcode_digit", 4);
	}

	public void setRecoveryPasscodeDigit(int digits) {
		setInt("pref_passcode_digit", digits);
	}

	public String getRecoveryPasscode() {
		return getRecoveryPasscode(getRecoveryPasscodeDigit());
	}

	public String getRecoveryPasscode(int digits) {
		// Each length keeps its own passcode, e.g. "pref_passcode_6"; a changed digit count reads
		// another key, empty if never set.
		return getString("pref_passcode_" + digits, "");
	}

	public void setRecoveryPasscode(String passcode, int digits) {
		setString("pref_passcode_" + digits, passcode);
	}

	public String getRecoveryPattern() {
		return getString("pref_pattern", "");
	}

	public void setRecoveryPattern(String patternHash) {
		setString("pref_pattern", patternHash);
	}

	public boolean isSecLockEnabled() {
		// A mode counts only with its secret set, so passcode mode with no code for the current
		// digit count is not secure.
		switch (getLockMode()) {
			case MODE_PASSCODE:
				return !getRecoveryPasscode().isEmpty();
			case MODE_PATTERN:
				return !getRecoveryPattern().isEmpty();
			default:
				return false;
		}
	}

	public boolean isLockScreenEnablePref() {
		// Off until enabled; isLockScreenEnable also needs the draw-over-apps permission.
		return getBool("pref_lock_enable", false);
	}

	/** The stored switch, while the lock can be drawn over other apps (as the permission chain checks it). */
	public boolean isLockScreenEnable() {
		return isLockScreenEnablePref() && PermissionUtils.canDraw(_context);
	}

	public void setLockScreenEnable(boolean enable) {
		setBool("pref_lock_enable", enable);
	}

	public boolean isPatternHidden() {
		return getBool("pref_pattern_hidden", false);
	}

	public void setPatternHidden(boolean hidden) {
		setBool("pref_pattern_hidden", hidden);
	}

	public boolean isVibrationEnabled() {
		// On until turned off.
		return getBool("pref_lock_vibration", true);
	}

	public void setVibrationEnabled(boolean enabled) {
		setBool("pref_lock_vibration", enabled);
	}

	public boolean isRandomKeyboardEnabled() {
		return getBool("pref_lock_random_keyboard", false);
	}

	public void setRandomKeyboardEnabled(boolean enabled) {
		setBool("pref_lock_random_keyboard", enabled);
	}

	public boolean isNotificationEnabled() {
		return getBool("pref_lock_notification", true);
	}

	public void setNotificationEnabled(boolean enabled) {
		setBool("pref_lock_notification", enabled);
	}

	public boolean isNotificationHideEnabled() {
		return getBool("pref_lock_notification_hide", false);
	}

	public void setNotificationHideEnabled(boolean enabled) {
		setBool("pref_lock_notification_hide", enabled);
	}

	public boolean isNotificationMusicOnlyEnabled() {
		return getBool("pref_lock_notification_music", false);
	}

	public void setNotificationMusicOnlyEnabled(boolean enabled) {
		setBool("pref_lock_notification_music", enabled);
	}

	public boolean isLockAmoledEnabled() {
		return getBool("pref_lock_amoled", false);
	}

	public void setLockAmoledEnabled(boolean enabled) {
		setBool("pref_lock_amoled", enabled);
	}

	public int getNotificationBackgroundColor(int def) {
		return getInt("notification_bg_color", def);
	}

	public void setNotificationBackgroundColor(int color) {
		setInt("notification_bg_color", color);
	}

	/** The app lock's mode (1 passcode, 2 pattern); until set, the lock's own secret type. */
	public int getAppLockMode() {
		// With nothing stored: pattern when the lock uses one, otherwise passcode, even when the
		// lock mode is none.
		return getInt("pref_applock_mode", getLockMode() == MODE_PATTERN ? MODE_PATTERN : MODE_PASSCODE);
	}

	public boolean isVibrationAppLockEnabled() {
		// Follows the lock screen's setting until stored, then stays independent of it.
		return getBool("pref_applock_vibration", isVibrationEnabled());
	}

	public boolean isRandomKeyboardAppLockEnabled() {
		// Follows the lock screen's random keyboard until stored.
		return getBool("pref_applock_random_keyboard", isRandomKeyboardEnabled());
	}

	public boolean isFingerprintEnabled() {
		// On until turned off.
		return getBool("pref_applock_fingerprint", true);
	}
}

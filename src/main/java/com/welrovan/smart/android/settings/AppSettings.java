/*
 * Typed getters and setters over the launcher's stored preferences, held in one lazily created
 * shared instance. Each pair reads or writes one key, mostly named by a string resource id,
 * through the inherited get/set helpers, and most getters supply the value returned when the key
 * is unset. Gesture settings store the int action codes that LauncherAction.onAction switches on.
 * Icon pack values live in LockSetting's store instead, and changing the pack through the
 * two-argument setter also touches ThemeSettings and the DatabaseHandler's current package.
 */
package com.welrovan.smart.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.Log;

import com.welrovan.smart.android.AppDrawerListAdapter;
import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.provider.DatabaseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Whichever of initInstance, get() or get(Context) runs first builds the single instance, and the
 * context passed to any later call is ignored.
 */
public class AppSettings extends AppSettingsBase {
	/**
	 * Literal key rather than a resource id, used by the icon size modifier pair below.
	 */
	public static final String ICON_SIZE = "pref_icon_size";

	/**
	 * Null until the first accessor call, then reused for the life of the process.
	 */
	private static AppSettings _instance;

	private AppSettings(Context context) {
		this(context, true);
	}

	/**
	 * When main is true, LockSetting and SearchSettings are set up as part of building the
	 * instance, ahead of the icon pack methods below that read through LockSetting.get(); the
	 * one-argument constructor always passes true.
	 */
	private AppSettings(Context context, boolean main) {
		super(context);

		if (main) {
			LockSetting.init(context);
			SearchSettings.get(context);
		}
	}

	public static AppSettings initInstance(Context context) {
		if (_instance == null) {
			_instance = new AppSettings(context);
		}

		return _instance;
	}

	/**
	 * With no context argument, the first call takes LauncherAppState's context, so that state
	 * must already be available if this runs before initInstance.
	 */
	public static AppSettings get() {
		if (_instance == null) {
			_instance = new AppSettings(LauncherAppState.getInstance().getContext());
		}

		return _instance;
	}

	public static AppSettings get(Context c) {
		if (_instance == null) {
			_instance = new AppSettings(c);
		}

		return _instance;
	}

	/**
	 * Epoch milliseconds from setLastThemeChange; 0 means no change has been recorded yet.
	 */
	public long getLastThemeChange() {
		return getLong("last_theme_change", 0);
	}

	public void setLastThemeChange() {
		setLong("last_theme_change", System.currentTimeMillis());
	}

	/**
	 * -1 comes back when no count has been saved, so it marks an unset grid size rather than a
	 * real count; the drawer count getters use the same convention.
	 */
	public int getDesktopColumnCount() {
		return getInt(R.string.pref_key__desktop_columns, -1);
	}

	public int getDesktopRowCount() {
		return getInt(R.string.pref_key__desktop_rows, -1);
	}

	public void setDesktopColumnCount(int count) {
		setInt(R.string.pref_key__desktop_columns, count);
	}

	public void setDesktopRowCount(int count) {
		setInt(R.string.pref_key__desktop_rows, count);
	}

	public void setPagerSortOrder(int id) {
		setInt(R.string.pref_key__pager_order, id);
	}

	public int getPagerSortOrder() {
		return getInt(R.string.pref_key__pager_order, 0);
	}

	public void setPagerRememberPosition(boolean remember) {
		setBool(R.string.pref_key__drawer_remember_position, remember);
	}

	public boolean getPagerRememberPosition() {
		return getBool(R.string.pref_key__drawer_remember_position, false);
	}

	public boolean isDesktopShowLabel() {
		return getBool(R.string.pref_key__desktop_show_label, true);
	}

	public boolean isDesktopWeatherInfo() {
		return getBool(R.string.pref_key__desktop_show_weather, true);
	}

	public void setDesktopWeatherInfo(boolean show) {
		setBool(R.string.pref_key__desktop_show_weather, show);
	}

	public boolean isDesktopWidgetInfo() {
		return getBool(R.string.pref_key__desktop_show_widget, true);
	}

	public void setDesktopWidgetInfo(boolean show ){
		setBool(R.string.pref_key__desktop_show_widget, show);
	}

	public boolean isAnimateWidget() {
		return getBool("animate_widget", true);
	}

	public void setAnimateWidget(boolean v) {
		setBool("animate_widget", v);
	}

	public void setDesktopShowLabel(boolean show) {
		setBool(R.string.pref_key__desktop_show_label, show);
	}

	public boolean isDesktopFolderShowLabel() {
		return getBool(R.string.pref_key__desktop_show_label, true);
	}

	public void setDesktopShowFolderLabel(boolean show) {
		setBool(R.string.pref_key__desktop_show_label, show);
	}

	public boolean getSearchBarEnable() {
		return getBool(R.string.pref_key__search_bar_enable, true);
	}

	public long getDesktopHomeId(long defaultScreen) {
		return getLong(R.string.pref_key__desktop_home_id, ((long) -1));
	}

	public void setDesktopHomeId(long screen) {
		setLong(R.string.pref_key__desktop_home_id, screen);
	}

	public String getDesktopEffect() {
		return getString(R.string.pref_key__desktop_transition, "carousel");
	}

	public void setDesktopEffect(String name) {
		setString(R.string.pref_key__desktop_transition, name);
	}

	/**
	 * Empty string when no pattern has been stored.
	 */
	public String getAppRecoveryPattern() {
		return getString("pref_applock_pattern", "");
	}

	public void setAppRecoveryPattern(String pattern) {
		setString("pref_applock_pattern", pattern);
	}

	public int getDesktopFolderColor() {
		return getInt(R.string.pref_key__desktop_folder_color, Color.WHITE);
	}

	/**
	 * Folder labels reuse the drawer label color, dark gray when unset.
	 */
	public int getFolderLabelColor() {
		return getDrawerLabelColor();
	}

	public int getDrawerColumnCount() {
		return getInt(R.string.pref_key__drawer_columns, -1);
	}

	public int getDrawerRowCount() {
		return getInt(R.string.pref_key__drawer_rows, -1);
	}

	public void setDrawerColumnCount(int count) {
		setInt(R.string.pref_key__drawer_columns, count);
	}

	public void setDrawerRowCount(int count) {
		setInt(R.string.pref_key__drawer_rows, count);
	}

	/**
	 * The style is stored as the DrawerType's int value, and the Pager type's value is the
	 * default; setDrawerStyle writes type.getValue() under the same key.
	 */
	public int getDrawerStyle() {
		return getInt(R.string.pref_key__drawer_style, AppDrawerListAdapter.DrawerType.Pager.getValue());
	}

	public void setDrawerStyle(AppDrawerListAdapter.DrawerType type) {
		setInt(R.string.pref_key__drawer_style, type.getValue());
	}

	public boolean isDrawerShowIndicator() {
		return getBool(R.string.pref_key__drawer_show_position_indicator, true);
	}

	public boolean isDrawerShowLabel() {
		return getBool(R.string.pref_key__drawer_show_label, true);
	}

	public void setDrawerShowLabel(boolean show) {
		setBool(R.string.pref_key__drawer_show_label, show);
	}

	public int getDrawerBackgroundColor() {
		return getInt(R.string.pref_key__drawer_background_color, Color.TRANSPARENT);
	}

	/**
	 * Alpha is forced to 255 so the card is opaque; the stored alpha is read separately by
	 * getDrawerCardColorAlpha. Example: stored 0x80FF0000 gives 0xFFFF0000 here and 128 there.
	 */
	public int getDrawerCardColor() {
		int c = getInt(R.string.pref_key__drawer_card_color, Color.WHITE);

		return Color.argb(255, Color.red(c), Color.green(c), Color.blue(c));
	}

	/**
	 * Inverts each RGB channel of the card color and makes it opaque: stored white (255,255,255)
	 * becomes black (0,0,0), and when nothing is stored the black default inverts to white.
	 */
	public int getDrawerWidgetCardColor() {
		int c = getInt(R.string.pref_key__drawer_card_color, Color.BLACK);

		return Color.argb(255, 255 - Color.red(c), 255 - Color.green(c), 255 - Color.blue(c));
	}

	/**
	 * Reads the same key as the card color; with nothing stored the white default gives 255.
	 */
	public int getDrawerCardColorAlpha() {
		return Color.alpha(getInt(R.string.pref_key__drawer_card_color, Color.WHITE));
	}

	public int getDrawerLabelColor() {
		return getInt(R.string.pref_key__drawer_label_color, Color.DKGRAY);
	}

	//gesture
	public boolean isGestureFeedback() {
		return getBool(R.string.pref_key__gesture_feedback, true);
	}

	public void setGestureFeedback(boolean v) {
		setBool(R.string.pref_key__gesture_feedback, v);
	}

	/**
	 * Each gesture getter returns a LauncherAction code, falling back to a per-gesture default
	 * such as ACTION_SHOWMENU (9) for double tap or ACTION_SHOWAPPS (4) for swipe up.
	 */
	public int getGestureDoubleTap() {
		return getInt(R.string.pref_key__gesture_double_tap, LauncherAction.ACTION_SHOWMENU);
	}

	public int getGestureSwipeUp() {

		return getInt(R.string.pref_key__gesture_swipe_up, LauncherAction.ACTION_SHOWAPPS);
	}

	public int getGestureSwipeUp2() {
		// ACTION_NONE (0) by default, so this gesture runs nothing until a code is set.
		return getInt(R.string.pref_key__gesture_swipe_up2, LauncherAction.ACTION_NONE);
	}

	public int getGestureSwipeDown() {
		return getInt(R.string.pref_key__gesture_swipe_down, LauncherAction.ACTION_OPEN_SEARCH);
	}

	public int getGestureSwipeDown2() {
		return getInt(R.string.pref_key__gesture_swipe_down2, LauncherAction.ACTION_NOTIFICATION);
	}

	public int getGesturePinch() {
		return getInt(R.string.pref_key__gesture_pinch, LauncherAction.ACTION_NONE);
	}

	public int getGestureUnpinch() {
		return getInt(R.string.pref_key__gesture_unpinch, LauncherAction.ACTION_HIDDEN_APPS);
	}

	public void setGestureDoubleTap(int i) {
		setInt(R.string.pref_key__gesture_double_tap, i);
	}

	public void setGestureSwipeUp(int i) {
		setInt(R.string.pref_key__gesture_swipe_up, i);
	}

	public void setGestureSwipeUp2(int i) {
		setInt(R.string.pref_key__gesture_swipe_up2, i);
	}

	public void setGestureSwipeDown(int i) {
		setInt(R.string.pref_key__gesture_swipe_down, i);
	}

	public void setGestureSwipeDown2(int i) {
		setInt(R.string.pref_key__gesture_swipe_down2, i);
	}

	public void setGesturePinch(int i) {
		setInt(R.string.pref_key__gesture_pinch, i);
	}

	public void setGestureUnpinch(int i) {
		setInt(R.string.pref_key__gesture_unpinch, i);
	}

	// transition
	public String getPagerScreenTransition() {
		// The drawer page transition defaults to "cube-out", separate from the desktop effect's
		// "carousel".
		return getString(R.string.pref_key__drawer_transition, "cube-out");
	}

	public void setPagerScreenTransition(String name) {
		setString(R.string.pref_key__drawer_transition, name);
	}

	public String getIconPackOnly() {
		// Read from LockSetting's preferences, not this store; defaults to the launcher's own
		// package name.
		return LockSetting.get().getString(R.string.pref_key__icon_pack, "com.welrovan.smart.android");
	}

	public String getIconPack() {
		return LockSetting.get().getString(R.string.pref_key__icon_pack, "com.welrovan.smart.android");
	}

	public String getIconPackType() {
		// Pack type defaults to "package", the same type the one-argument setIconPack writes.
		return LockSetting.get().getString(R.string.pref_key__icon_pack_type, "package");
	}

	/**
	 * Writes straight to LockSetting with type "package", without the theme reset, timestamp or
	 * database update of the two-argument overload.
	 */
	public void setIconPack(String pack) {
		LockSetting.get().setIconPack(pack, "package");
	}

	/**
	 * The current pack is read before the new one is written, so the theme reset fires only on a
	 * real change; the timestamp is written either way. Example: current "a", new "a" gives no
	 * reset but a fresh last_theme_change.
	 */
	public void setIconPack(String pack, String type) {
		Log.d("setIconPack:", pack);

		if (!getIconPack().equals(pack)) {
			// ThemeSettings.get() can return null here, so the reset is skipped in that case.
			if (ThemeSettings.get() != null) {
				ThemeSettings.get().resetSettings();
			}
		}

		setLastThemeChange();

		LockSetting.get().setIconPack(pack, type);

		// Keeps the database's current package in step with the value just stored in LockSetting.
		DatabaseHandler.getInstance(_context).setCurrentPackage(pack);
	}

	public ArrayList<String> getHiddenAppsList() {
		// Stored as a string list through the inherited helper; setHiddenAppsList replaces the
		// whole list.
		return getStringList(R.string.pref_key__hidden_apps);
	}

	public void setHiddenAppsList(ArrayList<String> items) {
		setStringList(R.string.pref_key__hidden_apps, items);
	}

	public SimpleDateFormat getUserDateFormat() {
		return null;
	}

	public int getVerticalDrawerHorizontalMargin() {
		return 8;
	}

	public int getVerticalDrawerVerticalMargin() {
		return 16;
	}

	public boolean isSearchBarTimeEnabled() {
		return true;
	}

	public void setSeachBarEnabled(boolean e) {
		setBool(R.string.pref_key__search_bar_enable, e);
	}

	public boolean isAppFirstLaunch() {
		return getBool(R.string.pref_key__first_start, true);
	}

	public void setAppFirstLaunch(boolean isFirst) {
		setBool(R.string.pref_key__first_start, isFirst);
	}

	public boolean isShowLeftPage() {
		return getBool(R.string.pref_key__show_left_page, true);
	}

	public void setShowLeftPage(boolean v) {
		setBool(R.string.pref_key__show_left_page, v);
	}

	public boolean is24Time(Context context) {
		// When unset, follows the system 24-hour setting for the given context; once set24Time has
		// run, the stored value wins.
		return getBool(R.string.pref_key__clock_is24, DateFormat.is24HourFormat(context));
	}

	public void set24Time(boolean v) {
		setBool(R.string.pref_key__clock_is24, v);
	}

	public void setIconSizeModifier(float v) {
		setFloat(ICON_SIZE, v);
	}

	public float getIconSizeModifier() {
		// Multiplier defaults to 1.0f, meaning icons keep their base size.
		return getFloat(ICON_SIZE, 1.0f);
	}

	public void setDesktopBooster(boolean visible) {
		setBool(R.string.pref_key__desktop_show_booster, visible);
	}

	public boolean canAddBooster() {
		// Adding the booster is allowed by default.
		return getBool(R.string.pref_key__desktop_show_booster, true);
	}

	public void setLockDesktop(boolean locked) {
		setBool(R.string.pref_key__desktop_lock, locked);
	}

	public boolean isDesktopLocked() {
		return getBool(R.string.pref_key__desktop_lock, false);
	}

	public void setAnalytics(boolean isChecked) {
		setBool("pref_key__send_analytics", isChecked);
	}

	public boolean getAnalytics() {
		// Analytics and crash reporting flags both default to true when never set.
		return getBool("pref_key__send_analytics", true);
	}

	public void setCrash(boolean isChecked) {
		setBool("pref_key__send_crash", isChecked);
	}

	public boolean getCrash() {
		return getBool("pref_key__send_crash", true);
	}
}

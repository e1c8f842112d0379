/*
 * Wraps one private SharedPreferences file behind typed getters and setters. Each int-key overload
 * resolves a string resource id through rstr and then calls its string-key twin. Every setter
 * opens its own editor and applies it asynchronously, so writes to several keys are separate
 * commits unless the caller uses getDefaultPreferencesEditor. String lists are joined with
 * LIST_SEPARATOR into a single string value and split back on read.
 */
package com.welrovan.smart.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A preference store over one SharedPreferences file ("app" unless a subclass names another).
 * Keys are given as strings or as string resource ids; string lists are stored as one string with
 * "%%%" between the items.
 */
public class AppSettingsBase {
	/**
	 * split treats this as a regex, but it has no metacharacters, so it matches literally; an item
	 * that itself contains it would read back as two items.
	 */
	public static final String LIST_SEPARATOR = "%%%";

	protected final Context _context;
	private final SharedPreferences _prefs;

	public AppSettingsBase(Context context) {
		this(context, "app");
	}

	public AppSettingsBase(Context context, String prefName) {
		// Falls back to the given context when it has no application context.
		_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		_prefs = _context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}

	public SharedPreferences getDefaultPreferences() {
		return _prefs;
	}

	public SharedPreferences.Editor getDefaultPreferencesEditor() {
		return _prefs.edit();
	}

	protected String rstr(int resId) {
		return _context.getString(resId);
	}

	public String getString(int key, String def) {
		return getString(rstr(key), def);
	}

	public String getString(String key, String def) {
		return _prefs.getString(key, def);
	}

	public void setString(int key, String value) {
		setString(rstr(key), value);
	}

	public void setString(String key, String value) {
		_prefs.edit().putString(key, value).apply();
	}

	public int getInt(int key, int def) {
		return getInt(rstr(key), def);
	}

	public int getInt(String key, int def) {
		return _prefs.getInt(key, def);
	}

	public void setInt(int key, int value) {
		setInt(rstr(key), value);
	}

	public void setInt(String key, int value) {
		_prefs.edit().putInt(key, value).apply();
	}

	public long getLong(int key, long def) {
		return getLong(rstr(key), def);
	}

	public long getLong(String key, long def) {
		return _prefs.getLong(key, def);
	}

	public void setLong(int key, long value) {
		setLong(rstr(key), value);
	}

	public void setLong(String key, long value) {
		_prefs.edit().putLong(key, value).apply();
	}

	public boolean getBool(int key, boolean def) {
		return getBool(rstr(key), def);
	}

	public boolean getBool(String key, boolean def) {
		return _prefs.getBoolean(key, def);
	}

	public void setBool(int key, boolean value) {
		setBool(rstr(key), value);
	}

	public void setBool(String key, boolean value) {
		_prefs.edit().putBoolean(key, value).apply();
	}

	public float getFloat(String key, float def) {
		return _prefs.getFloat(key, def);
	}

	public void setFloat(String key, float value) {
		_prefs.edit().putFloat(key, value).apply();
	}

	public ArrayList<String> getStringList(int key) {
		return getStringList(rstr(key));
	}

	public ArrayList<String> getStringList(String key) {
		// An absent key reads as "", which gives an empty list, while "a%%%b" gives [a, b]. split
		// drops trailing empty strings, so a list ending in an empty item reads back one item
		// shorter.
		String joined = _prefs.getString(key, "");
		ArrayList<String> list = new ArrayList<>();
		if (!TextUtils.isEmpty(joined)) {
			list.addAll(Arrays.asList(joined.split(LIST_SEPARATOR)));
		}
		return list;
	}

	public void setStringList(int key, ArrayList<String> values) {
		setStringList(rstr(key), values);
	}

	public void setStringList(String key, ArrayList<String> values) {
		// An empty list stores "", which getStringList reads back as an empty list.
		setString(key, TextUtils.join(LIST_SEPARATOR, values));
	}
}

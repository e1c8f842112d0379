package com.welrovan.smart.android.utils;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/** Watches one system setting and reports whether it is on (1) whenever it changes. */
public interface SettingsObserver {

    void register(String settingKey, String... dependentSettingsKeys);

    void unregister();

    /** Called with the setting on or off: at registration and on each change. */
    void onSettingChanged(boolean keySettingEnabled);

    abstract class Secure extends ContentObserver implements SettingsObserver {
        private final ContentResolver mResolver;
        private String mKeySetting;

        public Secure(ContentResolver resolver) {
            // Changes are reported on the main thread; the first report from register runs on the
            // caller's thread.
            super(new Handler(Looper.getMainLooper()));
            mResolver = resolver;
        }

        @Override
        public void register(String settingKey, String... dependentSettingsKeys) {
            mKeySetting = settingKey;
            // notifyForDescendants is false, so only this exact setting's URI is watched.
            mResolver.registerContentObserver(Settings.Secure.getUriFor(settingKey), false, this);
            // A change to a dependent key only causes the key setting to be read again; its own
            // value is never reported.
            for (String key : dependentSettingsKeys) {
                mResolver.registerContentObserver(Settings.Secure.getUriFor(key), false, this);
            }
            // Reports the current state at once, synchronously.
            onChange(true);
        }

        @Override
        public void unregister() {
            // Removes every URI registered by this observer, dependent keys included.
            mResolver.unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Always reads the key setting, whichever watched URI changed.
            onSettingChanged(isEnabled(mResolver, mKeySetting));
        }

        /** A number setting is on when it is 1; a text setting (a service list) when not empty. */
        static boolean isEnabled(ContentResolver resolver, String key) {
            String value = Settings.Secure.getString(resolver, key);
            if (value == null || value.isEmpty()) {
                return false;
            }
            try {
                // Trimmed, so " 1 " is on; "0" or "2" is off.
                return Integer.parseInt(value.trim()) == 1;
            } catch (NumberFormatException e) {
                // Any text that is not a number counts as on.
                return true;
            }
        }
    }
}

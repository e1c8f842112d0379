/*
 * Owns the process-wide search state: a map of named result providers, and a history of up to 20
 * launched result ids. The history is stored as one newline-joined string in the "search_history"
 * preferences. search() and getHistoryResults() take a snapshot of the volatile provider map and
 * walk it in PROVIDER_NAMES order, skipping providers whose "enable-" switch in SearchSettings is
 * off. onLoadStart and onLoadOver must be paired, because a counter turns the first start and the
 * last finish into the START_LOAD and FULL_LOAD_OVER broadcasts. disconnectAll empties the map so
 * the next reInitIfNot rebuilds it.
 */
package com.welrovan.smart.android.search.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.search.provider.AppProvider;
import com.welrovan.smart.android.search.provider.ContactsProvider;
import com.welrovan.smart.android.search.provider.IProvider;
import com.welrovan.smart.android.search.provider.PhoneProvider;
import com.welrovan.smart.android.search.provider.SearchProvider;
import com.welrovan.smart.android.search.provider.SettingsProvider;
import com.welrovan.smart.android.search.provider.TogglesProvider;
import com.welrovan.smart.android.search.result.Result;
import com.welrovan.smart.android.settings.SearchSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the search providers and the history of launched results. Loads are announced as local
 * broadcasts: START_LOAD when the first starts, LOAD_OVER after each, FULL_LOAD_OVER after the last.
 * A provider is searched while the search settings' "enable-&lt;name&gt;" is on (the default).
 */
public class DataHandler {
    /** Order of R.array.search_providers. */
    public static final List<String> PROVIDER_NAMES =
            Arrays.asList("app", "contacts", "phone", "settings", "toggles", "search");
    private static final int HISTORY_SIZE = 20;
    private static DataHandler instance;

    private final Context context;
    private final SharedPreferences history;
    /**
     * Replaced as a whole rather than mutated, so a reader holding a local copy keeps one
     * consistent map; an empty map means the providers are not built.
     */
    private volatile Map<String, IProvider> providers = Collections.emptyMap();
    /**
     * Number of loads started but not yet reported over.
     */
    private int loading;

    private DataHandler(Context context) {
        // The application context is kept, so the singleton does not hold on to the launcher
        // activity.
        this.context = context.getApplicationContext();
        history = this.context.getSharedPreferences("search_history", Context.MODE_PRIVATE);
    }

    /** A new instance for the launcher, its providers loading. */
    public static DataHandler initInstance(Launcher launcher) {
        // Always replaces any earlier instance, whereas get() creates one only when none exists;
        // an instance made by get() has no providers until reInitIfNot runs.
        instance = new DataHandler(launcher);
        instance.reInitIfNot(launcher);
        return instance;
    }

    public static DataHandler get(Context context) {
        if (instance == null) instance = new DataHandler(context);
        return instance;
    }

    public static void reloadAllToggles() {
        if (instance != null && instance.getToggleProvider() != null) instance.getToggleProvider().reload();
    }

    public static void reloadAllContacts() {
        if (instance != null) instance.reloadContacts();
    }

    /** Creates and loads the providers unless they are there. */
    public void reInitIfNot(Launcher launcher) {
        // Repeat calls return at once; after disconnectAll the map is empty again, so a full
        // rebuild follows.
        if (!providers.isEmpty()) return;
        Map<String, IProvider> map = new LinkedHashMap<>();
        map.put("app", new AppProvider(context));
        map.put("contacts", new ContactsProvider(context));
        map.put("phone", new PhoneProvider());
        map.put("settings", new SettingsProvider(context));
        map.put("toggles", new TogglesProvider(context, new TogglesHandler(context, launcher.getFlashlightController())));
        map.put("search", new SearchProvider());
        // Assigned only after all six entries are in, so search never reads a half-filled map;
        // LinkedHashMap keeps the same order as PROVIDER_NAMES.
        providers = map;
        for (IProvider provider : map.values()) {
            // Only providers that report they need a reload load now.
            if (provider.shouldReload()) provider.reload();
        }
    }

    public AppProvider getAppProvider() {
        return (AppProvider) providers.get("app");
    }

    public IProvider getContactProvider() {
        return providers.get("contacts");
    }

    public IProvider getToggleProvider() {
        return providers.get("toggles");
    }

    /** Drops the providers; the next reInitIfNot loads them again. */
    public void disconnectAll() {
        providers = Collections.emptyMap();
    }

    public void reloadContacts() {
        IProvider contacts = getContactProvider();
        if (contacts != null) contacts.reload();
    }

    public void onLoadStart() {
        // Post-increment means only the step from 0 to 1 broadcasts START_LOAD, so three starts
        // send it once.
        if (loading++ == 0) send("com.welrovan.smart.android.search.START_LOAD");
    }

    public void onLoadOver() {
        send("com.welrovan.smart.android.search.LOAD_OVER");
        // With three loads, LOAD_OVER goes out three times, and FULL_LOAD_OVER goes out only after
        // the third brings the count back to 0.
        if (--loading == 0) send("com.welrovan.smart.android.search.FULL_LOAD_OVER");
    }

    private void send(String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    private boolean isEnabled(String name) {
        // A missing key reads as true, so a provider stays on until SearchSettings stores false
        // for it.
        return SearchSettings.get().getDefaultPreferences().getBoolean("enable-" + name, true);
    }

    /** Results of every enabled provider, in PROVIDER_NAMES order. */
    public List<Result> search(String query) {
        List<Result> results = new ArrayList<>();
        // Local copy, so the whole loop uses one map even if disconnectAll swaps the field
        // mid-search.
        Map<String, IProvider> map = providers;
        for (String name : PROVIDER_NAMES) {
            IProvider provider = map.get(name);
            if (provider != null && isEnabled(name)) results.addAll(provider.getResults(query));
        }
        return results;
    }

    /** Ids of launched results, the latest first. */
    public List<String> getHistory() {
        String ids = history.getString("ids", "");
        // Splitting an empty string would give one empty id, hence the check for no history; the
        // returned list is mutable so addToHistory can edit it.
        return ids.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ids.split("\n")));
    }

    /** The history's results that an enabled provider still finds. */
    public List<Result> getHistoryResults() {
        List<Result> results = new ArrayList<>();
        Map<String, IProvider> map = providers;
        for (String id : getHistory()) {
            for (String name : PROVIDER_NAMES) {
                IProvider provider = map.get(name);
                // The first provider in PROVIDER_NAMES order that resolves the id wins; ids that
                // no provider finds are left out of the result but stay stored.
                Result r = provider != null && isEnabled(name) ? provider.findById(id) : null;
                if (r != null) {
                    results.add(r);
                    break;
                }
            }
        }
        return results;
    }

    public void addToHistory(String id) {
        List<String> ids = getHistory();
        // Removing and then inserting at index 0 moves an existing id to the front instead of
        // duplicating it. With 20 ids stored, a new 21st id pushes the oldest off the end.
        ids.remove(id);
        ids.add(0, id);
        while (ids.size() > HISTORY_SIZE) ids.remove(ids.size() - 1);
        history.edit().putString("ids", TextUtils.join("\n", ids)).apply();
    }

    public void removeFromHistory(String id) {
        List<String> ids = getHistory();
        // Writes only when the id was present.
        if (ids.remove(id)) history.edit().putString("ids", TextUtils.join("\n", ids)).apply();
    }
}

package com.welrovan.smart.android.search.provider;

import com.welrovan.smart.android.search.result.Result;
import com.welrovan.smart.android.search.result.SearchResult;
import com.welrovan.smart.android.settings.SearchSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The query on each enabled web search engine. An engine is on when the search settings'
 * "searchenable-&lt;Engine&gt;" says so, by default when it is in _defaultsEnabled.
 */
public class SearchProvider implements IProvider {
    /**
     * These names must equal ENGINE_URLS keys exactly, since the same string builds the setting
     * key.
     */
    public static final Collection<String> _defaultsEnabled = Arrays.asList("CMM Search", "Google");
    /** Engine name to the URL the query is appended to; the app's own engine has none. */
    public static final Map<String, String> ENGINE_URLS = new LinkedHashMap<>();

    static {
        // A null URL makes SearchResult open the query in BrowserActivity.
        ENGINE_URLS.put("CMM Search", null);
        ENGINE_URLS.put("Bing", "https://www.bing.com/search?q=");
        ENGINE_URLS.put("DuckDuckGo", "https://duckduckgo.com/?q=");
        ENGINE_URLS.put("Google", "https://www.google.com/search?q=");
        ENGINE_URLS.put("Qwant", "https://www.qwant.com/?q=");
        ENGINE_URLS.put("StartPage", "https://www.startpage.com/do/search?query=");
        ENGINE_URLS.put("Wikipedia", "https://en.wikipedia.org/wiki/Special:Search?search=");
        ENGINE_URLS.put("Yahoo", "https://search.yahoo.com/search?p=");
        ENGINE_URLS.put("PlayStore", "market://search?q=");
    }

    @Override
    public void reload() {
    }

    @Override
    public boolean shouldReload() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public List<Result> getResults(String query) {
        List<Result> out = new ArrayList<>();
        for (String engine : ENGINE_URLS.keySet()) {
            // The setting is read on every query, so enabling or disabling an engine applies at
            // once.
            if (SearchSettings.get().getDefaultPreferences().getBoolean("searchenable-" + engine,
                    _defaultsEnabled.contains(engine))) {
                out.add(new SearchResult(engine, query));
            }
        }
        return out;
    }

    /** Ids are "search://&lt;engine&gt;/&lt;query&gt;". */
    @Override
    public Result findById(String id) {
        if (!id.startsWith("search://")) return null;
        int slash = id.indexOf('/', 9);
        return slash < 0 ? null : new SearchResult(id.substring(9, slash), id.substring(slash + 1));
    }
}

package com.welrovan.smart.android.search.provider;

import com.welrovan.smart.android.search.result.Result;

import java.util.List;

/** A source of search results (apps, contacts, ...). */
public interface IProvider {
    /** Loads the data again in the background. */
    void reload();

    /**
     * Whether the caller should start reload() now.
     */
    boolean shouldReload();

    /**
     * Whether a load has finished at least once.
     */
    boolean isLoaded();

    /** The results matching a non-empty query, best first. */
    List<Result> getResults(String query);

    /** The result stored under a history id, or null when this provider has none. */
    Result findById(String id);
}

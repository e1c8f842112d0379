package com.welrovan.smart.android.search.searcher;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.search.result.Result;

/** What a searcher and a result list report back to the search overlay. */
public interface QueryInterface {
    void updateHistory(boolean allowAddToHistory);

    void launchOccurred(int newSource, Result r);

    void itemSizeChanged(int size);

    /** The running searcher has finished. */
    void resetTask();

    /**
     * Searchers pass this to DataHandler.get, which uses it only when creating the instance.
     */
    Launcher getLauncher();
}

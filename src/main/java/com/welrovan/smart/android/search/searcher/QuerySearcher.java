/*
 * Runs DataHandler's search for the trimmed query off the main thread and lets BaseSearcher add
 * the results to the search adapter.
 */
package com.welrovan.smart.android.search.searcher;

import com.welrovan.smart.android.search.SearchResultAdapter;
import com.welrovan.smart.android.search.result.Result;
import com.welrovan.smart.android.search.utils.DataHandler;

import java.util.List;

/** The results of every enabled provider for a typed query. */
public class QuerySearcher extends BaseSearcher {
    private final String query;

    public QuerySearcher(QueryInterface parent, SearchResultAdapter adapter, String query) {
        super(parent, adapter);
        // The query is trimmed once here, so "  ab " is searched as "ab".
        this.query = query.trim();
    }

    @Override
    protected List<Result> doInBackground(Void... voids) {
        return DataHandler.get(parent.getLauncher()).search(query);
    }
}

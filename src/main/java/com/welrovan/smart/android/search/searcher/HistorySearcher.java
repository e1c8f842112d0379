/*
 * Fetches the launch history as results from DataHandler on the background thread, using the
 * parent's launcher as context, and BaseSearcher then adds them to the history adapter.
 */
package com.welrovan.smart.android.search.searcher;

import com.welrovan.smart.android.search.HistoryResultAdapter;
import com.welrovan.smart.android.search.result.Result;
import com.welrovan.smart.android.search.utils.DataHandler;

import java.util.List;

/** The launched results, latest first, for an empty query. */
public class HistorySearcher extends BaseSearcher {
    public HistorySearcher(QueryInterface parent, HistoryResultAdapter adapter) {
        super(parent, adapter);
    }

    @Override
    protected List<Result> doInBackground(Void... voids) {
        return DataHandler.get(parent.getLauncher()).getHistoryResults();
    }
}

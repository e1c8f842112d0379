package com.welrovan.smart.android.search.searcher;

import android.os.AsyncTask;

import com.welrovan.smart.android.search.ResultAdapter;
import com.welrovan.smart.android.search.result.Result;

import java.util.List;

/** Collects results in the background and hands them to the adapter, unless cancelled first. */
public abstract class BaseSearcher extends AsyncTask<Void, Void, List<Result>> {
    protected final QueryInterface parent;
    private final ResultAdapter adapter;

    protected BaseSearcher(QueryInterface parent, ResultAdapter adapter) {
        this.parent = parent;
        this.adapter = adapter;
    }

    /**
     * AsyncTask calls this on the main thread only if the task was not cancelled, so a cancelled
     * search neither adds results nor calls resetTask.
     */
    @Override
    protected void onPostExecute(List<Result> results) {
        adapter.addAll(results);
        parent.resetTask();
    }
}

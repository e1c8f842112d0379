/*
 * Operations a result list supports: removing one result, clearing it, and adding a collection.
 */
package com.welrovan.smart.android.search;

import com.welrovan.smart.android.search.result.Result;

import java.util.Collection;

public interface ResultAdapter {
    void removeResult(Result result);

    void clear();

    void addAll(Collection<Result> results);
}

/*
 * Turns a query shaped like a phone number into a single PhoneResult. It has no stored data, so it
 * is always loaded and never reloads.
 */
package com.welrovan.smart.android.search.provider;

import com.welrovan.smart.android.search.result.PhoneResult;
import com.welrovan.smart.android.search.result.Result;

import java.util.ArrayList;
import java.util.List;

/** A query that reads as a phone number gives a result to dial it. */
public class PhoneProvider implements IProvider {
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
        // The query must be an optional plus, then a digit, then only digits, spaces, brackets,
        // star, hash or dashes. "+1 (23) 4-5" matches, "a12" does not.
        if (query.matches("[+]?[0-9][0-9 ()*#-]*")) out.add(new PhoneResult(query));
        return out;
    }

    @Override
    public Result findById(String id) {
        return id.startsWith("phone://") ? new PhoneResult(id.substring(8)) : null;
    }
}

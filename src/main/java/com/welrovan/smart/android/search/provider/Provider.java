/*
 * Holds a provider's items, loads them through the subclass's load on one background thread shared
 * by all providers, and publishes them on the main thread. reload marks a load as running and
 * tells DataHandler it started. When load returns, the posted block swaps in the new list, sets
 * loaded and reports the end. getResults scores each accepted item's normalized name against the
 * normalized query with FuzzyScore and returns the positive matches, highest score first.
 */
package com.welrovan.smart.android.search.provider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welrovan.smart.android.core.utils.FuzzyScore;
import com.welrovan.smart.android.core.utils.StringNormalizer;
import com.welrovan.smart.android.search.result.Result;
import com.welrovan.smart.android.search.utils.DataHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A provider whose items are loaded on a background thread and matched by name with the fuzzy
 * score. DataHandler is told when a load starts and ends, and announces it.
 */
public abstract class Provider<T extends Result> implements IProvider {
    /**
     * Every provider shares this one thread, so loads run one after another and never in parallel.
     */
    private static final Executor LOADER = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected final Context context;
    protected volatile List<T> items = Collections.emptyList();
    private volatile boolean loaded;
    /**
     * Cleared in the block posted to the main thread. While it is true, reload returns at once, so
     * one provider never queues two loads.
     */
    private boolean loading;

    protected Provider(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Runs on the loader thread. */
    protected abstract List<T> load();

    /** Whether an item may show at all. */
    protected boolean accept(T item) {
        return true;
    }

    @Override
    public void reload() {
        if (loading) return;
        loading = true;
        final DataHandler handler = DataHandler.get(context);
        handler.onLoadStart();
        LOADER.execute(() -> {
            List<T> list;
            try {
                list = load();
            } catch (RuntimeException e) {
                // When load throws a RuntimeException, the cycle still ends with an empty list.
                // loaded then becomes true, and onLoadStart is matched by onLoadOver.
                list = Collections.emptyList();
            }
            final List<T> result = list;
            MAIN.post(() -> {
                items = result;
                loaded = true;
                loading = false;
                handler.onLoadOver();
            });
        });
    }

    @Override
    public boolean shouldReload() {
        // Returns false once loaded, so a subclass must override this to ask for any load after
        // the first.
        return !loaded && !loading;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public List<Result> getResults(String query) {
        List<Result> out = new ArrayList<>();
        StringNormalizer.Result normalized = StringNormalizer.normalizeWithResult(query, false);
        if (normalized.getCodePoints().length == 0) return out;
        FuzzyScore fuzzy = new FuzzyScore(normalized.getCodePoints());
        for (T item : items) {
            if (!accept(item)) continue;
            FuzzyScore.MatchInfo match = fuzzy.match(StringNormalizer.normalizeWithResult(item.name, false).getCodePoints());
            // An item with a zero or negative score is dropped even when it matches.
            if (match.match && match.score > 0) {
                // The score is stored on the item itself, so it holds the value from the latest
                // query.
                item.relevance = match.score;
                out.add(item);
            }
        }
        // The order is descending, so scores 5 and 9 come out as 9, 5.
        Collections.sort(out, (a, b) -> Integer.compare(b.relevance, a.relevance));
        return out;
    }

    @Override
    public Result findById(String id) {
        for (T item : items) {
            // Stops at the first item with the id. If accept rejects that item, null is returned
            // and later items are not checked.
            if (item.id.equals(id)) return accept(item) ? item : null;
        }
        return null;
    }
}

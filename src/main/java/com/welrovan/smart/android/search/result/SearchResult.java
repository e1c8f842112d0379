package com.welrovan.smart.android.search.result;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.search.provider.SearchProvider;
import com.welrovan.smart.android.ui.BrowserActivity;

/** The query on one web search engine; the app's own engine opens in its browser screen. */
public class SearchResult extends Result {
    public final String engine;
    public final String query;

    public SearchResult(String engine, String query) {
        super("search://" + engine + "/" + query, query);
        this.engine = engine;
        this.query = query;
    }

    @Override
    public Drawable getIcon(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_search_web);
    }

    @Override
    public String getSubtitle(Context context) {
        return context.getString(R.string.search_on_engine, engine);
    }

    @Override
    protected void doLaunch(Launcher launcher, View v) {
        String url = SearchProvider.ENGINE_URLS.get(engine);
        // An engine with no URL in ENGINE_URLS, whether its entry is null or the map lacks it,
        // opens the query in BrowserActivity instead of an outside app.
        if (url == null) {
            BrowserActivity.openKeyword(launcher, query);
        } else {
            // The query is encoded before it is appended to the engine's prefix, so "a b" is sent
            // as "a%20b".
            Utilities.startActivitySafely(launcher, new Intent(Intent.ACTION_VIEW, Uri.parse(url + Uri.encode(query)))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}

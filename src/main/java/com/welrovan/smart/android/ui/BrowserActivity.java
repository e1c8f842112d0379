/*
 * Opens the in-app news page with a keyword as its title and a web search for that keyword as its
 * address.
 */
package com.welrovan.smart.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.welrovan.smart.android.config.ServerConfig;
import com.welrovan.smart.android.news.FullNewsActivity;

/** In-app browser page showing the web search for a keyword (a trending tag). */
public class BrowserActivity extends FullNewsActivity {
    private static final String SEARCH_URL = "https://www.google.com/search?q=";

    public static void openKeyword(Activity activity, String keyword) {
        Intent intent = new Intent(activity, BrowserActivity.class);
        intent.putExtra("news_title", keyword);
        // Uri.encode percent-escapes the keyword, so "rain today" becomes "rain%20today" and
        // cannot break the query.
        intent.putExtra("news_url", ServerConfig.url(SEARCH_URL + Uri.encode(keyword)));
        activity.startActivity(intent);
    }
}

package com.welrovan.smart.android.news;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** WebView for reading articles inside the app: scripts on, links stay in the view. */
public class AdvancedWebView extends WebView {

    public AdvancedWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        // Pages that keep data in localStorage or sessionStorage need DOM storage to work.
        getSettings().setDomStorageEnabled(true);
        // With a WebViewClient set, links load in this view instead of being handed to another
        // app.
        setWebViewClient(new WebViewClient());
    }
}

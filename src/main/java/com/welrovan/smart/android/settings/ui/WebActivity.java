/*
 * Shows the app's bundled licence page in a WebView, with the action bar's Up button acting as
 * Back.
 */
package com.welrovan.smart.android.settings.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.welrovan.smart.android.R;

public class WebActivity extends LocalizationFragmentActivity {
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up goes back to whatever screen opened this one, not to a fixed parent.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Show the Up button in the action bar.
        if (savedInstanceState == null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getIntent().getIntExtra("action_", 0);
        WebView web_view = (WebView) findViewById(R.id.webview);

        web_view.setWebChromeClient(new WebChromeClient());
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        web_view.setWebViewClient(new WebViewClient());
        getSupportActionBar().setTitle(R.string.about_licence);
        web_view.loadUrl("file:///android_asset/liecense.html");


    }
}

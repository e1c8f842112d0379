/*
 * Opens news, game and promoted links from any activity, and also serves as the in-app page that
 * loads them. The static helpers try a Custom Tab first when canChromeTabOpen allows it. Otherwise
 * they start this activity with a title and URL in the news_title and news_url extras. The game
 * link first passes a notice dialog, which is skipped once acceptance is saved in preferences.
 * onCreate reads those extras, sets the action bar, hooks progress and title updates, then loads
 * the URL, and the lifecycle callbacks forward pause, resume, destroy and back presses to the web
 * view.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.browser.customtabs.CustomTabsIntent;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.welrovan.smart.android.core.utils.CustomTabActivityHelper;

import org.chromium.customtabsclient.shared.CustomTabsHelper;

public class FullNewsActivity extends LocalizationFragmentActivity {

    /**
     * Intent extra keys read in onCreate; the static helpers write the same literal strings, so a
     * change here must be made there too.
     */
    private static final String EXTRA_TITLE = "news_title";
    private static final String EXTRA_URL = "news_url";

    private ProgressBar mProgress;
    private AdvancedWebView mView;

    /**
     * Opens a game URL, gated by a notice dialog until acceptance is stored in the "GameZop"
     * preferences file.
     */
    public static void openGameZop(final String url, final Activity launcher) {
        SharedPreferences settings = launcher.getSharedPreferences("GameZop", Context.MODE_PRIVATE);

        // The prefix test admits both http and https URLs; anything else returns without any UI.
        if(!url.startsWith("http")) return;

        // The flag defaults to false, so the first call on a device always shows the dialog.
        boolean accepted = settings.getBoolean("eula_accepted", false);
        if (accepted) {
            open(launcher, url);
        } else {
            View view = launcher.getLayoutInflater().inflate(R.layout.dialog_notice, null);
            final CheckBox check = view.findViewById(R.id.check);
            View readmore = view.findViewById(R.id.readmore);
            // The read-more link shows the bundled EULA page inside this activity.
            readmore.setOnClickListener(view1 -> openDisclaimer(launcher));
            final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(launcher, android.R.style.Theme_DeviceDefault_Light_Dialog))
                    .setView(view)
                    .setTitle(R.string.game_title)
                    .create();

            view.findViewById(R.id.btn_cancel).setOnClickListener(view1 -> dialog.dismiss());
            // Agreeing always opens the URL but stores only the checkbox state, so an unchecked
            // box leaves the flag false and the dialog appears again on the next call.
            view.findViewById(R.id.btn_agree).setOnClickListener(view1 -> {
                dialog.dismiss();
                settings.edit().putBoolean("eula_accepted", check.isChecked()).apply();
                open(launcher, url);
            });
            dialog.show();
        }
    }

    /**
     * Launches a Custom Tab with a hidden URL bar, no title and a fixed toolbar colour; when
     * canChromeTabOpen refuses, the private overload loads the URL here under the title "GameZop".
     */
    private static void open(Activity launcher, String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder()
                .enableUrlBarHiding()
                .setShowTitle(false)
                .setToolbarColor(0xFF303F9F);

        CustomTabsIntent customTabsIntent = builder.build();
        if (CustomTabActivityHelper.canChromeTabOpen(launcher, customTabsIntent, url)) {
            Uri uri = Uri.parse(url);
            customTabsIntent.intent.setPackage(CustomTabsHelper.getPackageNameToUse(launcher));
            customTabsIntent.launchUrl(launcher, uri);
        } else openGameZop(launcher, url);
    }

    /**
     * Prefers any app that handles ACTION_VIEW for the URL; when none exists it delegates to
     * openLink. Any other exception, such as a NullPointerException from trim on a null URL, falls
     * to a Custom Tab or this activity instead.
     */
    public static void openLinkOnly(Activity ac, String title, String url) {
        try {
            Uri uri = Uri.parse(url.trim());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                ac.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                openLink(ac, title, url);
            }
        } catch (Exception e) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            if (CustomTabActivityHelper.canChromeTabOpen(ac, customTabsIntent, url)) {
                Uri uri = Uri.parse(url);
                customTabsIntent.intent.setPackage(CustomTabsHelper.getPackageNameToUse(ac));
                customTabsIntent.launchUrl(ac, uri);
            } else {
                Intent intent = new Intent(ac, FullNewsActivity.class);
                intent.putExtra("news_title", title);
                intent.putExtra("news_url", url);
                ac.startActivity(intent);
            }
        }
    }

    /**
     * Custom Tab first, this activity otherwise; any exception from the tab path is logged and the
     * link is loaded here.
     */
    public static void openLink(Activity ac, String title, String url) {
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            if (CustomTabActivityHelper.canChromeTabOpen(ac, customTabsIntent, url)) {
                Uri uri = Uri.parse(url);
                // Pins the intent to the browser package that CustomTabsHelper picks before
                // launching.
                customTabsIntent.intent.setPackage(CustomTabsHelper.getPackageNameToUse(ac));
                customTabsIntent.launchUrl(ac, uri);
            } else {
                Intent intent = new Intent(ac, FullNewsActivity.class);
                intent.putExtra("news_title", title);
                intent.putExtra("news_url", url);
                ac.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent(ac, FullNewsActivity.class);
            intent.putExtra("news_title", title);
            intent.putExtra("news_url", url);
            ac.startActivity(intent);
        }
    }

    /**
     * Sends plain text as the title, " Read more...", a newline and the URL, so a title of Rain
     * yields "Rain Read more..." followed by the URL on the next line. Failures are swallowed.
     */
    public static void shareNews(Activity ac, String title, String url) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, title + " Read more...\n" + url);
            shareIntent.setType("text/plain");
            ac.startActivity(Intent.createChooser(shareIntent, "Share via"));
        } catch (Exception e) {

        }
    }

    /**
     * Same routing as openLink but without a catch. The empty title makes initView replace the bar
     * title with the page's own title.
     */
    public static void openTaboola(Activity ac, String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();
        if (CustomTabActivityHelper.canChromeTabOpen(ac, customTabsIntent, url)) {
            Uri uri = Uri.parse(url);
            customTabsIntent.intent.setPackage(CustomTabsHelper.getPackageNameToUse(ac));
            customTabsIntent.launchUrl(ac, uri);
        } else {
            Intent intent = new Intent(ac, FullNewsActivity.class);
            intent.putExtra("news_title", "");
            intent.putExtra("news_url", url);
            ac.startActivity(intent);
        }
    }


    /**
     * Private overload reached only when a Custom Tab cannot open a game URL.
     */
    private static void openGameZop(Activity ac, String url) {
        Intent intent = new Intent(ac, FullNewsActivity.class);
        intent.putExtra("news_title", "GameZop");
        intent.putExtra("news_url", url);
        ac.startActivity(intent);
    }

    /**
     * Loads the EULA from the app's assets under the localized read_title string.
     */
    private static void openDisclaimer(Activity ac) {
        Intent intent = new Intent(ac, FullNewsActivity.class);
        intent.putExtra("news_title", ac.getString(R.string.read_title));
        intent.putExtra("news_url", "file:///android_asset/eula.html");
        ac.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_news);
        mProgress = findViewById(R.id.progress_news);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String url = getIntent().getStringExtra(EXTRA_URL);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);

            // Game and quiz pages are shown without the action bar, matched by substring anywhere
            // in the URL.
            if(url != null && (url.contains("gamezop") || url.contains("qureka"))) {
                getSupportActionBar().hide();
            }
        }

        // The chrome client is installed before loadUrl so progress and title events from the
        // first load are caught.
        initView(title);
        mView.loadUrl(url);
    }

    /**
     * Binds the web view and routes its load progress to the progress bar. The page title replaces
     * the bar title only when the launcher passed an empty title.
     */
    private void initView(final String appTitle) {
        mView = findViewById(R.id.newswebview);
        mView.setHapticFeedbackEnabled(true);
        mView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mProgress.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (appTitle.isEmpty() && getSupportActionBar() != null && title != null) {
                    getSupportActionBar().setTitle(title);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes this activity instead of navigating the web history.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The web view is paused before the activity and resumed after it, so its timers never run
        // while the activity is stopped.
        if (mView != null) mView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mView != null) mView.onResume();
    }

    @Override
    protected void onDestroy() {
        if (mView != null) mView.destroy();
        super.onDestroy();
    }

    /**
     * Back walks the web view's history first and leaves the activity only when no earlier page
     * remains.
     */
    @Override
    public void onBackPressed() {
        if (mView.canGoBack()) {
            mView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}

/*
 * News panel that stacks a trending section, a search bar, a game button with banner and a Taboola
 * feed inside a scroll view. create binds views and listeners and must precede onShow. onShow
 * builds the feed on first use when a WebView is available, refreshes it at most every fifteen
 * minutes and drops it while offline. It runs the caller's callback on every path where a feed
 * widget exists. Feed listener events update the shared lastOpenTime and feedLoaded fields that
 * onShow, shouldReload and isTaboola read, and onShowDelayed re-runs onShow after five seconds on
 * the main-thread handler.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.widget.NestedScrollView;
import androidx.webkit.WebViewCompat;

import com.welrovan.smart.android.news.api.MobiTechInterface;
import com.welrovan.smart.android.weather.common.WeatherApi;
import com.taboola.android.TBLClassicPage;
import com.taboola.android.TBLClassicUnit;
import com.taboola.android.TBLPublisherInfo;
import com.taboola.android.Taboola;
import com.taboola.android.listeners.TBLClassicListener;
import com.taboola.android.utils.TBLSdkDetailsHelper;

import java.util.HashMap;

import me.crosswall.lib.coverflow.core.Utils;

public class NewsLayout extends BaseNewsLayout {

    private FloatingActionButton btnFab;
    private FloatingActionImage imgBanner;
    private ViewGroup frameRootLayout;
    private NestedScrollView mScrollView;
    /**
     * True only after the feed reports a height above 100; cleared on setup, offline and inflate
     * errors.
     */
    private boolean feedLoaded = false;

    private TrendingLayout mLayout;

    /**
     * Main-looper handler holding at most the one delayed re-show, since every post first clears
     * it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * 1000 * 60 * 15 = 900000 ms, the minimum gap between feed fetches.
     */
    private static final long MAX_DELAY = 1000 * 60 * 15;
    /**
     * Zero makes the first shouldReload check true, since any current time minus 0 exceeds 900000.
     */
    private long lastOpenTime = 0;
    private TBLClassicUnit mTaboolaWidget;
    /**
     * Set from the listener in create and overwritten by each onShow; DelayedRunnable reads it
     * when it fires.
     */
    private boolean showAd;

    /**
     * Registers the publisher with the Taboola SDK, whose classic page setupTaboola builds.
     */
    public static void initTaboola() {
        Taboola.init(new TBLPublisherInfo("cmmlauncher-app-android-sdkstandard"));
    }

    public NewsLayout(Context context) {
        this(context, null);
    }

    public NewsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_news_tlb, this);
    }

    /**
     * True only when a WebView package is reported and a WebView can actually be constructed; any
     * exception gives false.
     */
    private static boolean hasWebview(Activity context) {
        try {
            PackageInfo packageInfo = WebViewCompat.getCurrentWebViewPackage(context.getApplicationContext());
            if (packageInfo != null) {
                WebView view = new WebView(context.getApplicationContext());
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Builds the feed once when API 21+ and a WebView exist, leaving an existing widget untouched.
     * Otherwise it releases the widget and hides the container, so onShow sees a null widget.
     */
    private void inflateTaboola(Activity ac) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasWebview(ac)) {
                if (mTaboolaWidget == null) {
                    frameRootLayout.removeAllViews();
                    setupTaboola(ac);
                }
                return;
            } else {
                if (mTaboolaWidget != null) mTaboolaWidget.onDestroy();
                frameRootLayout.removeAllViews();
                frameRootLayout.setVisibility(GONE);
                mTaboolaWidget = null;
            }
        } catch (Exception e) {
            // A failed setup leaves the feed marked unloaded and its container hidden.
            feedLoaded = false;
            frameRootLayout.removeAllViews();
            frameRootLayout.setVisibility(GONE);
        }
    }

    /**
     * Binds child views and listeners; onShow relies on the views found here.
     */
    @Override
    public void create(final Activity ac, final IOnNewsLayoutListener listener) {
        frameRootLayout = findViewById(R.id.frame_in_taboola);
        mScrollView = findViewById(R.id.scroll_news);
        btnFab = findViewById(R.id.fab_to_game);
        imgBanner = findViewById(R.id.fab_gamezop_banner);
        btnFab.setImageResource(R.drawable.ic_mt_game);

        mLayout = findViewById(R.id.trending);
        mLayout.create(ac, showAd);

        btnFab.setOnClickListener(view -> listener.onSwithToGameClicked());

        findViewById(R.id.mt_searchbar).setOnClickListener(view -> listener.onSearchClicked());

        // Scrolling beyond 75 dp worth of pixels hides the game button and banner, and scrolling
        // back within it shows them again.
        int scrollThreshold = Utils.dpToPx(ac.getResources(), 75);

        mScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (view, x, y, oldX, oldY) -> {
            if (y > scrollThreshold) {
                btnFab.hide(true);
                imgBanner.hide(true);
            } else {
                btnFab.show(true);
                imgBanner.show(true);
            }
        });

        showAd = !listener.isProInstalled();
    }

    private void setupTaboola(final Activity ac) {
        // Does nothing until create has bound the container.
        if (frameRootLayout == null) return;

        feedLoaded = false;
        TBLClassicListener classicListener = new TBLClassicListener() {
            @Override
            public boolean onItemClick(String placementName, String itemId, String clickUrl, boolean isOrganic, String customData) {
                // Sponsored items return true here, while organic items are opened through
                // FullNewsActivity and return false. Nothing opens when the activity is gone or
                // finishing.
                if (!isOrganic) return true;
                if (ac == null || ac.isDestroyed() || ac.isFinishing())
                    return false;
                FullNewsActivity.openTaboola(ac, clickUrl);
                return false;
            }

            @Override
            public void onUpdateContentCompleted() {
                super.onUpdateContentCompleted();
                lastOpenTime = System.currentTimeMillis();
            }

            @Override
            public void onAdReceiveSuccess() {
                super.onAdReceiveSuccess();
                lastOpenTime = System.currentTimeMillis();
            }

            @Override
            public void onAdReceiveFail(String reason) {
                super.onAdReceiveFail(reason);
                // A failed ad load resets the timestamp to 0, so the next onShow fetches again
                // regardless of the fifteen-minute gap.
                lastOpenTime = 0;
            }

            @Override
            public void onEvent(int eventType, String message) {
                super.onEvent(eventType, message);
            }

            @Override
            public void onTaboolaWidgetOnTop() {
                super.onTaboolaWidgetOnTop();
            }

            @Override
            public void onResize(int height) {
                super.onResize(height);
                // A height of 80 counts as not loaded and 101 as loaded; isTaboola and onShow read
                // this flag.
                feedLoaded = (height > 100);
            }
        };

        TBLClassicPage classicPage = Taboola.getClassicPage("https://play.google.com/store/apps/details?id=com.welrovan.smart.android", "category");
        classicPage.setTargetType("mix");
        mTaboolaWidget = classicPage.build(
                ac,
                "App Below Main Column Thumbnails",
                "thumbnails-a",
                3,
                classicListener);
        frameRootLayout.setVisibility(VISIBLE);
        frameRootLayout.removeAllViews();
        // The widget gets a fixed height of twice the display height, for example 4000 px on a
        // 2000 px display, since auto-resize is turned off below.
        int height = TBLSdkDetailsHelper.getDisplayHeight(ac) * 2;
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        frameRootLayout.addView(mTaboolaWidget, lp);
        mTaboolaWidget.setProgressBarEnabled(true);
        mTaboolaWidget.setProgressBarDuration(1.0f);
        mTaboolaWidget.setProgressBarColor(0xFFDE454E);

        mTaboolaWidget.setAutoResizeHeight(false);
        mTaboolaWidget.setInterceptScroll(true);
        mTaboolaWidget.setScrollEnabled(true);

        HashMap<String, String> unitExtraPropertiesMap = new HashMap<>();
        unitExtraPropertiesMap.put("useOnlineTemplate", "true");
        mTaboolaWidget.setUnitExtraProperties(unitExtraPropertiesMap);
        // The container starts invisible; onShow makes it visible before the first fetch.
        frameRootLayout.setVisibility(INVISIBLE);
    }

    /**
     * Replaces any pending delayed show with a new one five seconds out.
     */
    @Override
    public void onShowDelayed(Runnable callback) {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new DelayedRunnable(callback), 5000);
    }

    /**
     * True when at least 900000 ms have passed, for example with lastOpenTime at 0; ten minutes
     * after a fetch the gap is 600000 and it returns false.
     */
    private boolean shouldReload() {
        long currentTime = System.currentTimeMillis();
        return (currentTime - lastOpenTime >= MAX_DELAY);
    }

    /**
     * Returns true when the feed is shown online. While offline it tears the widget down, runs the
     * callback and returns false. When no widget could be built, it returns the container's
     * visibility without running the callback. A non-Activity context returns false at once.
     * Clearing the handler first cancels any pending delayed show.
     */
    @Override
    public boolean onShow(boolean show_ad, Runnable callback) {
        this.showAd = show_ad;
        mHandler.removeCallbacksAndMessages(null);
        if (!(getContext() instanceof Activity)) return false;
        Activity context = (Activity)getContext();

        inflateTaboola(context);
        if (mLayout != null) mLayout.update(show_ad);

        if (mTaboolaWidget != null) {
            if (WeatherApi.INSTANCE.isNetworkAvailable(context)) {
                // An already visible, loaded feed only refreshes in place; otherwise the container
                // is revealed and a first fetch starts, in both cases only when stale.
                if (frameRootLayout.getVisibility() == VISIBLE&& feedLoaded) {
                    if (shouldReload()) {
                        mTaboolaWidget.updateContent();
                        lastOpenTime = System.currentTimeMillis();
                    }
                    callback.run();
                } else {
                    frameRootLayout.setVisibility(VISIBLE);
                    if (shouldReload()) {
                        mTaboolaWidget.fetchContent();
                        lastOpenTime = System.currentTimeMillis();
                    }
                    callback.run();
                }
                if (mScrollView != null) mScrollView.smoothScrollTo(0,0);
                return true;
            } else {
                feedLoaded = false;
                mTaboolaWidget.onDestroy();
                mTaboolaWidget = null;
                frameRootLayout.removeAllViews();
                frameRootLayout.setVisibility(GONE);
                callback.run();
            }
            return false;
        } else {
            return frameRootLayout.getVisibility() == VISIBLE;
        }
    }

    @Override
    public void onHide() {

    }

    /**
     * Cancels the pending delayed show and releases the widget; a later onShow rebuilds it through
     * inflateTaboola.
     */
    @Override
    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (mTaboolaWidget != null) {
            mTaboolaWidget.onDestroy();
            mTaboolaWidget = null;
        }
    }

    @Override
    public void setGameFabLayoutParam(LayoutParams lp) {
        findViewById(R.id.fab_to_game).setLayoutParams(lp);
    }

    @Override
    public void hideGameFabBanner() {
        findViewById(R.id.fab_gamezop_banner).setVisibility(GONE);;
    }

    @Override
    public boolean isTaboola() {
        // Checks the network through MobiTechInterface together with the loaded flag from
        // onResize.
        return MobiTechInterface.isNetworkAvailable(getContext()) && feedLoaded;
    }

    /**
     * Re-enters onShow with the showAd value current when it runs, not when it was posted.
     */
    private class DelayedRunnable implements Runnable {

        private final Runnable callback;

        DelayedRunnable(Runnable runnable) {
            callback = runnable;
        }

        @Override
        public void run() {
            onShow(showAd, callback);
        }
    }
}

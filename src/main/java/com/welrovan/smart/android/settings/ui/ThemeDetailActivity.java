/*
 * Adds ads to the theme detail screen. After the base class sets up its views, an adaptive banner
 * is loaded into the ad container and the application is asked to show an app-open ad. Resume and
 * pause are forwarded to the IronSource SDK when the AdMob flag is on, and onDestroy releases the
 * banner.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.ironsource.mediationsdk.IronSource;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.dytheme.DyThemeDetailActivity;
import com.welrovan.smart.android.utils.AppOpenManager;

import me.crosswall.lib.coverflow.core.Utils;

public class ThemeDetailActivity extends DyThemeDetailActivity {
    private FrameLayout bannerParentLayout;
    /**
     * Null when ads are off, before loading, or after a failed load, which is why onDestroy checks
     * it before destroying.
     */
    private AdView mBannerAdmob;

    @Override
    protected void setViews() {
        super.setViews();

        // loadBanner must run first because it assigns bannerParentLayout, which initSplashAd
        // checks before asking for the open ad.
        loadBanner();
        initSplashAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (LauncherApplication.SHOW_ADMOB())
            IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (LauncherApplication.SHOW_ADMOB())
            IronSource.onPause(this);
    }

    @Override
    protected void onDestroy() {
        if (mBannerAdmob != null) {
            mBannerAdmob.destroy();

        }
        super.onDestroy();

    }


    /**
     * Returns early when the ad container was not found, when the launching intent has
     * "skip_openAd", or when the application is not a LauncherApplication. The listener only logs
     * events and supplies this activity as the ad's host.
     */
    private void initSplashAd() {
        if (bannerParentLayout == null || getIntent().hasExtra("skip_openAd"))
            return;

        Application application = getApplication();
        if (!(application instanceof LauncherApplication))
            return;
        LauncherApplication myApplication = (LauncherApplication) application;
        myApplication.showOpenAd(new AppOpenManager.OnAdDismissListener() {
            @Override
            public void onAdDismissed() {
                System.out.println("onAdDismissed :");
            }

            @Override
            public void adShowed(boolean isSowedAd) {
                System.out.println("adShowed :" + isSowedAd);
            }

            @Override
            public Activity getActivity() {
                return ThemeDetailActivity.this;
            }
        });
    }

    private void loadBanner() {
        bannerParentLayout = findViewById(R.id.ad_parent);
        // The container is cleared before the ads check, so with ads turned off it is left empty.
        bannerParentLayout.removeAllViews();
        if (!LauncherApplication.LAUNCHER_SHOW_ADS())
            return;
        if (LauncherApplication.SHOW_ADMOB()) {
            try {
                mBannerAdmob = new AdView(this);
                int pad = Utils.dpToPx(getResources(), 16);
                AdSize adSize = getAdSize();
                mBannerAdmob.setAdSize(adSize);
                mBannerAdmob.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

                bannerParentLayout.setPadding(0, pad, 0, 0);
                bannerParentLayout.addView(mBannerAdmob, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));


                mBannerAdmob.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();


                    }

                    // On failure the banner is removed, destroyed and nulled on the UI thread, so
                    // onDestroy finds null and does not destroy it a second time.
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        runOnUiThread(() -> {
                            bannerParentLayout.removeAllViews();
                            if (mBannerAdmob != null)
                                mBannerAdmob.destroy();
                            mBannerAdmob = null;
                        });
                    }
                });

                AdRequest adRequest = new AdRequest.Builder().build();
                mBannerAdmob.loadAd(adRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Converts the screen width from pixels to dp, which is what the adaptive banner size takes.
     * For example, 1080 px at density 2.75 gives 392.7, which is truncated to 392 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
}

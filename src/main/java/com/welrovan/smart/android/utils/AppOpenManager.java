/*
 * Keeps at most one loaded app-open ad along with its load time. It shows the ad on request in the
 * listener's activity and loads the next ad once the shown one closes or fails. mLoading and
 * mShowing stop loads and shows from overlapping, and finish() is the one place that clears the ad
 * and the waiting listener.
 */
package com.welrovan.smart.android.utils;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Loads an app-open ad and shows it when a screen asks. The listener hears adShowed(true) and
 * later onAdDismissed() when an ad ran, and only adShowed(false) when none was ready.
 */
public class AppOpenManager {
    public interface OnAdDismissListener {
        void onAdDismissed();

        void adShowed(boolean showed);

        Activity getActivity();
    }

    static final String AD_UNIT_ID = "YOUR_ADMOB_APP_OPEN_UNIT_ID";
    /** A loaded ad is shown only within this time (ms). */
    static final long AD_MAX_AGE = 4 * 60 * 60 * 1000L;

    private final Application mApplication;
    private AppOpenAd mAppOpenAd;
    private long mLoadTime;
    /**
     * Set while a load is in flight, so repeated calls do not start a second request.
     */
    private boolean mLoading;
    private boolean mShowing;
    private OnAdDismissListener mListener;

    public AppOpenManager(Application application) {
        mApplication = application;
    }

    public void loadAd() {
        // Nothing is done while a request is pending or a fresh ad is held. An ad older than
        // AD_MAX_AGE (four hours) counts as absent and gets replaced.
        if (mLoading || isAdAvailable()) {
            return;
        }
        mLoading = true;
        AppOpenAd.load(mApplication, AD_UNIT_ID, new AdRequest.Builder().build(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        mLoading = false;
                        mAppOpenAd = ad;
                        mLoadTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // A failure only clears the flag; the next loadAd call, such as from a
                        // later show attempt, tries again.
                        mLoading = false;
                    }
                });
    }

    public boolean isAdAvailable() {
        return mAppOpenAd != null && System.currentTimeMillis() - mLoadTime < AD_MAX_AGE;
    }

    public void showAdIfAvailable(OnAdDismissListener listener) {
        Activity activity = listener.getActivity();
        // Any reason not to show reports false at once and starts a load for next time.
        if (mShowing || !isAdAvailable() || activity == null || activity.isFinishing()) {
            listener.adShowed(false);
            loadAd();
            return;
        }
        mListener = listener;
        mAppOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                finish(true);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                // A failure to show is treated as a dismissal, so the screen still hears
                // onAdDismissed and can continue.
                finish(true);
            }
        });
        mShowing = true;
        // The listener is told before show is called.
        listener.adShowed(true);
        mAppOpenAd.show(activity);
    }

    /** Forgets the screen waiting for the current ad, so it hears nothing more. */
    public void dismiss() {
        // The ad's later callback then finds no listener and only triggers a reload.
        finish(false);
    }

    private void finish(boolean tell) {
        OnAdDismissListener listener = mListener;
        mListener = null;
        mAppOpenAd = null;
        mShowing = false;
        if (tell && listener != null) {
            listener.onAdDismissed();
        }
        loadAd();
    }
}

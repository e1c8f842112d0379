/*
 * Adds ad handling and startup checks to the dynamic themes screen. Rewarded videos gate theme or
 * wallpaper unlocks through startWatch, which shows a dialog, loads an ad if needed and reports
 * through a RewardAdCallback. A banner fills the ad_parent layout, and an interstitial is tried on
 * some activity results. Static timestamps throttle banner and interstitial loading for every
 * instance in the process, and counterStep holds back super.contentLoaded while an app-open ad is
 * up. Before Android 13, setup waits for storage read permission, and after the first load a
 * recommended-theme dialog may appear at most once every eight hours.
 */
package com.welrovan.smart.android.settings.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.common.ExtensionKt;
import com.welrovan.smart.android.dytheme.DynamicThemesActivity;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.dytheme.utils.ProUtils;
import com.welrovan.smart.android.utils.AppOpenManager;
import com.welrovan.smart.android.utils.ConsentHelper;
import com.welrovan.smart.android.utils.PermissionUtils;
import com.welrovan.smart.android.wizard.DialogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

public class ThemesActivity extends DynamicThemesActivity {

    protected static final String TAG = "TAG";
    /**
     * Opened in init on the "_theme" file; onLoadCompleted reopens it if init has not run yet.
     */
    private SharedPreferences mPreferences;

   
    /**
     * Set only when onAdLoaded stores mRewardedAd, and cleared once a reward is earned, the ad is
     * dismissed or it fails to show; isRewardVideoLoaded needs both this flag and a non-null ad.
     */
    private boolean hasRewardVideoLoaded = false;
    private RewardedAd mRewardedAd;
    /**
     * True while a rewarded load is in flight, so a second call to loadRewardVideo does not start
     * another.
     */
    private boolean loadingRewarded = false;
    /**
     * Time the last rewarded ad appeared; maybeShowInterstitialAd skips interstitials for two
     * minutes after it.
     */
    private long lastRewardedShowTime = 0;

  

    private AdView mBannerAdmob;
   

    private FrameLayout bannerParentLayout;
    private InterstitialAd mInterstitialAdMob;

    @Override
    public boolean isRewardVideoLoaded() {
        return hasRewardVideoLoaded && mRewardedAd != null;
    }

    @Override
    public boolean shouldShowWatchButton(DyThemeEntity dyThemeEntity) {
        // With AdMob off no rewarded ad can load, so the watch button is hidden and the parent's
        // rule is not consulted.
        if (!LauncherApplication.SHOW_ADMOB()) {
            return false;
        }
        return super.shouldShowWatchButton(dyThemeEntity);
    }

    public Intent getSearchIntent() {
        return new Intent(this, SearchThemesActivity.class);
    }

    
    /**
     * Static, so the throttle covers every instance of this activity in the process; an error time
     * above zero takes precedence over the load time.
     */
    private static long lastAdMobInterstitialAdTimeError;
    private static long lastAdMobInterstitialAdTime;

    /**
     * Loads one rewarded ad into mRewardedAd and reports through adCallback. With AdMob off it
     * reports false at once, but when a load is already running, an ad is already loaded or there
     * is no network, it returns without calling adCallback, so the caller hears nothing in those
     * cases.
     */
    protected void loadRewardVideo(RewardAdCallback adCallback) {
        if (!LauncherApplication.SHOW_ADMOB()) {
            adCallback.onComplete(false);
            return;
        }
        if (loadingRewarded || isRewardVideoLoaded()) {
            return;
        }
        if (!ExtensionKt.isNetworkAvailable(getApplicationContext())) {
            return;
        }
        loadingRewarded = true;
        RewardedAd.load(this, "YOUR_ADMOB_REWARDED_AD_UNIT_ID", new AdRequest.Builder()
                .build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Handle the error.
                Log.d(TAG, loadAdError.getCode() + "-" + loadAdError.getMessage());
                mRewardedAd = null;
                hasRewardVideoLoaded = false;
                loadingRewarded = false;

                // The failure result and its toast are posted to the UI thread; the success path
                // below calls adCallback directly.
                runOnUiThread(() -> {
                    adCallback.onComplete(false);
                    Toast.makeText(ThemesActivity.this, "Ad not loaded yet", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;
                hasRewardVideoLoaded = true;
                loadingRewarded = false;
                adCallback.onComplete(true);
            }
        });
    }


    /**
     * Set by the reward listener during a showing and read when the ad is dismissed, so the
     * callback learns whether the reward was granted.
     */
    private boolean rewardEarned = false;

    /**
     * Shows the loaded rewarded ad and reports the outcome to callback: on dismissal it passes
     * rewardEarned and drops the ad, and on a show failure it passes false and clears the loaded
     * flag. With no ad loaded it does nothing and callback is not called.
     */
    public void showRewardAd(final String key, final RewardAdCallback callback) {

        if (mRewardedAd != null) {
            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    Log.d(TAG, "onAdDismissedFullScreenContent");
                    callback.onComplete(rewardEarned);
                    hasRewardVideoLoaded = false;
                    mRewardedAd = null;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    callback.onComplete(false);
                    hasRewardVideoLoaded = false;
                    Log.d(TAG, "onAdFailedToShowFullScreenContent");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    lastRewardedShowTime = System.currentTimeMillis();
                    Log.d(TAG, "onAdShowedFullScreenContent");
                }
            });
            // Reset before each showing so a reward from an earlier ad does not count for this
            // one.
            rewardEarned = false;
            mRewardedAd.show(this, rewardItem -> {
                // Handle the reward.
                hasRewardVideoLoaded = false;
                rewardEarned = true;
                // Records key in the pro view tracker as soon as the reward is granted, before the
                // ad is dismissed.
                getProViewTracker().markViewed(key);
                Log.d(TAG, "The user earned the reward.");
            });
        }
    }

    /**
     * True from just before the reward dialog shows until it is dismissed or cancelled; load
     * results that arrive after that are ignored.
     */
    private boolean isDialogShowing = false;

    @Override
    public void startWatch(final String key, boolean isWallpaper, RewardAdCallback adCallback) {

        if (!LauncherApplication.SHOW_ADMOB()) {
            adCallback.onComplete(true);
            return;
        }


        if (isFinishing() || isDestroyed()) {
            return;
        }
        View rewardDialogView = getLayoutInflater().inflate(R.layout.dialog_reward_video, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(rewardDialogView).create();
        final View progress = rewardDialogView.findViewById(R.id.progress_loading);
        dialog.setContentView(rewardDialogView);
        final View dialogOk = rewardDialogView.findViewById(R.id.dialog_ok);
        // A separate clickable area forwards to the OK button so both take the same path.
        rewardDialogView.findViewById(R.id.view_click).setOnClickListener(v -> {
            dialogOk.performClick();
        });
        if (isWallpaper) {
            ((TextView) rewardDialogView.findViewById(R.id.dialog_message)).setText(R.string.alert_reward_message_wall);
        }
        dialog.setOnDismissListener(dialog1 -> {
            isDialogShowing = false;
        });
        dialogOk.setOnClickListener(v -> {
            // Ignores taps once the dialog has been dismissed.
            if (!isDialogShowing) return;
            if (isRewardVideoLoaded()) {
                dialog.dismiss();
                showRewardAd(key, adCallback);
            } else {
                progress.setVisibility(View.VISIBLE);
                // A load started by an earlier tap is still running; the spinner stays and that
                // load's callback handles the result.
                if (isRewardLoading) {
                    Toast.makeText(ThemesActivity.this, R.string.loading_please_wait, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!ExtensionKt.isNetworkAvailable(getApplicationContext())) {
                    progress.setVisibility(View.GONE);
                    Toast.makeText(ThemesActivity.this, "Ad not loaded yet", Toast.LENGTH_SHORT).show();
                    return;
                }
                isRewardLoading = true;
                loadRewardVideo(success -> {
                    isRewardLoading = false;
                    // If the user cancelled while loading, the result is dropped and adCallback is
                    // not called.
                    if (!isDialogShowing) return;
                    if (success) {
                        dialog.dismiss();
                        showRewardAd(key, adCallback);
                    } else {
                        dialog.dismiss();
                        // A failed load still grants the content, so the user is not blocked when
                        // no ad is available.
                        adCallback.onComplete(true);
                    }
                });
            }
        });
        // Cancel only closes the dialog; adCallback is not called on this path.
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(v -> {
            isDialogShowing = false;
            dialog.dismiss();
        });
        // Set before showing so a tap arriving right away passes the check in the OK handler.
        isDialogShowing = true;
        runOnUiThread(dialog::show);
    }

    /**
     * After a failed load, waits 300000 ms (five minutes) from the failure; otherwise 120000 ms
     * (two minutes) from the last success. With a success at t = 0 and no error, a call at 100 s
     * returns false and one at 121 s returns true; both times start at zero, so the first call
     * returns true.
     */
    static boolean shouldShowAdMobInterstitial() {
        if (lastAdMobInterstitialAdTimeError > 0) {
            return System.currentTimeMillis() - lastAdMobInterstitialAdTimeError > 300000;
        }
        return System.currentTimeMillis() - lastAdMobInterstitialAdTime > 120000;
    }

    static void setAdMobInterstitialLoaded() {
        // Clearing the error time switches shouldShowAdMobInterstitial back to the two-minute
        // rule.
        lastAdMobInterstitialAdTimeError = 0L;
        lastAdMobInterstitialAdTime = System.currentTimeMillis();
    }

    static void setAdMobInterstitialError() {
        lastAdMobInterstitialAdTimeError = System.currentTimeMillis();
    }

    /**
     * Same throttle as the interstitial timestamps, kept separately for the banner.
     */
    private static long lastAdMobBannerAdTimeError;
    private static long lastAdMobBannerAdTime;

    static boolean shouldShowAdMobBanner() {
        if (lastAdMobBannerAdTimeError > 0) {
            return System.currentTimeMillis() - lastAdMobBannerAdTimeError > 300000;
        }
        return System.currentTimeMillis() - lastAdMobBannerAdTime > 120000;
    }

    static void setAdMobBannerLoaded() {
        lastAdMobBannerAdTime = System.currentTimeMillis();
        lastAdMobBannerAdTimeError = 0L;
    }

    static void setAdMobBannerError() {
        lastAdMobBannerAdTimeError = System.currentTimeMillis();
    }

    @Override
    protected void cancelRewardCallback() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each activity result counts toward the every-third-time interstitial in
        // maybeShowInterstitialAd.
        maybeShowInterstitialAd();
    }


    @Override
    protected void onDestroy() {
        destroyAd();
        // Closes any app-open ad that may still be showing over this activity.
        Application application = getApplication();
        if (application instanceof LauncherApplication) {
            ((LauncherApplication) application).dismissOpenAd();
        }
        super.onDestroy();
    }

    /**
     * Explains the storage need in a dialog that cannot be cancelled: Continue requests the
     * permission and sets permissionRequested when onWallpaperPermission returns true, so onResume
     * checks the result; Not now closes the screen.
     */
    private void requestPermission() {
        if (!PermissionUtils.ATLEAST_M) {
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.permission_dialog_title_other).setCancelable(false).setMessage(R.string.permission_desc_storage)
                .setPositiveButton(R.string.btn_continue, (dialog, which) -> {
                    if (PermissionUtils.onWallpaperPermission(ThemesActivity.this))
                        permissionRequested = true;
                }).setNegativeButton(R.string.btn_not_now, (dialog, which) -> finish()).create().show();
    }


    private boolean permissionRequested = false;

    @Override
    protected void onResume() {
        super.onResume();
        // When returning from the permission prompt before Android 13, either runs the deferred
        // init and resumes IronSource through onResumeX, or closes the screen if read access is
        // still denied. The flag is cleared first so this happens once per request.
        if (permissionRequested) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                permissionRequested = false;
                boolean res = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (res) {
                    init(null);
                    onResumeX();
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below Android 13, on API 23 and up without read access to external storage, init is
        // deferred until the permission result; otherwise it runs now.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && PermissionUtils.ATLEAST_M && ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        } else {
            init(savedInstanceState);
        }
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        // Resets counterStep to 1, then opens the consent form; the app-open ad is requested only
        // after consent is given.
        counterStep = 1;
        mPreferences = getApplicationContext().getSharedPreferences("_theme", MODE_PRIVATE);
        bannerParentLayout = (FrameLayout) findViewById(R.id.ad_parent);
        ConsentHelper.initConsentForm(this, consented -> {
            if (consented) {
                initSplashAd();
            }

        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Number of pending steps before super.contentLoaded may run: 1 for the content itself, raised
     * to 2 when an app-open ad shows. Example: ad shown gives 2, content loaded gives 1 and is
     * held, ad dismissed calls contentLoaded and gives 0, so content proceeds only after the ad.
     */
    private int counterStep = 1;
    private boolean openAdShowing = false;
    /**
     * Set after an interstitial is dismissed; showInterstitials then returns false for the rest of
     * this instance.
     */
    private boolean isAdMobClosed = false;

    private void initSplashAd() {
        // No ad slot found, or an app-open ad has already been counted.
        if (bannerParentLayout == null || counterStep >= 2) {
            return;
        }
        Application application = getApplication();
        if (!(application instanceof LauncherApplication)) {
            return;
        }
        ((LauncherApplication) application)
                .showOpenAd(new AppOpenManager.OnAdDismissListener() {
                    @Override
                    public void onAdDismissed() {
                        System.out.println("onAdDismissed :" + counterStep + " :" + openAdShowing);
                        contentLoaded();
                    }

                    @Override
                    public void adShowed(boolean showed) {
                        openAdShowing = showed;
                        // Only a shown ad adds a step, so contentLoaded waits for its dismissal.
                        if (openAdShowing) {
                            counterStep++;
                        }
                        System.out.println("adShowed : " + counterStep + " :" + openAdShowing);
                    }

                    @Override
                    public Activity getActivity() {
                        return ThemesActivity.this;
                    }
                });
    }

    @Override
    public boolean isOpenAdShowing() {
        return openAdShowing;
    }

    @Override
    protected void contentLoaded() {
        counterStep--;
        System.out.println("contentLoaded :" + counterStep + " :" + openAdShowing);
        // Clamped so extra calls do not push the count below zero; each call at zero runs
        // super.contentLoaded again.
        if (counterStep <= 0) {
            counterStep = 0;
            super.contentLoaded();
        }
    }

    @Override
    protected void initAds() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) {
            return;
        }

        loadBanner();
        loadInterstitials();

    }

    /**
     * Starts at 1 and is incremented before the test, so the interstitial is tried on the 2nd,
     * 5th, 8th counted result (count 3, 6, 9).
     */
    private int count = 1;

    private void maybeShowInterstitialAd() {
        // Inside two minutes of a rewarded ad showing, returns before counting, so such results do
        // not advance count.
        if (System.currentTimeMillis() - lastRewardedShowTime < 120000) {
            return;
        }
        if ((++count % 3) != 0) return;
        if (Utilities.isNetworkAvailable(this)) {
            showInterstitials();
        }
    }

    static int bannerCounter;

    private void loadBanner() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) {
            return;
        }
        bannerParentLayout = findViewById(R.id.ad_parent);

        // One banner at a time: a live AdView or any child already in the slot stops a second
        // load.
        if (mBannerAdmob != null || bannerParentLayout.getChildCount() > 0) {
            return;
        }

        bannerCounter++;

        if (LauncherApplication.SHOW_ADMOB() &&
                shouldShowAdMobBanner()) {

            try {
                mBannerAdmob = new AdView(this);
                // 16 dp converted to pixels, used below as the slot's top padding.
                int width = dpToPx(16);
                AdSize adSize = getAdSize();
                mBannerAdmob.setAdSize(adSize);
                mBannerAdmob.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");

                bannerParentLayout.setPadding(0, width, 0, 0);
                // The third argument is gravity; 1 is Gravity.CENTER_HORIZONTAL, centring the
                // banner in the slot.
                bannerParentLayout.addView(mBannerAdmob,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                mBannerAdmob.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        setAdMobBannerLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        setAdMobBannerError();
                        // Removing the view and nulling mBannerAdmob clears both guards at the top
                        // of loadBanner, so a later call can try again once shouldShowAdMobBanner
                        // allows it.
                        runOnUiThread(() -> {
                            bannerParentLayout.removeAllViews();
                            if (mBannerAdmob != null) {
                                mBannerAdmob.destroy();
                            }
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
     * Loads a single interstitial into mInterstitialAdMob unless one is already held, recording
     * success or failure for the static throttle.
     */
    private void loadInterstitials() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) {
            return;
        }
        if (LauncherApplication.SHOW_ADMOB() &&
                shouldShowAdMobInterstitial()) {
            if (mInterstitialAdMob != null) {
                return;
            }
            InterstitialAd.load(this,
                    "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID",
                    new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            super.onAdLoaded(interstitialAd);
                            setAdMobInterstitialLoaded();
                            mInterstitialAdMob = interstitialAd;
                            mInterstitialAdMob.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent();
                                    // Marks that an interstitial was closed and drops it, so
                                    // showInterstitials does not show it again.
                                    isAdMobClosed = true;
                                    try {
                                        mInterstitialAdMob = null;
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            setAdMobInterstitialError();
                        }
                    });
        }
    }

    private boolean showInterstitials() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) {
            return false;
        }
        // SettingsActivity.lastInterstitialTime is shared, so the 30000 ms gap also counts
        // interstitials shown from that screen.
        if (System.currentTimeMillis() - SettingsActivity.lastInterstitialTime < 30000) {
            // Do not show interstitials more often than every half a minute.
            return false;
        }
        // Shows only a loaded ad with no earlier dismissal in this instance; returns true when
        // show was called.
        if (!isAdMobClosed && mInterstitialAdMob != null) {
            mInterstitialAdMob.show(this);
            SettingsActivity.lastInterstitialTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    private void destroyAd() {
        if (!LauncherApplication.LAUNCHER_SHOW_ADS()) {
            return;
        }
        if (mBannerAdmob != null) {
            mBannerAdmob.destroy();
        }

    }

    /**
     * Adaptive banner width is the screen width in dp: for example, 1080 px at density 2.625 gives
     * 411 dp, the cast truncating 411.4.
     */
    private AdSize getAdSize() {
        DisplayMetrics display = getResources().getDisplayMetrics();
        float widthPixels = display.widthPixels;
        float density = display.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Rounds to the nearest pixel: 16 dp at density 2.625 is 42 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }


    /**
     * Forwards the pause to IronSource on API 23 and up when ads are enabled; onResumeX is the
     * matching resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (LauncherApplication.LAUNCHER_SHOW_ADS()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                IronSource.onPause(this);
            }
        }
    }

    private boolean isRewardLoading = false;

    private void logE(String tag, String message) {
        Log.e(tag, message);
    }

    private boolean statusBarColorChanged = false;

    /**
     * Runs its body once per instance after the first completed load: updates the status bar
     * colour, then may recommend a theme. It skips the recommendation when opened with a
     * "from_theme" extra, and the first call ever only stores the current time, so the dialog
     * waits eight hours after the first visit.
     */
    @Override
    protected void onLoadCompleted(boolean animated) {
        super.onLoadCompleted(animated);
        if (statusBarColorChanged) {
            return;
        }
        updateStatusColor();
        statusBarColorChanged = true;
        if (getIntent().hasExtra("from_theme")) {
            return;
        }
        if (isDestroyed() || isFinishing()) {
            return;
        }
        if (mPreferences == null) {
            mPreferences = getApplicationContext().getSharedPreferences("_theme", MODE_PRIVATE);
        }
        long lastShownTime = mPreferences.getLong("time_theme_dialog", 0);
        if (lastShownTime == 0) {
            mPreferences.edit().putLong("time_theme_dialog", System.currentTimeMillis()).apply();
            return;
        }
        // 8 * 60 * 60 * 1000 = 28800000 ms, eight hours since the time last stored.
        if (System.currentTimeMillis() - lastShownTime > 8 * 60 * 60 * 1000L) {
            if (Utilities.isNetworkAvailable(this)) {
                // Packages already recommended are passed so they are not offered again; the
                // stored set is copied into a list, which is later saved back as a new HashSet.
                List<String> pack_set = new ArrayList<>(mPreferences.getStringSet("theme_packages_list", new TreeSet<>()));
                ProUtils.INSTANCE.getRecommendTheme(getApplicationContext(), pack_set, recommendEntity -> {
                    // An installed recommendation is not shown and the stored time is not updated,
                    // so the next instance that completes a load tries again.
                    if (!recommendEntity.isInstalled()) {
                        pack_set.add(recommendEntity.getPackageName());
                        DialogUtils.showNewThemeDialog(ThemesActivity.this, recommendEntity, recommendEntity.getIcon(), recommendEntity.getPromo());
                        mPreferences.edit().putLong("time_theme_dialog", System.currentTimeMillis()).putStringSet("theme_packages_list", new HashSet<>(pack_set)).apply();
                    }
                });

            }
        }

    }

    /**
     * Resumes IronSource under the same conditions onPause uses to pause it.
     */
    protected void onResumeX() {
        if (LauncherApplication.LAUNCHER_SHOW_ADS()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                IronSource.onResume(this);
            }
        }
    }

}

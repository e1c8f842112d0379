/*
 * Unlocks search themes behind a rewarded video ad from Google Mobile Ads. startWatch shows a
 * ready ad; when none is held and the network is up, it calls loadRewardVideo. The load's
 * onAdLoaded calls startWatch again, so the ad plays as soon as it arrives. The callback gets true
 * only if the reward listener ran before the ad was dismissed, and failures to load or show report
 * false. IronSource is resumed and paused with the activity when ads are on and the API level is
 * 23 or higher.
 */
package com.welrovan.smart.android.settings.ui;

import android.os.Build;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.common.ExtensionKt;
import com.welrovan.smart.android.dytheme.DySearchThemeActivity;
import com.welrovan.smart.android.dytheme.DynamicThemesActivity;

public class SearchThemesActivity extends DySearchThemeActivity {

  private static final String AD_UNIT_ID_REWARDED = "ca-app-pub-0000000000000000/0000000001";

  private RewardedAd mRewardedAd;
  /**
   * Set while a load request is in flight, so a second request is not started meanwhile.
   */
  private boolean loadingRewarded = false;
  private boolean hasRewardVideoLoaded = false;
  /**
   * Reset before each show and set by the reward listener; read when the ad is dismissed.
   */
  private boolean rewardEarned = false;
  private boolean isFirstTimeReward = true;

  public SearchThemesActivity() {}

  @Override
  protected void loadBanner() {
    // No banner on this screen
  }

  @Override
  public boolean isRewardVideoLoaded() {
    return hasRewardVideoLoaded && mRewardedAd != null;
  }

  @Override
  protected void cancelRewardCallback() {}

  /**
   * Does nothing, and never invokes the callback, if a load is running, an ad is already ready,
   * ads are off or there is no network.
   */
  protected void loadRewardVideo(final DynamicThemesActivity.RewardAdCallback callback) {
    // Use an activity context to get the rewarded video instance.
    if (!loadingRewarded
        && !isRewardVideoLoaded()
        && LauncherApplication.LAUNCHER_SHOW_ADS()
        && ExtensionKt.isNetworkAvailable(getApplicationContext())) {
      // Raised before the asynchronous request, so repeated taps while waiting fall through the
      // guard above.
      loadingRewarded = true;
      RewardedAd.load(
          this,
          AD_UNIT_ID_REWARDED,
          new AdRequest.Builder().build(),
          new RewardedAdLoadCallback() {

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
              mRewardedAd = null;
              hasRewardVideoLoaded = false;
              // Clearing the in-flight flag lets a later startWatch try to load again.
              loadingRewarded = false;
              callback.onComplete(false);
              Toast.makeText(SearchThemesActivity.this, "Ad not loaded yet", Toast.LENGTH_SHORT)
                  .show();
            }

            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
              mRewardedAd = rewardedAd;
              hasRewardVideoLoaded = true;
              loadingRewarded = false;
              // Chains straight into startWatch, which now finds mRewardedAd set and shows it.
              startWatch(callback);
            }
          });
    }
  }

  @Override
  public void startWatch(final DynamicThemesActivity.RewardAdCallback callback) {
    super.startWatch(callback);
    if (mRewardedAd != null) {
      mRewardedAd.setFullScreenContentCallback(
          new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
              super.onAdDismissedFullScreenContent();
              // Dismissal without the reward listener having run reports false, because
              // rewardEarned was reset just before show.
              callback.onComplete(rewardEarned);
              hasRewardVideoLoaded = false;
              // The ad is dropped after each show, so the next unlock needs a freshly loaded one.
              mRewardedAd = null;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
              super.onAdFailedToShowFullScreenContent(adError);
              callback.onComplete(false);
              hasRewardVideoLoaded = false;
              mRewardedAd = null;
            }

            @Override
            public void onAdShowedFullScreenContent() {
              super.onAdShowedFullScreenContent();
            }
          });
      // Cleared here so a reward from an earlier ad cannot carry over to this one.
      rewardEarned = false;
      mRewardedAd.show(
          this,
          item -> {
            hasRewardVideoLoaded = false;
            rewardEarned = true;
          });
    } else {
      // No ad is held, so state is cleared before loading; the load's success path returns to this
      // method.
      rewardEarned = false;
      hasRewardVideoLoaded = false;

      // load reward video for unlock later
      if (ExtensionKt.isNetworkAvailable(getApplicationContext())) {
        isFirstTimeReward = false;
        loadRewardVideo(callback);
      } else {
        Toast.makeText(this, com.welrovan.smart.android.R.string.no_internet, Toast.LENGTH_SHORT).show();
      }
    }
  }

  protected void onResumeX() {
    if (LauncherApplication.LAUNCHER_SHOW_ADS() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      IronSource.onResume(this);
    }
  }

  @Override
  public void onResume() {
    // The IronSource resume runs before super.onResume.
    onResumeX();
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (LauncherApplication.LAUNCHER_SHOW_ADS() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      IronSource.onPause(this);
    }
  }
}

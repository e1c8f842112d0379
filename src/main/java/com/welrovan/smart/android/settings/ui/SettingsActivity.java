/*
 * Hosts the settings fragments in R.id.content_settings, applies a light or dark theme from the
 * "_theme" preferences, and shows banner and interstitial ads once the consent helper allows ad
 * requests. onCreate chooses the theme before super.onCreate and adds SettingsFragment as
 * "tag_main" only on a fresh start. onResume recreates the activity if the stored theme changed
 * meanwhile. Activity results go first to the lock-screen fragment, then to the permission-check
 * fragment, and only results neither claims count toward the interstitial cadence. Interstitials
 * are throttled by the static lastInterstitialTime, which all instances share.
 */
package com.welrovan.smart.android.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;
import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.utils.ConsentHelper;
import com.welrovan.smart.android.utils.PermissionUtils;

import java.security.SecureRandom;

public class SettingsActivity extends LocalizationFragmentActivity {

  public static String EXTRA_ID = "_EXTRA_RESID";
  /**
   * Static, so it counts banner attempts across every instance in the process.
   */
  static int bannerCounter = 0;
  /**
   * Static, so the two-minute throttle also holds across recreated instances.
   */
  public static long lastInterstitialTime = 0;
  private FrameLayout bannerParentLayout;

  private AdView mBannerAdmob;
  private InterstitialAd mInterstitialAdMob;
  /**
   * Set once an interstitial is dismissed and never reset, so after that showInterstitials returns
   * false for the rest of this instance.
   */
  private boolean isAdMobClosed = false;
  /**
   * Counts activity results that no fragment claimed; onBackPressed declares its own local count
   * that hides this field.
   */
  private int count = 0;

  public SettingsActivity() {}

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Preferences are read only on a fresh start; on recreation the current ThemeUtils.isDark is
    // kept, such as the value onResume set just before recreate().
    if (savedInstanceState == null) {
      ThemeUtils.isDark =
          getSharedPreferences("_theme", Context.MODE_PRIVATE)
              .getBoolean("dark", isIsDark());
    }
    LauncherAppState.getInstance(this);
    super.onCreate(
        savedInstanceState,
        ThemeUtils.isDark
            ? R.style.LauncherSettings_Dark
            : R.style.LauncherSettings_Light);
    setContentView(R.layout.activity_settings);
    if (savedInstanceState == null) {
      // The main screen shows no up arrow; onBackPressed restores this state when it returns to
      // the main screen.
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.add(R.id.content_settings, new SettingsFragment(), "tag_main");
      transaction.commit();
    }

    // Both ad types are loaded only if the consent callback reports that ads may be requested.
    ConsentHelper.initConsentForm(
        this,
        canRequestAds -> {
          if (canRequestAds) {
              loadBanner();
              loadInterstitials();
          }

        });
  }

  /**
   * Follows the system night mode, with light below Lollipop, and is used only as the default when
   * the "dark" key is unset.
   */
  private boolean isIsDark() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return false;
    } else {
      return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
          == Configuration.UI_MODE_NIGHT_YES;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    final boolean isNightTheme = getSharedPreferences("_theme", Context.MODE_PRIVATE)
        .getBoolean("dark", isIsDark());
    // ThemeUtils.isDark is updated before recreate(), because the new onCreate gets saved state
    // and skips reading the preference.
    if (ThemeUtils.isDark != isNightTheme) {
      ThemeUtils.isDark = isNightTheme;
      recreate();
    }
    onResumeX();
  }

  @Override
  public void onBackPressed() {
    int count = getSupportFragmentManager().getBackStackEntryCount();
    // One back-stack entry means this pop returns to the main SettingsFragment, which was added
    // without a back-stack entry, so the title and up arrow are reset.
    if (count == 1) {
      setTitle(R.string.title_cmm_setting);
      if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(false);

      // show ads
      if (new SecureRandom().nextBoolean()) {
        showInterstitials();
      }
    } else if (count > 1) {
      // The tagged fragments get onResume or reload called directly before the pop, so they
      // refresh their state.
      final Fragment fHideApps = getSupportFragmentManager().findFragmentByTag("tag_hideapps");
      if (fHideApps != null) {
        fHideApps.onResume();
      }

      final Fragment fHiddenApps = getSupportFragmentManager().findFragmentByTag("tag_hiddenapps");
      if (fHiddenApps instanceof HiddenAppsFragment) {
        ((HiddenAppsFragment) fHiddenApps).reload();
      }

      final Fragment fSearch = getSupportFragmentManager().findFragmentByTag("tag_search");
      if (fSearch != null) {
        fSearch.onResume();
      }
    }

    // The actual pop, or finishing the activity when the back stack is empty, happens here after
    // the extra handling.
    super.onBackPressed();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    final LockSettingFragment lockSettingsFragment = getLockSettingsFragment();
    // The lock-screen fragment is asked first and consumes the result only by returning true; a
    // present permission-check fragment always consumes it.
    if (lockSettingsFragment != null && lockSettingsFragment.onActivityResultHandle(requestCode, resultCode, data)) {
      return;
    }

    final PermissionsCheckNewFragment permissionCheckFragment = getPermissionCheckFragment();
    if (permissionCheckFragment != null) {
      permissionCheckFragment.onActivityResultHandle(requestCode, resultCode, data);
      return;
    }

    // every second unhandled result may show an interstitial
    maybeShowInterstitialAd();
  }

  LockSettingFragment getLockSettingsFragment() {
    return (LockSettingFragment) getSupportFragmentManager().findFragmentByTag("tag_lockscreen");
  }

  PermissionsCheckNewFragment getPermissionCheckFragment() {
    return (PermissionsCheckNewFragment) getSupportFragmentManager().findFragmentByTag("tag_permission");
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Unlike activity results, permission results reach PermissionUtils and both fragments, with
    // no short-circuit.
    PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);

    final LockSettingFragment lockSettingsFragment = getLockSettingsFragment();
    if (lockSettingsFragment != null) {
      lockSettingsFragment.onRequestPermissionsResultHandle(requestCode, permissions, grantResults);
    }

    final PermissionsCheckNewFragment permissionCheckFragment = getPermissionCheckFragment();
    if (permissionCheckFragment != null) {
      permissionCheckFragment.onRequestPermissionsResultHandle(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onDestroy() {

    destroyAd();
    super.onDestroy();
  }

  private void maybeShowInterstitialAd() {
    // count is increased before the modulo, so the 1st unclaimed result does nothing and the 2nd
    // tries to show; the count also advances when the network is down.
    if (++count % 2 == 0 && Utilities.isNetworkAvailable(this)) showInterstitials();
  }

  private void loadBanner() {
    bannerParentLayout = this.findViewById(R.id.ad_parent);
    // The old banner is cleared first, so the slot is empty when ads are off.
    bannerParentLayout.removeAllViews();
    if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;
    bannerCounter++;
    if (LauncherApplication.SHOW_ADMOB() && ThemesActivity.shouldShowAdMobBanner()) {
      try {
        mBannerAdmob = new AdView(this);
        // A 16dp top gap; for example, density 2.0 gives 32px.
        int padding = dpToPx(16);

        // Use adaptive banner size
        final AdSize adSize = getAdSize();
        mBannerAdmob.setAdSize(adSize);
        mBannerAdmob.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
        bannerParentLayout.setPadding(0, padding, 0, 0);
        bannerParentLayout.addView(
            mBannerAdmob,
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        mBannerAdmob.setAdListener(
            new AdListener() {
              @Override
              public void onAdLoaded() {
                super.onAdLoaded();
                ThemesActivity.setAdMobBannerLoaded();
              }

              @Override
              public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                ThemesActivity.setAdMobBannerError();
                // clear the banner space
                runOnUiThread(
                    () -> {
                      bannerParentLayout.removeAllViews();
                      if (mBannerAdmob != null) mBannerAdmob.destroy();
                      mBannerAdmob = null;
                    });
              }
            });
        mBannerAdmob.loadAd(new AdRequest.Builder().build());

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void loadInterstitials() {
    if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;

    if (LauncherApplication.SHOW_ADMOB() && ThemesActivity.shouldShowAdMobInterstitial()) {
      InterstitialAd.load(
          this,
          "ca-app-pub-0000000000000000/0000000003",
          new AdRequest.Builder().build(),
          new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
              super.onAdLoaded(interstitialAd);
              ThemesActivity.setAdMobInterstitialLoaded();
              // Only after this store can showInterstitials show the ad.
              mInterstitialAdMob = interstitialAd;
              mInterstitialAdMob.setFullScreenContentCallback(
                  new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                      super.onAdDismissedFullScreenContent();
                      try {
                        isAdMobClosed = true;
                        mInterstitialAdMob = null;
                      } catch (Exception ignore) {
                      }
                    }
                  });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
              super.onAdFailedToLoad(loadAdError);
              ThemesActivity.setAdMobInterstitialError();
            }
          });
    }
  }

  private boolean showInterstitials() {
    // show at most one interstitial every two minutes
    if (!LauncherApplication.LAUNCHER_SHOW_ADS()
        || System.currentTimeMillis() - lastInterstitialTime < 120000) {
      // Returns false when ads are off or the last interstitial was shown less than 120000 ms ago.
      return false;
    }

    // AdMob
    if (!isAdMobClosed && mInterstitialAdMob != null) {
      mInterstitialAdMob.show(this);
      lastInterstitialTime = System.currentTimeMillis();
      return true;
    }

    return false;
  }

  private void destroyAd() {
    // No banner is created when ads are off, so there is nothing to destroy.
    if (!LauncherApplication.LAUNCHER_SHOW_ADS()) return;

    if (mBannerAdmob != null) mBannerAdmob.destroy();
  }

  private AdSize getAdSize() {
    // Determine the screen width to use for the ad width.
    DisplayMetrics outMetrics = getResources().getDisplayMetrics();

    float widthPixels = outMetrics.widthPixels;
    float density = outMetrics.density;

    // The width in dp is pixels divided by density; for example, 1080px at 2.625 gives 411.
    int adWidth = (int) (widthPixels / density);

    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
  }

  private int dpToPx(int dp) {
    float density = getResources().getDisplayMetrics().density;
    // Rounds to the nearest pixel; for example, 16dp at density 1.5 gives 24.
    return Math.round((float) dp * density);
  }

  /**
   * Called from onResume after the theme check, so it also runs when recreate() has just been
   * requested.
   */
  protected void onResumeX() {
    if (LauncherApplication.LAUNCHER_SHOW_ADS() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      IronSource.onResume(this);
    } 
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && LauncherApplication.LAUNCHER_SHOW_ADS()) {
      IronSource.onPause(this);
    }
  }

  private void logE(String tag, String msg) {
    Log.e(tag, msg);
  }

  protected static final String TAG = "TAG";
}

/*
 * Tracks cleanup results and rating answers in the "_clean_pref" preferences. It also drives the
 * post-boost result panel, which fades in, may show a rate prompt or an AdMob native ad in its
 * extra slot, and then fades out. onCleanCompleted stages each run and asks canShowRate whether a
 * rate prompt is due. showBoostResult picks the animation sequence and hands a fade-out animator
 * to getRateView or loadAdMobNative, which start it once the user acts or the ad loads or fails.
 * The bound native ad and the inline banner live in static fields shared across calls, and
 * releaseAd destroys both, either directly or through mRunnableClean on the main-thread handler.
 */
package com.welrovan.smart.android.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.core.blur.RippleLayout;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.news.utils.AdHelper;

public class CleanWizard {

    /**
     * Bound to the main looper, so mRunnableClean runs on the UI thread whether it is posted from
     * a click or from a delayed timer.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a pending release before another
     * one is posted.
     */
    private static final Runnable mRunnableClean = CleanWizard::releaseAd;
    /**
     * Reference time for the ad fade-out delays, reset before each native load so elapsed time
     * counts from that load.
     */
    static long startTime = System.currentTimeMillis();


    /**
     * Native ad currently bound into a layout; getInAdMobView destroys the previous one before
     * storing the new one, and releaseAd clears it.
     */
    private static NativeAd _adMobNativeAd;
    /**
     * Set only after loadAd is called without throwing; releaseAd destroys and clears it.
     */
    private static AdView inlineBannerView;


    /**
     * Counts one rate answer and stamps its time under the yes or no keys, which canShowRate reads
     * back to space out later prompts.
     */
    public static void onRateUpdate(Context ctx, boolean isYes) {
        SharedPreferences mPref = ctx.getSharedPreferences("_clean_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPref.edit();
        if (isYes) {
            editor.putLong("rate_count_yes", mPref.getLong("rate_count_yes", 0) + 1).putLong("rate_yes_time", System.currentTimeMillis()).apply();
        } else {
            editor.putLong("rate_count_no", mPref.getLong("rate_count_no", 0) + 1).putLong("rate_no_time", System.currentTimeMillis()).apply();
        }
    }


    //YES = 5h, No = 2h
    private static boolean canShowRate(SharedPreferences mPref) {
        // Returns true as soon as any of the three checks passes. Example: with 2 No answers, 1
        // Yes and the latest answer 3.5 hours ago, the No check needs over 4 hours and the Yes
        // check over 5, but the total check needs only over 3, so the result is true. With no
        // answers, lastTime is 0, so the last check passes at once.
        long rateCountYes = mPref.getLong("rate_count_yes", 0);
        long rateCountNo = mPref.getLong("rate_count_no", 0);
        long lastTimeYes = mPref.getLong("rate_yes_time", 0);
        long lastTimeNo = mPref.getLong("rate_no_time", 0);
        long count = rateCountYes + rateCountNo;
        long lastTime = Math.max(lastTimeYes, lastTimeNo);
        long now = System.currentTimeMillis();
        if (rateCountNo > 0 && now - lastTime > (rateCountNo * 60 * 60 * 2 * 1000L)) {
            return true;
        }
        if (rateCountYes > 0 && now - lastTime > (rateCountYes * 60 * 60 * 5 * 1000L)) {
            return true;
        }
        return now - lastTime > (count * 60 * 60 * 1000L);
    }

    /**
     * Stages the edits for one clean run: it bumps clean_count, adds amount to clean_memory_total,
     * and keys the amount and time under the new count, so the first run uses clean_memory_index_1
     * and time_clean_1. Returns true when a rate prompt should follow.
     */
    public static boolean onCleanCompleted(Context ctx, long amount, boolean rateReview) {
        SharedPreferences mPref = ctx.getSharedPreferences("_clean_pref", Context.MODE_PRIVATE);
        long clean_count = mPref.getLong("clean_count", 0);
        long clean_memory_total = mPref.getLong("clean_memory_total", 0);
        long lastTimeClean = mPref.getLong("last_time", 0);
        clean_count++;
        SharedPreferences.Editor editor = mPref.edit();
        editor.putLong("clean_memory_total", clean_memory_total + amount)
                .putLong("clean_memory_index_" + clean_count, amount)
                .putLong("time_clean_" + clean_count, System.currentTimeMillis())
                .putLong("clean_count", clean_count);
        // A prompt needs the caller's flag, an amount above 150, more than 5 hours since last_time
        // (written by getRateView), and canShowRate. Example: amount 200, last_time 6 hours ago
        // and canShowRate true give true.
        if (rateReview && amount > 150 && (System.currentTimeMillis() - lastTimeClean > (60 * 60 * 5 * 1000L)) && canShowRate(mPref)) {
            return true;
        }

        editor.apply();
        return false;
    }

    /**
     * On Android 13 (TIRAMISU) and later, only the top toast is shown. Earlier versions also make
     * the ripple layer visible and start a ripple from mBoosterView before showing the same toast.
     */
    public static void showBoostRipple(final Launcher mLauncher, String text, final View mBoosterView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            new CustomToast.Builder(mLauncher)
                    .setMessage(text)
                    .setIcon(R.drawable.ic_cleaner_done)
                    .setTop()
                    .show();
            return;
        }
        final RippleLayout rippleLayout = mLauncher.findViewById(R.id.ripple_layout);
        rippleLayout.setVisibility(View.VISIBLE);
        rippleLayout.initLayer();
        rippleLayout.showRipple(mBoosterView);
        new CustomToast.Builder(mLauncher)
                .setMessage(text)
                .setIcon(R.drawable.ic_cleaner_done)
                .setTop()
                .show();
    }

    /**
     * Shows str in the result panel, then runs one of three sequences: a rate prompt, a native ad,
     * or a plain fade-in and fade-out. The plain sequence runs when there is no network, ads are
     * off, or neither isNeedShowAd nor isRate is set.
     */
    public static void showBoostResult(final Launcher mLauncher, String str, final boolean isRate, final View mBoosterView, boolean isNeedShowAd) {
        final View result = mLauncher.findViewById(R.id.booster_result);
        int textColor = ThemeHelper.get().getTheme().getColor("booster_result_text", 0xFF3038C0);
        final TextView text = result.findViewById(R.id.boost_result);
        final FrameLayout result_extra = result.findViewById(R.id.booster_result_extra);

        text.setTextColor(textColor);
        text.setText(str);
        // The text is set before this check, so a call while the panel is already visible only
        // updates the message and starts no new animation.
        if (result.getVisibility() == View.VISIBLE) {
            return;
        }
        View btn_cancel = result.findViewById(R.id.booster_result_cancel);
        btn_cancel.setVisibility(View.GONE);
        result_extra.removeAllViews();

        result.setVisibility(View.VISIBLE);
        final RippleLayout rippleLayout = mLauncher.findViewById(R.id.ripple_layout);
        rippleLayout.setVisibility(View.VISIBLE);
        rippleLayout.initLayer();

        result.setAlpha(0f);
        final AnimatorSet animatorSet = new AnimatorSet();
        // Fades the panel in over one second; its end listener then starts the ripple from
        // mBoosterView.
        final ObjectAnimator in1 = ObjectAnimator.ofFloat(result, "alpha", 0f, 1f);
        in1.setDuration(1000);
        in1.setInterpolator(new AccelerateDecelerateInterpolator());
        in1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                rippleLayout.setVisibility(View.VISIBLE);
                rippleLayout.showRipple(mBoosterView);
            }
        });
        // out1 and out2 are separate fade-outs. out1 runs inside the animator set, while out2 goes
        // to the rate view or ad loader and to the cancel button, which start it on their own,
        // after cancelling the set where they do so.
        final ObjectAnimator out1 = ObjectAnimator.ofFloat(result, "alpha", 1f, 0f);
        out1.setDuration(1000);
        out1.setInterpolator(new DecelerateInterpolator());
        out1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                result.setVisibility(View.GONE);

            }
        });
        final ObjectAnimator out2 = ObjectAnimator.ofFloat(result, "alpha", 1f, 0f);
        out2.setDuration(1000);
        out2.setInterpolator(new DecelerateInterpolator());
        out2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                result.setVisibility(View.GONE);

            }
        });
        if (Utilities.isNetworkAvailable(mLauncher) && LauncherApplication.SHOW_ADMOB() && (isNeedShowAd || isRate)) {
            result_extra.setVisibility(View.VISIBLE);
            result_extra.setAlpha(0f);
            final ObjectAnimator in2 = ObjectAnimator.ofFloat(result_extra, "alpha", 0f, 1f);
            in2.setDuration(1000);
            in2.setInterpolator(new AccelerateDecelerateInterpolator());
            if (isRate) {
                btn_cancel.setVisibility(View.VISIBLE);
                // Rate path: fade in, show the rate view, then fade out after 5 seconds unless a
                // button cancels the set and starts out2.
                out1.setStartDelay(5000);
                animatorSet.playSequentially(in1, in2, out1);
                getRateView(mLauncher, result_extra, out2, animatorSet);
            } else {
                // Ad path: the set only fades in. loadAdMobNative starts out2 with this 5-second
                // delay when AdHelper declines the ad, and otherwise replaces the delay with its
                // own.
                out2.setStartDelay(5000);
                animatorSet.playSequentially(in1, in2);
                startTime = System.currentTimeMillis();
                loadAdMobNative(mLauncher, "YOUR_ADMOB_NATIVE_BOOSTER_RESULT_UNIT_ID", result_extra, btn_cancel, out2, animatorSet);
            }
            animatorSet.start();
            // Cancel stops the set, fades out almost at once, drops any pending delayed release
            // and posts an immediate one. On the rate prompt it also counts as a No answer.
            btn_cancel.setOnClickListener(view -> {
                animatorSet.cancel();
                out2.setStartDelay(10);
                out2.start();
                mHandler.removeCallbacks(mRunnableClean);
                mHandler.post(mRunnableClean);
                if (isRate) {
                    onRateUpdate(mLauncher, false);
                }
            });
        } else {
            // No extra slot: fade in, wait 3 seconds, then fade out.
            out1.setStartDelay(3000);
            result_extra.setVisibility(View.GONE);
            btn_cancel.setVisibility(View.GONE);
            animatorSet.playSequentially(in1, out1);
            animatorSet.start();
        }
    }

    /**
     * Inflates the rate prompt into adLayout and stamps last_time, which onCleanCompleted uses for
     * its 5-hour gap. Both buttons cancel the set and start out2 after 10 ms. Rate opens the
     * market page for this package and counts Yes; later counts No.
     */
    private static void getRateView(final Launcher mContext, FrameLayout adLayout, final Animator out2, final AnimatorSet animatorSet) {
        SharedPreferences mPref = mContext.getSharedPreferences("_clean_pref", Context.MODE_PRIVATE);
        mPref.edit().putLong("last_time", System.currentTimeMillis()).apply();

        adLayout.removeAllViews();
        View mNativeAdView = mContext.getLayoutInflater().inflate(R.layout.layout_boost_rate, adLayout, false);
        mNativeAdView.findViewById(R.id.btn_boost_rate).setOnClickListener(view -> {
            animatorSet.cancel();
            out2.setStartDelay(10);
            out2.start();
            ThemeUtils.openMarketPackage(mContext, mContext.getPackageName());
            onRateUpdate(mContext, true);
        });
        mNativeAdView.findViewById(R.id.btn_boost_rate_later).setOnClickListener(view -> {
            animatorSet.cancel();
            out2.setStartDelay(10);
            out2.start();
            onRateUpdate(mContext, false);
        });
        adLayout.addView(mNativeAdView);
    }

    /**
     * Destroys and clears both static ad holders. Calling it again when both are null does
     * nothing.
     */
    public static void releaseAd() {
        if (_adMobNativeAd != null) {
            _adMobNativeAd.destroy();
            _adMobNativeAd = null;
        }
        if (inlineBannerView != null) {
            inlineBannerView.destroy();
            inlineBannerView = null;
        }
    }

    /**
     * When ads are on, shows an inline banner in adLayout. If loading fails, it releases the ads
     * and empties the layout on the UI thread.
     */
    public static void loadAdnShowSearchUi(final Launcher mContext, final FrameLayout adLayout) {
        if (LauncherApplication.SHOW_ADMOB()) {
            showInlineBanner(mContext, adLayout, new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                    mContext.runOnUiThread(() -> {
                        releaseAd();
                        adLayout.removeAllViews();
                    });
                }
            });
        }
    }

    /**
     * Passes no cancel view, animator or set, so the ad is bound with no timed fade-out or delayed
     * release.
     */
    public static void loadAdnShow(final Launcher mContext, final FrameLayout adLayout) {
        if (LauncherApplication.SHOW_ADMOB()) {
            String mNativeAdId = "YOUR_ADMOB_NATIVE_DEFAULT_UNIT_ID";
            loadAdMobNative(mContext, mNativeAdId, adLayout, null, null, null);
        }
    }



    /**
     * Sizes the banner to the screen width, less a 5 dp margin on each side, in dp. Example: a
     * screen 1080 px wide at density 2.75 gives a 13.75 px margin and 1052.5 px of width, so
     * adWidth is (int)(1052.5 / 2.75) = 382.
     */
    public static boolean showInlineBanner(Launcher context, FrameLayout adLayout, AdListener listener) {
        adLayout.removeAllViews();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        float marginPixels = 5 * density;
        float adWidthPixels = displayMetrics.widthPixels - (2 * marginPixels);
        int adWidth = (int) (adWidthPixels / density);
        AdSize adSize = AdSize.getPortraitInlineAdaptiveBannerAdSize(context, adWidth);
        AdView adView = new AdView(context);
        adView.setAdListener(listener);
        adView.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");
        adView.setAdSize(adSize);
        adLayout.addView(adView);
        // Returns false if the request throws; inlineBannerView is set only after a load has
        // started.
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } catch (Exception ignore) {
            return false;
        }
        inlineBannerView = adView;
        return true;
    }

    /**
     * Requests a native ad while the launcher is not finishing and ads are on, and ties the result
     * to the fade-out animator out when one is given. If AdHelper declines the unit, out starts
     * with its current delay and the cancel view appears. Otherwise out is first scheduled as a
     * 14-second fallback, then set and started again by the load or failure callback.
     */
    public static void loadAdMobNative(final Launcher mContext, final String nativeId, final FrameLayout adLayout, final View mCancelView, final Animator out, final AnimatorSet animatorSet) {
        if (mContext != null && !mContext.isFinishing() && LauncherApplication.SHOW_ADMOB()) {
            boolean shouldShowAd = AdHelper.shouldShowAdMobNative(nativeId);
            if (!shouldShowAd) {
                if (out != null) {
                    if (mCancelView != null) {
                        mCancelView.setVisibility(View.VISIBLE);
                    }
                    out.start();
                }
                return;
            }
            // Marks the unit as loading in AdHelper; the callbacks later mark it loaded or in
            // error.
            AdHelper.setAdMobNativeLoading(nativeId);
            startTime = System.currentTimeMillis();
            AdLoader adLoader = new AdLoader.Builder(mContext, nativeId).forNativeAd(nativeAd -> mContext.runOnUiThread(() -> {
                if (mCancelView != null) {
                    mCancelView.setVisibility(View.VISIBLE);
                }
                // The cancel view is made visible before this return, so it appears even when the
                // launcher is finishing.
                if (mContext.isFinishing()) {
                    return;
                }
                AdHelper.setAdMobNativeLoaded(nativeId);
                getInAdMobView(mContext, adLayout, nativeAd);
                if (out != null) {
                    // On load, the panel stays until 10 minutes after startTime, and an ad release
                    // is posted for the same moment. Example: a load after 3 seconds gives
                    // delayOut = 600000 - 3000 = 597000 ms.
                    long delayOut = (10 * 60 * 1000L) - (System.currentTimeMillis() - startTime);
                    out.setStartDelay(delayOut);
                    out.start();
                    mHandler.removeCallbacks(mRunnableClean);
                    mHandler.postDelayed(mRunnableClean, delayOut);
                }
            })).withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    AdHelper.setAdMobNativeError(nativeId);
                    mContext.runOnUiThread(() -> {
                        releaseAd();
                        if (out != null) {
                            if (mCancelView != null) {
                                mCancelView.setVisibility(View.VISIBLE);
                            }
                            // On failure, the fade-out starts 4 seconds after startTime but no
                            // sooner than 10 ms: a failure after 1 second waits 3000 ms, and one
                            // after 6 seconds waits 10 ms. A running set is cancelled first.
                            long delayOut = Math.max((4 * 1000L) - (System.currentTimeMillis() - startTime), 10);
                            if (animatorSet != null && animatorSet.isRunning()) {
                                animatorSet.cancel();
                            }
                            out.setStartDelay(delayOut);
                            out.start();
                        }

                    });
                }
            }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
            AdRequest adRequest = new AdRequest.Builder().build();
            adLoader.loadAd(adRequest);
            if (out != null) {
                // Fallback fade-out 14 seconds after startTime, at least 10 ms; a callback above
                // replaces it when one runs.
                long delayOut = Math.max((14 * 1000L) - (System.currentTimeMillis() - startTime), 10);
                out.setStartDelay(delayOut);
                out.start();
            }
        }

    }

    /**
     * Binds nativeAd into a fresh layout_native_admob view inside adLayout, destroying any
     * previously held native ad first and storing the new one for releaseAd. A missing icon,
     * headline or body hides its view; a missing star rating makes the rating text invisible but
     * keeps its space.
     */
    private static void getInAdMobView(final Launcher mContext, FrameLayout adLayout, NativeAd nativeAd) {
        if (mContext.isFinishing()) {
            return;
        }
        adLayout.removeAllViews();
        adLayout.setVisibility(View.VISIBLE);
        if (_adMobNativeAd != null) {
            _adMobNativeAd.destroy();
            _adMobNativeAd = null;
        }
        NativeAdView nativeAdView = (NativeAdView) mContext.getLayoutInflater().inflate(R.layout.layout_native_admob, adLayout, false);
        ImageView imageIcon = nativeAdView.findViewById(R.id.native_ad_icon);
        TextView adHeadline = nativeAdView.findViewById(R.id.native_ad_title);
        TextView adBody = nativeAdView.findViewById(R.id.native_ad_body);
        Button adCallToAction = nativeAdView.findViewById(R.id.native_ad_call_to_action);
        TextView adSocialContext = nativeAdView.findViewById(R.id.native_ad_social_context);
        TextView txtSponsor = nativeAdView.findViewById(R.id.sponsored_label);

        Double adStarRating = nativeAd.getStarRating();
        if (adStarRating == null) {
            adSocialContext.setVisibility(View.INVISIBLE);
        } else {
            adSocialContext.setText(adStarRating + "");
        }

        if (nativeAd.getIcon() != null) {
            if (nativeAd.getIcon().getDrawable() != null) {
                imageIcon.setImageDrawable(nativeAd.getIcon().getDrawable());
            } else {
                // With no drawable, Glide loads the icon from its URI using the application
                // context.
                Uri uri = nativeAd.getIcon().getUri();
                Glide.with(mContext.getApplicationContext()).load(uri).into(imageIcon);
            }
        } else {
            imageIcon.setVisibility(View.GONE);
        }
        // Advertiser, headline and body are registered with the NativeAdView only when present.
        // The call-to-action, AdChoices and media views are registered always.
        if (nativeAd.getAdvertiser() != null) {
            txtSponsor.setText(nativeAd.getAdvertiser());
            nativeAdView.setAdvertiserView(txtSponsor);
        }
        if (nativeAd.getHeadline() != null) {
            adHeadline.setText(nativeAd.getHeadline());
            nativeAdView.setHeadlineView(adHeadline);
        } else {
            adHeadline.setVisibility(View.GONE);
        }
        if (nativeAd.getBody() != null) {
            adBody.setText(nativeAd.getBody());
            nativeAdView.setBodyView(adBody);
        } else {
            adBody.setVisibility(View.GONE);
        }
        if (nativeAd.getCallToAction() != null) {
            adCallToAction.setText(nativeAd.getCallToAction());
        }
        AdChoicesView adChoicesView = nativeAdView.findViewById(R.id.ad_choice);
        MediaView adMedia = nativeAdView.findViewById(R.id.adMedia);
        adMedia.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
        if (nativeAd.getMediaContent() != null) {
            adMedia.setMediaContent(nativeAd.getMediaContent());
        }
        nativeAdView.setCallToActionView(adCallToAction);
        nativeAdView.setAdChoicesView(adChoicesView);
        nativeAdView.setMediaView(adMedia);
        // setNativeAd runs after every asset view is registered. Then the view is added and the ad
        // stored.
        nativeAdView.setNativeAd(nativeAd);
        adLayout.addView(nativeAdView);
        _adMobNativeAd = nativeAd;
    }
}

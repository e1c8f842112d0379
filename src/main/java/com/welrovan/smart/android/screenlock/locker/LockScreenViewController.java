/*
 * Builds and runs a lock screen. initView fills a three-page pager whose middle page 1 is the idle
 * screen and whose page 0 holds a pattern or passcode layout, then wires a sliding control panel,
 * the camera, calculator and clock shortcuts, and the theme images. Swiping off page 1 opens the
 * secure layout when one exists; otherwise it ends the lock through ScreenLock.onStop(true).
 * Shortcut buttons queue a PendingIntent on ScreenLock before unlocking, and returning to page 1
 * clears it. After the fifth wrong entry, input is disabled and a handler ticks once a second,
 * showing a countdown until 30 seconds pass. The screen, AMOLED and teardown calls use views that
 * only a themed initView sets.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.animation.ArgbEvaluator;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.diy.ThemeProvider;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.lock.pattern.LockPatternView;
import com.welrovan.smart.android.screenlock.views.BlurringView;
import com.welrovan.smart.android.screenlock.views.ShimmerTextView;
import com.welrovan.smart.android.screenlock.views.StateCheckBox;
import com.welrovan.smart.android.screenlock.widget.DisableViewPager;
import com.welrovan.smart.android.screenlock.widget.ParallaxPageTransformer;
import com.welrovan.smart.android.screenlock.widget.PasscodeLockLayout;
import com.welrovan.smart.android.screenlock.widget.PatternLockLayout;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.theme.widget.slidinguppanel.PanelSlideListener;
import com.welrovan.smart.android.theme.widget.slidinguppanel.PanelState;
import com.welrovan.smart.android.theme.widget.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.List;

public class LockScreenViewController {
    private DisableViewPager mPager;
    private BlurringView mBlurView;
    private View mDynamicView;
    private View mProtectionLayout;
    private PatternLockLayout mPatternLockLayout;
    private PasscodeLockLayout mPasscodeLockLayout;
    private View mControlPanel;
    private SlidingUpPanelLayout panelLayout;
    private ShimmerTextView mUnlockBar;
    private View bottom;
    private ImageView handleCp, handleLock;
    private ImageView lockImage;
    private Context mContext;
    private ArgbEvaluator mArgbEvaluator;
    /**
     * Wrong entries counted since initView or since the last lockout ended; when it passes 4,
     * input is locked.
     */
    private int attempt = 0;
    /**
     * Set in initView, and true only when a pattern or passcode layout was installed; it decides
     * whether shortcuts open page 0 or end the lock at once.
     */
    private boolean isSecured = false;
    /**
     * Set by every panel slide callback and cleared only when the panel settles EXPANDED or
     * COLLAPSED; while it is true, taps and openPasscodeLock are ignored.
     */
    private boolean isSlideAnimating = false;
    /**
     * Wall-clock start of the current lockout in milliseconds; 0 means no countdown is running,
     * which keeps a second wrong entry from restarting it.
     */
    private long startTime = 0;
    /**
     * The no-argument Handler is bound to the Looper of the thread that constructs the controller,
     * so the countdown ticks run there.
     */
    private final Handler mHandler = new Handler();
    /**
     * One countdown tick: it either ends the lockout or shows the remaining seconds and posts
     * itself again one second later.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mContext == null) {
                return;
            }
            // The lockout ends once 30 000 ms have passed; e.g. start 10 000 and now 40 000 gives
            // 30 000, so input is re-enabled and the counters are zeroed.
            if (System.currentTimeMillis() - startTime >= 30 * 1000) {
                attempt = 0;
                startTime = 0;
                if (mPatternLockLayout != null) {
                    mPatternLockLayout.setEnable(true);
                    mPatternLockLayout.updateStage(PatternLockLayout.Stage.Unlock);
                } else if (mPasscodeLockLayout != null) {
                    mPasscodeLockLayout.setEnable(true);
                    mPasscodeLockLayout.setNewMode(PasscodeLockLayout.MODE.MODE_VERIFY);
                }
            } else {
                // Integer division drops the fraction: 12 400 ms elapsed gives 12, so 18 is shown.
                // The first tick, about 1 s in, shows 29.
                int currentSecond = (int) (30 - (System.currentTimeMillis() - startTime) / 1000);
                String str = mContext.getString(R.string.more_wait, currentSecond);
                if (mPatternLockLayout != null) {
                    mPatternLockLayout.setMessage(str);
                } else if (mPasscodeLockLayout != null) {
                    mPasscodeLockLayout.setMessage(str);
                }
                // Reposting keeps the chain alive until the 30-second branch runs or unregister
                // removes the callback.
                mHandler.postDelayed(mRunnable, 1000);
            }
        }
    };
    /**
     * Whether the wallpaper image is hidden; setImage reads it so a late wallpaper load does not
     * show through AMOLED mode.
     */
    private boolean isAmoled = false;

    public LockScreenViewController() {
        attempt = 0;
    }

    /**
     * With a secure layout it moves to page 0; without one it ends the lock directly.
     */
    public void openLock(ScreenLock mScreenLock) {
        if (isSecured) {
            openPasscodeLock(true);
        } else {
            mScreenLock.onStop(true);
        }
    }

    /**
     * Collapsing is a side effect: it returns true only when the panel was expanded and a collapse
     * was started.
     */
    public boolean isControlPanelOpen() {
        if (panelLayout != null && panelLayout.isExpanded()) {
            panelLayout.collapsePane();
            return true;
        }
        return false;
    }

    /**
     * Does nothing with no context, with vibration turned off in settings, or on hardware without
     * a vibrator. API 26+ uses VibrationEffect at the default amplitude; older releases use the
     * plain duration overload.
     */
    public void doVibration(long milliseconds) {
        if (mContext == null) {
            return;
        }
        if (!LockSetting.getLock().isVibrationEnabled()) {
            return;
        }
        Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (v.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(milliseconds);
            }
        }
    }

    /**
     * Unlike isControlPanelOpen, it also returns true while the panel is mid-slide, and it leaves
     * the panel untouched in that case.
     */
    public boolean isExpanded() {
        if (isSlideAnimating) {
            return true;
        }
        if (panelLayout != null && panelLayout.isExpanded()) {
            panelLayout.collapsePane();
            return true;
        }
        return false;
    }

    /**
     * Returns the root view. With a null theme it returns before any wiring, so fields keep their
     * earlier values, or stay null on a first call, and the screen-state methods then return
     * early.
     */
    public ViewGroup initView(final Context context, final ScreenLock mScreenLock, LockInterface theme, INotificationController notification) {
        mContext = context;
        ServiceLayout mCLockScreenView = ServiceLayout.getView(context);
        mCLockScreenView.setClickable(true);
        if (theme == null) {
            // no theme: return the bare view
            return mCLockScreenView;
        }
        // Clears lockout state and both layouts so the page-selection check below sees only the
        // layout created in this call.
        attempt = 0;
        startTime = 0;
        mPatternLockLayout = null;
        mPasscodeLockLayout = null;
        lockImage = mCLockScreenView.findViewById(R.id.image_lock_background);
        mProtectionLayout = mCLockScreenView.findViewById(R.id.securiy_parent);
        mBlurView = mCLockScreenView.findViewById(R.id.blurView);
        mDynamicView = mCLockScreenView.findViewById(R.id.layout_dynamic_content);
        mDynamicView.setClickable(true);
        // Tapping the idle content collapses an open panel, but not during a slide.
        mDynamicView.setOnClickListener(view -> {
            if (isSlideAnimating) return;
            if (panelLayout != null && panelLayout.isExpanded()) {
                panelLayout.collapsePane();
            }
        });
        FrameLayout mContainer = mCLockScreenView.findViewById(R.id.securiy_container);
        mUnlockBar = mCLockScreenView.findViewById(R.id.slide_lock_text);
        mPager = mCLockScreenView.findViewById(R.id.pager_lock);
        SlidingUpPanelLayout mContentPanel = mCLockScreenView.findViewById(R.id.page1);
        panelLayout = mContentPanel;
        // Taps on the panel's fade area run the dynamic view's click handler, so they collapse the
        // panel too.
        mContentPanel.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDynamicView.performClick();
            }
        });
        // The adapter creates no pages. instantiateItem returns the pager's existing children by
        // index, so the layout must already hold three children in page order, and destroyItem
        // leaves them attached.
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return mPager.getChildAt(position);
            }
        });
        // Read once per initView; it gates page-selection unlocking and the lock handle's
        // visibility.
        final boolean hasPasscode = LockSetting.getLock().isSecLockEnabled();
        // A limit of 3 keeps all three pages attached.
        mPager.setOffscreenPageLimit(3);
        // Starts on the middle idle page with no animation.
        mPager.setCurrentItem(1, false);
        mPager.setPageTransformer(true, new ParallaxPageTransformer());
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
                if (pos == 0) {
                    mBlurView.setAlpha(1 - posOffset);
                    mProtectionLayout.setAlpha(1 - posOffset);
                    mDynamicView.setAlpha(posOffset);
                } else if (pos == 1) {
                    mBlurView.setAlpha(posOffset);
                    mDynamicView.setAlpha(1 - posOffset);
                }
            }

            @Override
            public void onPageSelected(int pos) {
                if (pos == 1) {
                    mDynamicView.setAlpha(1f);
                    mBlurView.setAlpha(0f);
                    mScreenLock.setPendingIntent(null);
                } else if (hasPasscode && ((mPasscodeLockLayout != null) || (mPatternLockLayout != null))) {
                    if (pos == 0) {
                        openPasscodeLock(false);
                    } else {
                        mPager.setCurrentItem(1, true);
                    }
                } else {
                    mScreenLock.onStop(true);
                }
            }
        });
        // Mode 2 with a stored pattern selects the pattern layout, and mode 1 with a stored
        // passcode selects the keypad. Any other case leaves the screen unsecured and gives the
        // root view mScreenLock as its listener.
        int mLockMode = LockSetting.getLock().getLockMode();
        if (mLockMode == 2 && !LockSetting.get().getRecoveryPattern().isEmpty()) {
            isSecured = true;
            mPatternLockLayout = new PatternLockLayout(context);
            // Clearing the container first keeps one lock layout in it.
            mContainer.removeAllViews();
            mContainer.addView(mPatternLockLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            mPatternLockLayout.setIOnPatternListener(LockSetting.getLock().getRecoveryPattern(), new PatternLockLayout.IOnPatternListener() {
                @Override
                public void onPatternWrong(PatternLockLayout.Stage stage) {
                    // Only the Unlock stage vibrates, but every wrong pattern is counted.
                    if (stage == PatternLockLayout.Stage.Unlock) {
                        doVibration(100);
                    }
                    attempt++;
                    checkAttemptPattern();
                }

                @Override
                public void onPatternSuccess(PatternLockLayout.Stage stage, List<LockPatternView.Cell> cells) {
                    mScreenLock.onStop(true);
                }
            });
            mPatternLockLayout.setViewPager(mPager);
            mPatternLockLayout.initView(PatternLockLayout.Stage.Unlock);
            mProtectionLayout.setVisibility(View.VISIBLE);
            mPatternLockLayout.loadTheme(theme);
        } else {
            if (mLockMode == 1 && !LockSetting.get().getRecoveryPasscode().isEmpty()) {
                isSecured = true;
                mPasscodeLockLayout = new PasscodeLockLayout(context);
                mContainer.removeAllViews();
                mContainer.addView(mPasscodeLockLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

                // Passes the randomized-keyboard setting along with the theme.
                mPasscodeLockLayout.loadTheme(theme, LockSetting.getLock().isRandomKeyboardEnabled());

                mPasscodeLockLayout.setListener(new PasscodeLockLayout.IPasscodeListener() {
                    @Override
                    public void onPasscodeWrong(PasscodeLockLayout.MODE stage) {
                        if (stage == PasscodeLockLayout.MODE.MODE_VERIFY) {
                            doVibration(100);
                        }
                        attempt++;
                        checkAttempt();
                    }

                    @Override
                    public void onPasscodeSuccess(PasscodeLockLayout.MODE stage) {
                        mScreenLock.onStop(true);
                    }

                    @Override
                    public void onPasscodeCancel() {
                        mScreenLock.setPendingIntent(null);
                        closeLock();
                    }

                    @Override
                    public void onPasscodeDot(PasscodeLockLayout.MODE stage) {
                        if (stage == PasscodeLockLayout.MODE.MODE_VERIFY) {
                            doVibration(50);
                        }
                    }
                });

                // Starts in verify mode with the stored digit count and passcode.
                mPasscodeLockLayout.init(PasscodeLockLayout.MODE.MODE_VERIFY, LockSetting.getLock().getRecoveryPasscodeDigit(), LockSetting.getLock().getRecoveryPasscode());
                mProtectionLayout.setVisibility(View.VISIBLE);
            } else {
                isSecured = false;
                mCLockScreenView.setListener(mScreenLock);
            }
        }

        final View camera_btn = mCLockScreenView.findViewById(R.id.image_camera);

        camera_btn.setOnClickListener(view -> {
            try {
                Intent i = getCameraIntent(context);
                if (i != null) {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The request code comes from elapsedRealtime, so each tap makes a distinct
                    // PendingIntent. API 31+ needs an explicit mutability flag, so IMMUTABLE is
                    // added there.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) SystemClock.elapsedRealtime(), i, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT : PendingIntent.FLAG_ONE_SHOT);
                    mScreenLock.setPendingIntent(pendingIntent);
                }
            } catch (Exception e) {

            }
            // Any exception while building the intent is dropped, so the tap still goes on to
            // unlock even with nothing queued.
            if (isSecured) {
                openPasscodeLock(true);
            } else {
                mScreenLock.onStop(true);
            }
        });

        bottom = mCLockScreenView.findViewById(R.id.bottom);
        mControlPanel = mCLockScreenView.findViewById(R.id.control_panel);
        handleLock = mCLockScreenView.findViewById(R.id.passcode_handler_open);
        handleCp = mCLockScreenView.findViewById(R.id.control_panel_handler_open);
        // INVISIBLE rather than GONE keeps the handle's layout space when no secure lock is
        // enabled.
        handleLock.setVisibility(hasPasscode ? View.VISIBLE : View.INVISIBLE);
        handleLock.setOnClickListener(view -> {
            // Acts only when secured and not already on the lock page.
            if (isSecured) {
                if (mPager.getCurrentItem() != 0) {
                    openPasscodeLock(true);
                }
            }
        });

        // Toggles the panel, except mid-slide.
        handleCp.setOnClickListener(view -> {
            if (isSlideAnimating) return;
            if (panelLayout != null) {
                if (!panelLayout.isExpanded()) {
                    panelLayout.expandPane();
                } else {
                    panelLayout.collapsePane();
                }
            }
        });

        mArgbEvaluator = new ArgbEvaluator();

        // The panel colour is split into A, R, G and B once, so each slide step can rebuild it
        // with scaled alpha.
        final int[] values = new int[4];
        // The hex values are the fallbacks used when the theme lacks these keys.
        int oldColor = theme.getColor("lock_control_bg", 0xFF0A45A8);
        final int arrowColor = theme.getColor("lock_control_arrow", 0xffffffff);

        // The stored notification colour replaces the static one, with the current value as the
        // default, and this happens before notification.reset() runs.
        INotificationController.backgroundColor = LockSetting.getLock().getNotificationBackgroundColor(INotificationController.backgroundColor);
        notification.reset();

        values[0] = Color.alpha(oldColor);
        values[1] = Color.red(oldColor);
        values[2] = Color.green(oldColor);
        values[3] = Color.blue(oldColor);

        panelLayout.addPanelSlideListener(new PanelSlideListener() {
            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
                if (newState == PanelState.EXPANDED) {
                    isSlideAnimating = false;
                    mBlurView.setBlurEnabled(true);
                    mPager.setPagingEnabled(false);
                    camera_btn.setEnabled(false);
                } else if (newState == PanelState.COLLAPSED) {
                    isSlideAnimating = false;
                    mPager.setPagingEnabled(true);
                    mBlurView.setBlurEnabled(mPager.getCurrentItem() != 1);
                    camera_btn.setEnabled(true);
                } else {
                    mPager.setPagingEnabled(false);
                }
            }

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // With slide offset s, the background alpha is s·A. Example: s = 0.6 and the
                // default 0xFF0A45A8 give alpha 153 (0x990A45A8). The dynamic content gets
                // max(0.25, 0.4) = 0.4 and the bottom bar 0.4; at s = 0.9 the content stops at
                // 0.25 while the bottom bar drops to 0.1.
                isSlideAnimating = true;
                float invSlideOffset = 1 - slideOffset;
                float alpha = 1 - invSlideOffset;
                int color = Color.argb((int) (alpha * values[0]), values[1], values[2], values[3]);
                mControlPanel.setBackgroundColor(color);
                float alpha1 = Math.max(0.25f, invSlideOffset);
                updateHandleIcon(alpha, arrowColor);
                mBlurView.setAlpha(alpha);
                mDynamicView.setAlpha(alpha1);
                bottom.setAlpha(invSlideOffset);
            }
        });

        // Created and initialised before initThemes, which hands it the theme.
        ControlPanelHanlder controlPanelHanlder = new ControlPanelHanlder();
        controlPanelHanlder.init(context, mControlPanel, mCLockScreenView, mScreenLock);

        initThemes(theme, mCLockScreenView, controlPanelHanlder);

        // The shared DynamicHandler instance gets the root view and theme here; screen on/off
        // later register and unregister it.
        DynamicHandler._instance.onInit(context, mCLockScreenView, theme);

        // A null intent makes the tap do nothing; otherwise it is queued and the usual unlock path
        // runs. The clock button below works the same way.
        mControlPanel.findViewById(R.id.btn_control_calc).setOnClickListener(view -> {
            PendingIntent pendingIntent = ControlPanelHanlder.getCalcApp(context);
            if (pendingIntent == null) {
                return;
            }
            mScreenLock.setPendingIntent(pendingIntent);
            if (isSecured) {
                openPasscodeLock(true);
            } else {
                mScreenLock.onStop(true);
            }
        });

        mControlPanel.findViewById(R.id.btn_control_clock).setOnClickListener(view -> {
            PendingIntent pendingIntent = ControlPanelHanlder.getCock(context);
            if (pendingIntent == null) {
                return;
            }
            mScreenLock.setPendingIntent(pendingIntent);
            if (isSecured) {
                openPasscodeLock(true);
            } else {
                mScreenLock.onStop(true);
            }
        });
        return mCLockScreenView;
    }

    /**
     * Tries three sources in order: the still-image camera action, then image capture, then the
     * theme's "app_camera" tag. For the first, a resolved default activity is replaced by its
     * package's launch intent, which can be null and falls through to the next source.
     */
    private Intent getCameraIntent(Context context) {
        Intent i = null;
        try {
            i = new Intent("android.media.action.STILL_IMAGE_CAMERA");
            PackageManager mgr = context.getPackageManager();
            ResolveInfo resolveInfo = mgr.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                List<ResolveInfo> list = mgr.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.isEmpty()) {
                    i = null;
                } else {
                    i = mgr.getLaunchIntentForPackage(resolveInfo.activityInfo.packageName);

                }
            } else {
                i = null;
            }
        } catch (Exception e) {
            i = null;
            e.printStackTrace();
        }
        try {
            if (i == null) {
                // Runs only when the first attempt produced nothing. If the capture action
                // resolves directly, that intent itself is returned, not a launch intent.
                i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                PackageManager mgr = context.getPackageManager();
                if (i.resolveActivity(mgr) != null) {
                    return i;
                }
                ResolveInfo resolveInfo2 = mgr.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo2 != null && resolveInfo2.activityInfo != null) {
                    List<ResolveInfo> list2 = mgr.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                    if (list2.isEmpty()) {
                        i = null;
                    } else {
                        i = mgr.getLaunchIntentForPackage(resolveInfo2.activityInfo.packageName);
                    }
                } else {
                    i = null;
                }
            }
        } catch (Exception e2) {
            i = null;
            e2.printStackTrace();
        }
        if (i != null) {
            return i;
        }
        // The last fallback; the caller checks the result for null.
        return ThemeProvider.getIntentByTag(context, "app_camera");
    }

    /**
     * Rotation is -180·offset, so 0.5 gives -90° and a full expand flips the arrow. The tint runs
     * from fully transparent, which SRC_ATOP leaves unchanged, to arrowColor at full expand.
     */
    private void updateHandleIcon(float slideOffset, int arrowColor) {
        handleCp.setRotation(-180 * slideOffset);
        int color = (int) mArgbEvaluator.evaluate(slideOffset, 0x00000000, arrowColor);
        handleCp.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Loading the wallpaper, slide background, checkbox colours and avatar check runs on the IO
     * thread, and the view updates are posted back to the main thread. The control panel theme and
     * handle icons are applied at once.
     */
    @SuppressLint("CheckResult")
    private void initThemes(LockInterface theme, View mMainView, ControlPanelHanlder controlPanelHanlder) {
        LockInterface mTheme = theme;
        ImageView mImageAvatar = mMainView.findViewById(R.id.image_avatar1);
        ImageView mImageBackGround = mMainView.findViewById(R.id.slide_lock_bg);

        if (mTheme != null) {
            AppExecutors.INSTANCE.executeOnIoThread(() -> {
                Bitmap bitmap = mTheme.getWallpaper(mContext);
                Drawable slideLockBackground = mTheme.loadDrawable("slide_bg");

                // Static colours shared by StateCheckBox views, set from the theme.
                StateCheckBox.colorSelect = mTheme.getColor("lock_control_enable", 0xffffffff);
                StateCheckBox.colorDeselect = mTheme.getColor("lock_control_disable", 0xffffffff);
                File mAvatarFile = new File(mMainView.getContext().getFilesDir(), "_avatar.png");
                boolean hasAvatar = mAvatarFile.exists();

                AppExecutors.INSTANCE.executeOnMainThread(() -> {
                    // A recycled bitmap is skipped, as it can no longer be drawn.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        setImage(bitmap, mMainView);
                    }
                    if (slideLockBackground != null && mImageBackGround != null) {
                        mImageBackGround.setImageDrawable(slideLockBackground);
                    }
                    if (hasAvatar) {
                        // Memory and disk caching are both off, so a replaced avatar file is read
                        // fresh on each load.
                        RequestBuilder<Bitmap> request = Glide.with(mMainView.getContext()).asBitmap().load(mAvatarFile).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
                        request.into(mImageAvatar);
                    } else {
                        mTheme.setImageDrawable(mImageAvatar, "avatar", R.drawable.lock_profile_avatar);
                    }
                });
            });

            controlPanelHanlder.setTheme(mControlPanel, mTheme);
            mTheme.setImageDrawable(handleCp, "arrow", R.drawable.lock_arrow_open);
            mTheme.setImageDrawable(handleLock, "lock", R.drawable.lock_open_lock);
        }
    }

    /**
     * The blur view gets the same bitmap but starts at alpha 0; the pager and panel raise it
     * later.
     */
    private void setImage(@Nullable Bitmap mImage, View mMainView) {
        if (mImage == null) return;
        lockImage.setAlpha(isAmoled ? 0f : 1f);
        lockImage.setImageBitmap(mImage);
        mBlurView.setBlurredView(mImage);
        mBlurView.setAlpha(0);
        mBlurView.invalidate();
    }

    /**
     * Ignored mid-slide. An expanded panel is collapsed and the pager jumps to page 0 at once;
     * otherwise it scrolls smoothly there and turns blur on.
     */
    private void openPasscodeLock(boolean mAsystant) {
        if (isSlideAnimating) return;
        if (panelLayout.isExpanded()) {
            panelLayout.collapsePane();
            mPager.setCurrentItem(0, false);
        } else {
            mPager.setCurrentItem(0);
            mBlurView.setBlurEnabled(true);
        }
    }

    /**
     * Returns to the idle page; if the page changes, onPageSelected also drops any queued intent.
     */
    private void closeLock() {
        mPager.setCurrentItem(1);
        mBlurView.setBlurEnabled(false);
        mDynamicView.setAlpha(1f);
    }

    /**
     * From the fifth wrong entry (attempt 5), input is disabled, the start time recorded, wait
     * mode shown and the first tick posted one second later. Removing callbacks first keeps a
     * single tick chain.
     */
    private void checkAttempt() {
        if (attempt > 4) {
            if (startTime > 0) {
                return;
            }
            mPasscodeLockLayout.setEnable(false);
            startTime = System.currentTimeMillis();
            mPasscodeLockLayout.setNewMode(PasscodeLockLayout.MODE.MODE_WAIT);
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 1000);
        }
    }

    /**
     * The pattern version of the lockout; the wait stage is set after the tick is posted.
     */
    private void checkAttemptPattern() {
        if (attempt > 4) {
            if (startTime > 0) {
                return;
            }
            mPatternLockLayout.setEnable(false);
            startTime = System.currentTimeMillis();
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 1000);
            mPatternLockLayout.updateStage(PatternLockLayout.Stage.Wait);
        }
    }


    /**
     * Returns early until a themed initView has set the unlock bar and context.
     */
    public void onScreenOn() {
        if (mUnlockBar == null || mContext == null) return;
        mUnlockBar.start();
        DynamicHandler._instance.register(mContext);
    }

    /**
     * Resets to the idle page with paging on and blur off. The panel is collapsed only when it is
     * not mid-slide.
     */
    public void onScreenOff() {
        if (mUnlockBar == null || mContext == null) return;
        mUnlockBar.stop();
        DynamicHandler._instance.unRegister(mContext);
        closeLock();
        mPager.setPagingEnabled(true);
        if (panelLayout != null && panelLayout.isExpanded() && !isSlideAnimating) {
            panelLayout.collapsePane();
        }
        mBlurView.setBlurEnabled(false);
    }

    /**
     * Each step is guarded on its own, so it can run after a partial or themeless init; it also
     * stops any pending countdown tick.
     */
    public void unregister() {
        if (mUnlockBar != null) {
            mUnlockBar.stop();
        }
        if (mContext != null) {
            DynamicHandler._instance.unRegister(mContext);
        }
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Uses luminance weights 0.299, 0.587 and 0.114. Pure red gives 1 − 0.299 = 0.701, which is
     * dark; white gives 0, which is light; gray 128 gives about 0.498, just under 0.5, so it is
     * light.
     */
    private boolean isDark(int color) {
        return 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 >= 0.5;
    }

    /**
     * Hides the wallpaper at once, only on the switch into AMOLED mode; DynamicHandler is notified
     * on every call.
     */
    public void onAmoledUI() {
        if (!isAmoled) {
            isAmoled = true;
            lockImage.setAlpha(0f);
        }
        DynamicHandler._instance.onAmoledUI();
    }

    /**
     * Fades the wallpaper back in over 300 ms when leaving AMOLED mode.
     */
    public void onColorUI() {
        if (isAmoled) {
            isAmoled = false;
            lockImage.animate().alpha(1f).setDuration(300).start();
        }
        DynamicHandler._instance.onColorMode();
    }
}

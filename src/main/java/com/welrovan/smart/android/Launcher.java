/*
 * The home activity. onCreate wires the workspace pager, the app-drawer grid, window-inset
 * handling, the search overlay, news, weather, the game and theme panels, then starts the model
 * loader. The loader's bindApps callback fills both the home page and the drawer. Static flags set
 * elsewhere are read in onResume to recreate the activity, rebuild search or reload the blurred
 * wallpaper. Touches on the home page, with the drawer hidden, feed fling, double-tap and pinch
 * detectors that map to action codes from the settings and run them through LauncherAction.
 * Receivers registered in onCreate and setupPanels are released in onDestroy.
 */
package com.welrovan.smart.android;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.welrovan.smart.android.applock.AppLockActivity;
import com.welrovan.smart.android.blur.BlurLayout;
import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.dytheme.fragment.DyDownloadsFragment;
import com.welrovan.smart.android.news.BaseNewsLayout;
import com.welrovan.smart.android.news.DummyNewsFeed;
import com.welrovan.smart.android.news.IOnNewsLayoutListener;
import com.welrovan.smart.android.news.NewsLayout;
import com.welrovan.smart.android.news.NewsListLayout;
import com.welrovan.smart.android.backup.Crash;
import com.welrovan.smart.android.news.model.NewsFeedConfig;
import com.welrovan.smart.android.screenlock.NLService;
import com.welrovan.smart.android.search.SearchLayout;
import com.welrovan.smart.android.search.utils.FlashlightController;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LauncherAction;
import com.welrovan.smart.android.utils.PermissionUtils;
import com.welrovan.smart.android.weather.WeatherLayout;
import com.welrovan.smart.android.utils.TaskWorker;
import com.welrovan.smart.android.widget.SnakeGameLayout;
import com.welrovan.smart.android.widget.ThemesLayout;
import com.welrovan.smart.android.wizard.CleanWizard;
import com.welrovan.smart.android.wizard.WelcomeWizard;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen (MAIN/HOME): the workspace with the home page and the panels beside it, the app
 * drawer, the launcher menu, and the gestures set in the gesture settings.
 */
public class Launcher extends LocalizationActivity implements LauncherModel.Callbacks, IOnNewsLayoutListener {
    /**
     * Public and static so other screens can ask for a full recreate. onResume clears it before
     * recreating, so each request fires once.
     */
    public static boolean mShouldRestart = false;
    /**
     * resumePanels reloads the blurred backdrop when this is set, then clears it.
     */
    public static boolean mIsWallpaperChanged = false;
    public static boolean mShouldReloadSearch = false;

    private static final String SETTINGS_ACTIVITY = "com.welrovan.smart.android.settings.ui.SettingsActivity";

    public Workspace mWorkspace;
    private LauncherModel mModel;
    private IconCache mIconCache;
    private RecyclerView mAppsView;
    private AppDrawerListAdapter mAppsAdapter;
    private GestureDetector mGestures;
    private ScaleGestureDetector mScaleGestures;
    /**
     * Running product of the pinch factors for the current gesture, reset to 1 at each scale
     * start.
     */
    private float mScale = 1f;
    private final WallpaperChangedReceiver mWallpaperReceiver = new WallpaperChangedReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LauncherAppState app = LauncherAppState.getInstance(this);
        mModel = app.getModel();
        mIconCache = app.getIconCache();
        // setContentView has to come before every findViewById below.
        setContentView(R.layout.launcher);

        mWorkspace = findViewById(R.id.workspace);
        // setup runs before getHomePage is used in the following lines.
        mWorkspace.setup(this, mIconCache);
        mWorkspace.getHomePage().findViewById(R.id.search_bar).setOnClickListener(v -> openSearch());
        mWorkspace.getHomePage().findViewById(R.id.search_bar)
                .setVisibility(AppSettings.get(this).getSearchBarEnable() ? View.VISIBLE : View.GONE);

        mAppsView = findViewById(R.id.apps_view);
        int drawerColumns = AppSettings.get(this).getDrawerColumnCount();
        // A drawer column setting of 0 or less falls back to the desktop column count, which is
        // itself computed from the screen when unset.
        mAppsView.setLayoutManager(new GridLayoutManager(this, drawerColumns > 0 ? drawerColumns : DeviceProfile.getDesktopColumns(this)));
        mAppsAdapter = new AppDrawerListAdapter(this, mIconCache, AppSettings.get(this).isDrawerShowLabel());
        mAppsView.setAdapter(mAppsAdapter);

        // The system-bar insets go to every direct child that is Insettable, and as padding to the
        // home page and the drawer. They are returned unconsumed.
        findViewById(R.id.launcher).setOnApplyWindowInsetsListener((v, insets) -> {
            Rect rect = new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            applyInsets((ViewGroup) v, rect);
            return insets;
        });

        // search
        IntentFilter torch = new IntentFilter(FlashlightController.ACTION_FLASH_ON);
        torch.addAction(FlashlightController.ACTION_FLASH_OFF);
        // Registered with the local broadcast manager here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mTorchReceiver, torch);
        mSearchLayout = findViewById(R.id.search_layout);
        mSearchLayout.initalize(this);

        // panels: the overlay's backdrop is the blurred wallpaper, shown while the overlay is
        mBlurLayout = findViewById(R.id.blur_layout);
        mBlurLayout.initSearchLayout(findViewById(R.id.blur_layout_search));
        // The listener is checked on every layout pass, so the blur follows the overlay's
        // visibility without separate show and hide hooks.
        mSearchLayout.getViewTreeObserver().addOnGlobalLayoutListener(() ->
                mBlurLayout.setEnableBlur(mSearchLayout.getVisibility() == View.VISIBLE));
        // panels: WALLPAPER_CHANGED reaches no manifest receiver from API 26 on.
        registerReceiver(mWallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));

        // Both detectors are built here, before any touch reaches dispatchTouchEvent, which calls
        // them.
        setupGestures();
        // News is set up before setupPanels, which reads mNewsLayout to decide whether to add the
        // game page.
        setupNewsPage(); // news
        // start: with no country yet (a first start), look it up, then load the app config and
        // hand it to the feed settings; a config load already running makes this return at once.
        Context context = getApplicationContext();
        Crash.checkCountry(context, () -> NewsFeedConfig.INSTANCE.init(context));
        mWeatherLayout = mWorkspace.getHomePage().findViewById(R.id.weather_layout); // weather
        mWeatherLayout.load(); // weather
        // The model is given this activity, a LauncherModel.Callbacks, before loading starts, and
        // bindApps is one of those callbacks.
        mModel.initialize(this);
        mModel.startLoader();
        setupPanels(); // panels
        // The launching intent may carry a torch action or the set-default flag.
        handleIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is checked first because after recreate nothing else here runs, and the new
        // instance does its own setup.
        if (mShouldRestart) {
            mShouldRestart = false;
            recreate();
            return;
        }
        resumeSearch(); // search
        // The loader is also started in onCreate, so the first resume after creation starts it a
        // second time.
        mModel.startLoader();
        resumePanels(); // panels
        mWeatherLayout.onResume(); // weather
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest launch.
        setIntent(intent);
        handleIntent(intent);
        // A MAIN intent reaching the running home activity closes any overlay and returns the
        // pager to the home page.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            closeOverlays();
            mWorkspace.moveToHome();
        }
    }

    @Override
    protected void onDestroy() {
        // Every receiver registered in onCreate or setupPanels is released below, so adding a
        // registration means adding its release here.
        super.onDestroy();
        // search
        mSearchLayout.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTorchReceiver);
        mNewsLayout.destroy(); // news
        unregisterReceiver(mWallpaperReceiver); // panels
        NLService.removeNotificationsChangedListener(); // badges
        unregisterReceiver(mThemeChangeReceiver); // panels
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mThemeStoreReceiver);
    }

    private void handleIntent(Intent intent) {
        switchTorch(intent.getStringExtra("action")); // search
        // From the set-default reminder notification.
        if (intent.getIntExtra("setDefault", 0) == 1) {
            intent.removeExtra("setDefault");
            if (!HomeUtils.isDefaultSet(this)) {
                HomeUtils.selectHome(this, Launcher.class);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes search first, then the drawer. Only with neither open and the game page
        // showing does the game get the key, and otherwise back does nothing.
        if (!closeOverlays() && mWorkspace.getAdapter().getItemPosition(mGamePage) == mWorkspace.getCurrentItem()) {
            mGameLayout.onBackPressed(); // panels
        }
    }

    /**
     * Returns true when it closed something, and closes only one overlay per call, search before
     * the drawer.
     */
    private boolean closeOverlays() {
        if (mSearchLayout.isVisible()) { // search
            mSearchLayout.showSearch(false, true);
            return true;
        }
        if (mAppsView.getVisibility() == View.VISIBLE) {
            mAppsView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private void applyInsets(ViewGroup parent, Rect insets) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof Insettable) {
                ((Insettable) child).setInsets(insets);
            }
        }
        // The home page and the drawer get the insets as padding directly, whether or not they are
        // Insettable.
        mWorkspace.getHomePage().setPadding(insets.left, insets.top, insets.right, insets.bottom);
        mAppsView.setPadding(insets.left, insets.top, insets.right, insets.bottom);
    }

    // ---- model callbacks

    @Override
    public void bindApps(List<ShortcutInfo> apps) {
        // A copy, so the settings and booster shortcuts go only to the home page while the drawer
        // gets the plain app list.
        List<ShortcutInfo> home = new ArrayList<>(apps);
        home.add(mModel.getSettingsShortcut());
        if (AppSettings.get(this).canAddBooster()) home.add(mModel.getBoosterShortcut()); // panels
        mWorkspace.bindShortcuts(home);
        mAppsAdapter.setItems(apps);
    }

    @Override
    public void bindSettingBadge(boolean show) {
        // The flag is not used here, and the workspace is simply asked to refresh its shortcuts.
        mWorkspace.refreshShortcuts();
    }

    void startShortcut(View view, ShortcutInfo info) {
        closeOverlays();
        // The booster shortcut carries ACTION_BOOST and is handled in this process instead of
        // being started.
        if (LauncherModel.ACTION_BOOST.equals(info.intent.getAction())) {
            boost(view); // panels
            return;
        }
        // A component in the hidden-apps list goes through the lock screen instead, and a shortcut
        // with no component skips that check.
        if (startLocked(info.intent.getComponent())) return;
        try {
            startActivity(info.intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /** lock: a hidden app opens through the app lock, which starts it once unlocked; true when it does. */
    public boolean startLocked(ComponentName hidden) {
        // Hidden apps are stored as flattened component strings, so the match is on the exact
        // package and class.
        if (hidden == null || !AppSettings.get(this).getHiddenAppsList().contains(hidden.flattenToString())) return false;
        startActivitySafely(new Intent(this, AppLockActivity.class).putExtra("cmp", hidden.flattenToString()));
        return true;
    }

    // ---- gestures (codes from the gesture settings, run by LauncherAction)

    private void setupGestures() {
        mGestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return runGesture(AppSettings.get(Launcher.this).getGestureDoubleTap());
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only mostly vertical flings count, with vertical speed at least twice the
                // horizontal. For example, vy=-3000 with vx=1000 passes but vx=2000 does not. e1
                // is null-checked because the detector can supply a missing down event.
                if (e1 == null || Math.abs(velocityY) < Math.abs(velocityX) * 2) {
                    return false;
                }
                // The pointer count is taken from the last event of the fling.
                boolean twoFingers = e2.getPointerCount() > 1;
                AppSettings settings = AppSettings.get(Launcher.this);
                // A negative vertical velocity means upward on screen, which picks the swipe-up
                // settings.
                int action = velocityY < 0
                        ? (twoFingers ? settings.getGestureSwipeUp2() : settings.getGestureSwipeUp())
                        : (twoFingers ? settings.getGestureSwipeDown2() : settings.getGestureSwipeDown());
                return runGesture(action);
            }
        });
        mScaleGestures = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mScale = 1f;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mScale *= detector.getScaleFactor();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                AppSettings settings = AppSettings.get(Launcher.this);
                // The thresholds apply to the total factor across the gesture: below 0.8 is a
                // pinch, above 1.25 an unpinch, and anything between does nothing. For example,
                // factors 0.9 and 0.85 give 0.765, a pinch.
                if (mScale < 0.8f) {
                    runGesture(settings.getGesturePinch());
                } else if (mScale > 1.25f) {
                    runGesture(settings.getGestureUnpinch());
                }
            }
        });
    }

    private boolean runGesture(int action) {
        // Haptic feedback happens only for a configured action with feedback enabled.
        // LauncherAction.onAction's result is passed back to the detector.
        if (action != LauncherAction.ACTION_NONE && AppSettings.get(this).isGestureFeedback()) {
            mWorkspace.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        return LauncherAction.onAction(action, this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detectors see events only while the drawer is hidden and the home page is current.
        // Every event still goes through normal dispatch, so the views below get it too.
        if (mAppsView.getVisibility() != View.VISIBLE && mWorkspace.getCurrentItem() == indexOfHome()) {
            mScaleGestures.onTouchEvent(ev);
            mGestures.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    private int indexOfHome() {
        // Before the pager has an adapter, home is taken as index 0.
        return mWorkspace.getAdapter() == null ? 0 : mWorkspace.getAdapter().getItemPosition(mWorkspace.getHomePage());
    }

    // ---- news: the page left of home, picked from the feed config

    private BaseNewsLayout mNewsLayout;
    /**
     * Whether the news page was showing at the last page change, so onShow and onHide run once per
     * entry and exit.
     */
    private boolean mNewsShown;

    /**
     * The native feed where the config has one for the country, else the older Taboola page; no
     * page when the left page is off, or for pro users without a feed.
     */
    private void setupNewsPage() {
        NewsFeedConfig.INSTANCE.init(this);
        boolean pro = LauncherApplication.isProInstalled;
        // A DummyNewsFeed is created but never added as a page, and the early return below also
        // skips the page listener.
        if (!AppSettings.get(this).isShowLeftPage()) mNewsLayout = new DummyNewsFeed(this);
        else if (NewsFeedConfig.INSTANCE.enableNewsFeed(pro)) mNewsLayout = new NewsListLayout(this);
        else if (pro) mNewsLayout = new DummyNewsFeed(this);
        else mNewsLayout = new NewsLayout(this);
        mNewsLayout.create(this, this);
        if (mNewsLayout instanceof DummyNewsFeed) return;
        mWorkspace.addPage(mNewsLayout, true);
        mWorkspace.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                boolean show = mWorkspace.getAdapter().getItemPosition(mNewsLayout) == position;
                if (show && !mNewsShown) {
                    // The empty callback ignores onShow's completion.
                    mNewsLayout.onShow(LauncherApplication.LAUNCHER_SHOW_ADS(), () -> { });
                } else if (!show && mNewsShown) {
                    mNewsLayout.onHide();
                }
                mNewsShown = show;
            }
        });
    }

    public BaseNewsLayout getNewsLayout() {
        return mNewsLayout;
    }

    @Override
    public void onSwithToGameClicked() {
        mWorkspace.setCurrentItem(mWorkspace.getAdapter().getItemPosition(mGamePage)); // panels
    }

    @Override
    public void onSearchSetting() {
        startActivitySafely(new Intent().setClassName(this, SETTINGS_ACTIVITY).putExtra("_EXTRA_RESID", R.id.lin_search));
    }

    @Override
    public void onSearchClicked() {
        openSearch();
    }

    @Override
    public String adUnitId() {
        return "YOUR_ADMOB_NATIVE_NEWS_UNIT_ID";
    }

    @Override
    public boolean isProInstalled() {
        return LauncherApplication.isProInstalled;
    }

    // ---- weather: the desktop chip on the home page

    private WeatherLayout mWeatherLayout;

    // ---- panels: the game page left of the news page, launch prompts

    private View mGamePage;
    private BlurLayout mBlurLayout;
    private SnakeGameLayout mGameLayout;
    private final BroadcastReceiver mThemeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The theme's package comes from the broadcast's "package" extra.
            ThemeUtils.applyTheme(Launcher.this, intent.getStringExtra("package"));
        }
    };
    // The theme store's reset, once the applied theme was deleted: the default pack comes back;
    // and BlurImageTask's new blurred wallpaper, which the search backdrop then shows.
    private final BroadcastReceiver mThemeStoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action reaching this receiver is the theme-wallpaper broadcast registered
            // with it in setupPanels.
            if (DyDownloadsFragment.ACTION_RESET_LAUNCHER.equals(intent.getAction())) ThemeHelper.resetToDefault(context);
            else mBlurLayout.loadBitmapWallpaper();
        }
    };

    private void setupPanels() {
        mGamePage = getLayoutInflater().inflate(R.layout.layout_game_page, mWorkspace, false);
        mGameLayout = mGamePage.findViewById(R.id.snake_game);
        // The game page stands left of the news page, and only beside it.
        if (!(mNewsLayout instanceof DummyNewsFeed)) mWorkspace.addPage(mGamePage, true);
        mGamePage.post(() -> mGameLayout.initView(this)); // once the pager has attached the page
        mGamePage.findViewById(R.id.fab_to_news).setOnClickListener(v ->
                mWorkspace.setCurrentItem(mWorkspace.getAdapter().getItemPosition(mNewsLayout)));
        mWorkspace.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Every page change away from the game calls onHide, even when the game was
                // already hidden.
                if (mWorkspace.getAdapter().getItemPosition(mGamePage) == position) mGameLayout.onShow();
                else mGameLayout.onHide();
            }
        });

        // This registration is released in onDestroy with the plain unregisterReceiver.
        ThemeUtils.registerReceiver(this, mThemeChangeReceiver, new IntentFilter("com.welrovan.smart.android.intent.action.THEME_CHANGE"), false);
        IntentFilter store = new IntentFilter(DyDownloadsFragment.ACTION_RESET_LAUNCHER);
        store.addAction("com.welrovan.smart.android.action.ACTION_THEME_WALLPAPER_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mThemeStoreReceiver, store);

        if (!WelcomeWizard.onLoadComplete(this)) {
            WelcomeWizard.showNotification(this);
        }
        WelcomeWizard.checkNewTheme(this);
    }

    private void resumePanels() {
        // The flag is cleared before the reload, so one change causes one reload.
        if (mIsWallpaperChanged) {
            mIsWallpaperChanged = false;
            mBlurLayout.loadBitmapWallpaper();
        }
        ((ThemesLayout) mWorkspace.getHomePage().findViewById(R.id.themes_layout)).reload();
        mGameLayout.onResume();
        WelcomeWizard.onlyHomeNotification(this);
        WelcomeWizard.resetState(mWorkspace, mIconCache);
        TaskWorker.INSTANCE.checkServiceKilled(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults); // weather
        mWeatherLayout.onRequestPermissionsResultHandle(requestCode, permissions, grantResults); // weather
        mSearchLayout.onRequestPermissionsResultHandle(requestCode, permissions, grantResults); // search
        // Request code 11 with its first permission granted shows the welcome notification. A
        // denial or an empty result array does nothing.
        if (requestCode == 11 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            WelcomeWizard.showNotification(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mSearchLayout.onActivityResultHandle(requestCode, resultCode, data); // search
        // The device admin asked for by the lock gesture (LauncherAction) was granted: lock now.
        if (requestCode == 12 && resultCode == RESULT_OK) {
            // The action is run directly, not through runGesture, so no haptic feedback plays.
            LauncherAction.onAction(LauncherAction.ACTION_LOCK, this);
        }
    }

    // ---- members called by the rest of the app

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    public LauncherModel getModel() {
        return mModel;
    }

    public void showAppDrawer() {
        mAppsView.setVisibility(View.VISIBLE);
        // Opening the drawer always scrolls it back to the top.
        mAppsView.scrollToPosition(0);
    }

    /** The launcher's menu: wallpapers, themes, launcher settings. */
    public void showMenu() {
        // Overview mode lasts as long as the menu, and the dismiss listener turns it off however
        // the dialog closes, including after a choice.
        mWorkspace.setOverviewMode(true);
        new AlertDialog.Builder(this)
                .setItems(new CharSequence[]{getString(R.string.menu_wallpapers), getString(R.string.menu_themes),
                        getString(R.string.setting_title_launcher)}, (dialog, which) -> {
                    // The indices follow the item array: 0 is wallpapers, 1 is themes, and
                    // anything else is launcher settings.
                    if (which == 0) startWallpaper();
                    else if (which == 1) startThemeSettings();
                    else startLauncherSettings();
                })
                .setOnDismissListener(dialog -> mWorkspace.setOverviewMode(false))
                .show();
    }

    /** Below API 28 the launcher opens the recent apps itself, through the status bar service. */
    public void showRecent() {
        try {
            // Every step goes through reflection, and any exception along the way is swallowed, so
            // on failure nothing happens.
            IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class).invoke(null, "statusbar");
            Object service = Class.forName("com.android.internal.statusbar.IStatusBarService$Stub")
                    .getMethod("asInterface", IBinder.class).invoke(null, binder);
            service.getClass().getMethod("toggleRecentApps").invoke(service);
        } catch (Exception ignored) {
        }
    }

    public void openSearch() {
        mSearchLayout.showSearch(true, true); // search
    }

    public void boost() {
        // With no tapped view, the ripple starts from the workspace.
        boost(mWorkspace);
    }

    /**
     * panels: ends the background apps' processes and shows what was freed, rippling from the
     * booster that was tapped; then the rate prompt or a native ad (none from the stand-in).
     */
    void boost(View origin) {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo before = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(before);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only processes less important than visible are touched, and this app's own
                // package is skipped in each package list.
                if (process.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE && process.pkgList != null) {
                    for (String pkg : process.pkgList) {
                        if (!pkg.equals(getPackageName())) am.killBackgroundProcesses(pkg);
                    }
                }
            }
        }
        ActivityManager.MemoryInfo after = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(after);
        // Freed memory is the rise in available memory in whole MiB, floored at zero. For example,
        // 1.9 GiB before and 2.1 GiB after gives 204, and a drop gives 0.
        long freedMb = Math.max(0, (after.availMem - before.availMem) / (1024 * 1024));
        // With no gain, only the optimized ripple shows, without the rate prompt or the ad.
        if (freedMb == 0) {
            CleanWizard.showBoostRipple(this, getString(R.string.boost_optimized), origin);
            return;
        }
        // The rate prompt and the ad exclude each other, because the last argument is the opposite
        // of rate.
        boolean rate = CleanWizard.onCleanCompleted(this, freedMb, true);
        CleanWizard.showBoostResult(this, getString(R.string.boost_freed, freedMb), rate, origin, !rate);
    }

    public void startThemeSettings() {
        startActivitySafely(new Intent().setClassName(this, "com.welrovan.smart.android.settings.ui.ThemesActivity"));
    }

    public void startLauncherSettings() {
        startActivitySafely(new Intent().setClassName(this, SETTINGS_ACTIVITY));
    }

    public void startSettings() {
        startActivitySafely(new Intent(Settings.ACTION_SETTINGS));
    }

    public void startWallpaper() {
        startActivitySafely(new Intent().setClassName(this, "com.welrovan.smart.android.WallpapersActivity"));
    }

    /** Hidden apps open from the settings' hidden-apps row, which asks for the lock first. */
    public void showHiddenApps() {
        startActivitySafely(new Intent().setClassName(this, SETTINGS_ACTIVITY).putExtra("_EXTRA_RESID", R.id.lin_hideapps));
    }

    public void onNotificationAccess(int requestCode) {
        try {
            // Started for a result under the caller's code, and a device without this settings
            // screen does nothing.
            startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), requestCode);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    // ---- search

    private SearchLayout mSearchLayout;

    @Override
    protected void onPause() {
        super.onPause();
        mSearchLayout.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mSearchLayout.onStop();
    }

    /** After the search settings changed (SearchFragment), the overlay is set up again. */
    private void resumeSearch() {
        // A rebuild tears the overlay down with onDestroy before setup, and it is then resumed
        // like on any other resume.
        if (mShouldReloadSearch) {
            mShouldReloadSearch = false;
            mSearchLayout.onDestroy();
            mSearchLayout.setup(this);
        }
        mSearchLayout.onResume();
    }

    private FlashlightController mFlashlightController;
    private final BroadcastReceiver mTorchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switchTorch(intent.getAction());
        }
    };

    public FlashlightController getFlashlightController() {
        // Created on first use and reused for every later torch switch.
        if (mFlashlightController == null) {
            mFlashlightController = new FlashlightController(this);
        }
        return mFlashlightController;
    }

    /** From API 34 the torch is switched here, on START/STOP_FLASHLIGHT as a broadcast or the "action" extra. */
    private void switchTorch(String action) {
        // Any other string, null included, is ignored. ON turns the torch on and OFF turns it off.
        if (FlashlightController.ACTION_FLASH_ON.equals(action) || FlashlightController.ACTION_FLASH_OFF.equals(action)) {
            getFlashlightController().toggleFlashlight(FlashlightController.ACTION_FLASH_ON.equals(action));
        }
    }

    private void startActivitySafely(Intent intent) {
        Utilities.startActivitySafely(this, intent);
    }
}

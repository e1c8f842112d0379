/*
 * Implements a full-screen search panel hosted by the launcher. onFinishInflate binds the child
 * views, and initalize or setup must then supply a Launcher; until that happens, showSearch and
 * most handlers return early. After setup, each text change cancels the running searcher and
 * starts a new one: a HistorySearcher fills a four-column grid when the query is empty, and a
 * QuerySearcher fills the result list otherwise. Local broadcasts toggle the shared isLoading flag
 * and the loader bar, and a LOAD_OVER broadcast reruns the current query. The panel also manages
 * the soft keyboard, a permission banner, and an ad container through its setVisibility override.
 */
package com.welrovan.smart.android.search;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.Insettable;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.news.SearchTrendingLayout;
import com.welrovan.smart.android.screenlock.locker.ActionConsts;
import com.welrovan.smart.android.search.provider.AppProvider;
import com.welrovan.smart.android.search.provider.IProvider;
import com.welrovan.smart.android.search.result.Result;
import com.welrovan.smart.android.search.searcher.BaseSearcher;
import com.welrovan.smart.android.search.searcher.HistorySearcher;
import com.welrovan.smart.android.search.searcher.QueryInterface;
import com.welrovan.smart.android.search.searcher.QuerySearcher;
import com.welrovan.smart.android.search.ui.BlockableListView;
import com.welrovan.smart.android.search.ui.BottomPullEffectView;
import com.welrovan.smart.android.search.ui.KeyboardScrollHider;
import com.welrovan.smart.android.search.utils.DataHandler;
import com.welrovan.smart.android.settings.SearchSettings;
import com.welrovan.smart.android.settings.ui.SettingsActivity;
import com.welrovan.smart.android.utils.PermissionUtils;
import com.welrovan.smart.android.wizard.CleanWizard;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Searchers and the result adapter call back into this class through QueryInterface (resetTask,
 * itemSizeChanged, launchOccurred, getLauncher). The class is also its own touch listener, and it
 * consumes permission and activity results by returning true for the request codes it handles.
 */
public class SearchLayout extends FrameLayout implements Insettable, QueryInterface, KeyboardScrollHider.KeyboardHandler, View.OnTouchListener, ActionConsts, PermissionUtils.IOnPermissionActivity {
    /**
     * Default input type for non-phone queries when the keyboard workaround setting is off;
     * adjustInputType chooses between this value, the workaround type and the phone type.
     */
    private static final int INPUT_TYPE_STANDARD = 589825;
    /**
     * Text class with autocorrect and the visible-password variation; used instead of the standard
     * type when SearchSettings enables the keyboard workaround.
     */
    private static final int INPUT_TYPE_WORKAROUND = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

    /**
     * Posted several times from onInit at increasing delays, so the keyboard request is repeated
     * after the immediate attempt.
     */
    private final Runnable displayKeyboardRunnable = new Runnable() {
        public void run() {
            showKeyboard();
        }
    };
    /**
     * Current background search. updateRecords cancels and replaces it, and resetTask sets it back
     * to null.
     */
    private BaseSearcher searcher;
    private KeyboardScrollHider hider;
    /**
     * Read from SearchSettings only in setup, so a changed setting applies after the next setup.
     */
    private boolean searchEditTextWorkaround;

    private SearchTrendingLayout mTrendingLayout;
    private ImageView mMenuButton;
    private EditText mSearchEditText;

    private RecyclerView mList;
    private RecyclerView mHistoryList;
    /**
     * mAdapter feeds the linear result list and mHistoryAdapter feeds the history grid; both are
     * created anew on every setup.
     */
    public SearchResultAdapter mAdapter;
    public HistoryResultAdapter mHistoryAdapter;

    /**
     * Visible while the keyboard is shown. Clicking it hides the keyboard and closes the panel
     * with a fade.
     */
    private TextView cancelOrSearch;

    private View listContainer;
    private View listEmpty;
    private View permission;
    /**
     * Holds the clear button and the loader bar; displayClearOnInput and displayLoader both toggle
     * it.
     */
    private View clearRefreshParent;

    public Launcher mLauncher;
    private FrameLayout mAdParent;

    public SearchLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchLayout(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        // Only binds views and listeners here. mLauncher is still null, so the listeners that need
        // it check for null themselves.
        super.onFinishInflate();
        permission = findViewById(R.id.permission);
        // Hidden until setup or showSearch asks PermissionUtils.showSearch whether the banner
        // applies.
        permission.setVisibility(View.GONE);
        mTrendingLayout = findViewById(R.id.search_trending);
        mList = findViewById(android.R.id.list);
        mHistoryList = findViewById(R.id.history_search_list);
        listContainer = findViewById(R.id.search_layout_result_container);
        listEmpty = findViewById(R.id.main_empty);

        mMenuButton = findViewById(R.id.menu_btn_search_bar);
        mMenuButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        mSearchEditText = findViewById(R.id.edit_search_input);
        clearRefreshParent = findViewById(R.id.search_webview_clear_refresh_icon_container);
        cancelOrSearch = findViewById(R.id.search_or_cancel_button);
        mAdParent = findViewById(R.id.fan_ad_content);
        cancelOrSearch.setVisibility(VISIBLE);
        cancelOrSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                showSearch(false, true);
            }
        });
        findViewById(R.id.search_webview_clear_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchEditText.setText("");
            }
        });

        // Does nothing before setup; otherwise starts SettingsActivity with EXTRA_ID set to
        // R.id.lin_search.
        mMenuButton.setOnClickListener(view -> {
            if (mLauncher == null) {
                return;
            }
            Utilities.startActivitySafely(mLauncher, new Intent(mLauncher, SettingsActivity.class)
                    .putExtra(SettingsActivity.EXTRA_ID, R.id.lin_search));
        });
        findViewById(R.id.btn_search_allow).setOnClickListener(view -> {
            requestPermisssion();
        });
        // "Don't ask" stores show_search_permission as false in SearchSettings; "later" only hides
        // the banner, so the next showSearch can show it again.
        findViewById(R.id.btn_search_dontask).setOnClickListener(view -> {
            SearchSettings.get().setBool("show_search_permission", false);
            permission.setVisibility(View.GONE);
        });
        findViewById(R.id.btn_search_later).setOnClickListener(view -> {
            permission.setVisibility(View.GONE);
        });
    }

    /**
     * True while a fade runs. showSearch drops every call made during the 300 ms animation instead
     * of queueing it.
     */
    private boolean isInTransition = false;

    /**
     * Returns early with no launcher, during a fade, or when the panel is already in the requested
     * state. Showing sets VISIBLE before animating alpha from 0 to 1, then runs onInit and
     * bringToFront once the fade ends. Hiding fades to 0 first and then makes the panel GONE.
     */
    public void showSearch(boolean show, boolean animate) {
        if (mLauncher == null) {
            return;
        }
        if (isInTransition) {
            return;
        }
        if (show) {
            if (getVisibility() == VISIBLE) {
                return;
            }
            // Re-evaluated on every open, because permissions may have changed while the panel was
            // closed.
            permission.setVisibility(PermissionUtils.showSearch(mLauncher) ? VISIBLE : GONE);
            // Goes through the setVisibility override, which also starts loading the ad.
            setVisibility(View.VISIBLE);
            if (animate) {
                isInTransition = true;
                ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
                animator.setDuration(300);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        onInit();
                        bringToFront();
                        isInTransition = false;
                    }
                });
                animator.start();
            } else {
                onInit();
                bringToFront();
                isInTransition = false;
            }
        } else {
            if (getVisibility() != VISIBLE) {
                return;
            }
            if (animate) {
                isInTransition = true;
                ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
                animator.setDuration(300);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // onStop must run while the panel is still VISIBLE: it only clears the
                        // text and releases the flashlight when getVisibility() is VISIBLE.
                        // Swapping it with setVisibility(GONE) would skip both.
                        onStop();
                        setVisibility(GONE);
                        isInTransition = false;
                    }
                });
                animator.start();
            } else {
                onStop();
                isInTransition = false;
                // A zero argument animates the window's navigation bar colour toward a transparent
                // value over 300 ms.
                updateStatusBarColor(0);
                setVisibility(GONE);
            }
        }
    }

    /**
     * Runs setup only the first time. onPermissionAllowed calls setup directly to rebuild after
     * onDestroy.
     */
    public void initalize(Launcher launcher) {
        if (mLauncher == null) {
            setup(launcher);
        }
    }

    public void setup(Launcher launcher) {
        mLauncher = launcher;
        mTrendingLayout.create(launcher);
        permission.setVisibility(PermissionUtils.showSearch(launcher) ? VISIBLE : GONE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovan.smart.android.search.START_LOAD");
        filter.addAction("com.welrovan.smart.android.search.LOAD_OVER");
        filter.addAction("com.welrovan.smart.android.search.FULL_LOAD_OVER");
        // LOAD_OVER reruns the current query so the results include newly loaded data. START_LOAD
        // and FULL_LOAD_OVER set isLoading and show or hide the loader. Action names are compared
        // case-insensitively.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equalsIgnoreCase("com.welrovan.smart.android.search.LOAD_OVER")) {
                    updateRecords(mSearchEditText.getText().toString());
                } else if (intent.getAction().equalsIgnoreCase("com.welrovan.smart.android.search.FULL_LOAD_OVER")) {
                    isLoading = false;
                    displayLoader(false);
                } else if (intent.getAction().equalsIgnoreCase("com.welrovan.smart.android.search.START_LOAD")) {
                    isLoading = true;
                    displayLoader(true);
                }
            }
        };
        // mLauncher was just assigned, so this returns only when setup received a null launcher.
        // In that case the receiver is never registered and the remaining wiring is skipped.
        if (mLauncher == null) {
            return;
        }
        LocalBroadcastManager.getInstance(launcher.getApplicationContext()).registerReceiver(mReceiver, filter);
        DataHandler.initInstance(launcher);
        setOnTouchListener(this);
        mAdapter = new SearchResultAdapter(this, this, new ArrayList<Result>());
        // The history adapter gets its own callbacks. A launch only hides the keyboard and leaves
        // the text alone, size changes are ignored so the empty view is not toggled, and resetTask
        // clears the shared searcher field.
        mHistoryAdapter = new HistoryResultAdapter(this, new QueryInterface() {
            @Override
            public void updateHistory(boolean b) {

            }

            @Override
            public void launchOccurred(int newSource, Result r) {
                hideKeyboard();
            }

            @Override
            public void itemSizeChanged(int size) {

            }

            @Override
            public void resetTask() {
                searcher = null;
            }

            @Override
            public Launcher getLauncher() {
                return mLauncher;
            }
        }, new ArrayList<Result>());

        mList.setLayoutManager(new LinearLayoutManager(launcher));
        // History is shown as a vertical grid with four columns.
        mHistoryList.setLayoutManager(new GridLayoutManager(launcher, 4, LinearLayoutManager.VERTICAL, false));
        mList.setAdapter(mAdapter);
        mHistoryList.setAdapter(mHistoryAdapter);

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removes one leading space. Editing the Editable inside afterTextChanged fires
                // the watcher again, so a run of leading spaces is stripped one at a time until
                // the first character is not a space.
                if (s.length() > 0 && s.charAt(0) == ' ')
                    s.delete(0, 1);

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change updates the input type, starts a new search and refreshes the clear
                // button.
                final String text = s.toString();
                adjustInputType(text);
                updateRecords(text);
                displayClearOnInput();
            }
        });
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, whatever its actionId, launches the first result as if it
                // were clicked (when one exists) and then hides the keyboard. Returning true
                // consumes the action.
                if (mAdapter.getItemCount() > 0) {
                    mAdapter.onClick(0, v);
                }
                hideKeyboard();
                return true;
            }
        });
        // Touches on the field go to onTouch, which shows the keyboard.
        mSearchEditText.setOnTouchListener(this);
        launcher.registerForContextMenu(mMenuButton);

        mList.setLongClickable(true);

        // The casts require the layout to supply a BlockableListView for the list and a
        // BottomPullEffectView for listEdgeEffect; any other view type throws ClassCastException.
        hider = new KeyboardScrollHider(this, (BlockableListView) mList, (BottomPullEffectView) findViewById(R.id.listEdgeEffect));
        hider.start();

        searchEditTextWorkaround = SearchSettings.get().isEnabledKeyboardWorkaround();

        // A null query never matches the phone pattern, so this sets the standard or workaround
        // type.
        adjustInputType(null);
        displayClearOnInput();
        configureFirstRun();
    }

    /**
     * setInputType is called only when the type actually changes. For example, "+123" switches to
     * TYPE_CLASS_PHONE, while "123", "+" or "+12a" switch back to the text type.
     */
    private void adjustInputType(String query) {
        final int oldType = mSearchEditText.getInputType();

        // A query like "+123" switches the keyboard to the phone keypad
        final int newType;
        // matches() tests the whole string: a plus sign followed by at least one digit and nothing
        // else.
        if (query != null && query.matches("[+]\\d+"))
            newType = InputType.TYPE_CLASS_PHONE;
        else
            newType = searchEditTextWorkaround ? INPUT_TYPE_WORKAROUND : INPUT_TYPE_STANDARD;

        if (oldType != newType)
            mSearchEditText.setInputType(newType);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Nothing is reloaded while the panel is hidden; showSearch calls onInit when it next opens.
     */
    public void onResume() {
        if (getVisibility() == VISIBLE) {
            onInit();
        }
    }

    /**
     * Makes sure DataHandler is initialised, reruns the current query, and reloads the contact and
     * toggle providers only when they report shouldReload. Once apps are loaded, it shows or hides
     * the keyboard according to the settings.
     */
    public void onInit() {
        DataHandler.get(mLauncher).reInitIfNot(mLauncher);
        updateRecords(mSearchEditText.getText().toString());
        displayClearOnInput();
        mTrendingLayout.update(LauncherApplication.LAUNCHER_SHOW_ADS());
        final DataHandler dataHandler = DataHandler.get(mLauncher);

        AppProvider appProvider = dataHandler.getAppProvider();
        IProvider contactsProvider = dataHandler.getContactProvider();
        if (contactsProvider != null && contactsProvider.shouldReload()) {
            contactsProvider.reload();
        }
        IProvider togglesProvider = dataHandler.getToggleProvider();
        if (togglesProvider != null && togglesProvider.shouldReload()) {
            togglesProvider.reload();
        }
        // While the app provider is missing or not yet loaded, the keyboard is left as it is.
        if (appProvider != null && appProvider.isLoaded()) {
            if (SearchSettings.get().displayKeyboardOnStart()) {
                showKeyboard();
                // Besides the immediate call, showKeyboard is retried after 10, 100 and 500 ms.
                // Each new Handler posts to the looper of the current thread.
                new Handler().postDelayed(displayKeyboardRunnable, 10);
                new Handler().postDelayed(displayKeyboardRunnable, 100);
                new Handler().postDelayed(displayKeyboardRunnable, 500);
            } else {
                hideKeyboard();
            }
        }
    }

    /**
     * The first exception stops the remaining teardown steps (disconnect providers, release the
     * flashlight, unregister the receiver) and is ignored.
     */
    public void onDestroy() {
        try {
            DataHandler.get(mLauncher).disconnectAll();
            mLauncher.getFlashlightController().release();
            LocalBroadcastManager.getInstance(mLauncher.getApplicationContext()).unregisterReceiver(mReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike onStop, this keeps the query text and only releases the flashlight.
     */
    public void onPause() {
        if (getVisibility() == VISIBLE) {
            mLauncher.getFlashlightController().release();
        }
    }

    /**
     * Clearing the text fires the watcher, which runs updateRecords with an empty query and so
     * switches back to the history searcher.
     */
    public void onStop() {
        if (getVisibility() == VISIBLE) {
            mSearchEditText.setText("");
            mLauncher.getFlashlightController().release();
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the search field shows the keyboard. Returning true consumes every touch delivered
        // here, so the field's own onTouchEvent is not called and touches on the layout background
        // stop at this view.
        if (v.getId() == mSearchEditText.getId()) {
            showKeyboard();
        }
        return true;
    }

    /**
     * INVISIBLE rather than GONE keeps the container's space in the layout when the field is
     * empty.
     */
    private void displayClearOnInput() {
        if (mSearchEditText.getText().length() > 0)
            clearRefreshParent.setVisibility(View.VISIBLE);
        else
            clearRefreshParent.setVisibility(View.INVISIBLE);
    }

    /**
     * Always makes the container visible first. Hiding the loader restores the normal hint, fades
     * the clear button in, and fades the loader out over the system long animation time before
     * hiding the container. Showing it sets the loading hint and hides the clear button.
     */
    private void displayLoader(Boolean display) {

        clearRefreshParent.setVisibility(View.VISIBLE);
        final View loaderBar = findViewById(R.id.loaderBar);
        final View clearBtn = findViewById(R.id.search_webview_clear_btn);

        final int animTime = getResources().getInteger(android.R.integer.config_longAnimTime);

        if (!display) {
            mSearchEditText.setHint(R.string.search_hint);
            clearBtn.setVisibility(View.VISIBLE);
            clearBtn.setAlpha(0f);
            clearBtn.animate().alpha(1f).setDuration(animTime).setListener(null);
            loaderBar.animate().alpha(0f).setDuration(animTime).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loaderBar.setVisibility(View.GONE);
                    // Restores full alpha so the next time the loader is shown it appears at once
                    // instead of staying faded.
                    loaderBar.setAlpha(1f);
                    clearRefreshParent.setVisibility(View.GONE);
                }
            });
        } else {
            mSearchEditText.setHint(R.string.loading_please_wait);
            clearBtn.setVisibility(INVISIBLE);
            loaderBar.setAlpha(1f);
            loaderBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set only by the START_LOAD and FULL_LOAD_OVER broadcasts; updateRecords reads it to choose
     * the hint for an empty query.
     */
    boolean isLoading = false;

    /**
     * Static and assigned in setup; onDestroy unregisters whatever receiver it holds at that
     * moment.
     */
    private static BroadcastReceiver mReceiver;

    /**
     * Every VISIBLE call asks CleanWizard to load an ad into mAdParent, and any other value
     * releases the ad and empties the container. mAdParent is null until onFinishInflate, so
     * earlier calls skip both.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE && mAdParent != null) {
            CleanWizard.loadAdnShowSearchUi(mLauncher, mAdParent);
        } else if (mAdParent != null) {
            CleanWizard.releaseAd();
            mAdParent.removeAllViews();
        }
    }

    /**
     * Public entry point that reruns the search for the current text.
     */
    public void updateRecords() {
        updateRecords(mSearchEditText.getText().toString());
    }

    /**
     * Asks any previous searcher to cancel before replacing it. An empty query starts the
     * HistorySearcher and calls itemSizeChanged(0), which hides the result container and shows the
     * empty view. Any other query starts a QuerySearcher bound to mAdapter.
     */
    private void updateRecords(String query) {

        if (searcher != null)
            searcher.cancel(true);

        if (query.isEmpty()) {
            mList.setVerticalScrollBarEnabled(true);
            // The hint shows whether data is still loading while the field is empty.
            mSearchEditText.setHint(isLoading ? R.string.loading_please_wait : R.string.ui_search_hint);
            searcher = new HistorySearcher(this, mHistoryAdapter);
            itemSizeChanged(0);
        } else {
            searcher = new QuerySearcher(this, mAdapter, query);
            canEarnCoin();
        }
        searcher.execute();
    }

    private void canEarnCoin() {

    }

    /**
     * Clears the reference so the next updateRecords has nothing to cancel.
     */
    @Override
    public void resetTask() {
        searcher = null;
    }

    /**
     * Only acts when the field has text. Clearing it fires the watcher, so the panel returns to
     * the history view.
     */
    @Override
    public void launchOccurred(int newSource, Result r) {
        if (!mSearchEditText.getText().toString().equals("")) {
            mSearchEditText.setText("");
            hideKeyboard();
        }
    }

    /**
     * Focuses the field, then requests the soft keyboard with flag 1, the value of
     * InputMethodManager.SHOW_IMPLICIT.
     */
    @Override
    public void showKeyboard() {
        if (mLauncher != null && mSearchEditText != null) {
            mSearchEditText.requestFocus();
            ((InputMethodManager) mLauncher.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mSearchEditText, 1);
            cancelOrSearch.setVisibility(VISIBLE);
        }
    }

    /**
     * Uses the window token of whichever view currently has focus in the launcher. If no view has
     * focus, both the keyboard and the cancel button stay as they are.
     */
    @Override
    public void hideKeyboard() {
        if (mLauncher == null) {
            return;
        }
        View view = mLauncher.getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) mLauncher.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            cancelOrSearch.setVisibility(GONE);
        }
    }

    private void updateStatusBarColor(int statusBarColor) {
        updateStatusBarColor(statusBarColor, 300);
    }

    /**
     * Despite its name, this animates the window's navigationBarColor, and only when
     * Utilities.isLlpOrAbove() is true and a launcher is set. A zero argument targets 0x01000000
     * on Q and above and 0x00000000 below Q; any other value targets opaque black 0xFF000000, so
     * the argument's colour is never used. ArgbEvaluator interpolates each channel separately; for
     * example, from 0xFF000000 to 0x01000000, only alpha falls, from 255 to 1, over dur
     * milliseconds.
     */
    private void updateStatusBarColor(int statusBarColor, int dur) {
        int alpha = 0;

        if (Utilities.isLlpOrAbove() && mLauncher != null) {
            Window window = mLauncher.getWindow();

            if (statusBarColor == 0) {
                final int SDK_INT = android.os.Build.VERSION.SDK_INT;
                if (SDK_INT >= Build.VERSION_CODES.Q) {
                    alpha = 0x01000000;
                } else {
                    alpha = 0x00000000;
                }
            } else {
                alpha = 0xFF000000;
            }

            final ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofInt(window, "navigationBarColor",
                    window.getNavigationBarColor(), alpha);
            backgroundColorAnimator.setEvaluator(new ArgbEvaluator());
            backgroundColorAnimator.setDuration(dur);
            backgroundColorAnimator.start();
        }
    }

    private void configureFirstRun() {

    }

    @Override
    public void updateHistory(boolean allowAddToHistory) {

    }

    /**
     * A size of 0 hides the result container (GONE) and shows the empty view; any other size shows
     * the container and makes the empty view INVISIBLE.
     */
    @Override
    public void itemSizeChanged(int size) {
        if (size == 0) {
            listContainer.setVisibility(GONE);
            listEmpty.setVisibility(VISIBLE);
        } else {
            listContainer.setVisibility(VISIBLE);
            listEmpty.setVisibility(INVISIBLE);
        }
    }

    @Override
    public Launcher getLauncher() {
        return mLauncher;
    }

    /**
     * Does nothing before setup; PermissionUtils handles the request itself.
     */
    public void requestPermisssion() {
        if (mLauncher == null) {
            return;
        }
        PermissionUtils.onSearchPermissionRequest(mLauncher);
    }

    /**
     * Reports true when no launcher is set, so callers treat that state as having all permissions.
     */
    public boolean hasPermissions() {
        if (mLauncher == null) {
            return true;
        }
        return PermissionUtils.hasAllSearchPermission(mLauncher);
    }

    /**
     * Handles only request code 988 and returns true to consume it. If READ_CONTACTS was requested
     * and is now held, contacts are reloaded. Any non-empty result, granted or not, calls
     * onPermissionAllowed(false). After that, the write-settings alert is shown if writing is not
     * allowed; otherwise onPermissionAllowed(true) runs if every search permission is held.
     */
    @Override
    public boolean onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("ResultHandle:" + requestCode, Arrays.asList(permissions).toString() + " " + Arrays.asList(grantResults).toString());
        if (requestCode == 988) {
            if (Arrays.asList(permissions).contains(Manifest.permission.READ_CONTACTS)) {
                if (PermissionUtils.hasPermission(mLauncher, Manifest.permission.READ_CONTACTS)) {
                    DataHandler.get(mLauncher).reloadContacts();
                }
            }
            if (grantResults.length > 0) {
                onPermissionAllowed(false);
            }
            if (!PermissionUtils.canWrite(mLauncher)) {
                PermissionUtils.showWriteSettingsAlert(mLauncher);
            } else if (PermissionUtils.hasAllSearchPermission(mLauncher)) {
                onPermissionAllowed(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Code 997 rechecks the search permissions, and code 994 rechecks write access. Both return
     * true; any other code returns false so another handler can take it.
     */
    @Override
    public boolean onActivityResultHandle(int requestCode, int resultCode, Intent data) {
        if (requestCode == 997) {
            if (PermissionUtils.hasAllSearchPermission(mLauncher)) {
                onPermissionAllowed(true);
            }
            return true;
        } else if (requestCode == 994) {
            if (PermissionUtils.canWrite(mLauncher)) {
                onPermissionAllowed(false);
            } else {
                onPermissionDeclined();
            }
            return true;
        }
        return false;
    }

    private void onPermissionDeclined() {

    }

    /**
     * Records whether the panel was visible, tears everything down with onDestroy, and runs setup
     * again so providers, adapters and the receiver are rebuilt with the new permissions. If the
     * panel had been visible, it is then closed without animation. Only a true screen argument can
     * show the write-settings alert here.
     */
    private void onPermissionAllowed(boolean screen) {
        boolean visiable = isVisible();
        onDestroy();
        setup(mLauncher);
        permission.setVisibility(View.GONE);
        if (visiable) {
            showSearch(false, false);
        }

        if (!PermissionUtils.canWrite(mLauncher) && screen) {
            PermissionUtils.showWriteSettingsAlert(mLauncher);
        }
    }

    /**
     * Pads the blur layer at the top and bottom by the system insets; the left and right insets
     * are ignored.
     */
    @Override
    public void setInsets(Rect insets) {
        findViewById(R.id.blur_layout_search).setPadding(0, insets.top, 0, insets.bottom);
    }
}

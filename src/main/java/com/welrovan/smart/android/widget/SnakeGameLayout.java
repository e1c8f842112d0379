/*
 * Hosts a snake GameView with its score labels, direction buttons and pause and restart buttons,
 * and couples game state to views owned by the surrounding activity. onFinishInflate wires the
 * child views and score listener; initView(activity) later finds the activity's scroll view and
 * news button, sizes the control area and status bar, and applies theme colors. While the game
 * runs, the news button is hidden and page scrolling is locked; when it stops, both come back.
 * onShow and the state callback use the news button, so initView is expected to run before the
 * game is shown or started.
 */
package com.welrovan.smart.android.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.common.ExtensionKt;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.news.FloatingActionButton;
import com.welrovan.smart.android.news.FullNewsActivity;
import com.welrovan.smart.android.snake.GameColor;
import com.welrovan.smart.android.snake.GameView;
import com.welrovan.smart.android.snake.IGameLayout;
import com.welrovan.smart.android.snake.STATE;
import com.welrovan.smart.android.ui.GameScrollView;
import com.welrovan.smart.android.weather.util.GameZopUtils;

public class SnakeGameLayout extends LinearLayout implements IGameLayout {

	protected static final String TAG = "GAMELAYOUT";
	private GameView mGameView;
	private TextView mTvScore;
	private TextView mTvBest;
	private FloatingActionButton mFabToNews;
	static int adCounter;
	private int adCount = 0;
	private GameScrollView scrollView;
	private ImageView image_controller;

	public SnakeGameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SnakeGameLayout(Context context) {
		super(context);
		init();
	}

	public SnakeGameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

	}

	/**
	 * Returns at once on a null color set. Each target is null-checked because most live in the
	 * activity and may be absent, and any exception is swallowed, so a theme change never fails
	 * the caller. The game panel, status view, theme tag and game button all share colorStatusBar.
	 */
	@Override
	public void resetColor(final Activity activity, GameColor gameColor) {
		if (gameColor == null)
			return;
		try {
			if (image_controller != null) {
				image_controller.setColorFilter(gameColor.colorController, PorterDuff.Mode.SRC_ATOP);
			}
			View status_view = activity.findViewById(R.id.status_view);
			if (status_view != null) {
				status_view.setBackgroundColor(gameColor.colorStatusBar);
			}
			View gamePanel = findViewById(R.id.game_parent);
			if (gamePanel != null) {
				gamePanel.setBackgroundColor(gameColor.colorStatusBar);
			}
			if (mGameView != null) {
				mGameView.setGameColor(gameColor);
			}
			View themeTag = activity.findViewById(R.id.theme_tag);
			if (themeTag != null) {
				themeTag.setBackgroundColor(gameColor.colorStatusBar);
			}
			FloatingActionButton fab_to_game = activity.findViewById(R.id.fab_to_game);
			if (fab_to_game != null) {
				fab_to_game.setColor(gameColor.colorStatusBar);
			}
		} catch (Exception ignore) {
		}

	}

	@Override
	public void initView(final Activity activity) {
		scrollView = activity.findViewById(R.id.scroll_page);
		image_controller = findViewById(R.id.image_controller);
		mFabToNews = activity.findViewById(R.id.fab_to_news);
		View game_contol_layout = findViewById(R.id.game_contol_layout);
		if (game_contol_layout != null) {
			// The control area height is 215dp plus the navigation bar height, with that same bar
			// height as bottom padding, so the buttons sit above the bar; at density 2 with a 96px
			// bar that is 430 + 96 = 526px tall.
			game_contol_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Tool.dp2px(215, getContext()) + Tool.getNavigationHeight(activity)));
			game_contol_layout.setPadding(0, 0, 0, Tool.getNavigationHeight(activity));
		}
		View statusView = activity.findViewById(R.id.status_view);
		if (statusView != null) {
			// The status view is resized to the status bar height so the colored strip fills
			// exactly the area behind the system status bar.
			statusView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ExtensionKt.getStatusBarHeight(activity)));
		}
		resetColor(activity, ThemeHelper.get().getTheme().getGameColor());
		View btn_play_more = findViewById(R.id.btn_play_more);
		if (btn_play_more != null) {
			// When online, opens the game page; when offline, hides the button and shows a toast
			// instead.
			btn_play_more.setOnClickListener(v -> {
				if (Utilities.isNetworkAvailable(activity)) {
					FullNewsActivity.openGameZop(
							GameZopUtils.getOptimalGameUrl(activity),
							activity);
				} else {
					v.setVisibility(View.GONE);
					Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onResume() {
		if (mGameView != null) {
			final Context context = getContext().getApplicationContext();
			// The play-more button is shown only when the network is available and
			// LauncherApplication.showGameZop allows it; otherwise it is hidden.
			final boolean shouldHide = !Utilities.isNetworkAvailable(context) || !LauncherApplication.showGameZop(context);
			findViewById(R.id.btn_play_more).setVisibility(shouldHide ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onShow() {
		// Does nothing until both the game view is inflated and initView has found the news
		// button, then refreshes visibility and both score labels from the game.
		if (mGameView != null && mFabToNews != null) {
			onResume();
			mFabToNews.show();
			mTvBest.setText("" + mGameView.getHightscore());
			mTvScore.setText("" + mGameView.getscore());
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onHide() {
		if (mGameView != null) {
			mGameView.onHide();
		}
	}

	@Override
	public void destroy() {

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mGameView = findViewById(R.id.game_view);
		FrameLayout gamePanel = findViewById(R.id.game_parent);
		// Each button calls the game method named for a swipe in that direction, so the left
		// button maps to right2left and the up button to bottom2top.
		findViewById(R.id.left).setOnClickListener(v -> mGameView.right2left(v));
		findViewById(R.id.right).setOnClickListener(v -> mGameView.left2right(v));
		findViewById(R.id.up).setOnClickListener(v -> mGameView.bottom2top(v));
		findViewById(R.id.bottom).setOnClickListener(v -> mGameView.top2bottom(v));
		// The frame and the game view take the pixel size that GameView reports, so the board area
		// does not stretch to the layout width.
		gamePanel.setLayoutParams(new LinearLayout.LayoutParams(mGameView.getmyWidth(), mGameView.getmyHeight()));
		mGameView.setLayoutParams(new FrameLayout.LayoutParams(mGameView.getmyWidth(), mGameView.getmyHeight()));
		final ImageButton btnPause = findViewById(R.id.btn_pause);
		btnPause.setOnClickListener(v -> mGameView.onPlayButton());
		findViewById(R.id.btn_restart).setOnClickListener(e -> {

			mGameView.restart();
		});
		mTvScore = findViewById(R.id.tv_score);
		mTvBest = findViewById(R.id.tv_best_score);
		setFocusable(true);
		mGameView.setIScoreUpdateListener(new GameView.IScoreUpdateListener() {

			@Override
			public void onScoreUpdate(long score) {
				mTvScore.setText(score + "");
			}

			@Override
			public void onBestScoreUpdate(long score, boolean isnew) {
				mTvBest.setText(score + "");
			}

			// INIT locks page scrolling and jumps to the page bottom. For any other state, a game
			// that is not running or starting shows the news button, unlocks scrolling and shows
			// the play icon, while a running game does the reverse and shows the pause icon.
			@Override
			public void onStateChange(STATE state) {
				if (state == STATE.INIT) {
					create();
					if (scrollView != null) {
						scrollView.setScrolling(false);
						// Posted so the scroll runs after pending layout work on the UI queue,
						// when getBottom reflects the laid-out size.
						scrollView.post(() -> scrollView.scrollTo(0, scrollView.getBottom()));
					}
				} else {
					if (!mGameView.isRunningOrStarting()) {
						mFabToNews.show();
						if (scrollView != null)
							scrollView.setScrolling(true);
						btnPause.setImageResource(R.drawable.icon_game_play);
					} else {
						if (scrollView != null)
							scrollView.setScrolling(false);
						mFabToNews.hide();
						btnPause.setImageResource(R.drawable.icon_game_pause);
					}
				}
			}
		});
	}

	private void create() {

	}

	@Override
	public boolean isGamePlaying() {
		return mGameView.isRunningOrStarting();
	}

	/**
	 * Consumes the back press only to pause a running or starting game and returns true; returning
	 * false lets the caller handle back as usual.
	 */
	@Override
	public boolean onBackPressed() {

		if (mGameView.isRunningOrStarting()) {
			mGameView.pause();
			return true;
		}

		return false;
	}

}

/*
 * Shows trend keywords as colored, rounded tags in a two-line flow layout that opens a keyword on
 * tap. create starts a load right away, and update reloads only when the cache is stale or short.
 * Both paths store a non-empty result in trendingList, stamp time, and then call setupUiTrends,
 * which rebuilds every tag, or hides the view when the list is empty. mFlowLayout is set only in
 * create, so create must run before any redraw.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovan.smart.android.core.widget.FlowLayout;
import com.welrovan.smart.android.news.api.MobiTechInterface;
import com.welrovan.smart.android.news.trends.TrendsApiFactory;
import com.welrovan.smart.android.news.trends.TrendsCallback;
import com.welrovan.smart.android.ui.BrowserActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class TrendingLayout extends FrameLayout {
	public TrendingLayout(Context context) {
		this(context, null);
	}

	public TrendingLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TrendingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.include_layout_trending, this);
	}

	private FlowLayout mFlowLayout;
	/**
	 * Holds the keywords for the current tags; it is cleared and refilled only from load callbacks
	 * and create.
	 */
	private final List<String> trendingList = new ArrayList<>();
	/**
	 * Milliseconds of the last non-empty load; it starts at 0, so update treats the list as stale
	 * until a load succeeds.
	 */
	private long time = 0;

	public void create(Activity activity, boolean small) {
		setVisibility(GONE);
		mFlowLayout = (FlowLayout) findViewById(R.id.flow_tag_layout);
		// Clearing first means a failed load leaves an empty list, and the error callback's redraw
		// then hides the view instead of showing old tags.
		trendingList.clear();

		TrendsApiFactory.INSTANCE.loadTrends(getContext(), new TrendsCallback() {
			@Override
			public void onSuccess(List<String> newTrend) {
				if (newTrend != null && newTrend.size() > 0) {
					// The result is shuffled in place, so each load shows trends in a new order.
					Collections.shuffle(newTrend);
					trendingList.clear();
					trendingList.addAll(newTrend);
					//start timer
					time = System.currentTimeMillis();
				}
				setupUiTrends();
			}

			@Override
			public void onError(String msg) {
				setupUiTrends();
			}
		});
	}

	public void update(boolean small) {
		boolean validTime = System.currentTimeMillis() - time < 300000;
		// Refetch if the list is older than five minutes or has 4 or fewer entries: 3 entries from
		// one minute ago trigger a load, while 10 entries from one minute ago leave the current
		// tags untouched with no redraw.
		if (!validTime || trendingList.size() <= 4) {
			TrendsApiFactory.INSTANCE.loadTrends(getContext(), new TrendsCallback() {
				@Override
				public void onSuccess(List<String> newTrend) {
					// An empty or null result leaves the old list and timestamp in place.
					if (newTrend != null && newTrend.size() > 0) {
						trendingList.clear();
						//shuffle everytime before add
						Collections.shuffle(newTrend);
						trendingList.addAll(newTrend);
						//start timer
						time = System.currentTimeMillis();
					}
					setupUiTrends();
				}

				@Override
				public void onError(String msg) {
					setupUiTrends();
				}
			});
		}
	}
	private static final int[] colors = new int[] {
			0xffEC4800,
			0xfffea10d,
			0xff4e9ae6,
			0xffea5050,
			0xff2ac2b0,
			0xff01b723,
			0xff7c59c9,
			0xfff2579f
	};

	private void setupUiTrends() {
		if (trendingList.size() == 0) {
			setVisibility(GONE);
			return;
		}
		setVisibility(VISIBLE);
		// Old tags are removed so each redraw shows exactly the current list.
		mFlowLayout.removeAllViews();
		int sizeColor = colors.length;
		// The colors cycle from a random start: with a start of 7 and three trends, indexes 7, 0
		// and 1 are used.
		int seed = new Random().nextInt(sizeColor);

		for (String trending : trendingList) {
			addTagTrend(trending, colors[(seed % sizeColor)]);
			seed++;
		}
		mFlowLayout.specifyLines(2);
		mFlowLayout.relayoutToCompressAndAlign();
	}

	private void addTagTrend(final String keyword, int color) {
		// Sizes are in dp converted to pixels: 30 dp at density 3 is 90 px tall.
		int height = dip2px(getContext(), 30);
		int lateralMargin = dip2px(getContext(), 5);
		int lateralPadding = dip2px(getContext(), 8);
		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
		layoutParams.setMargins(lateralMargin, 0, lateralMargin, 0);

		TextView tv = new TextView(getContext());
		tv.setPadding(lateralPadding, 0, lateralPadding, 0);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setText(keyword);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setLines(1);
		// The keyword kept as the tag is what the click listener opens.
		tv.setTag(keyword);
		tv.setBackground(generateBackgroundWithShadow(getContext(), color, 8));
		mFlowLayout.addView(tv, layoutParams);
		tv.setOnClickListener(mTrendsClick);
	}

	private final OnClickListener mTrendsClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Views without a keyword tag, or taps while offline, do nothing.
			if (v.getTag() == null) return;
			if (!MobiTechInterface.isNetworkAvailable(getContext()))
				return;
			// Casting getContext to Activity requires this layout to be inflated with an Activity
			// context.
			BrowserActivity.openKeyword((Activity) getContext(), (String) v.getTag());
		}
	};

	static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel, e.g. 8 dp at density 1.5 gives 12.5 truncated to 12.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Generate a rounded background drawable
	 * @param backgroundColor - the color of background
	 * @param cornerRadius - the corner radius (dp)
	 * @return layered drawable with rounded corners
	 */
	public static Drawable generateBackgroundWithShadow(Context context, int backgroundColor, int cornerRadius) {
		// The corner radius is converted from dp, and the same pixel value is applied to every
		// corner.
		float cornerRadiusValue = dip2px(context, cornerRadius);
		float[] outerRadius = new float[] { cornerRadiusValue, cornerRadiusValue, cornerRadiusValue, cornerRadiusValue, cornerRadiusValue, cornerRadiusValue, cornerRadiusValue, cornerRadiusValue };
		Paint backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setShadowLayer(cornerRadiusValue, 0, 0, 0);
		ShapeDrawable shapeDrawable = new ShapeDrawable();
		shapeDrawable.getPaint().setColor(backgroundColor);
		shapeDrawable.setShape(new RoundRectShape(outerRadius, null, null));

		return new LayerDrawable(new Drawable[]{ shapeDrawable });
	}
}

/*
 * Shows search trend keywords as tappable, colored, rounded single-line tags in a flow layout, and
 * hides itself whenever it has no keywords. create must run first, because it looks up the flow
 * layout that every redraw uses. update reuses the cached list if it was filled within the last
 * five minutes; otherwise it asks TrendsApiFactory to load fresh trends and redraws in both the
 * success and error callbacks. Tapping a tag opens its keyword through BrowserActivity, but only
 * when a network is available.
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
import android.os.Build;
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

public class SearchTrendingLayout extends FrameLayout {
	public SearchTrendingLayout(Context context) {
		this(context, null);
	}

	public SearchTrendingLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SearchTrendingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		// Inflating into this frame at construction is what lets create find flow_tag_layout and
		// tv_trends_caption by id.
		inflate(getContext(), R.layout.include_layout_search_trending, this);
	}

	private FlowLayout mFlowLayout;
	/**
	 * Cache that the load callback fills and setupUiTrends reads; getTrendsSearch returns this
	 * same list object, not a copy.
	 */
	private final List<String> trendingList = new ArrayList<>();
	/**
	 * Time in milliseconds of the last non-empty load; the initial 0 makes the first update always
	 * fetch.
	 */
	private long time = 0;
	public List<String> getTrendsSearch() {
		return trendingList;
	}

	/**
	 * Keeps the view hidden until a redraw finds at least one trend.
	 */
	public void create(Activity activity) {
		setVisibility(GONE);
		mFlowLayout = findViewById(R.id.flow_tag_layout);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			TextView trends = findViewById(R.id.tv_trends_caption);
			trends.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mt_trending_white, 0, 0, 0);
		}
	}

	public void update(boolean isTrendFlow) {
		// 300000 ms is five minutes: a list loaded 200 s ago is redrawn from cache, while one
		// loaded 400 s ago is refetched.
		boolean validTime = System.currentTimeMillis() - time < 300000;
		if (validTime && !trendingList.isEmpty()) {
			setupUiTrends();
		}
		else {
			TrendsApiFactory.INSTANCE.loadTrends(getContext(), new TrendsCallback() {
				@Override
				public void onSuccess(List<String> newTrend) {
					// A null or empty result keeps the previous list and timestamp, so the redraw
					// below shows whatever was cached before.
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

	private  void setupUiTrends() {

		if (trendingList.size() == 0) {
			setVisibility(GONE);
			return;
		}
		setVisibility(VISIBLE);
		// Clearing first stops repeated updates from stacking duplicate tags.
		mFlowLayout.removeAllViews();
		int sizeColor = colors.length;
		// Random starting color, then consecutive colors wrapping around the 8 entries: a start of
		// 6 gives colors 6, 7, 0, 1 for four tags.
		int seed = new Random().nextInt(sizeColor);
		for (String s : trendingList) {
			addTagTrend(s, colors[(seed % sizeColor)]);
			seed++;
		}
		mFlowLayout.specifyLines(2);
		mFlowLayout.relayoutToCompressAndAlign();
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 5 dp at density 1.5 is 7.5 + 0.5 = 8 px.
		return (int) (dpValue * scale + 0.5f);
	}

	private void addTagTrend(final String keyword, int color) {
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
		// The tag stores the keyword that the shared click listener reads back.
		tv.setTag(keyword);
		tv.setBackground(generateBackgroundWithShadow(getContext(), color, 8));
		mFlowLayout.addView(tv, layoutParams);
		tv.setOnClickListener(mTrendsClick);
	}
	private final View.OnClickListener mTrendsClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() == null) return;
			if (!MobiTechInterface.isNetworkAvailable(getContext()))
				return;
			// The cast requires this view's context to be an Activity.
			BrowserActivity.openKeyword((Activity) getContext(), (String) v.getTag());
		}
	};
	/**
	 * Generate a rounded background drawable
	 * @param backgroundColor - the color of background
	 * @param cornerRadius - the corner radius (dp)
	 * @return layered drawable with rounded corners
	 */
	public static Drawable generateBackgroundWithShadow(Context context, int backgroundColor, int cornerRadius) {
		// 8 dp at density 2 gives 16 px, which is used for all eight radii (an x and y value for
		// each of the four corners).
		float cornerRadiusValue = dip2px(context, cornerRadius);
		float[] outerRadius = new float[] { cornerRadiusValue, cornerRadiusValue, cornerRadiusValue, cornerRadiusValue, cornerRadiusValue, cornerRadiusValue, cornerRadiusValue, cornerRadiusValue };
		Paint backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setShadowLayer(cornerRadiusValue, 0, 0, 0);

		ShapeDrawable shapeDrawable = new ShapeDrawable();
		shapeDrawable.getPaint().setColor(backgroundColor);
		shapeDrawable.setShape(new RoundRectShape(outerRadius, null, null));

		// The rounded shape is returned as the only layer of a LayerDrawable.
		return new LayerDrawable(new Drawable[]{ shapeDrawable });
	}
}

/*
 * Shows the current weather for a saved city or for the device location, and lets the user search
 * for another city. onCreate first paints any cached OneCallResults, then loadLastWeather picks
 * the saved city and calls select, which persists it and starts reload, the single place that asks
 * WeatherApi.fetchWeather for fresh data and repaints through updateCurrentWeather. Location flows
 * (refresh, detectLocation, gpsRequestLocation, networkRequestLocation) check permission and
 * provider state, wait for a fix and hand it to onLocationFound, which either reuses the cache or
 * reloads for the new coordinate. Settings and permission screens return through onActivityResult
 * and onRequestPermissionsResult, which re-enter these same flows. The "_weather" preferences
 * (city, country_code, latitude, longitude, last_update) are the state shared by all paths.
 */
package com.welrovan.smart.android.weather;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.welrovan.smart.android.common.ExtensionKt;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.weather.common.CalendarUtils;
import com.welrovan.smart.android.weather.common.Constants;
import com.welrovan.smart.android.weather.common.WeatherApi;
import com.welrovan.smart.android.weather.common.WeatherPreference;
import com.welrovan.smart.android.weather.models.Main;
import com.welrovan.smart.android.weather.models.OneCallResults;
import com.welrovan.smart.android.weather.models.Weather;
import com.welrovan.smart.android.weather.util.CloudDatabaseHelper;
import com.welrovan.smart.android.weather.util.DatabaseUtils;
import com.welrovan.smart.android.weather.util.Units;
import com.welrovan.smart.android.weather.util.UnitsUtils;
import com.welrovan.smart.android.weather.util.WeatherIconMap;
import com.welrovan.smart.android.weather.widget.PullRefreshLayout;
import com.welrovan.smart.android.weather.widget.SunWindView;
import com.welrovan.smart.android.weather.widget.dynamicweather.BaseDrawer;
import com.welrovan.smart.android.weather.widget.dynamicweather.WeatherView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen state lives in fields shared by every flow: mWeather is the result on screen,
 * mProgressDialog the one spinner dialog reused by location and fetch paths, and loading and
 * isDestroyed gate the delayed location callbacks that can fire after the user has moved on.
 */
public class WeatherActivity extends LocalizationFragmentActivity implements Constants {
    /**
     * Request code for the runtime permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 1;
    /**
     * The coarse permission comes first, and PERMISSIONS_LOCATION[0] is the key checked by
     * isPermissionAsked, so reordering this array changes which flag decides whether the
     * app-settings dialog is shown.
     */
    private static final String[] PERMISSIONS_LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Process-wide cache of the weather icon font, filled lazily by getTypeface and shared by
     * every instance.
     */
    public static Typeface typeface;

    /**
     * How long gpsRequestLocation and networkRequestLocation wait, 30 seconds, before falling back
     * to last known locations or continuous updates.
     */
    private static final long LOCATION_TIMEOUT_IN_MS = 30000;
    /**
     * Request codes for screens started with startActivityForResult; onActivityResult tells them
     * apart by these values, so they must stay distinct from each other.
     */
    private static final int REQUEST_ENABLE_GPS = 0x204;
    private static final int REQUEST_CHECK_SETTINGS = 214;
    private static final int REQUEST_ENABLE_PERMISSION = 0x205;

    // ui
    private WeatherView mDynamicWeather;
    private SunWindView todayView;
    private AlertDialog mProgressDialog;

    private PullRefreshLayout mRefreshLayout;

    // location
    private LocationManager mLocationManager;
    /**
     * Set in onDestroy; delayed handler posts and fetch callbacks check it and return early so
     * they never touch views of a destroyed screen.
     */
    private boolean isDestroyed = false;
    /**
     * True from the moment a single GPS update is requested until the listener receives a fix; the
     * 30 second timeout in gpsRequestLocation only falls back while it is still true.
     */
    private boolean loading = false;
    // weather
    public OneCallResults mWeather;

    /**
     * Raised whenever the displayed data changes (a unit toggle or a successful fetch); this class
     * only sets it and never clears it.
     */
    public static boolean isWeatherChanged = false;

    /**
     * Handle on the "_weather" preferences; several methods read this field directly right after
     * calling getSharedPreferences(), relying on that call to have filled it.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Loads the font from assets on first use and returns the same Typeface afterwards; onCreate
     * calls it early so the icon text views can use it.
     */
    public static Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "font/weathericons-regular-webfont.ttf");
        }
        return typeface;

    }

    /**
     * Lazily opens the "_weather" preferences, so code running before onCreate assigns the field
     * still gets a valid handle.
     */
    private SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("_weather", MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /**
     * Converts density-independent pixels with rounding; for example 180 dp at a density of 2.75
     * gives 495 px.
     */
    private int dpToPx(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeatherActivity.getTypeface(this);
        setContentView(R.layout.activity_weather);
        mRefreshLayout = findViewById(R.id.swipe_refresh);
        NestedScrollView scrollView = findViewById(R.id.w_WeatherScrollView);
        View header = findViewById(R.id.header);

        // Clears WeatherApi's loaded-API flag each time this screen is created.
        WeatherApi.INSTANCE.setLoadedApi(false);
        final int headerHeight = dpToPx(180);
        final int headerHeightElevation = dpToPx(4);
        // Pull-to-refresh is enabled only while the scroll view cannot scroll further up, so the
        // gesture never fights normal scrolling. The header darkens linearly over the first 180
        // dp: at density 2 the limit is 360 px, so scrollY 180 gives alpha 0.5, a background alpha
        // of 75 of 255 and, on Lollipop and newer, an elevation of 4 px out of the full 8 px.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            mRefreshLayout.setEnabled(!v.canScrollVertically(-1));
            float alpha = Math.min(scrollY, headerHeight) / (headerHeight * 1f);
            header.setBackgroundColor(Color.argb((int) (150 * alpha), 0, 0, 0));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                float elevation = headerHeightElevation * alpha;
                header.setElevation(elevation);
            }
        });
        sharedPreferences = getSharedPreferences("_weather", MODE_PRIVATE);

        todayView = findViewById(R.id.astro_view);
        mDynamicWeather = findViewById(R.id.dynamic_view);

        ToggleButton chkState = findViewById(R.id.chkState);
        // Checked means metric; the state is read from the stored preference so the toggle matches
        // the units used for the first render.
        chkState.setChecked(UnitsUtils.INSTANCE.getPreferredUnits(getApplicationContext()) == Units.METRIC);
        chkState.setOnCheckedChangeListener((buttonView, isChecked) -> {
            WeatherPreference.saveTemperatureUnit(getApplicationContext(), isChecked);
            // After the unit change the cached result is redrawn without a network call;
            // updateCurrentWeather(null) keeps the observation time rather than showing now as the
            // update time.
            OneCallResults weather = WeatherApi.INSTANCE.getCachedResult(WeatherActivity.this, false);
            if (weather != null) {
                mWeather = weather;
                updateCurrentWeather(null);
            }
            isWeatherChanged = true;
        });
        findViewById(R.id.ib_refresh).setOnClickListener(v -> reload());
        // Neutral animation until real conditions are known; updateCurrentWeather swaps it for a
        // type derived from the weather id.
        mDynamicWeather.setDrawerType(BaseDrawer.Type.UNKNOWN_D);

        mRefreshLayout.setOnRefreshListener(this::refresh);
        // setup location manager
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // initSearch ends by calling loadLastWeather, which may already start a fetch; the cache
        // is painted afterwards, and a later fetch result repaints over it.
        initSearch();
        loadFromCacheOnly();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDynamicWeather.onResume();
    }

    @Override
    protected void onPause() {
        // The animated view is paused before the activity's own pause and resumed after it, so
        // drawing stops while the screen is hidden.
        mDynamicWeather.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Dialogs and location listeners are released when the screen stops, and the spinner is
        // cleared so it does not stay stuck if a pending request never reports back.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // removeUpdates can throw a SecurityException when the location permission has been
        // revoked; the error is swallowed so onStop always reaches super.onStop.
        try {
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(mLocationListener);
            }
        } catch (Exception e) {
        }
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
        }
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // Closes the city database opened in initSearch, and raises isDestroyed before tearing the
        // view down so pending callbacks stop.
        CloudDatabaseHelper.INSTANCE.close();
        isDestroyed = true;
        mDynamicWeather.onDestroy();
        super.onDestroy();
    }

    /**
     * Repaints every weather field from mWeather; it does nothing when there is no result or the
     * weather list is empty. api carries a city name from a fresh fetch: when non-null it becomes
     * the city label and the update time reads as now, otherwise the result's own name and its dt
     * timestamp are used.
     */
    private void updateCurrentWeather(String api) {
        if (mWeather != null && mWeather.getWeather() != null && !mWeather.getWeather().isEmpty()) {
            final Weather w = mWeather.getWeather().get(0);
            // Day or night is decided from the result's sunrise and sunset and drives both the
            // animation type and the condition icon.
            boolean isNight = WeatherIconMap.isNight(mWeather.getSys().getSunrise(), mWeather.getSys().getSunset());
            BaseDrawer.Type type = WeatherIconMap.convertWeatherType(w.getId(), isNight);

            mDynamicWeather.setDrawerType(type);

            todayView.setData(mWeather, isNight);
            Main main = mWeather.getMain();

            // The local time of the city is shown only when its zone differs from the device's, so
            // for a city in the user's own zone the line is blank.
            if (CalendarUtils.INSTANCE.isSameTimeZone(mWeather.getTimezone())) {
                setText(R.id.tv_now_time, "");
            } else {
                setText(R.id.tv_now_time, getResources().getString(R.string.local) + ":" + CalendarUtils.INSTANCE.getFullTime(mWeather.getTimezone()));
            }
            setText(R.id.tv_now_condition, w.getMain());
            setText(R.id.tv_now_condition_desc, w.getDescription());
            setText(R.id.tv_now_temp, UnitsUtils.INSTANCE.getTemperatureInt(main.getTemp(), this) + UnitsUtils.INSTANCE.getDegreesUnits(this));
            setText(R.id.tv_now_real_feel, "\uf055 " + UnitsUtils.INSTANCE.getTemperatureInt(main.getFeelsLike(), this) + UnitsUtils.INSTANCE.getDegreesUnits(this));

            setText(R.id.tv_now_rain, getString(R.string.icon_cloudiness) + " " + mWeather.getClouds().getAll() + getString(R.string.percent_sign));
            setText(R.id.tv_now_icon, WeatherIconMap.getIconOpen(w.getId(), isNight));
            setText(R.id.tv_now_visibility, "\uf075 " + UnitsUtils.INSTANCE.visibilityToUnit(mWeather.getVisibility(), this));
            setText(R.id.tv_now_humidity, getString(R.string.icon_humidity) + " " + (int) main.getHumidity().doubleValue() + getString(R.string.percent_sign));

            // Passes the coordinate and name on so the preferences and city label stay in step
            // with what is displayed.
            updateCity(mWeather.getCoord().getLat(), mWeather.getCoord().getLon(), api != null ? api : mWeather.getName());
            // dt is in seconds, hence the multiplication by 1000 for DateUtils, which expects
            // milliseconds.
            if (api != null)
                setText(R.id.tv_update_time, DateUtils.getRelativeTimeSpanString(System.currentTimeMillis()).toString());
            else
                setText(R.id.tv_update_time, DateUtils.getRelativeTimeSpanString(mWeather.getDt() * 1000).toString());

        }
    }

    /**
     * Builds the city label from preferences: "Paris" and "FR" give "Paris, FR", and when either
     * is empty the other is shown alone. It also ends the refresh spinner, so every updateCity
     * path finishes through here.
     */
    private void setCity() {
        String city = getSharedPreferences().getString("city", "");
        String code = sharedPreferences.getString("country_code", "");
        if (!city.isEmpty() && !code.isEmpty()) {
            city = city + ", " + code;
        } else {
            city = city + code;
        }
        setText(R.id.tv_city_name, city);
        mRefreshLayout.setRefreshing(false);
    }


    /**
     * When device location is not in use, the given name and coordinate are stored as they are.
     * Otherwise the coordinate is reverse-geocoded on the IO thread for a country code, and the
     * label is refreshed on the main thread afterwards.
     */
    private void updateCity(final double lat, final double lon, final String city) {
        if (!WeatherPreference.isUseLocationEnabled(getApplicationContext())) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putFloat("latitude", (float) lat);
            editor.putFloat("longitude", (float) lon);
            editor.putString("city", city);
            editor.apply();
            setCity();
            return;
        }
        // Geocoder.getFromLocation is a blocking network lookup, so it must stay off the main
        // thread.
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            Geocoder geocoder;
            List<Address> addresses;
            try {
                SharedPreferences.Editor editor = getSharedPreferences().edit();
                geocoder = new Geocoder(WeatherActivity.this, Locale.getDefault());
                addresses = geocoder.getFromLocation(lat, lon, 1);

                // City and country are written only when the geocoder found an address; an empty
                // list keeps the previous values but still updates the coordinate. An exception
                // skips all writes.
                if (!addresses.isEmpty()) {
                    String code = addresses.get(0).getCountryCode();
                    editor.putString("city", city);
                    editor.putString("country_code", code);
                }

                editor.putFloat("latitude", (float) lat);
                editor.putFloat("longitude", (float) lon);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs whether or not geocoding succeeded, so the spinner is always stopped.
            AppExecutors.INSTANCE.executeOnMainThread(this::setCity);
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes the search overlay; only when it is hidden does back leave the screen.
        if (findViewById(R.id.search_root).getVisibility() == View.VISIBLE) {
            findViewById(R.id.search_root).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Silently ignores ids that are missing or are not TextViews, so a layout without one of the
     * fields does not crash updateCurrentWeather.
     */
    private void setText(int id, String text) {
        View view = findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }

    }

    /**
     * The cast requires v to sit in a FrameLayout; the top margin pushes content below the status
     * bar.
     */
    private void updateStatusMargin(View v) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
        p.topMargin = ExtensionKt.getStatusBarHeight(this);
        v.setLayoutParams(p);
    }

    /**
     * Backing list shared by reference with the adapter: the filter and loadLastFoundCity modify
     * this same list object.
     */
    private List<DatabaseUtils.City> mCites;
    private SearchCityAdapter mSearchCityAdapter;

    /**
     * Wires the search overlay, applies status-bar insets, opens the city database and finally
     * loads the last weather. If the layout has no search view it returns before any of the
     * listeners, the database init or loadLastWeather, so no weather load starts from here.
     */
    private void initSearch() {
        RecyclerView mRecyclerView = findViewById(R.id.search_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mCites = new ArrayList<>();
        mSearchCityAdapter = new SearchCityAdapter(this, mCites);
        mRecyclerView.setAdapter(mSearchCityAdapter);
        updateStatusMargin(findViewById(R.id.swipe_refresh));
        findViewById(R.id.header).setPadding(0, ExtensionKt.getStatusBarHeight(this), 0, 0);
        findViewById(R.id.search_root).setPadding(0, ExtensionKt.getStatusBarHeight(this), 0, 0);
        SearchView mSearchView = findViewById(R.id.search_view);
        // Everything below depends on the search view, including the initial loadLastWeather call.
        if (mSearchView == null) return;
        // Opening search resets the query and list and then adds the last saved city as the only
        // starting entry.
        findViewById(R.id.ib_search).setOnClickListener(v -> {
            findViewById(R.id.search_root).setVisibility(View.VISIBLE);
            mSearchView.setQuery("", false);
            mCites.clear();
            mSearchView.setIconified(false);
            loadLastFoundCity();
        });
        // Must run before any query is filtered, because the adapter's filter searches through
        // CloudDatabaseHelper.
        CloudDatabaseHelper.INSTANCE.init(this);

        mSearchView.setQueryHint(getString(R.string.hint_activity_search));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Queries of one character or fewer are not searched; they clear the list and set
                // currentQuery to empty, so any search still running for an older query is not
                // published.
                mSearchCityAdapter.currentQuery = query.length() > 1 ? query : "";
                if (query.length() > 1) {
                    mSearchCityAdapter.getFilter().filter(query);
                } else {
                    mCites.clear();
                    mSearchCityAdapter.notifyDataSetChanged();

                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mSearchCityAdapter.currentQuery = newText.length() > 1 ? newText : "";
                if (newText.length() > 1) {
                    mSearchCityAdapter.getFilter().filter(newText);
                } else {
                    mCites.clear();
                    mSearchCityAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });
        // Returning false lets the SearchView do its normal close handling after the overlay is
        // hidden.
        mSearchView.setOnCloseListener(() -> {
            findViewById(R.id.search_root).setVisibility(View.GONE);
            return false;
        });
        // Runs last so that every view and listener above exists before the first select can touch
        // them.
        loadLastWeather();


    }

    /**
     * Lists matching cities from the database and hands a tapped row to WeatherActivity.select.
     * The list is the activity's mCites, changed in place by the filter's publishResults.
     */
    private static class SearchCityAdapter extends RecyclerView.Adapter<SearchCityAdapter.SearchCityHolder> implements Filterable {
        private final LayoutInflater mInflater;
        private final List<DatabaseUtils.City> mCites;
        private final WeatherActivity mActivity;
        /**
         * Latest query text, written on the main thread by the query listener and read by bindCity
         * for highlighting and by the filter to drop stale results.
         */
        private String currentQuery = "";

        public static class SearchCityHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private final TextView mCityName;
            private final TextView mCountryName;
            private final WeatherActivity mActivity;
            private DatabaseUtils.City mCity;

            SearchCityHolder(WeatherActivity context, @NonNull View itemView) {
                super(itemView);
                mActivity = context;
                mCityName = itemView.findViewById(R.id.city_name);
                mCountryName = itemView.findViewById(R.id.country_code);
                itemView.setOnClickListener(this);
            }

            /**
             * Text is set on every bind, so a recycled row loses old highlighting. Only one field
             * is bolded: the name if it contains the query, otherwise the country, compared
             * case-insensitively.
             */
            void bindCity(final DatabaseUtils.City city, String query) {
                mCity = city;
                mCityName.setText(city.getName());
                mCountryName.setText(city.getCountry());

                if (!query.isEmpty()) {
                    if (city.getName().toLowerCase().contains(query.toLowerCase())) {
                        highlightText(mCityName, city.getName(), query);
                    } else if (city.getCountry().toLowerCase().contains(query.toLowerCase())) {
                        highlightText(mCountryName, city.getCountry(), query);
                    }
                }
            }

            /**
             * Pattern.quote makes characters such as "." or "(" in the query match literally, and
             * every case-insensitive occurrence gets its own bold span; for "an" in "Antananarivo"
             * both "An" and "an" are bolded. If anything throws, the plain text is shown instead.
             */
            public static void highlightText(TextView destText, String strSource, String strHighlight) {
                try {
                    SpannableStringBuilder sb = new SpannableStringBuilder(strSource);
                    Pattern pattern = Pattern.compile(Pattern.quote(strHighlight), Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(strSource);
                    while (matcher.find()) {
                        StyleSpan bold_span = new StyleSpan(Typeface.BOLD);
                        sb.setSpan(bold_span, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    destText.setText(sb);
                } catch (Exception e) {
                    destText.setText(strSource);
                }

            }

            @Override
            public void onClick(View v) {
                // Gives visual feedback on the tapped row before select hides the overlay.
                v.setBackgroundColor(Color.rgb(227, 227, 227));
                mActivity.select(mCity);
            }
        }

        /**
         * Keeps the caller's list rather than copying it, which is what lets the activity clear
         * and seed the same list.
         */
        SearchCityAdapter(WeatherActivity activity, List<DatabaseUtils.City> cites) {
            mCites = cites;
            mActivity = activity;
            mInflater = activity.getLayoutInflater();
        }

        @Override
        public int getItemCount() {
            if (mCites != null)
                return mCites.size();
            else
                return 0;
        }

        @Override
        public void onBindViewHolder(SearchCityHolder holder, int position) {
            // Guards against a bind request arriving after the list has shrunk.
            if (position >= mCites.size()) return;
            holder.bindCity(mCites.get(position), currentQuery);
        }

        @Override
        public SearchCityHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View c = mInflater.inflate(R.layout.city_item, parent, false);
            return new SearchCityHolder(mActivity, c);
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected void publishResults(CharSequence searchText, FilterResults results) {
                    // Results whose values are not a List are ignored; this covers the empty
                    // FilterResults the framework publishes itself when the background search has
                    // not yet filled them in.
                    if (results.values instanceof List) {
                        List<DatabaseUtils.City> cites = (List<DatabaseUtils.City>) results.values;
                        // Skips the refresh when the new result equals the current contents
                        // element by element.
                        if (!cites.equals(mCites)) {
                            mCites.clear();
                            if (!cites.isEmpty())
                                mCites.addAll(cites);
                            notifyDataSetChanged();
                        }

                    }
                }

                @Override
                protected FilterResults performFiltering(CharSequence searchText) {
                    // performFiltering hands back this object at once, still empty, while the real
                    // search runs on the IO thread and fills it in.
                    final Filter.FilterResults results = new Filter.FilterResults();
                    // currentQuery is shared by every Filter this adapter creates. The query
                    // listener sets it on the main thread before each search, so it always holds
                    // the latest text.
                    final String query = searchText.toString();
                    AppExecutors.INSTANCE.executeOnIoThread(() -> {
                        List<DatabaseUtils.City> cites = CloudDatabaseHelper.INSTANCE.searchCity(mActivity, query);
                        results.values = cites;
                        results.count = cites.size();
                        // This calls publishResults directly on the main thread with the results
                        // filled in later. It publishes only while its query is still the latest,
                        // so an older result set cannot replace newer results.
                        AppExecutors.INSTANCE.executeOnMainThread(() -> {
                            if (query.equals(currentQuery)) publishResults(query, results);
                        });
                    });

                    return results;
                }
            };
        }
    }

    /**
     * Asks the GPS provider for one fix and arms a 30 second fallback. Without fine-location
     * permission it returns immediately and leaves the spinner as it was.
     */
    public void gpsRequestLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            mRefreshLayout.setRefreshing(true);
            // request location
            final Looper looper = Looper.myLooper();
            // Removing first ensures only one registration of the shared listener is active.
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER,
                    mLocationListener, looper);
            loading = true;
            // handler
            final Handler handler = new Handler(looper);
            // When no fix has arrived after the timeout, the last best known location is used if
            // there is one; otherwise continuous GPS updates are requested and stay active until a
            // fix arrives or the screen stops.
            handler.postDelayed(() -> {
                if (isDestroyed) return;
                mLocationManager.removeUpdates(mLocationListener);
                // loading is cleared by onLocationChanged, so a fix that arrived in time makes
                // this fallback do nothing.
                if (loading) {
                    Location location = WeatherApi.INSTANCE.getLastBestLocation(this);
                    if (location != null) {
                        mRefreshLayout.setRefreshing(false);
                        mLocationListener.onLocationChanged(location);
                    } else {
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
                    }
                }
            }, LOCATION_TIMEOUT_IN_MS);
        } catch (Exception ex) {
            //Exception: Fail to request location update, ignore
        }
    }


    /**
     * Single listener shared by GPS, network and fallback requests; both the system and this class
     * call onLocationChanged. It marks loading done, and on the UI thread closes the dialog,
     * unregisters itself and hands the fix to onLocationFound.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            if (isDestroyed)
                return;

            try {
                // Cleared before posting so the pending timeout in gpsRequestLocation sees the fix
                // even if the UI work has not run yet.
                loading = false;
                runOnUiThread(() -> {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    if (ContextCompat.checkSelfPermission(WeatherActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Inside this lambda this is the listener itself, so continuous updates
                        // stop after the first fix.
                        mLocationManager.removeUpdates(this);
                    }
                    onLocationFound(location);
                });

            } catch (Exception e) {

            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };


    /**
     * Decides what to do with a fix by comparing it with the stored coordinate through
     * WeatherApi.distance. When it is under 30 apart and last_update is more than one hour old,
     * the cache is shown after a two second spinner. Otherwise location mode is switched on and,
     * if a network is available, reload fetches for the new coordinate; with no network only a
     * toast is shown.
     */
    private void onLocationFound(Location location) {
        try {
            boolean wifi = ExtensionKt.isNetworkAvailable(this);
            float previous_lat = getSharedPreferences().getFloat("latitude", 0F);
            float previous_lon = sharedPreferences.getFloat("longitude", 0F);
            long last_update = sharedPreferences.getLong("last_update", 0L);

            double diff = WeatherApi.INSTANCE.distance(previous_lat, previous_lon, location.getLatitude(), location.getLongitude());
            // Worked case: a fix 10 units from the saved point with last_update two hours ago
            // takes the cache branch; the same fix with last_update ten minutes ago goes to the
            // fetch branch.
            if (Math.abs(diff) < 30 && last_update + (60 * 60 * 1000) < System.currentTimeMillis()) {
                mProgressDialog.dismiss();
                mRefreshLayout.setRefreshing(true);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (isDestroyed) return;
                    mRefreshLayout.setRefreshing(false);
                    loadFromCache();
                }, 2000);

            } else {
                // Set before the fetch so the later updateCity call reverse-geocodes the new
                // coordinate instead of storing it blindly.
                WeatherPreference.setUseLocationEnabled(getApplicationContext(), true);
                if (wifi) {
                    mRefreshLayout.setRefreshing(true);
                    DatabaseUtils.Coord coord = new DatabaseUtils.Coord();
                    coord.setLat(location.getLatitude());
                    coord.setLon(location.getLongitude());
                    runOnUiThread(() -> reload(coord, null));

                } else runOnUiThread(() -> {
                    // Guards against the screen being torn down between the fix and this post.
                    if (isDestroyed) return;
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    mRefreshLayout.setRefreshing(false);
                    Toast.makeText(WeatherActivity.this, R.string.no_internet, Toast.LENGTH_SHORT).show();
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Network-based lookup used when GPS is off. It waits the full 30 seconds and then reads the
     * last known locations instead of requesting a fresh fix straight away.
     */
    public void networkRequestLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        // get last known location
        Looper looper = Looper.myLooper();
        final Handler handler = new Handler(looper);
        handler.postDelayed(() -> {
            if (isDestroyed) return;
            mLocationManager.removeUpdates(mLocationListener);
            // A location is used directly only when exactly one provider has one; when both or
            // neither do, continuous network updates are requested instead.
            Location networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // use the only known location, otherwise request network updates
            if (gpsLocation == null && networkLocation != null) {
                mLocationListener.onLocationChanged(networkLocation);
            } else if (gpsLocation != null && networkLocation == null) {
                mLocationListener.onLocationChanged(gpsLocation);
            } else {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                        mLocationListener);
            }
        }, LOCATION_TIMEOUT_IN_MS);


    }

    /**
     * Entry point after permission or settings changes: asks for permission when fine location is
     * missing, otherwise starts detectLocation.
     */
    private void requestLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            detectLocation();
        }
    }

    /**
     * Fast path that uses the last best location when GPS is on; with no known location it asks to
     * enable location settings, and with GPS off it shows the settings alert.
     */
    private void loadCurrentLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Location location = WeatherApi.INSTANCE.getLastBestLocation(this);
            if (location == null) {
                requestLocationSettings();
            } else {
                onLocationFound(location);
            }

        } else {
            showSettingsAlert();
        }
    }

    /**
     * Chooses a provider, preferring GPS, and shows a progress dialog while it waits. With neither
     * provider enabled it asks the Play services settings client to turn location on.
     */
    private void detectLocation() {
        boolean hasLocationService = LocationManagerCompat.isLocationEnabled(mLocationManager);
        boolean gpsEnabled = false;
        boolean isNetWorkEnabled = false;
        gpsEnabled = mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetWorkEnabled = mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Replaces any previous dialog in the shared field, so later dismiss calls act on this
        // one.
        mProgressDialog = new ProgressDialog(this).setMessage(getString(R.string.progressDialog_gps_locate)).create();
        // The dialog can be dismissed only when there is already weather to show behind it.
        mProgressDialog.setCancelable(mWeather != null);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> {
            try {
                mLocationManager.removeUpdates(mLocationListener);
            } catch (SecurityException ex) {
            }
        });
        if (gpsEnabled) {
            // always request single GPS update
            gpsRequestLocation();
            if (!WeatherActivity.this.isFinishing()) {
                runOnUiThread(() -> mProgressDialog.show());
            }
        } else if (isNetWorkEnabled) {
            networkRequestLocation();
            if (!WeatherActivity.this.isFinishing()) {
                runOnUiThread(() -> mProgressDialog.show());
            }
        } else {
            requestLocationSettings();
        }
    }

    /**
     * Each returning screen re-enters a flow: the app settings screen re-checks permission, the
     * location resolution dialog detects location on OK or falls back to the manual settings alert
     * on cancel, and the system location screen loads the location only if GPS was switched on
     * there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (REQUEST_ENABLE_PERMISSION == requestCode) {
            requestLocation();
        } else if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == RESULT_OK) {
                detectLocation();
            } else if (resultCode == RESULT_CANCELED) {
                showSettingsAlert();
            }
        } else if (requestCode == REQUEST_ENABLE_GPS) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean isEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (isEnable) {
                loadCurrentLocation();
            }
        }
    }

    /**
     * Refresh button: shows the spinner and then refreshes from location when location mode is on,
     * or re-fetches the saved coordinate.
     */
    private void reload() {
        mRefreshLayout.setRefreshing(true);
        if (WeatherPreference.isUseLocationEnabled(this)) {
            refresh();
        } else {
            reload(null, null);
        }
    }

    /**
     * Pull-to-refresh path. In location mode it needs permission, an enabled GPS provider and a
     * last best location; when the fix is under 100 apart from the saved point and last_update is
     * older than an hour it shows the cache after four seconds, otherwise it calls reload for the
     * saved coordinate.
     */
    private void refresh() {
        if (WeatherPreference.isUseLocationEnabled(this)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
            } else if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Location location = WeatherApi.INSTANCE.getLastBestLocation(this);
                if (location == null) {
                    requestLocationSettings();
                    mRefreshLayout.setRefreshing(false);
                    return;
                }
                float previous_lat = getSharedPreferences().getFloat("latitude", 0F);
                float previous_lon = sharedPreferences.getFloat("longitude", 0F);
                long last_update = sharedPreferences.getLong("last_update", 0L);

                double diff = WeatherApi.INSTANCE.distance(previous_lat, previous_lon, location.getLatitude(), location.getLongitude());

                // Same decision as onLocationFound but with a wider distance threshold of 100 and
                // a longer four second delay.
                if (Math.abs(diff) < 100 && last_update + (60 * 60 * 1000) < System.currentTimeMillis()) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (isDestroyed) return;
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        mRefreshLayout.setRefreshing(false);
                        loadFromCache();
                    }, 4000);

                } else reload(null, null);
            } else {
                requestLocationSettings();
                mRefreshLayout.setRefreshing(false);
            }
        } else {
            reload(null, null);
        }

    }

    /**
     * Asks Play services whether the current settings satisfy the request; success goes back to
     * requestLocation, and a resolvable failure opens the system dialog, whose result arrives as
     * REQUEST_CHECK_SETTINGS.
     */
    private void requestLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(new LocationRequest().setPriority(100));
        builder.setAlwaysShow(true);

        LocationSettingsRequest settings = builder.build();
        SettingsClient client = LocationServices.getSettingsClient(this);

        //LOCATION SETTINGS CHECK - Enable Location services if Disabled with a prompt
        client.checkLocationSettings(settings).addOnSuccessListener(locationSettingsResponse -> requestLocation()).addOnFailureListener(ex -> {
            // The cast assumes the failure is an ApiException, which is how the settings client
            // reports settings problems.
            int statusCode = ((ApiException) ex).getStatusCode();
            switch (statusCode) {
                // startResolutionForResult can throw when the dialog cannot be launched; the
                // failure is only logged.
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                    try {
                        if (ex instanceof ResolvableApiException) {
                            ResolvableApiException rae = (ResolvableApiException) ex;
                            rae.startResolutionForResult(WeatherActivity.this, REQUEST_CHECK_SETTINGS);
                        }
                    } catch (Exception sie) {
                        Log.e("GPS", "Unable to execute request.");
                    }
                    break;
                }
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE: {
                    Log.e("GPS", "Location settings are inadequate, and cannot be fixed here. Fix in Settings.");
                }
            }
        }).addOnCanceledListener(() -> Log.e("GPS", "checkLocationSettings -> onCanceled"));
    }

    /**
     * Opens the system location source screen; its result arrives as REQUEST_ENABLE_GPS and is
     * checked by isProviderEnabled again.
     */
    private void openGpsEnableSetting() {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, REQUEST_ENABLE_GPS);
        } catch (Exception ex) {
        }
    }

    /**
     * Non-cancelable dialog offering the system location settings; both buttons stop the refresh
     * spinner so the screen never stays in a loading state.
     */
    private void showSettingsAlert() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.alert_gps_title);
        builder.setMessage(R.string.alert_gps_msg);
        builder.setPositiveButton(R.string.btn_settings, (dialog, which) -> {
            openGpsEnableSetting();
            mRefreshLayout.setRefreshing(false);
        });
        builder.setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
            dialog.cancel();
            mRefreshLayout.setRefreshing(false);
        });
        builder.setCancelable(false);
        builder.show();

    }

    /**
     * Records in the "_permission" preferences, one key per permission name, that each permission
     * has been requested once.
     */
    public static void firstTimeAskingPermission(Context context, String[] permission) {
        SharedPreferences sharedPreference = context.getSharedPreferences("_permission", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        for (String s : permission) {
            editor.putBoolean("asked_first" + s, true);
        }
        editor.apply();
    }

    /**
     * Returns true only after firstTimeAskingPermission has stored the flag for this permission
     * name; a new install returns false.
     */
    public static boolean isPermissionAsked(Context context, String permission) {
        SharedPreferences sharedPreference = context.getSharedPreferences("_permission", MODE_PRIVATE);
        return sharedPreference.getBoolean("asked_first" + permission, false);
    }

    /**
     * Chooses how to ask. When the platform suggests a rationale, or the permission was never
     * asked, the system prompt is shown. When it was asked before and no rationale is suggested,
     * which Android reports after a permanent denial, a dialog sends the user to the app settings
     * screen.
     */
    private void requestLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(WeatherActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_LOCATION, REQUEST_LOCATION);
        } else {
            if (!isPermissionAsked(WeatherActivity.this, PERMISSIONS_LOCATION[0])) {
                ActivityCompat.requestPermissions(this, PERMISSIONS_LOCATION, REQUEST_LOCATION);
            } else {
                // The settings screen result comes back as REQUEST_ENABLE_PERMISSION, which calls
                // requestLocation to check the permission again.
                new AlertDialog.Builder(WeatherActivity.this).setTitle(R.string.no_permission).setMessage("Allow location permission from setting").setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            startActivityForResult(getAppSettings(WeatherActivity.this), REQUEST_ENABLE_PERMISSION);
                        } catch (Exception ignored) {
                        }
                    }
                }).setNegativeButton("Cancel", null).show();
            }
        }
    }

    /**
     * Builds an intent for this app's system details page, with no-history and
     * exclude-from-recents flags so it does not stay in the back stack.
     */
    public static Intent getAppSettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            return intent;
        } catch (Exception exception) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            return intent;
        }
    }


    /**
     * Marks the requested permissions as asked whatever the answer, so a later denial leads to the
     * settings dialog; only when every permission was granted does it move on to loadFromCache.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION) {
            firstTimeAskingPermission(this, permissions);
            if (verifyPermissions(grantResults)) {
                loadFromCache();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * True only when no coordinate is stored, permission is granted, no last known location exists
     * and neither GPS nor network provider is enabled. Without permission it starts the permission
     * request and returns false.
     */
    private boolean isNoLocation() {
        float previous_lat = getSharedPreferences().getFloat("latitude", 0F);
        float previous_lon = sharedPreferences.getFloat("longitude", 0F);
        // Either coordinate being exactly zero counts as no saved location here.
        if (previous_lat == 0F || previous_lon == 0F) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
                return false;
            } else {
                Location location = WeatherApi.INSTANCE.getLastBestLocation(this);
                if (location == null) {
                    boolean isGPSAvailable = mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean isNetWorkAvailable = mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    return !isGPSAvailable && !isNetWorkAvailable;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Called after a failed fetch. It shows any cached result; with no cache it shows a dialog
     * that closes the screen, for no network or when the fetch reported an error message.
     */
    private void loadFromCacheOrError(String error) {
        if (isDestroyed || isFinishing()) return;
        // Passes true, unlike the other cache reads in this class, which pass false.
        OneCallResults weather = WeatherApi.INSTANCE.getCachedResult(WeatherActivity.this, true);
        if (weather != null) {
            mWeather = weather;
            updateCurrentWeather(null);
        } else {
            if (!WeatherApi.INSTANCE.isNetworkAvailable(this)) {
                new AlertDialog.Builder(this).setMessage(com.welrovan.smart.android.core.R.string.no_internet).setPositiveButton(android.R.string.ok, (dialog, id) -> finish()).create().show();
            } else if (error != null) {
                new AlertDialog.Builder(this).setMessage("Please try after some time").setPositiveButton(android.R.string.ok, (dialog, id) -> finish()).create().show();
            }
        }
    }

    /**
     * Fetches weather for lock, or for the stored coordinate when lock is null. It returns false
     * only when there is no stored coordinate and WeatherApi.initUserData fails to provide one;
     * every other path returns true after starting the fetch.
     */
    private boolean reload(DatabaseUtils.Coord lock, String city) {
        if (isDestroyed) return true;
        SharedPreferences pref = getSharedPreferences();
        String APPID = "";
        double lat, lon;
        final long last_update = pref.getLong("last_update", 0L);
        double diff = 1;
        // With no explicit coordinate diff stays 1, which selects the longest three hour window
        // below.
        if (lock == null) {
            lat = pref.getFloat("latitude", 0F);
            lon = pref.getFloat("longitude", 0F);
            // Both zero means nothing was saved; initUserData is expected to write the
            // preferences, which are then read again.
            if (lat == 0 && lon == 0) {
                if (!WeatherApi.INSTANCE.initUserData(getApplicationContext()))
                    return false;
                lat = pref.getFloat("latitude", 0F);
                lon = pref.getFloat("longitude", 0F);
            }
        } else {
            // The distance is measured from the coordinate stored before this call, so select must
            // call reload before setCity overwrites it.
            lat = lock.getLat();
            lon = lock.getLon();
            double previous_lat = pref.getFloat("latitude", 0F);
            double previous_lon = pref.getFloat("longitude", 0F);
            if (previous_lat != 0 && previous_lon != 0)
                diff = WeatherApi.INSTANCE.distance(previous_lat, previous_lon, lat, lon);
        }
        mRefreshLayout.setRefreshing(true);
        // A dialog already showing, such as the location dialog, is kept instead of stacking a
        // second one.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new ProgressDialog(this).setMessage(getString(R.string.loading_please_wait)).create();
            mProgressDialog.setCancelable(mWeather != null);
            mProgressDialog.show();
        }

        // the further the location moved, the sooner cached data is refreshed
        int minutes;
        if (diff > 30000) {
            minutes = 0;
        } else if (diff > 10000) {
            minutes = 30;
        } else if (diff > 5000) {
            minutes = 60;
        } else if (diff > 1000) {
            minutes = 2 * 60;
        } else {
            minutes = 3 * 60;
        }

        // reload is true when offline or when the last update is younger than the window: with
        // diff 12000 the window is 30 minutes, so an update 20 minutes ago gives true and one 45
        // minutes ago gives false. The flag goes to fetchWeather as is.
        boolean reload = !ExtensionKt.isNetworkAvailable(getApplicationContext()) || (System.currentTimeMillis() - last_update < ((minutes)) * 60 * 1000);
        Log.e("reload", "$distance:" + diff + (" reload:" + reload + " $minutes" + minutes + " diff=> " + ((System.currentTimeMillis() - last_update) / 1000)));
        // UI work inside the callback is posted to mMainHandler, so it runs on the main thread
        // whichever thread the callback uses.
        WeatherApi.INSTANCE.fetchWeather(this, reload, lat, lon, APPID, city, result -> {
            if (isDestroyed) return;
            Log.e("fetchWeather", "fetchWeather:" + reload + " $" + result);
            if (result instanceof WeatherApi.WeatherResult.Success) {
                WeatherApi.WeatherResult.Success success = (WeatherApi.WeatherResult.Success) result;
                mWeather = success.getData();
                // On success the fresh city name is passed to updateCurrentWeather, so the label
                // and update time come from this fetch.
                mMainHandler.post(() -> {
                    isWeatherChanged = true;
                    success.getFromCache();
                    updateCurrentWeather(success.getCity());
                    if (mProgressDialog != null && !isDestroyed) {
                        mProgressDialog.dismiss();
                    }
                    mRefreshLayout.setRefreshing(false);

                });
            } else if (result instanceof WeatherApi.WeatherResult.Error) {
                WeatherApi.WeatherResult.Error failure = (WeatherApi.WeatherResult.Error) result;
                // On failure the spinner and dialog are cleared before the cache or error dialog
                // is shown.
                mMainHandler.post(() -> {
                    mRefreshLayout.setRefreshing(false);
                    if (mProgressDialog != null && !isDestroyed) {
                        mProgressDialog.dismiss();
                    }
                    loadFromCacheOrError(failure.getMessage());

                });

            }
        });

        return true;
    }

    /**
     * Startup paint from cache only, with no network, permission or dialog work, so something
     * appears even when later loading fails.
     */
    private void loadFromCacheOnly() {
        OneCallResults weather = WeatherApi.INSTANCE.getCachedResult(WeatherActivity.this, false);

        if (weather != null) {
            mWeather = weather;
            updateCurrentWeather(null);
        }
    }

    /**
     * Shows the cache when present. Otherwise, with a network it either resolves the device
     * location or fetches the saved coordinate, falling back to location if reload had no
     * coordinate; offline it shows a dialog that closes the screen.
     */
    private void loadFromCache() {

        OneCallResults weather = WeatherApi.INSTANCE.getCachedResult(WeatherActivity.this, false);
        if (weather != null) {
            mWeather = weather;
            updateCurrentWeather(null);
        } else if (ExtensionKt.isNetworkAvailable(this)) {
            // isNoLocation may itself start a permission request, in which case it returns false
            // and reload runs next.
            if (isNoLocation()) {
                loadCurrentLocation();
            } else if (!reload(null, null)) {
                loadCurrentLocation();
            }
        } else {
            new AlertDialog.Builder(this).setMessage(R.string.no_internet).setPositiveButton(android.R.string.ok, (dialog, id) -> finish()).create().show();
        }
    }

    /**
     * A cancelled permission request delivers an empty array, treated as not granted; otherwise
     * every entry must be granted.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies a chosen city: hides the overlay, fetches for its coordinate when online and a city
     * is given, otherwise shows the cache, and then stores the city.
     */
    private void select(DatabaseUtils.City city) {
        findViewById(R.id.search_root).setVisibility(View.GONE);
        if (ExtensionKt.isNetworkAvailable(this) && city != null) {
            String name = city.getName() != null ? city.getName() : null;
            // reload must run before setCity so its distance compares the new city with the
            // previously saved coordinate.
            reload(city.getCoord(), name);
        } else {
            loadFromCache();
        }
        // Storing the city turns location mode off, so later refreshes use this coordinate rather
        // than the device location.
        setCity(city);
    }

    /**
     * Saves name, country and coordinate together; commit writes synchronously, so the values are
     * on disk before the next read.
     */
    private void setCity(DatabaseUtils.City city) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("city", city.getName());
        editor.putString("country_code", city.getCountry());
        editor.putFloat("latitude", (float) city.getCoord().getLat().doubleValue());
        editor.putFloat("longitude", (float) city.getCoord().getLon().doubleValue());
        editor.commit();
        WeatherPreference.setUseLocationEnabled(getApplicationContext(), false);
    }

    /**
     * Puts the saved city, or the default city from initUserCityData when none is stored, into the
     * search list as its starting entry. With no usable coordinate it switches to finding the
     * device location instead.
     */
    private void loadLastFoundCity() {

        String savedCity = getSharedPreferences().getString("city", "");
        DatabaseUtils.City saved;
        if (savedCity.isEmpty()) {
            saved = WeatherApi.INSTANCE.initUserCityData(getApplicationContext());
            if (saved == null) {
                loadCurrentLocation();
                return;
            }
        } else {
            saved = new DatabaseUtils.City();
            String code = sharedPreferences.getString("country_code", "");
            float latitude = sharedPreferences.getFloat("latitude", 0);
            float longitude = sharedPreferences.getFloat("longitude", 0);
            if (longitude == 0 && latitude == 0) {
                loadCurrentLocation();
                return;
            }
            saved.setId(-1);
            saved.setName(savedCity);
            saved.setCountry(code);
            DatabaseUtils.Coord coord = new DatabaseUtils.Coord(Double.valueOf(latitude), Double.valueOf(longitude));
            saved.setCoord(coord);
        }
        // The entry is added to the shared list with id -1 for a city built from preferences.
        mCites.add(saved);

    }

    /**
     * Same lookup as loadLastFoundCity, then selects the city so its weather loads; this is the
     * startup path that triggers the first fetch.
     */
    private void loadLastWeather() {

        String savedCity = getSharedPreferences().getString("city", "");
        DatabaseUtils.City saved;
        if (savedCity.isEmpty()) {
            saved = WeatherApi.INSTANCE.initUserCityData(getApplicationContext());
            if (saved == null) {
                loadCurrentLocation();
                return;
            }
        } else {
            saved = new DatabaseUtils.City();
            String code = sharedPreferences.getString("country_code", "");
            float latitude = sharedPreferences.getFloat("latitude", 0);
            float longitude = sharedPreferences.getFloat("longitude", 0);
            if (longitude == 0 && latitude == 0) {
                loadCurrentLocation();
                return;
            }
            saved.setId(-1);
            saved.setName(savedCity);
            saved.setCountry(code);
            DatabaseUtils.Coord coord = new DatabaseUtils.Coord(Double.valueOf(latitude), Double.valueOf(longitude));
            saved.setCoord(coord);
        }
        mCites.add(saved);
        // select also writes the city back to preferences and turns location mode off.
        select(saved);
    }

    /**
     * Created with the main looper when the activity is constructed, so fetch callbacks can post
     * UI work from any thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

}

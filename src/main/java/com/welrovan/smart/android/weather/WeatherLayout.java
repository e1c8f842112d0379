/*
 * Shows a weather icon and temperature on the home screen. The host drives it through load() and
 * onResume(). load checks the settings flag, location permission and location services, then
 * either fetches fresh data through WeatherApi or shows the cached result, rate-limited by the
 * time and errorTime stamps. Fetched data flows into setData. Failures go to setError, which falls
 * back to a cached result before showing a placeholder. A tap opens WeatherActivity.
 * WeatherActivity.isWeatherChanged is the shared flag that tells onResume to reload the cache.
 */
package com.welrovan.smart.android.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.utils.PermissionUtils;
import com.welrovan.smart.android.weather.common.WeatherApi;
import com.welrovan.smart.android.weather.common.WeatherPreference;
import com.welrovan.smart.android.weather.models.OneCallResults;
import com.welrovan.smart.android.weather.util.WeatherIconMap;
import com.welrovan.smart.android.widget.WeatherImageView;

import java.util.Locale;

public class WeatherLayout extends FrameLayout implements View.OnClickListener, PermissionUtils.IOnPermissionActivity {
    private final TextView tempText;
    private final WeatherImageView mImage;
    /**
     * Time of the last failed fetch; 0 means none, so the first load is not held back by it.
     */
    private long errorTime = 0;
    /**
     * Static, so one fetch at a time is allowed across all instances; it is cleared only in the
     * Success and Error branches of the callback.
     */
    private static boolean loadingWeather;
    /**
     * Time data was last fetched or shown; written by the fetch callback, setData and the cached
     * path of setError.
     */
    private long time = 0;

    private final int textColor;
    private final int textColorDisable;

    public WeatherLayout(Context context) {
        this(context, null);
    }

    public WeatherLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(getContext(), R.layout.layout_weather, this);

        ThemeHelper.init(context);

        mImage = findViewById(R.id.image_cloud);
        tempText = findViewById(R.id.temp_view);

        textColor = ThemeHelper.get().getTheme().getColor("clock_date", Color.WHITE);
        // Same RGB as textColor but with alpha 150 of 255, used for placeholder messages.
        textColorDisable = Color.argb(150, Color.red(textColor), Color.green(textColor), Color.blue(textColor));

        tempText.setTextColor(textColor);

        setOnClickListener(this);
    }

    public void load() {
        if (!AppSettings.get().isDesktopWeatherInfo()) {
            setVisibility(View.INVISIBLE);
            return;
        } else {
            setVisibility(View.VISIBLE);
        }

        if (!hasPermissions()) {
            setError(getResources().getString(R.string.no_permission));
            return;
        }

        if (!isLocationEnabled()) {
            setError(getResources().getString(R.string.no_location));
            return;
        }

        long cur = System.currentTimeMillis();
        // Fetches only if over 30 minutes (1,800,000 ms) have passed since the last data and over
        // 10 minutes (600,000 ms) since the last error. With time still 0 the first call fetches;
        // an error 5 minutes ago sends it to loadCache instead.
        if ((cur - time) > (30 * 60 * 1000) && cur - errorTime > 10 * 60 * 1000) {
            refresh(false);
        } else {
            loadCache();
        }
    }

    private void refresh(boolean force) {
        // A forced refresh skips load's time checks but needs both network and location, else it
        // shows the error state.
        if (force) {
            if (!WeatherApi.INSTANCE.isNetworkAvailable(getContext()) || !isLocationEnabled()) {
                setError(getResources().getString(R.string.no_location));
                return;
            }
        }
        // Drops this call while another fetch is in flight rather than queueing it.
        if (loadingWeather) {
            return;
        }
        loadingWeather = true;
        WeatherApi.INSTANCE.fetchWeatherFromWidget(getContext(), true, force, "WeatherWidget", null, result -> {
            if (result instanceof WeatherApi.WeatherResult.Success) {
                WeatherApi.WeatherResult.Success success = (WeatherApi.WeatherResult.Success) result;
                loadingWeather = false;
                time = System.currentTimeMillis();
                OneCallResults results = success.getData();
                setData(results);
            } else if (result instanceof WeatherApi.WeatherResult.Error) {
                WeatherApi.WeatherResult.Error error = (WeatherApi.WeatherResult.Error) result;
                loadingWeather = false;
                errorTime = System.currentTimeMillis();
                setError(error.getMessage());
            }
        });
    }

    public void onResume() {
        if (!AppSettings.get().isDesktopWeatherInfo()) {
            return;
        } else {
            // Reloads only when the flag was set, then clears it so later resumes don't reread the
            // cache.
            if (WeatherActivity.isWeatherChanged) {
                loadCache();
                WeatherActivity.isWeatherChanged = false;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (!AppSettings.get().isDesktopWeatherInfo()) {
            return;
        }
        if (!hasPermissions()) {
            // If the request call returns false, including when the context is not an Activity and
            // the cast throws, the tap stops here.
            if (!requestPermisssion()) {
                return;
            }
        }
        if (!WeatherApi.INSTANCE.isNetworkAvailable(getContext())) {
            new AlertDialog.Builder(new ContextThemeWrapper(getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog))
                    .setMessage(R.string.no_internet)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        } else {
            // Set before leaving so that onResume reloads the cache on return.
            WeatherActivity.isWeatherChanged = true;
            getContext().startActivity(new Intent(getContext(), WeatherActivity.class));
        }
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being on counts as enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void setData(OneCallResults results) {
        // With no weather entries, the text shows no_location when permission is held and
        // no_permission otherwise, and resource 0 clears the icon.
        if (results.getWeather() == null || results.getWeather().isEmpty()) {
            tempText.setTextColor(textColorDisable);
            tempText.setText(hasPermissions() ? R.string.no_location : R.string.no_permission);
            mImage.setImageResource(0);
            return;
        }
        time = System.currentTimeMillis();
        // The icon tag comes from the first weather entry's id plus a night flag computed from the
        // sunrise and sunset times.
        String icon = WeatherIconMap.getOpenWatherTag(
                results.getWeather().get(0).getId(), WeatherIconMap.isNight(
                        results.getSys().getSunrise(), results.getSys().getSunset()));
        mImage.loadData(icon);
        tempText.setTextColor(textColor);

        Double temp = results.getMain().getTemp();
        boolean isMetric = WeatherPreference.getTemperatureUnit(getContext()).equals("metric");
        // Applies the Fahrenheit-to-Celsius formula in the metric case, e.g. 86 becomes (86 - 32)
        // * 5 / 9 = 30.
        if (isMetric) {
            temp = (temp - 32) * 5 / 9;
        }
        // "%.0f" rounds to a whole degree in the default locale.
        String tempStr = String.format(Locale.getDefault(), "%.0f", temp.floatValue(), getContext());
        tempText.setText(getResources().getString(R.string.temperature_with_degree, tempStr) +
                (isMetric ? "C" : "F"));
    }

    private void loadCache() {
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            // The cache is read on the IO thread and the result is posted to the main thread,
            // where the views may be touched.
            OneCallResults data = WeatherApi.INSTANCE.getCachedResult(getContext(), false);
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                if (data != null) {
                    setData(data);
                } else {
                    // With nothing cached, falls through to a forced fetch.
                    refresh(true);
                }
            });
        });
    }

    private void setError(final String error) {
        // Despite the error, a cached result is shown when one exists; only with none does the
        // placeholder appear.
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            OneCallResults results = WeatherApi.INSTANCE.getCachedResult(getContext(), true);
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                try {
                    if (results == null || results.getWeather().isEmpty()) {
                        tempText.setTextColor(textColorDisable);
                        tempText.setText(hasPermissions() ? R.string.no_location : R.string.no_permission);
                        mImage.setImageResource(0);
                    } else {
                        final String icon = WeatherIconMap.getOpenWatherTag(
                                results.getWeather().get(0).getId(), WeatherIconMap.isNight(
                                        results.getSys().getSunrise(), results.getSys().getSunset()));
                        time = System.currentTimeMillis();
                        mImage.loadData(icon);
                        tempText.setTextColor(textColor);
                        boolean isMetric = WeatherPreference.getTemperatureUnit(getContext()).equals("metric");
                        Double temp = results.getMain().getTemp();
                        if (isMetric) {
                            temp = (temp - 32) * 5 / 9;
                        }
                        String tempStr = String.format(Locale.getDefault(), "%.0f", temp.floatValue());
                        tempText.setText(getResources().getString(R.string.temperature_with_degree, tempStr) +
                                (isMetric ? "C" : "F"));
                    }
                } catch (Exception ignored) {
                }
            });
        });
    }

    public boolean requestPermisssion() {
        try {
            // The cast throws when the view's context is not an Activity; that case returns false.
            return PermissionUtils.onLocationPermission((Activity) getContext());
        } catch (Exception ignored) {
        }
        return false;
    }

    public boolean hasPermissions() {
        return PermissionUtils.hasLocationPermission(getContext());
    }

    @Override
    public boolean onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 985 is handled; once permission is held it opens WeatherActivity as a
        // tap would. Always returns false.
        if (985 == requestCode) {
            if (hasPermissions()) {
                WeatherActivity.isWeatherChanged = true;
                getContext().startActivity(new Intent(getContext(), WeatherActivity.class));
            }
        }
        return false;
    }

    @Override
    public boolean onActivityResultHandle(int requestCode, int resultCode, Intent data) {
        // Activity results are not handled; always returns false.
        return false;
    }
}

package com.welrovan.smart.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welrovan.smart.android.diy.ThemeHelper;

/**
 * The desktop weather chip's icon: the theme's weather art for a weather_icon_* tag, else the
 * app's drawable of that name.
 */
public class WeatherImageView extends ImageView {

    public WeatherImageView(Context context) {
        super(context);
    }

    public WeatherImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadData(String tag) {
        // Theme art comes first; the app's drawable is used only when the theme returns null.
        Bitmap bitmap = ThemeHelper.get().getTheme().loadWeather(tag);
        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else {
            // The tag is used as a resource name, so it has to match a drawable's file name.
            setImageResource(getResources().getIdentifier(tag, "drawable", getContext().getPackageName()));
        }
    }
}

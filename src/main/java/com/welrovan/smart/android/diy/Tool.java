package com.welrovan.smart.android.diy;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.welrovan.smart.android.Utilities;

/** Small static helpers of the theme (DIY) code. */
public final class Tool {
    private Tool() {
    }

    public static int dp2px(int dp, Context context) {
        return dp2px(dp, context.getResources().getDisplayMetrics());
    }

    public static int dp2px(int dp, DisplayMetrics dm) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm));
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /** Height of the navigation bar in pixels, 0 when the device has none. */
    public static int getNavigationHeight(Activity activity) {
        Resources res = activity.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return Utilities.isPackageInstalled(context, packageName);
    }

    /** {short side, long side} of the real display. */
    public static int[] screenSize(Activity activity) {
        return DyThemeWallpaperListAdapter.screenSize(activity);
    }
}

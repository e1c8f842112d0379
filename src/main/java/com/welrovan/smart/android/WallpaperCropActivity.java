package com.welrovan.smart.android;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.res.Resources;
import android.graphics.RectF;
import android.util.Log;

import com.android.gallery3d.common.Utils;
import com.welrovan.smart.android.core.api.AppExecutors;

import java.io.InputStream;

/**
 * Base of the wallpaper picker: the crop geometry and the plain set-from-resource path.
 */
public class WallpaperCropActivity extends Activity {

    /**
     * The largest rectangle of the out aspect ratio that fits in the in size, centred (or at the
     * left edge when leftAligned); e.g. a 1000x1000 image for a 500x1000 screen gives 250..750.
     */
    public static RectF getMaxCropRect(int inWidth, int inHeight, int outWidth, int outHeight, boolean leftAligned) {
        RectF crop = new RectF();
        // Compares aspect ratios: a wider input is cropped at the sides, otherwise at the top and
        // bottom.
        if (inWidth / (float) inHeight > outWidth / (float) outHeight) {
            crop.top = 0;
            crop.bottom = inHeight;
            crop.left = (inWidth - (outWidth / (float) outHeight) * inHeight) / 2;
            crop.right = inWidth - crop.left;
            if (leftAligned) {
                // Keeps the width and moves it to the left edge, e.g. 750 - 250 gives 0..500.
                crop.right -= crop.left;
                crop.left = 0;
            }
        } else {
            crop.left = 0;
            crop.right = inWidth;
            // E.g. a 1000x1000 image for a 1000x500 screen gives 250..750; leftAligned has no
            // effect on this branch.
            crop.top = (inHeight - (outHeight / (float) outWidth) * inWidth) / 2;
            crop.bottom = inHeight - crop.top;
        }
        return crop;
    }

    /**
     * Sets the raw resource as the system wallpaper off the main thread, then finishes when asked.
     */
    public void cropImageAndSetWallpaper(Resources res, int resId, boolean finishAtEnd) {
        // Reading the stream and setting the wallpaper run on the IO thread; finish is posted back
        // to the main thread.
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            InputStream is = null;
            try {
                is = res.openRawResource(resId);
                WallpaperManager.getInstance(this).setStream(is);
            } catch (Exception e) {
                // Failures are only logged; finishAtEnd still finishes the activity.
                Log.e("WallpaperCropActivity", "Cannot set wallpaper", e);
            } finally {
                Utils.closeSilently(is);
            }
            if (finishAtEnd) AppExecutors.INSTANCE.executeOnMainThread(this::finish);
        });
    }
}

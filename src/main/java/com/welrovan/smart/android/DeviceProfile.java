package com.welrovan.smart.android;

import android.content.Context;
import android.util.DisplayMetrics;

import com.welrovan.smart.android.settings.AppSettings;

/**
 * The home screen's grid for this device: the columns set in the desktop settings, else as many
 * columns of 80dp cells as the screen's shorter side holds (4 to 6).
 */
public class DeviceProfile {
    private static final int CELL_DP = 80;

    public static int getDesktopColumns(Context context) {
        int columns = AppSettings.get(context).getDesktopColumnCount();
        // A positive setting wins; 0 or less means the columns are derived from the screen.
        if (columns > 0) {
            return columns;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int shortSideDp = (int) (Math.min(dm.widthPixels, dm.heightPixels) / dm.density);
        // Clamped to 4–6. E.g. a 411dp short side / 80 = 5 columns; 360dp gives 4.
        return Math.max(4, Math.min(6, shortSideDp / CELL_DP));
    }
}

/*
 * Applies a chosen theme and then sends the user to this app's home screen. With no package extra
 * it goes home at once. Otherwise it records the pack, with the type defaulting to "package", and
 * applies the icon pack asynchronously. In that completion it sets the theme's wallpaper when
 * there is one and it is allowed, and goes home only after that finishes. openHome runs on the UI
 * thread and finishes this activity whether or not a home activity starts.
 */
package com.welrovan.smart.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.diy.themepack.CustomIconUtils;

/**
 * Applies the theme named by the extras "package" and "type" ("package" or "dy_theme"): icons,
 * colours and fonts, then the theme's wallpaper, then opens the home screen.
 */
public class ApplyThemeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_theme);
        String pack = getIntent().getStringExtra("package");
        String type = getIntent().getStringExtra("type");
        if (pack == null || pack.isEmpty()) {
            openHome();
            return;
        }
        CustomIconUtils.setCurrentPack(getApplicationContext(), pack, type == null ? "package" : type);
        CustomIconUtils.applyIconPack(getApplicationContext(), () -> {
            Bitmap wallpaper = ThemeHelper.get(getApplicationContext()).getTheme().getWallpaper();
            if (wallpaper != null && CustomIconUtils.isWallpaperAllowed(this)) {
                // Both completion paths switch to the UI thread with runOnUiThread before
                // openHome, since the activity calls and finish belong there.
                CustomIconUtils.setCurrentWallpaper(this, () -> runOnUiThread(this::openHome));
            } else {
                runOnUiThread(this::openHome);
            }
        });
    }

    private void openHome() {
        // Guards against a second call once finish has already run.
        if (isFinishing()) return;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // setPackage limits the HOME intent to this app's own home activity, so another
            // launcher cannot be picked.
            startActivity(intent.setPackage(getPackageName()));
        } catch (Exception ignored) {
            // no home screen of ours to open
        } finally {
            finish();
        }
    }
}

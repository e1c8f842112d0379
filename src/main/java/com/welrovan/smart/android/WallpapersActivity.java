package com.welrovan.smart.android;

import android.app.WallpaperManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrovan.smart.android.core.blur.BlurImageTask;
import com.welrovan.smart.android.diy.DyThemeWallpaperListAdapter;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.dytheme.utils.ProUtils;

/**
 * The wallpaper picker: a strip of tiles from the installed theme packs and the downloaded themes
 * over a preview; a tile shows in the crop view when clicked and is applied by the set button.
 */
public class WallpapersActivity extends WallpaperCropActivity {

    /**
     * A wallpaper choice in the strip.
     */
    public static abstract class WallpaperTileInfo {
        /**
         * The defaults do nothing, so a tile overrides only what it needs.
         */
        public void onClick(WallpapersActivity a) {
        }

        public void onSave(WallpapersActivity a) {
        }

        /**
         * Non-selectable tiles still get onClick, but never become the tile the set button saves.
         */
        public boolean isSelectable() {
            return false;
        }

        public boolean isNamelessWallpaper() {
            return false;
        }
    }

    private CropView mCropView;
    private ImageView mSystemWallpaper;
    private View mWallpaperStrip;
    private LinearLayout mWallpapersView;
    private View mSelectedTile;
    private ThemeWallpaperListAdapter mThemeAdapter;
    private DyThemeWallpaperListAdapter mDyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_picker);
        mCropView = findViewById(R.id.cropView);
        mSystemWallpaper = findViewById(R.id.wallpaper_system);
        mWallpaperStrip = findViewById(R.id.wallpaper_strip);
        mWallpapersView = findViewById(R.id.wallpaper_list);
        // Shows the current wallpaper first, so the preview has something while the tiles load.
        showSystemWallpaper();

        findViewById(R.id.set_wallpaper_button).setOnClickListener(v -> {
            // With no tile selected the button does nothing; the tile's tag carries its info.
            if (mSelectedTile != null) ((WallpaperTileInfo) mSelectedTile.getTag()).onSave(this);
        });

        mThemeAdapter = new ThemeWallpaperListAdapter(this);
        // Each list calls populateWallpapers when ready, and that rebuilds the strip from both
        // adapters, so the order they finish in does not matter.
        ProUtils.INSTANCE.getInstalledThemes(this, themes -> {
            for (DyThemeEntity theme : themes) {
                try {
                    mThemeAdapter.addItem(new ThemeWallpaperListAdapter.ThemeWallpaperTile(this, theme));
                } catch (Exception ignored) {
                    // a pack without a wallpaper gets no tile
                }
            }
            populateWallpapers();
        });
        mDyAdapter = new DyThemeWallpaperListAdapter(this);
        mDyAdapter.updateItems(this, this::populateWallpapers);
    }

    /** Rebuilds the strip: installed packs' tiles first, then the downloaded themes'. */
    private void populateWallpapers() {
        // A list may report back after the activity is closing; its views are then left alone.
        if (isFinishing() || isDestroyed()) return;
        mWallpapersView.removeAllViews();
        // The old tile views are removed, so the selection goes with them and must be picked
        // again.
        mSelectedTile = null;
        addTiles(mThemeAdapter);
        addTiles(mDyAdapter);
    }

    private void addTiles(BaseAdapter adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // No view is recycled, since the strip is rebuilt from scratch each time.
            View tile = adapter.getView(i, null, mWallpapersView);
            WallpaperTileInfo info = (WallpaperTileInfo) adapter.getItem(i);
            // The set button reads this tag back to call onSave.
            tile.setTag(info);
            tile.setOnClickListener(v -> {
                if (info.isSelectable()) {
                    // Only one tile is selected at a time.
                    if (mSelectedTile != null) mSelectedTile.setSelected(false);
                    mSelectedTile = v;
                    v.setSelected(true);
                }
                // Runs for every tile, selectable or not, after the selection has been updated.
                info.onClick(this);
            });
            mWallpapersView.addView(tile);
        }
    }

    private void showSystemWallpaper() {
        try {
            Drawable current = WallpaperManager.getInstance(this).getDrawable();
            mSystemWallpaper.setImageDrawable(current);
        } catch (Exception ignored) {
            // no access to the current wallpaper: the preview stays black
        }
    }

    public CropView getCropView() {
        return mCropView;
    }

    public void setSystemWallpaperVisiblity(boolean visible) {
        // The two views are always shown opposite; INVISIBLE rather than GONE keeps the layout
        // space of both.
        mSystemWallpaper.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mCropView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    /** Keeps the strip above the navigation bar. */
    public void setWallpaperStripYOffset(int offset) {
        mWallpaperStrip.setPadding(0, 0, 0, offset);
    }

    /** Tells the launcher's blur layer that the wallpaper has changed. */
    public void updateWallpaper() {
        BlurImageTask.Companion.fetchAndUpdateWallpaper(getApplicationContext());
    }

    /** The screen size in portrait: the short side as x, the long side as y. */
    public static Point getDefaultWallpaperSize(Resources res, WindowManager windowManager) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        // E.g. a display of 2400x1080 in landscape gives 1080x2400.
        return new Point(Math.min(size.x, size.y), Math.max(size.x, size.y));
    }

    public static void setWallpaperItemPaddingToZero(FrameLayout frameLayout) {
        frameLayout.setPadding(0, 0, 0, 0);
    }
}

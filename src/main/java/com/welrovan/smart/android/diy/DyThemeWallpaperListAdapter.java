/*
 * Backs a list of theme wallpaper tiles in a wallpaper picker. updateItems asks WallpaperLoader
 * for built-in resource wallpapers and downloaded wallpaper files and wraps each one in a
 * DyThemeWallpaperTile, and getView binds a label and thumbnail for each row. Choosing a tile
 * calls onClick, which loads the full image into the activity's CropView, scaled to the screen.
 * onSave decodes the same image off the main thread and hands it to setWallpaper, passing a
 * callback that finishes the activity. screenSize supplies the screen dimensions, shorter side
 * first, used for the crop scale.
 */
package com.welrovan.smart.android.diy;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.photos.BitmapRegionTileSource;
import com.bumptech.glide.Glide;
import com.welrovan.smart.android.CropView;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.WallpapersActivity;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.dytheme.utils.ApplyWallpaper;
import com.welrovan.smart.android.dytheme.utils.DyWallpaper;
import com.welrovan.smart.android.dytheme.utils.Utils;
import com.welrovan.smart.android.dytheme.utils.WallpaperLoader;
import com.welrovan.smart.android.dytheme.utils.WallpaperResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DyThemeWallpaperListAdapter extends BaseAdapter implements ListAdapter  {

    private final LayoutInflater mInflater;
    /**
     * Thumbnail size in pixels, read from dimension resources; it is passed to Glide's override so
     * downloaded thumbnails are decoded at tile size.
     */
    private final int mThumbWidth, mThumbHeight;

    /**
     * Backing rows for the adapter, resource wallpapers first and downloads after; a row's
     * position is its index here, and getItemId returns that same index.
     */
    private final List<DyThemeWallpaperTile> mThemeWallpaperPickers = new ArrayList<>();

    private final Activity activity;

    public DyThemeWallpaperListAdapter(Activity activity) {
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        Resources res = activity.getResources();
        mThumbHeight =
                res.getDimensionPixelSize(R.dimen.wallpaperThumbnailHeight);
        mThumbWidth =
                res.getDimensionPixelSize(R.dimen.wallpaperThumbnailWidth);
    }

    /**
     * Rebuilds the rows. The list is cleared at once and refilled inside the loader callback, and
     * only after that is the view notified and callback run, so callback sees the final count.
     */
    public void updateItems(Context context, Runnable callback) {

        mThemeWallpaperPickers.clear();

        WallpaperLoader.INSTANCE.loadDownloadsThemesInForeground(context, (downloads, defaultList) -> {

                // Built-in wallpapers keep their WallpaperResource, which sends the tile down the
                // resource-backed path in getView, onClick and getWallpaper.
                for (WallpaperResource info : defaultList) {
                    mThemeWallpaperPickers.add(new DyThemeWallpaperTile(info.getTitle(), info.getId(), info));
                }

                for (DyWallpaper info : downloads) {
                    mThemeWallpaperPickers.add(new DyThemeWallpaperTile(info.getTitle(), info.getId(), info.getFile(), info.getThumb()));
                }


            notifyDataSetChanged();
            callback.run();
        });
    }


    @Override
    public int getCount() {
        return mThemeWallpaperPickers.size();
    }

    @Override
    public DyThemeWallpaperTile getItem(int position) {
        return mThemeWallpaperPickers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a non-null convertView already has the item layout, so only its label
        // and image are rebound below.
        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.wallpaper_picker_third_party_item, parent, false);
        }

        final TextView textView = convertView.findViewById(R.id.wallpaper_item_label);
        final ImageView imageView = convertView.findViewById(R.id.wallpaper_image);

        DyThemeWallpaperTile info = getItem(position);

        textView.setText(info.title);

        // File-backed tile: Glide loads the thumbnail at thumbnail size. Glide will not start a
        // load for a destroyed activity, hence the finishing and destroyed check.
        if (info.wallpaperResource == null) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                Glide.with(activity)
                        .load(info.thumb)
                        .override(mThumbWidth, mThumbHeight)
                        .into(imageView);
            }
        } else {
            // Resource-backed tile: any Glide request still attached to a recycled view is cleared
            // first, so a late download thumbnail cannot replace the bitmap set next.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                Glide.with(activity).clear(imageView);
            }
            imageView.setImageBitmap(info.wallpaperResource.getThumbRes());
        }
        return convertView;
    }

    /**
     * One picker row, either resource-backed (wallpaperResource set, file and thumb null) or
     * file-backed (file and thumb set, wallpaperResource null); the two constructors keep that
     * split, and the methods below test wallpaperResource first.
     */
    public static class DyThemeWallpaperTile extends WallpapersActivity.WallpaperTileInfo {

        private final String title;
        private final File file;
        private final String pack, thumb;
        final WallpaperResource wallpaperResource;

        public DyThemeWallpaperTile(String title, String pack, File file, String thumb) {
            this.title = title;
            this.pack = pack;
            this.file = file;
            this.thumb = thumb;
            this.wallpaperResource = null;
        }

        public DyThemeWallpaperTile(String title, String pack, WallpaperResource wallpaperResource) {
            this.title = title;
            this.pack = pack;
            this.file = null;
            this.thumb = null;
            this.wallpaperResource = wallpaperResource;
        }

        @Override
        public void onClick(final WallpapersActivity a) {

            BitmapRegionTileSource.BitmapSource bitmapSource;

            if (wallpaperResource != null) {
                bitmapSource = new BitmapRegionTileSource.ResourceBitmapSource(wallpaperResource.getResource(), wallpaperResource.getResId(), 1024);
            }
            else if (file != null) {
                bitmapSource =
                        new BitmapRegionTileSource.FilePathBitmapSource(file.getAbsolutePath(), 1024);
            } else {
                return;
            }

            // The source is loaded here, on the calling thread, before BitmapRegionTileSource
            // reads its image width and height.
            bitmapSource.loadInBackground();
            BitmapRegionTileSource source =
                    new BitmapRegionTileSource(a, bitmapSource);
            final CropView cropView = a.getCropView();
            cropView.setTileSource(source, null);

            // Scale so the crop fills the screen width: with a 1080x2340 screen and a crop rect
            // 2160 pixels wide, the scale is 1080 / 2160 = 0.5. Touch is then turned off so the
            // preview cannot be panned.
            int[] size = screenSize(a);
            Point wallpaperSize = new Point(size[0], size[1]);

            RectF crop = WallpapersActivity.getMaxCropRect(
                    source.getImageWidth(), source.getImageHeight(),
                    wallpaperSize.x, wallpaperSize.y, false);
            cropView.setScale(wallpaperSize.x / crop.width());
            cropView.setTouchEnabled(false);
            a.setSystemWallpaperVisiblity(false);
        }

        @Override
        public void onSave(final WallpapersActivity a) {
            AppExecutors.INSTANCE.executeOnIoThread(() -> {
                final Bitmap wallpaper = getWallpaper();
                if (wallpaper != null) {
                    setWallpaper(a, wallpaper, () -> AppExecutors.INSTANCE.executeOnMainThread(a::finish));
                }

            });
        }

        /**
         * Decodes the full-size image, preferring the resource when its id is non-zero and
         * otherwise using the file. Any exception, or a resource tile whose id is 0, yields null,
         * and the stream is closed in every case.
         */
        private Bitmap getWallpaper() {
            InputStream is = null;
            try {
                if (wallpaperResource != null && wallpaperResource.getResId() != 0) {
                    is = wallpaperResource.getResource().openRawResource(wallpaperResource.getResId());
                    return BitmapFactory.decodeStream(is);
                } else if (file != null) {
                    is = new FileInputStream(file);
                    return BitmapFactory.decodeStream(is);
                }
            } catch (Exception e) {
                // unreadable source: no wallpaper
            } finally {
                Utils.closeSilently(is);
            }
            return null;
        }

        @Override
        public boolean isSelectable() {
            return true;
        }
    }

    /**
     * A null wallpaper returns before ApplyWallpaper is called, so finalCallback is not run; an
     * exception from ApplyWallpaper is printed rather than thrown.
     */
    public static void setWallpaper(final Activity activity, Bitmap wallpaper, Runnable finalCallback) {

        if (wallpaper == null) {
            return;
        }

       try {
            ApplyWallpaper.INSTANCE.setWallpaperBitmap(activity, wallpaper, finalCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns {shorter side, longer side} of the real display, so the order is the same in either
     * rotation: a 2340x1080 landscape display gives {1080, 2340}. If the lookup throws, {720,
     * 1280} is returned.
     */
    public static int[] screenSize(Activity activity) {
        try {
            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getRealSize(size);
            int max = Math.max(size.y, size.x);
            int min = Math.min(size.y, size.x);
            return new int[]{min, max};
        } catch (Exception e) {
            return new int[]{720, 1280};
        }
    }
}

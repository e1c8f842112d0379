/*
 * Stand-in for the photos library's BitmapRegionTileSource (not served by any registry), written
 * from the wallpaper picker's calls: a source decodes the image size and a preview bitmap no
 * larger than the given size; the tile source reports the full image size and hands the preview
 * to CropView.
 */
package com.android.photos;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapRegionTileSource {

    public static abstract class BitmapSource {
        private final int mPreviewSize;
        private int mWidth, mHeight;
        private Bitmap mPreview;

        protected BitmapSource(int previewSize) {
            mPreviewSize = previewSize;
        }

        protected abstract InputStream open() throws IOException;

        /** Reads the image size, then a preview subsampled to fit mPreviewSize; false on failure. */
        public boolean loadInBackground() {
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                try (InputStream is = open()) {
                    BitmapFactory.decodeStream(is, null, o);
                }
                mWidth = o.outWidth;
                mHeight = o.outHeight;
                if (mWidth <= 0 || mHeight <= 0) return false;
                int sample = 1;
                while (Math.max(mWidth, mHeight) / (sample * 2) >= mPreviewSize) sample *= 2;
                o = new BitmapFactory.Options();
                o.inSampleSize = sample;
                try (InputStream is = open()) {
                    mPreview = BitmapFactory.decodeStream(is, null, o);
                }
                return mPreview != null;
            } catch (IOException | RuntimeException e) {
                return false;
            }
        }

        public Bitmap getPreviewBitmap() {
            return mPreview;
        }
    }

    public static class ResourceBitmapSource extends BitmapSource {
        private final Resources mRes;
        private final int mResId;

        public ResourceBitmapSource(Resources res, int resId, int previewSize) {
            super(previewSize);
            mRes = res;
            mResId = resId;
        }

        @Override
        protected InputStream open() {
            return mRes.openRawResource(mResId);
        }
    }

    public static class FilePathBitmapSource extends BitmapSource {
        private final String mPath;

        public FilePathBitmapSource(String path, int previewSize) {
            super(previewSize);
            mPath = path;
        }

        @Override
        protected InputStream open() throws IOException {
            return new FileInputStream(mPath);
        }
    }

    private final BitmapSource mSource;

    /**
     * The context is ignored here; the photos library uses it to pick a tile size, and this class
     * decodes no tiles.
     */
    public BitmapRegionTileSource(Context context, BitmapSource source) {
        mSource = source;
    }

    public int getImageWidth() {
        return mSource.mWidth;
    }

    public int getImageHeight() {
        return mSource.mHeight;
    }

    public Bitmap getPreview() {
        return mSource.getPreviewBitmap();
    }
}

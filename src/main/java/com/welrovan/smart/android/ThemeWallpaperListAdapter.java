/*
 * Lists the wallpapers that installed theme packages provide and applies the one the user picks.
 * Each ThemeWallpaperTile loads another package's resources, reads the drawable name from that
 * package's appfilter XML, and resolves ids for the full image and its "_thumb" variant. The
 * adapter keeps tiles in the order addItem receives them and shows each as a labelled row with the
 * thumbnail, or with the app icon when there is no thumbnail. Clicking a tile previews the full
 * image in the activity's crop view. Saving decodes the image and sets it as the theme wallpaper,
 * or passes the resource to the activity's crop path when decoding yields nothing.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.gallery3d.common.Utils;
import com.android.photos.BitmapRegionTileSource;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.diy.themepack.CustomIconUtils;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ThemeWallpaperListAdapter extends BaseAdapter implements ListAdapter {

	/**
	 * Construction throws if the package cannot be found or its appfilter has no wallpaper entry,
	 * so every tile that exists has a non-null wallpaper name.
	 */
	public static class ThemeWallpaperTile extends WallpapersActivity.WallpaperTileInfo {
		private final DyThemeEntity model;
		private final String packageName;
		private final Resources mResources;
		private int resIdWallpaper = 0;// 大图
		/**
		 * Stays 0 when the package has no drawable named "<name>_thumb", which makes getView show
		 * the app icon instead.
		 */
		private int resIdThumb = 0;
		private static final String APPFILTER = "appfilter";

		public ThemeWallpaperTile(Context context, DyThemeEntity model) throws Exception {
			this.model = model;
			this.packageName = model.getPackageName();
			this.mResources = context.getPackageManager().getResourcesForApplication(packageName);
			String name = getWallpaperName(context, packageName);
			if (name == null) {
				throw new IllegalStateException("no wallpaper found");
			}
			// getIdentifier returns 0 when no drawable has that name; getWallaper then returns
			// null and onSave falls back to the activity's crop path.
			resIdWallpaper = mResources.getIdentifier(name, "drawable", packageName);
			resIdThumb = mResources.getIdentifier(name + "_thumb", "drawable", packageName);
		}

		/**
		 * Prefers a compiled res/xml resource and falls back to an assets file of the same name
		 * parsed as UTF-8. Returns null when the package is missing, the asset cannot be opened or
		 * no parser can be created.
		 */
		private static XmlPullParser getXml(Context context, String packageName, String xmlName) {
			PackageManager packageManager = context.getPackageManager();
			try {
				Resources resources = packageManager.getResourcesForApplication(packageName);
				int id = resources.getIdentifier(xmlName, "xml", packageName);
				if (id != 0) {
					return packageManager.getXml(packageName, id, null);
				}
				XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
				xpp.setInput(resources.getAssets().open(xmlName + ".xml"), Xml.Encoding.UTF_8.toString());
				return xpp;
			} catch (PackageManager.NameNotFoundException | IOException | XmlPullParserException e) {
				return null;
			}
		}

		/**
		 * Returns the "drawable" attribute of the first <wallpaper> start tag. For example,
		 * <wallpaper drawable="bg_main"/> yields "bg_main", which resolves ids bg_main and
		 * bg_main_thumb. If that first tag has no drawable attribute, the method returns null at
		 * once and does not look at later tags. Parser errors from next() propagate to the caller.
		 */
		public static String getWallpaperName(Context context, String packageName) throws Exception {
			XmlPullParser parser = getXml(context, packageName, APPFILTER);
			String wallpaperName = null;
			// A null parser ends the loop at once, so a package without appfilter yields null.
			while (parser != null && parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				try {
					if (name.equals("wallpaper")) {
						wallpaperName = parser.getAttributeValue(null, "drawable");
						return wallpaperName;
					}
				} catch (Exception e) {
				}
			}
			return null;
		}

		@Override
		public void onClick(WallpapersActivity wallpapersActivity) {
			final BitmapRegionTileSource.ResourceBitmapSource source = new BitmapRegionTileSource.ResourceBitmapSource(mResources, resIdWallpaper, 1024);
			source.loadInBackground();
			final BitmapRegionTileSource tileSource = new BitmapRegionTileSource(wallpapersActivity, source);
			final CropView cropView = wallpapersActivity.getCropView();
			cropView.setTileSource(tileSource, null);
			int[] screenSize = Tool.screenSize(wallpapersActivity);
			Point defaultWallpaperSize = new Point(screenSize[0], screenSize[1]);
			// The view scale is the screen width divided by the crop width. For example, a crop
			// 2160 px wide on a 1080 px screen gives 0.5.
			RectF crop = WallpaperCropActivity.getMaxCropRect(
					tileSource.getImageWidth(), tileSource.getImageHeight(),
					defaultWallpaperSize.x, defaultWallpaperSize.y, false);
			cropView.setScale(defaultWallpaperSize.x / crop.width());
			// Touch is disabled and the system wallpaper hidden, so the preview shows only this
			// image at a fixed framing.
			cropView.setTouchEnabled(false);
			wallpapersActivity.setSystemWallpaperVisiblity(false);
		}

		@Override
		public void onSave(final WallpapersActivity wallpapersActivity) {
			// The completion callback refreshes the activity's wallpaper state and closes the
			// activity once the theme wallpaper has been set.
			Bitmap bitmap = getWallaper(resIdWallpaper);
			if (bitmap != null) {
				CustomIconUtils.setCurrentThemeWallpaper(wallpapersActivity, bitmap, () -> {
					wallpapersActivity.updateWallpaper();
					wallpapersActivity.finish();
				});
			} else {
				wallpapersActivity.cropImageAndSetWallpaper(mResources, resIdWallpaper, true);
			}
		}

		/**
		 * Returns null for a 0 id or for any exception while opening or decoding. The stream is
		 * closed in every case.
		 */
		private Bitmap getWallaper(int drawableResId) {
			Bitmap origWall = null;
			if (0 != drawableResId) {
				InputStream is = null;
				try {
					is = mResources.openRawResource(drawableResId);
					origWall = BitmapFactory.decodeStream(is);
				} catch (Exception e1) {
				} finally {
					Utils.closeSilently(is);
				}
			}
			return origWall;
		}

		@Override
		public boolean isSelectable() {
			return true;
		}

		@Override
		public boolean isNamelessWallpaper() {
			return false;
		}
	}

	private final PackageManager mPackageManager;
	private final LayoutInflater mInflater;
	/**
	 * Positions in this list are the adapter positions; getItemId returns the position itself.
	 */
	private final List<ThemeWallpaperTile> mThemeWallpaperPickers = new ArrayList<>();
	private final int mIconSize;
	private final int mThumbWidth, mThumbHeight;

	public ThemeWallpaperListAdapter(Context context) {
		super();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPackageManager = context.getPackageManager();
		// Pixel sizes are read once at construction and reused for every row.
		mIconSize = context.getResources().getDimensionPixelSize(R.dimen.wallpaperItemIconSize);
		mThumbHeight = context.getResources().getDimensionPixelSize(R.dimen.wallpaperThumbnailHeight);
		mThumbWidth = context.getResources().getDimensionPixelSize(R.dimen.wallpaperThumbnailWidth);
	}

	public void addItem(ThemeWallpaperTile pickerInfo) {
		mThemeWallpaperPickers.add(pickerInfo);
	}

	@Override
	public int getCount() {
		return mThemeWallpaperPickers.size();
	}

	@Override
	public ThemeWallpaperTile getItem(int position) {
		return mThemeWallpaperPickers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.wallpaper_picker_third_party_item, parent, false);
		}
		// Recycled rows get their padding reset and their label text re-set on every call.
		WallpapersActivity.setWallpaperItemPaddingToZero((FrameLayout) convertView);
		TextView label = (TextView) convertView.findViewById(R.id.wallpaper_item_label);
		ThemeWallpaperTile drawable = getItem(position);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.wallpaper_image);
		label.setText(drawable.model.getName());
		// With a thumbnail, the image is bounded to the thumbnail width by height. Otherwise the
		// app icon, bounded to an icon-size square, sits above the label as a compound drawable. A
		// failed icon lookup is logged, and the row then has no icon.
		if (drawable.resIdThumb != 0) {
			Drawable thumb = drawable.mResources.getDrawable(drawable.resIdThumb);
			thumb.setBounds(new Rect(0, 0, mThumbWidth, mThumbHeight));
			imageView.setImageDrawable(thumb);
		} else {
			try {
				Drawable iconDrawable = mPackageManager.getApplicationIcon(drawable.packageName);
				iconDrawable.setBounds(new Rect(0, 0, mIconSize, mIconSize));
				label.setCompoundDrawables(null, iconDrawable, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}
}

/*
 * Shows a water-ripple animation by capturing a bitmap of the wallpaper under this view, with a
 * snapshot of the launcher view drawn over it, and drawing that bitmap through a 20 by 20 mesh
 * whose vertices are pushed in and out as a ring expands. showRipple builds the bitmap and the
 * rest grid through initData. A CountDownTimer then grows the radius every 10 ms and calls warp,
 * which moves the vertices near the ring and invalidates so dispatchDraw renders the warped mesh.
 * The bitmap, both vertex arrays and the isRippling flag are shared across these calls. On API 33
 * and up every public entry returns early and the view draws normally.
 */
package com.welrovan.smart.android.blur;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.blur.ImageUtils;

import java.lang.ref.WeakReference;

/**
 * RippleLayout with a water ripple effect
 */

public class RippleLayout extends View {

    /**
     * A grid of 20 by 20 cells needs 21 by 21 = 441 vertices, so each vertex array holds 882
     * floats stored as x,y pairs.
     */
    private final int MESH_WIDTH = 20;
    private final int MESH_HEIGHT = 20;
    private final int VERTS_COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);

    /**
     * Rest positions of the grid over the bitmap; warp reads these and never writes them, so each
     * frame starts from the undistorted grid.
     */
    private final float[] staticVerts = new float[VERTS_COUNT * 2];
    /**
     * Positions handed to drawBitmapMesh; initData resets them to the grid and warp overwrites
     * every pair on each tick.
     */
    private final float[] targetVerts = new float[VERTS_COUNT * 2];

    /**
     * Half-thickness of the ring in pixels: vertices within 100 of the current radius are
     * displaced, and the radius must also travel this far past the bitmap diagonal.
     */
    private final float rippleWidth = 100f;
    /**
     * Pixels the radius grows per 10 ms tick.
     */
    private final float rippleSpeed = 15f;

    private float rippleRadius;
    /**
     * True from the start of an animation until its timer finishes; it blocks a second ripple
     * meanwhile and switches dispatchDraw to the mesh.
     */
    private boolean isRippling;

    /**
     * Captured background; once set it is reused by later ripples until initLayer captures a new
     * one.
     */
    private Bitmap bitmap;

    /**
     * Held weakly so this view does not keep the activity's content view alive; it is resolved
     * again when cleared.
     */
    private WeakReference<View> mActivityView;

    public RippleLayout(Context context) {
        super(context);
    }

    public RippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RippleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // From API 33 the wallpaper is not read, so the ripple is never drawn and normal drawing
        // is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.dispatchDraw(canvas);
            return;
        }
        if (isRippling && bitmap != null) {
            // Draws the bitmap stretched over targetVerts with no colors and no paint, in place of
            // the normal drawing.
            canvas.drawBitmapMesh(bitmap, MESH_WIDTH, MESH_HEIGHT, targetVerts, 0,
                    null, 0, null);
        } else {
            super.dispatchDraw(canvas);
        }
    }

    public void showRipple(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        int[] location = new int[2];
        // The top-left corner of the given view, in screen coordinates, becomes the ripple centre.
        view.getLocationOnScreen(location);

        showRipple(location[0], location[1]);
    }

    public void showRipple(final float rippleOriginX, final float rippleOriginY) {
        // Calls are ignored while a ripple runs, so the timer and vertex arrays belong to one
        // animation at a time.
        if (isRippling) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        // Made visible for the animation; onFinish hides it again with GONE.
        setVisibility(VISIBLE);
        initData();
        // No background could be captured, so nothing is animated, although the view has already
        // been made visible.
        if (bitmap == null) {
            return;
        }
        isRippling = true;
        // The animation runs long enough for the ring to pass the far corner: for a 1080 by 1920
        // bitmap the diagonal is about 2202, plus 100 gives 2302, and 2302 / 15 gives a count of
        // 153, so the timer lasts 1530 ms.
        int length = (int) getLength(bitmap.getWidth(), bitmap.getHeight()) + (int) rippleWidth;
        final int count = (int) (length / rippleSpeed);
        new CountDownTimer(10 * count, 10) {
            @Override
            public void onTick(long l) {
                // l is the time left in ms, so l / 10 counts down from count and the radius rises
                // by 15 per tick; with count 153 and 1000 ms left the radius is (153 - 100) * 15 =
                // 795.
                rippleRadius = (count - l / 10F) * rippleSpeed;
                warp(rippleOriginX, rippleOriginY);
            }

            @Override
            public void onFinish() {
                // Clearing the flag lets the next showRipple start and makes dispatchDraw fall
                // back to normal drawing.
                isRippling = false;
                setVisibility(View.GONE);
            }
        }.start();
    }

    public void initLayer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        // Captures the background ahead of time, so showRipple reuses it instead of capturing on
        // the first tap.
        bitmap = getBitmap();
    }

    /**
     * set the static vertexes and the dynamic vertexes
     */
    private void initData() {
        // Captures lazily when initLayer was not called; the second check covers a capture that
        // failed.
        if (bitmap == null) {
            bitmap = getBitmap();
        }
        if (bitmap == null) {
            return;
        }
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        int index = 0;
        for (int y = 0; y <= MESH_HEIGHT; ++y) {
            // Rows are spread evenly from 0 to the bitmap height, so the last row lies on the
            // bottom edge; columns do the same across the width, and both arrays start identical.
            float fy = bitmapHeight * y / MESH_HEIGHT;
            for (int x = 0; x <= MESH_WIDTH; ++x) {
                float fx = bitmapWidth * x / MESH_WIDTH;
                staticVerts[index * 2] = targetVerts[index * 2] = fx;
                staticVerts[index * 2 + 1] = targetVerts[index * 2 + 1] = fy;
                index += 1;
            }
        }
    }

    /**
     * change every vertex position according to this ripple radius
     *
     * @param rippleOriginX the ripple origin x
     * @param rippleOriginY the ripple origin y
     */
    private void warp(float rippleOriginX, float rippleOriginY) {
        float staticX;
        float staticY;
        //check distance of every vertex
        for (int i = 0; i < VERTS_COUNT * 2; i = i + 2) {
            staticX = staticVerts[i];
            staticY = staticVerts[i + 1];
            // Distance is measured from the rest position, not the warped one, so displacement
            // never builds up between ticks.
            float len = getLength(staticX - rippleOriginX, staticY - rippleOriginY);
            // Only vertices strictly inside the band (radius - 100, radius + 100) move; all others
            // are reset to rest, which also clears the previous tick's displacement.
            if (len > rippleRadius - rippleWidth && len < rippleRadius + rippleWidth) {
                //change the vertex position
                PointF point = getRipplePoint(rippleOriginX, rippleOriginY, staticX, staticY);
                targetVerts[i] = point.x;
                targetVerts[i + 1] = point.y;
            } else {
                targetVerts[i] = staticVerts[i];
                targetVerts[i + 1] = staticVerts[i + 1];
            }
        }
        // Requests a redraw so dispatchDraw picks up the new targetVerts.
        invalidate();
    }

    /**
     * calculate the vertex position in the ripple
     *
     * @return the PointF position of the vertex
     */
    private PointF getRipplePoint(float rippleOriginX, float rippleOriginY, float staticX, float staticY) {
        // Displacement is at most 10 px: rate = cos((length - radius) / 100) lies between about
        // 0.54 and 1 inside the band, and the angle from atan of |dy/dx| is in the first quadrant,
        // so deltaX and deltaY are never negative and the side checks below give them their sign.
        float differenceX = staticX - rippleOriginX;
        float differenceY = staticY - rippleOriginY;
        float length = getLength(differenceX, differenceY);
        float angle = (float) Math.atan(Math.abs(differenceY / differenceX));
        float rate = (float) Math.cos((length - rippleRadius) / rippleWidth);
        float deltaX = rate * 10 * (float) Math.cos(angle);
        float deltaY = rate * 10 * (float) Math.sin(angle);
        // The outer half of the band pushes the vertex away from the centre and the inner half
        // pulls it toward the centre, forming a crest. Example: centre (0,0), vertex (300,400),
        // radius 450: length 500, rate cos(0.5) ≈ 0.878, and the cosine and sine of the angle are
        // 0.6 and 0.8, so the vertex moves out to about (305.3, 407.0).
        if (length < rippleRadius + rippleWidth && length > rippleRadius) {
            if (staticX > rippleOriginX) {
                staticX = staticX + deltaX;
            } else {
                staticX = staticX - deltaX;
            }
            if (staticY > rippleOriginY) {
                staticY = staticY + deltaY;
            } else {
                staticY = staticY - deltaY;
            }
        } else {
            if (staticX > rippleOriginX) {
                staticX = staticX - deltaX;
            } else {
                staticX = staticX + deltaX;
            }
            if (staticY > rippleOriginY) {
                staticY = staticY - deltaY;
            } else {
                staticY = staticY + deltaY;
            }
        }
        return new PointF(staticX, staticY);
    }

    /**
     * Euclidean length of the vector (x, y).
     */
    private float getLength(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * get the cacheBitmap of this view
     *
     * @return Bitmap
     */
    private Bitmap getCacheBitmapFromView(View view) {
        // Enables and builds the cache so the view is rendered into a bitmap even when it was not
        // cached before.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        Bitmap drawingCache = view.getDrawingCache();
        Bitmap bitmap = null;
        if (drawingCache != null) {
            // The cache is copied before caching is disabled, because disabling it releases the
            // cache bitmap.
            bitmap = Bitmap.createBitmap(drawingCache);
            view.setDrawingCacheEnabled(false);
        }
        return bitmap;
    }

    /**
     * Used below API 21: builds the background from the whole wallpaper sized to the display, with
     * the overlay on top, and returns null if the wallpaper cannot be read.
     */
    Bitmap getBitmap1(Bitmap statusbar) {
        if (getContext() == null) {
            return null;
        }

        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // The view is fully transparent during capture, and opacity is restored on both the
        // success and the failure path.
        setAlpha(0);
        Bitmap wallpaper = null;
        try {
            wallpaper = getCurrentWallpaper1(width, height, statusbar);
        } catch (Exception e) {
            setAlpha(1);
            return null;
        }
        setAlpha(1);
        return wallpaper;
    }

    private Bitmap getCurrentWallpaper1(int display_width, int display_height, Bitmap statusbar) throws NullPointerException {
        Drawable wallpaper;
        // Any failure to read the wallpaper is rethrown as a NullPointerException, which
        // getBitmap1 catches.
        try {
            wallpaper = getCurrentWallpaper();
        } catch (Exception e) {
            throw null;
        }
        // now scale it to fill the entire space of the drawer
        // this will cause some of the wallpaper
        // to be cropped but thats ok, better fill the space
        int valid_frame_width = 0;
        int valid_frame_height = 0;

        if (statusbar != null) {
            valid_frame_width = statusbar.getWidth();
            valid_frame_height = statusbar.getHeight();
        }
        // Output size follows the overlay bitmap; a missing overlay or a zero side falls back to
        // the display width or height.
        if (valid_frame_width == 0) {
            valid_frame_width = getResources().getDisplayMetrics().widthPixels;
        }

        if (valid_frame_height == 0) {
            valid_frame_height = getResources().getDisplayMetrics().heightPixels;
        }

        Bitmap frame = drawableToBitmap(wallpaper);
        // Center-crops and scales the wallpaper to the display size before it is drawn at the
        // origin of the output.
        frame = ThumbnailUtils.extractThumbnail(frame, display_width, display_height);
        Bitmap scaled = Bitmap.createBitmap(valid_frame_width, valid_frame_height, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(scaled);
        Matrix transformation = new Matrix();
        transformation.postTranslate(0, 0);
        c.drawBitmap(frame, transformation, null);

        if (statusbar != null) {
            // The overlay is drawn last, at the origin, so it covers the wallpaper.
            c.drawBitmap(statusbar, 0, 0, null);
        }
        return scaled;
    }

    private Bitmap getCurrentWallpaper12(Bitmap wallpaper, Bitmap statusbar) {
        int valid_frame_width = 0;
        int valid_frame_height = 0;

        if (statusbar != null) {
            valid_frame_width = statusbar.getWidth();
            valid_frame_height = statusbar.getHeight();
        }
        if (valid_frame_width == 0) {
            valid_frame_width = getResources().getDisplayMetrics().widthPixels;
        }

        if (valid_frame_height == 0) {
            valid_frame_height = getResources().getDisplayMetrics().heightPixels;
        }

        // Stretches the wallpaper to exactly the output size, ignoring aspect ratio and without
        // filtering; the size is chosen as in getCurrentWallpaper1.
        Bitmap frame = Bitmap.createScaledBitmap(wallpaper, valid_frame_width, valid_frame_height, false);
        Bitmap scaled = Bitmap.createBitmap(valid_frame_width, valid_frame_height, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(scaled);
        c.drawBitmap(frame, 0, 0, null);

        if (statusbar != null) {
            c.drawBitmap(statusbar, 0, 0, null);
        }
        return scaled;
    }

    private Bitmap getBitmap() {
        if (getContext() == null) {
            return null;
        }
        try {
            WallpaperInfo wallpaperInfo = WallpaperManager.getInstance(getContext()).getWallpaperInfo();
            // A non-null WallpaperInfo means a live wallpaper is set, which has no still image to
            // capture, so no bitmap is made.
            if (wallpaperInfo != null && wallpaperInfo.getPackageName() != null) {
                return null;
            }

            if (mActivityView == null || mActivityView.get() == null) {
                mActivityView = new WeakReference<>(getActivityView());
            }
            if (mActivityView.get() == null) {
                return null;
            }

            // The launcher view snapshot is the overlay drawn above the wallpaper in every path
            // below; it is null when that view yields no drawing cache.
            Bitmap statusbar = getCacheBitmapFromView(mActivityView.get().findViewById(R.id.launcher));
            Bitmap wallpaperBitmap = ImageUtils.getWallpaperBitmap(getContext());
            // Order of preference: the wallpaper from ImageUtils stretched to size, then below API
            // 21 the full display wallpaper, else a crop of the system wallpaper around this view.
            if (wallpaperBitmap != null) {
                return getCurrentWallpaper12(wallpaperBitmap, statusbar);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return getBitmap1(statusbar);
            }
            // Crop path: the rectangle is this view's bounds within the hierarchy, widened by an
            // eighth of its width and height on each side where room allows.
            Point from = getPositionInScreen();
            setAlpha(0);
            int maxX = mActivityView.get().getWidth();
            int maxY = mActivityView.get().getHeight();

            float scale = 1f;
            int height = (int) (getHeight() * scale);
            int left = (int) (from.x * scale);
            int top = (int) (from.y * scale);
            int expand = getWidth() / 8;
            int expand1 = getHeight() / 8;
            int expand2 = -expand;
            // Left and top widening is dropped, not shortened, when it would go below zero; right
            // widening is cut to reach maxX, and bottom widening is dropped past maxY.
            if (left + expand2 < 0) {
                expand2 = 0;
            }
            if (getWidth() + left + expand > maxX) {
                expand = maxX - getWidth() - left;
            }

            int expand3 = -expand1;
            if (top + expand3 < 0) {
                expand3 = 0;
            }

            Bitmap cropped;
            try {
                int bottomExpand = top + height + expand1 > maxY ? 0 : expand1;
                // Example: an 800 by 400 view at (100, 200) in a 1080 by 1920 content view gives
                // expand 100 and expand1 50, and the rectangle (0, 150, 1100, 700), since the left
                // and top widening is also added to the right and bottom.
                cropped = getCurrentWallpaper(new Rect(from.x + expand2, from.y + expand3,
                        from.x + getWidth() + Math.abs(expand2) + expand,
                        from.y + getHeight() + Math.abs(expand3) + bottomExpand), statusbar);

            } catch (NullPointerException e) {
                // getCurrentWallpaper reports an unreadable wallpaper or an empty rectangle with a
                // NullPointerException; alpha is restored before giving up.
                setAlpha(1);
                return null;
            }
            setAlpha(1);
            if (cropped != null) {
                return cropped;
            }
        } catch (Exception e) {
            // fall back to the current layer bitmap
        }
        // If the cropping path yields no bitmap, this returns whatever bitmap was cached before,
        // which may be null.
        return this.bitmap;
    }

    /**
     * Returns the activity's content root, or null when the context is not an Activity.
     */
    private View getActivityView() {
        Activity activity;
        try {
            activity = (Activity) getContext();
        } catch (ClassCastException e) {
            return null;
        }
        View root = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        return root;
    }

    private Point getPositionInScreen() {
        return getPositionInScreen(this);
    }

    /**
     * Sums getX and getY of the view and each ancestor up to the first parent that is not a
     * ViewGroup, giving the position relative to the root with translations included; returns
     * (0,0) when this view has no parent.
     */
    private Point getPositionInScreen(View view) {
        if (getParent() == null) {
            return new Point();
        }
        ViewGroup parent;
        try {
            parent = (ViewGroup) view.getParent();
        } catch (Exception e) {
            return new Point();
        }
        if (parent == null) {
            return new Point();
        }
        Point point = getPositionInScreen(parent);
        point.offset((int) view.getX(), (int) view.getY());
        return point;
    }

    /**
     * A BitmapDrawable's own bitmap is returned, not a copy; other drawables are rendered at their
     * intrinsic size, which must be positive for createBitmap to succeed.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Throws IllegalStateException on API 33 and up, and on API 23 and up when
     * READ_EXTERNAL_STORAGE is not granted; callers turn this into a null bitmap.
     */
    private Drawable getCurrentWallpaper() throws IllegalStateException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            throw new IllegalStateException("Wallpaper can not be read on newer devices");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("No Storage permission granted to read current wallpaper");
        }
        return WallpaperManager.getInstance(getContext()).getDrawable();
    }

    /**
     * Returns the part of the wallpaper under frame at 1:1 scale, with the overlay drawn on top.
     */
    private Bitmap getCurrentWallpaper(Rect frame, Bitmap statusbar) throws NullPointerException {
        Drawable wallpaper;
        try {
            wallpaper = getCurrentWallpaper();
        } catch (Exception e) {
            throw null;
        }

        Bitmap bitmap = drawableToBitmap(wallpaper);
        int valid_frame_width = (int) (frame.width() * 1);
        int valid_frame_height = (int) (frame.height() * 1);
        // An empty or inverted rectangle is reported the same way as an unreadable wallpaper, by
        // throwing NullPointerException.
        if (valid_frame_width <= 0 || valid_frame_height <= 0) {
            throw null;
        }

        //detect horizontal scrolling
        if (bitmap.getWidth() > bitmap.getHeight()) {
            // A wallpaper wider than tall is treated as scrolling and is not cropped; getBitmap
            // then falls back to the cached bitmap.
            return null;
        }

        // clip the wallpaper
        Bitmap cropped = Bitmap.createBitmap(valid_frame_width, valid_frame_height, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(cropped);
        Matrix transformation = new Matrix();
        //translation "screen pixels -> image pixels"
        float scale = 1;
        transformation.preScale(1, 1);
        // Translating by minus the frame's top-left moves that screen point to the bitmap origin;
        // parts of the frame outside the wallpaper stay transparent.
        transformation.postTranslate(-frame.left * scale, -frame.top * scale);
        c.drawBitmap(bitmap, transformation, null);
        // draw the overlay on top
        c.drawBitmap(statusbar, 0, 0, null);
        return cropped;
    }
}

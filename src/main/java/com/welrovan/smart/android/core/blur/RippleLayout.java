/*
 * Draws a water-ripple effect over a captured background below Android 13; from Android 13 on, the
 * entry points do nothing and drawing falls back to the default. The background is the wallpaper
 * sized to this view, or else a snapshot of the activity's content. showRipple lays a vertex grid
 * over it and starts a 10 ms timer that grows rippleRadius; each tick warp moves vertices near the
 * ring and invalidates, dispatchDraw renders the bitmap through the mesh, and the timer's end
 * hides the view.
 */
package com.welrovan.smart.android.core.blur;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

public class RippleLayout extends View {
    /**
     * 441 is (20 + 1) squared, one vertex per grid corner as drawBitmapMesh needs for a 20 by 20
     * mesh; both arrays store interleaved x, y pairs, staticVerts at rest and targetVerts as
     * drawn.
     */
    private static final int VERTS_COUNT = 882 / 2;
    private static final int MESH_WIDTH = 20;
    private static final int MESH_HEIGHT = 20;
    private static final float RIPPLE_SPEED = 15f;
    private static final float RIPPLE_WIDTH = 100.0f;
    private final float[] staticVerts = new float[VERTS_COUNT * 2];
    private final float[] targetVerts = new float[VERTS_COUNT * 2];
    private Bitmap bitmap;
    /**
     * Set while a timer runs, so another showRipple call is ignored until onFinish clears it.
     */
    private boolean isRippling = false;
    private float rippleRadius;
    private WeakReference<View> activityRootView;

    public RippleLayout(Context context) {
        super(context);
    }

    public RippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RippleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The mesh is drawn only while rippling; otherwise the default runs, which for a plain View
     * draws no children.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && bitmap != null && isRippling) {
            canvas.drawBitmapMesh(bitmap, MESH_WIDTH, MESH_HEIGHT, targetVerts, 0, null, 0, null);
        } else {
            super.dispatchDraw(canvas);
        }
    }

    public void showRipple(View v) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !isRippling) {
            int[] loc = new int[2];
            v.getLocationOnScreen(loc);
            showRipple(loc[0], loc[1]);
        }
    }

    public void showRipple(final float x, final float y) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !isRippling) {
            setVisibility(VISIBLE);
            initMesh();
            if (bitmap == null) return;
            isRippling = true;
            // The radius must travel about the bitmap diagonal plus one band width: for 1080 by
            // 1920 the diagonal is about 2203, distance is 2302 and steps is 153, so the timer
            // runs 1530 ms.
            int distance = (int) (getLength(bitmap.getWidth(), bitmap.getHeight()) + RIPPLE_WIDTH);
            final int steps = (int) ((float) distance / RIPPLE_SPEED);
            new CountDownTimer(steps * 10L, 10L) {
                @Override
                public void onTick(long msec) {
                    // msec is the time left, so steps - msec / 10 counts elapsed ticks; the radius
                    // grows 15 px per tick, from about 0 up to about 153 * 15 = 2295.
                    rippleRadius = (steps - msec / 10f) * RIPPLE_SPEED;
                    warp(x, y);
                }

                @Override
                public void onFinish() {
                    isRippling = false;
                    setVisibility(GONE);
                }
            }.start();
        }
    }

    public void initLayer() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            bitmap = generateBackgroundBitmap();
        }
    }

    /**
     * Captures the background lazily if initLayer was not called, then spaces vertices evenly over
     * the bitmap row by row and resets the drawn mesh to rest.
     */
    private void initMesh() {
        if (bitmap == null) {
            bitmap = generateBackgroundBitmap();
        }
        if (bitmap == null) return;
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        int index = 0;
        for (int y = 0; y <= MESH_HEIGHT; y++) {
            float fy = bitmapHeight * y / MESH_HEIGHT;
            for (int x = 0; x <= MESH_WIDTH; x++) {
                float fx = bitmapWidth * x / MESH_WIDTH;
                staticVerts[index * 2] = targetVerts[index * 2] = fx;
                staticVerts[index * 2 + 1] = targetVerts[index * 2 + 1] = fy;
                index++;
            }
        }
    }

    /**
     * Only vertices strictly within RIPPLE_WIDTH of the ring move; all others go back to rest, so
     * the passing ring leaves no distortion behind.
     */
    private void warp(float cx, float cy) {
        for (int i = 0; i < VERTS_COUNT * 2; i += 2) {
            float ax = staticVerts[i];
            float ay = staticVerts[i + 1];
            float dis = getLength(ax - cx, ay - cy);
            if (dis > rippleRadius - RIPPLE_WIDTH && dis < rippleRadius + RIPPLE_WIDTH) {
                PointF p = getRipplePoint(cx, cy, ax, ay);
                targetVerts[i] = p.x;
                targetVerts[i + 1] = p.y;
            } else {
                targetVerts[i] = ax;
                targetVerts[i + 1] = ay;
            }
        }
        invalidate();
    }

    /**
     * Moves the vertex along the line from the centre, outward beyond the ring and inward on or
     * inside it, by 10 * cos((dis - rippleRadius) / 100) px: 10 on the ring, about 8.8 at 50 px
     * off, about 5.4 at the band edge.
     */
    private PointF getRipplePoint(float cx, float cy, float ax, float ay) {
        float vecX = ax - cx;
        float vecY = ay - cy;
        float dis = getLength(vecX, vecY);
        float angle = (float) Math.atan2(vecY, vecX);

        float depth = 10.0f;
        float deltaX = (float) Math.cos((dis - rippleRadius) / RIPPLE_WIDTH) * depth;
        float deltaY = (float) Math.cos((dis - rippleRadius) / RIPPLE_WIDTH) * depth;
        float distX = (float) Math.cos((double) angle) * deltaX;
        float distY = (float) Math.sin((double) angle) * deltaY;

        float x = (dis > rippleRadius) ? ax + distX : ax - distX;
        float y = (dis > rippleRadius) ? ay + distY : ay - distY;

        return new PointF(x, y);
    }

    private float getLength(float startX, float startY) {
        return (float) Math.sqrt(startX * startX + startY * startY);
    }

    /**
     * Prefers the wallpaper; failing that, snapshots the activity content view, held weakly so
     * this layout does not keep it alive.
     */
    private Bitmap generateBackgroundBitmap() {
        if (getContext() == null) {
            return null;
        }
        Bitmap background = getWallpaperBitmap();
        if (background == null || background.isRecycled()) {
            if (activityRootView == null || activityRootView.get() == null) {
                View root = getActivityView();
                if (root == null) {
                    return null;
                }
                activityRootView = new WeakReference<>(root);
            }
            background = getViewBitmap(activityRootView.get());
        }
        return background;
    }

    private Bitmap getViewBitmap(View view) {
        if (view == null) {
            return null;
        }
        try {
            // The cache is copied before it is disabled; a null cache or any other failure lands
            // in the catch and yields null.
            view.setDrawingCacheEnabled(true);
            Bitmap output = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);
            return output;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null from Android 13 on, without storage read permission from Android 6 on, or
     * before layout gives this view a size; otherwise the wallpaper is stretched onto a bitmap of
     * this view's size.
     */
    public Bitmap getWallpaperBitmap() {
        Context context = getContext();
        Bitmap bitmap = null;
        if (context != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(context,
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        return null;
                    }
                }
                Drawable wallpaperDrawable = WallpaperManager.getInstance(context).getDrawable();
                if (wallpaperDrawable == null || getWidth() <= 0 || getHeight() <= 0) {
                    return null;
                }
                bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                wallpaperDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                wallpaperDrawable.draw(canvas);
            }
        }
        return bitmap;
    }

    private View getActivityView() {
        Context context = getContext();
        // Only a context that is itself an Activity works; any other context yields null.
        if (context instanceof Activity) {
            return ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        }
        return null;
    }
}

/*
 * Shows a blurred, darkened copy of the system wallpaper behind other content, fades it in and
 * out, and pushes the same bitmap or a wallpaper-derived tint to a linked SearchBlurLayout.
 * Attaching to a window registers a wallpaper-colors listener on API 33+ and loads the blurred
 * bitmap; detaching unregisters the listener. Wallpaper colors set mBackgroundColor, which serves
 * as the tint when no live bitmap is cached. The bitmap is held only weakly, so updateWallpaper
 * re-blurs once it has been reclaimed. Several background updates only apply while a layout is
 * linked, so initSearchLayout should run before the bitmap loads.
 */
package com.welrovan.smart.android.blur;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.core.blur.ImageUtils;

import java.lang.ref.WeakReference;

public class BlurLayout extends View {
    /**
     * Static, so every instance shares it; updateColors overwrites it with a faint tint of the
     * wallpaper's primary color.
     */
    public static int mWallBackgroundColor = 0x40FFFFFF;
    public int mBackgroundColor = Color.GRAY;
    private SearchBlurLayout layout;
    private Animator animator;
    private boolean isEnabled = false;
    private WallpaperManager.OnColorsChangedListener listener;
    /**
     * Weak, so the blurred bitmap can be reclaimed; every reader checks get() for null before use.
     */
    private WeakReference<Bitmap> mBitmapCache;
    public BlurLayout(Context context) {
        // This constructor passes null attrs and skips the hardware layer and the color loading
        // done by the two-argument one.
        super(context, null);
    }

    public BlurLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A hardware layer lets the alpha fades composite the view's cached layer instead of
        // redrawing the bitmap each frame.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) loadColors();
    }

    public void initSearchLayout(SearchBlurLayout layout){
        this.layout = layout;
        if ( layout != null ){
            layout.setBackground(mBackgroundColor);
        }
    }
    private void loadColors(){
        // The wallpaper query runs on the IO thread; any exception is swallowed, leaving the
        // previous colors in place.
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                try {
                    final WallpaperManager wallpaperManager = (WallpaperManager)getContext().getSystemService(Context.WALLPAPER_SERVICE);
                    WallpaperColors colors = wallpaperManager.getWallpaperColors(WallpaperManager.FLAG_SYSTEM);
                    updateColors(colors);
                } catch (Exception ignored){}
            }
        });
    }
    private void updateColors(WallpaperColors colors) {
        if (colors != null){
            // Blends 40% toward black: a primary of pure red (255,0,0) becomes (153,0,0).
            mBackgroundColor = ColorUtils.blendARGB(colors.getPrimaryColor().toArgb(), Color.BLACK, 0.4f);
            // Blends 80% toward white: pure red becomes (255,204,204), which the next line gives
            // an alpha of 20 out of 255.
            int c = ColorUtils.blendARGB(colors.getPrimaryColor().toArgb(), Color.WHITE, 0.8f);
            mWallBackgroundColor = Color.argb(20, Color.red(c),Color.green(c),Color.blue(c));
            // Called from the IO thread by loadColors, so the layout change is posted to the main
            // thread.
            if (layout != null) AppExecutors.INSTANCE.executeOnMainThread(() -> layout.setBackground(mBackgroundColor));
        }
    }

    private void setWallpaperColor(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // A live blurred bitmap takes priority, so the color tint is not applied over it.
            if (mBitmapCache != null && mBitmapCache.get() != null && !mBitmapCache.get().isRecycled()){
                Log.d("BlurLayout", "setWallpaperColor wallpaper found returned");
                return;
            }
            Color color = Color.valueOf(mBackgroundColor);
            // Uses the float overload, so the tint gets 70% opacity.
            setBackgroundColor(Color.argb(0.7f, color.red(), color.green(), color.blue()));
            if (layout != null) layout.setBackgroundColor(mBackgroundColor);
        }
    }
    public void setEnableBlur(final boolean enabled) {
        // Repeated calls with the same state do nothing; otherwise any running fade is cancelled
        // before a new 500 ms fade starts.
        if (isEnabled != enabled) {
            isEnabled = enabled;
            invalidate();
            if (animator != null) animator.cancel();
            if (enabled) {
                setWallpaperColor();
                // Alpha is forced to 0 before the view is made visible, so it does not flash at
                // full opacity before the fade-in begins.
                setAlpha(0f);
            }
            setVisibility(View.VISIBLE);
            animator = ObjectAnimator.ofFloat(this, View.ALPHA, enabled ? 0f : 1f, enabled ? 1f : 0f)
                    .setDuration(500);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only a completed fade-out hides the view; cancel is a no-op, so a cancelled
                    // fade-out leaves it visible for the next animation.
                    if (!enabled) setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {}
            });
            animator.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skips wallpaper work in layout-editor previews.
        if (isInEditMode()) return;
        addListener();
        loadBitmapWallpaper();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeListener();
        super.onDetachedFromWindow();
    }

    /**
     * The blur runs on the calling thread; only the view updates are posted to the main thread.
     */
    public void loadBitmapWallpaper(){
        final Bitmap bitmap = blur();
        if (bitmap != null){
            mBitmapCache = new WeakReference<>(bitmap);
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                if (layout != null){
                    layout.setBackgroundBitmap(bitmap);
                    setBackground(new BitmapDrawable(getResources(), bitmap));
                }
            });
        } else {
            mBitmapCache = null;
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                // With no blurred wallpaper, the layout falls back to gray and this view to 50%
                // black.
                if (layout != null) layout.setBackground(Color.GRAY);
                setBackgroundColor(0x80000000);
            });
        }
    }

    private Bitmap getDiskBlur(Bitmap bitmap){
        // Draws into a new ARGB_8888 copy rather than the source, then darkens it with black at
        // alpha 0x55, about one third.
        Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawBitmap(bitmap, new Matrix(), null);
        c.drawColor(0x55000000);
        return b;
    }

    private Bitmap blur() {
        if (getContext() == null) return null;
        // A null result here makes blur return null, which sends callers down their color
        // fallback.
        Bitmap bi = ImageUtils.getBlurBitmap(getContext());
        if (bi != null) return getDiskBlur(bi);
        return null;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable yields its own bitmap; other drawables are rendered at their intrinsic
        // size into a new bitmap.
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        if (drawable == null) return null;
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Cross-fades between this view and v: value 0 shows v fully and hides this view, while value
     * 0.5 hides v on the first non-zero call and sets this view's alpha to 0.5.
     */
    public void update(View v, float value) {
        if (value == 0) {
            setAlpha(0f);
            v.setAlpha(1 - value);
            setVisibility(View.GONE);
            v.setVisibility(View.VISIBLE);
            isEnabled = false;
        } else {
            if (!isEnabled) {
                setVisibility(View.VISIBLE);
                invalidate();
                v.setVisibility(View.GONE);
                isEnabled = true;
            }
            setAlpha(value);
        }
    }

    private void addListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                listener = (wallpaperColors, i) -> {
                    // Only system wallpaper changes trigger a reload; lock-screen changes are
                    // ignored.
                    if (i == WallpaperManager.FLAG_SYSTEM) {
                        Log.e("BlurLayout", "changed wallpaper");
                        loadBitmapWallpaper();
                        updateColors(wallpaperColors);
                    }
                };
                // new Handler() binds to the current thread's looper, the main thread when reached
                // from onAttachedToWindow, so callbacks arrive there.
                WallpaperManager.getInstance(getContext()).addOnColorsChangedListener(listener, new Handler());
            } catch (Exception ignored){}
        }
    }

    private void removeListener(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if (listener != null) {
                try {
                    WallpaperManager.getInstance(getContext()).removeOnColorsChangedListener(listener);
                    // Cleared only when removal succeeds.
                    listener = null;
                } catch (Exception ignored){}
            }
        }
    }

    public void updateWallpaper(){
        Bitmap bitmap;
        // A cached bitmap is taken even if recycled; the recycled check below routes that case to
        // the color fallback.
        if (mBitmapCache != null && mBitmapCache.get() != null) bitmap = mBitmapCache.get();
        else {
            bitmap = blur();
            if (bitmap != null) {
                Log.d("BlurLayout", "found blur wallpaper");
                mBitmapCache = new WeakReference<>(bitmap);
            }
        }
        if ( layout != null ){
            layout.setBackground(mBackgroundColor);
            // Without a usable bitmap, colors load asynchronously and retint the layout once they
            // arrive.
            if (bitmap == null || bitmap.isRecycled()) loadColors();
            else {
                setBackground(new BitmapDrawable(getResources(), bitmap));
                layout.setBackgroundBitmap(bitmap);
            }
        }
    }
}

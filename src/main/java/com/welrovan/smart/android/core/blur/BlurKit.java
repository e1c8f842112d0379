/*
 * Blurs bitmaps with the RenderScript Gaussian blur intrinsic. blur works at full size and writes
 * the result back into the bitmap it is given, while toBlurDrawable blurs a 40 percent copy into a
 * new bitmap wrapped as a drawable. Each call builds its own RenderScript context, allocations and
 * script, and destroys them all in finally, so no state is shared between calls.
 */
package com.welrovan.smart.android.core.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurKit {

    /**
     * Returns the same instance as original, now holding the blurred pixels; if RenderScript
     * throws, the error is only logged and original comes back with whatever pixels it then holds.
     * The intrinsic accepts radii above 0 up to 25, and an out-of-range value raises a
     * RenderScript exception that is caught here.
     */
    public static Bitmap blur(Context context, Bitmap original, int radius) {
        Bitmap blurred = original;
        RenderScript rs = null;
        Allocation input = null;
        Allocation output = null;
        ScriptIntrinsicBlur blurScript = null;
        try {
            rs = RenderScript.create(context.getApplicationContext());
            rs.setMessageHandler(new RenderScript.RSMessageHandler());
            input = Allocation.createFromBitmap(rs, blurred, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            output = Allocation.createTyped(rs, input.getType());
            blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            blurScript.setInput(input);
            blurScript.setRadius(radius);
            blurScript.forEach(output);
            output.copyTo(blurred);
        } catch (RSRuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                if (blurScript != null) {
                    blurScript.destroy();
                }
                if (input != null) {
                    input.destroy();
                }
                if (output != null) {
                    output.destroy();
                }
                if (rs != null) {
                    rs.destroy();
                }
            } catch (Exception ex) {
            }
        }
        return blurred;
    }

    /**
     * Returns null if anything fails before output is allocated: a 2 by 1 bitmap scales to 1 by 0,
     * because Math.round(0.4F) is 0, so createScaledBitmap rejects the zero height and output
     * stays null.
     */
    public static Drawable toBlurDrawable(Context context, Bitmap original, int radius) {
        Bitmap output = null;
        RenderScript rs = null;
        ScriptIntrinsicBlur theIntrinsic = null;
        Allocation tmpIn = null;
        Allocation tmpOut = null;

        try {
            int width = original.getWidth();
            int height = original.getHeight();
            float scaleSize = 0.4F;
            // Blurring a 40 percent copy costs less work and widens the blur relative to the
            // picture; a 1000 by 500 bitmap becomes 400 by 200.
            int w = Math.round((float) width * scaleSize);
            int h = Math.round((float) height * scaleSize);
            Bitmap pictureBitmap = original.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap blured = Bitmap.createScaledBitmap(pictureBitmap, w, h, false);
            rs = RenderScript.create(context.getApplicationContext());
            output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            tmpIn = Allocation.createFromBitmap(rs, blured);
            tmpOut = Allocation.createFromBitmap(rs, output);
            theIntrinsic.setRadius(radius);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(output);
            blured.recycle();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (theIntrinsic != null) {
                    theIntrinsic.destroy();
                }
                if (tmpIn != null) {
                    tmpIn.destroy();
                }
                if (tmpOut != null) {
                    tmpOut.destroy();
                }
                if (rs != null) {
                    rs.destroy();
                }
            } catch (Exception ex) {
            }

        }
        Drawable d = null;
        if (output != null) {
            d = new BitmapDrawable(context.getResources(), output);
        }

        return d;
    }
}

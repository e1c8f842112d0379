/*
 * Shows the picture from the intent's data URI. On Save it crops the centre square, scales it to
 * AVATAR_SIZE on each side and writes it as a PNG in the app's files directory. A picture that
 * fails to load cancels the activity at once, and a failed write returns RESULT_CANCELED.
 */
package com.welrovan.smart.android.blur;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.welrovan.smart.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Crops the picture given as the intent's data to the lock screen's square avatar and saves it as
 * filesDir/_avatar.png; RESULT_OK once saved.
 */
public class ProfileCropActivity extends Activity {
    static final int AVATAR_SIZE = 256;

    private Bitmap mPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_crop);
        // Null covers a missing URI, a stream that can't be opened and undecodable data, so save
        // never runs without a picture.
        mPicture = load(getIntent().getData());
        if (mPicture == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(mPicture);
        findViewById(R.id.crop_cancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.crop_save).setOnClickListener(v -> {
            setResult(save() ? RESULT_OK : RESULT_CANCELED);
            finish();
        });
    }

    private Bitmap load(Uri uri) {
        if (uri == null) return null;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** The centre square of the picture, scaled to the avatar size. */
    private boolean save() {
        int side = Math.min(mPicture.getWidth(), mPicture.getHeight());
        // For 1200×800 the side is 800 and the square starts at x 200, y 0. A portrait picture is
        // trimmed top and bottom instead.
        Bitmap square = Bitmap.createBitmap(mPicture, (mPicture.getWidth() - side) / 2, (mPicture.getHeight() - side) / 2, side, side);
        Bitmap avatar = Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true);
        // The same file is overwritten on each save.
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "_avatar.png"))) {
            return avatar.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        }
    }
}

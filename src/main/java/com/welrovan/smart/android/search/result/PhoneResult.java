package com.welrovan.smart.android.search.result;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;

/** A typed phone number; launching opens the dialer with it. */
public class PhoneResult extends Result {
    public PhoneResult(String number) {
        super("phone://" + number, number);
    }

    @Override
    public Drawable getIcon(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_search_phone);
    }

    @Override
    public String getSubtitle(Context context) {
        return context.getString(R.string.search_call);
    }

    @Override
    protected void doLaunch(Launcher launcher, View v) {
        // ACTION_DIAL only fills in the dialer, and nothing is called until the user confirms.
        Utilities.startActivitySafely(launcher, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", name, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

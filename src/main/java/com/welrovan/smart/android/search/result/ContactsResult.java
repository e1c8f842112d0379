package com.welrovan.smart.android.search.result;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;

/** A contact with a phone number; launching opens the contact. */
public class ContactsResult extends Result {
    public final String phone;
    private final long contactId;
    private final String lookupKey;

    public ContactsResult(long contactId, String lookupKey, String name, String phone) {
        // ContactsProvider also deduplicates on this id, so two rows with the same key and number
        // collapse into one result.
        super("contact://" + lookupKey + "/" + phone, name);
        this.contactId = contactId;
        this.lookupKey = lookupKey;
        this.phone = phone;
    }

    @Override
    public Drawable getIcon(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_search_contact);
    }

    @Override
    public String getSubtitle(Context context) {
        return phone;
    }

    @Override
    protected void doLaunch(Launcher launcher, View v) {
        Utilities.startActivitySafely(launcher, new Intent(Intent.ACTION_VIEW,
                ContactsContract.Contacts.getLookupUri(contactId, lookupKey)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

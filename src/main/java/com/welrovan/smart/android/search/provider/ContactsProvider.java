/*
 * Loads the phone rows of the contacts provider as ContactsResults, one per distinct lookup key
 * and number, in cursor order, and loads nothing without the read-contacts permission. It keeps
 * the permission state the last load saw, so shouldReload asks for a fresh load after the
 * permission is granted or withdrawn.
 */
package com.welrovan.smart.android.search.provider;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.welrovan.smart.android.search.result.ContactsResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Contacts with a phone number; none without the contacts permission. */
public class ContactsProvider extends Provider<ContactsResult> {
    /**
     * Written by load on the loader thread and volatile, so a shouldReload call on another thread
     * sees the latest value.
     */
    private volatile boolean loadedWithPermission;

    public ContactsProvider(Context context) {
        super(context);
    }

    private boolean hasPermission() {
        return context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /** Also when the permission was granted or taken back since the last load. */
    @Override
    public boolean shouldReload() {
        return super.shouldReload() || (isLoaded() && loadedWithPermission != hasPermission());
    }

    @Override
    protected List<ContactsResult> load() {
        // Recorded before the early return, so a load made without permission is still remembered
        // as one.
        loadedWithPermission = hasPermission();
        Map<String, ContactsResult> contacts = new LinkedHashMap<>();
        if (!loadedWithPermission) return new ArrayList<>();
        // The column indices 0 to 3 below follow this projection's order. A null cursor leaves the
        // map empty.
        try (Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.LOOKUP_KEY, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                ContactsResult r = new ContactsResult(c.getLong(0), c.getString(1), c.getString(2), c.getString(3));
                // Keyed by id, which joins lookup key and number. A repeated row for the same
                // contact and number keeps only the last row, at the first row's position.
                if (r.name != null && r.phone != null) contacts.put(r.id, r);
            }
        }
        return new ArrayList<>(contacts.values());
    }
}

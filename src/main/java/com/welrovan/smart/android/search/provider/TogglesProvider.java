/*
 * Builds one TogglesResult per quick toggle key, named by the string-array entry at the same
 * index. Every result gets the same TogglesHandler, which reads and flips the toggles.
 */
package com.welrovan.smart.android.search.provider;

import android.content.Context;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.search.result.TogglesResult;
import com.welrovan.smart.android.search.utils.TogglesHandler;

import java.util.ArrayList;
import java.util.List;

/** The quick toggles; names from R.array.search_toggles, in KEYS' order. */
public class TogglesProvider extends Provider<TogglesResult> {
    private static final String[] KEYS = {TogglesResult.WIFI, TogglesResult.BLUETOOTH, TogglesResult.ROTATION,
            TogglesResult.SOUND, TogglesResult.TORCH};
    private final TogglesHandler handler;

    public TogglesProvider(Context context, TogglesHandler handler) {
        super(context);
        this.handler = handler;
    }

    @Override
    protected List<TogglesResult> load() {
        String[] names = context.getResources().getStringArray(R.array.search_toggles);
        List<TogglesResult> list = new ArrayList<>();
        // names needs at least five entries to match KEYS. Extra entries are unused.
        for (int i = 0; i < KEYS.length; i++) list.add(new TogglesResult(KEYS[i], names[i], handler));
        return list;
    }
}

package com.welrovan.smart.android.settings.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;

/**
 * A settings screen that is a plain list of controls: switches, and rows that pick one value from
 * a list. Any change marks the launcher for a restart so it takes the new value.
 */
public abstract class ChoiceSettingFragment extends BaseSettingFragment {

    /** A value read and written through AppSettings. */
    public interface Value<T> {
        T get();

        void set(T value);
    }

    private LinearLayout mList;

    protected abstract int getTitle();

    /** Adds this screen's controls with addSwitch and addChoice. */
    protected abstract void addControls();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        mList = new LinearLayout(inflater.getContext());
        mList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(mList);
        // Controls are added when the view is built, so a rebuilt view reads the current values.
        addControls();
        return scroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title is this screen's again when it comes back to the
        // front.
        if (getActivity() != null) getActivity().setTitle(getTitle());
    }

    protected void addSwitch(int title, Value<Boolean> value) {
        View row = LayoutInflater.from(getContext()).inflate(R.layout.settings_switch_row, mList, false);
        ((TextView) row.findViewById(R.id.setting_title)).setText(title);
        CheckBox check = row.findViewById(R.id.setting_check);
        // Set before the listener, so showing the stored state neither writes it nor marks a
        // restart.
        check.setChecked(value.get());
        check.setOnCheckedChangeListener((button, checked) -> {
            value.set(checked);
            Launcher.mShouldRestart = true;
        });
        // A tap anywhere on the row toggles the box and runs the listener above.
        row.setOnClickListener(v -> check.toggle());
        mList.addView(row);
    }

    /** A row showing the chosen entry of a list; values[i] is stored for entries[i]. */
    protected void addChoice(int title, CharSequence[] entries, int[] values, Value<Integer> value) {
        View row = LayoutInflater.from(getContext()).inflate(R.layout.settings_choice_row, mList, false);
        ((TextView) row.findViewById(R.id.setting_title)).setText(title);
        TextView summary = row.findViewById(R.id.setting_summary);
        // A stored value missing from values shows the first entry.
        summary.setText(entries[indexOf(values, value.get())]);
        row.setOnClickListener(v -> new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setSingleChoiceItems(entries, indexOf(values, value.get()), (dialog, which) -> {
                    value.set(values[which]);
                    summary.setText(entries[which]);
                    Launcher.mShouldRestart = true;
                    // A pick closes the dialog at once; Cancel closes it with nothing changed.
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show());
        mList.addView(row);
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return i;
        }
        // An unknown value maps to 0: values {3, 4, 5} with 6 stored give entries[0].
        return 0;
    }
}

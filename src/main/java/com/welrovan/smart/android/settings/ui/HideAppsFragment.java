/*
 * Shows every launchable app in a four-column grid of checkboxes, in one of two modes chosen by
 * the "exclude" argument: picking apps to hide from the launcher, or picking apps to leave out of
 * search. onCreateView reads the mode and builds a sorted list on the IO thread. On the main
 * thread it copies that list into the list the adapter shares, and the adapter then loads icons in
 * a second IO pass. Ticking a box flips the selected flag on the shared AppModel. confirmSelection
 * gathers the ticked component names, saves them to AppSettings or SearchSettings, and navigates
 * back.
 */
package com.welrovan.smart.android.settings.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherModel;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.config.MyAppFilter;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.SearchSettings;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class HideAppsFragment extends BaseSettingFragment {

    private static final String TAG = "RequestActivity";
    private static final boolean DEBUG = false;
    public static final String HIDE_APPS_FRAGMENT = "hidenAppsFragment";
    public static String TAG_HIDDEN_APPS = "HideAppsFragment";

    /**
     * The list the adapter reads directly; it is only refilled on the main thread, inside the load
     * callback in onCreateView.
     */
    private ArrayList<AppModel> apps = new ArrayList<>();
    /**
     * Written on the IO thread by a prepare method and read on the main thread. It stays null if
     * loading returns early with no activity or throws first, and then the grid stays empty and
     * the hide button stays disabled.
     */
    private ArrayList<AppModel> loadedApps;
    private AppAdapter mAppsAdapter;

    private ViewSwitcher viewSwitcher, switcherLoad;
    /**
     * True means search-exclusion mode, false means hide mode; it is set from the arguments in
     * onCreateView, after onCreate.
     */
    private boolean exclude;

    /**
     * Keeps the mode in the arguments bundle rather than a field, so a fragment re-created by the
     * framework still knows it.
     */
    public static HideAppsFragment getInstance(boolean exclude) {
        HideAppsFragment hideAppsFragment = new HideAppsFragment();
        Bundle args = new Bundle();
        args.putBoolean("exclude", exclude);
        hideAppsFragment.setArguments(args);
        return hideAppsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing drops items other screens put in the menu; the lock item is offered only in
        // hide mode.
        menu.clear();
        if (!exclude) {
            inflater.inflate(R.menu.menu_lock, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.lock) {
            // Replace this screen with the lock settings, keeping it on the back stack
            LockHiddenFragment newFragment = new LockHiddenFragment();

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Because the transaction goes on the back stack, pressing back reverses it and brings
            // this list back.
            transaction.add(R.id.content_settings, newFragment, "tag_hiddenlock");
            transaction.remove(this);
            transaction.addToBackStack("tag_hideapps");
            transaction.commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_hide_apps, container, false);

        switcherLoad = parent.findViewById(R.id.viewSwitcherLoadingMain);

        RecyclerView recyclerView = parent.findViewById(R.id.app_grid);
        GridLayoutManager gridlayoutmanager = new GridLayoutManager(getActivity(), 4);
        recyclerView.setLayoutManager(gridlayoutmanager);
        // The adapter shares the apps list itself, not a copy. prepareData builds a new list on the
        // IO thread, which is copied into it on the main thread before done() redraws it.
        mAppsAdapter = new AppAdapter(this, apps);
        recyclerView.setAdapter(mAppsAdapter);

        Bundle bundle = getArguments();
        // Assumes arguments exist, which holds only when the fragment was made through
        // getInstance.
        exclude = bundle.getBoolean("exclude");

        if (getActivity() != null) {
            // onCreateOptionsMenu may already have run before exclude was read here, so rebuilding
            // the menu makes the lock item match the real mode.
            getActivity().invalidateOptionsMenu();
            getActivity().setTitle(exclude ? R.string.search_title_excludeapps : R.string.setting_title_hideapps);
        }

        parent.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });

        parent.findViewById(R.id.btn_hide).setOnClickListener(v -> {
            confirmSelection();
        });
        // Kept off until the list arrives, since confirming an empty list would save an empty
        // selection over the stored one.
        parent.findViewById(R.id.btn_hide).setEnabled(false);

        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            try {
                if (exclude) {
                    // In exclude mode the hidden apps are passed too, so they are left out of the
                    // list altogether.
                    prepareDataExclude(SearchSettings.get().excludeAppInSearch(), AppSettings.get().getHiddenAppsList());
                } else {
                    prepareData(AppSettings.get().getHiddenAppsList());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                if (loadedApps != null) {
                    apps.clear();
                    apps.addAll(loadedApps);
                    parent.findViewById(R.id.btn_hide).setEnabled(true);
                }
                populateView();
                // Flips the switcher from its loading child to the grid, whether or not the load
                // succeeded.
                switcherLoad.showNext();
            });
        });
        
        return parent;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getActivity().setTitle(exclude ? R.string.search_title_excludeapps : R.string.setting_title_hideapps);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);
        if (getActivity() != null) {
            getActivity().setTitle(exclude ? R.string.search_title_excludeapps : R.string.setting_title_hideapps);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Selected names come out in the sorted list order, as flattened component strings. Example:
     * ticking one app in hide mode saves a one-element list and sets the restart flag.
     */
    private void confirmSelection() {

        ArrayList<String> selectedApps = new ArrayList<>();

        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).isSelected()) {
                selectedApps.add(apps.get(i).getCode().flattenToString());
            }
        }
        if (!exclude) {
            Launcher.mShouldRestart = true;
            AppSettings.get().setHiddenAppsList(selectedApps);
        } else {
            SearchSettings.get().excludeAppInSearch(getActivity(), selectedApps);
        }
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Orders checked apps before unchecked ones, then by the locale's Collator on the trimmed
     * label, then by component name. Example: checked "Zoo" sorts before unchecked "App", and two
     * apps both labelled "Mail" fall back to their ComponentName order.
     */
    public static Comparator<AppModel> getAppNameComparator() {
        final Collator collator = Collator.getInstance();

        return (object1, object2) -> {
            if (object1.selected && !object2.selected) {
                return -1;
            } else if (!object1.selected && object2.selected) {
                return 1;
            } else {
                final int compareResult = collator.compare(object1.name.toString().trim(), object2.name.toString().trim());
                if (compareResult == 0) {
                    // Same label: order by component name
                    return object1.code.compareTo(object2.code);
                }
                return compareResult;
            }
        };
    }

    /**
     * Lists launcher activities that pass MyAppFilter and are not hidden, ticking those already in
     * the exclude list; the result is published only through loadedApps.
     */
    private void prepareDataExclude(List<String> exclude, List<String> hiddenApps) {
        if (getActivity() == null) {
            return;
        }

        PackageManager pkManager = getActivity().getApplicationContext().getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> apkavailable = pkManager.queryIntentActivities(mainIntent, 0);
        // Building a fresh list means running the load again rebuilds it from scratch instead of
        // adding duplicates.
        ArrayList<AppModel> list = new ArrayList<>();

        MyAppFilter appFilter = new MyAppFilter();
        // Each ResolveInfo becomes one model keyed by its component, so an app with two launcher
        // activities shows up twice.
        for (ResolveInfo availabl : apkavailable) {
            ComponentName componentName = LauncherModel.getComponentNameFromResolveInfo(availabl);
            if (!hiddenApps.contains(componentName.flattenToString()) && appFilter.shouldShowApp(componentName)) {
                AppModel launchable = new AppModel(componentName, availabl.loadLabel(pkManager).toString(),
                        exclude.contains(componentName.flattenToString()));
                list.add(launchable);
            }
        }
        Collections.sort(list, getAppNameComparator());
        loadedApps = list;
    }

    /**
     * Lists every launcher activity that passes MyAppFilter and ticks those already hidden; after
     * sorting, the hidden ones come first.
     */
    private void prepareData(List<String> hiddenApps) {
        if (getActivity() == null) {
            return;
        }
        PackageManager pkManager = getActivity().getApplicationContext().getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> apkavailable = pkManager.queryIntentActivities(mainIntent, 0);
        ArrayList<AppModel> list = new ArrayList<>();
        MyAppFilter appFilter = new MyAppFilter();

        for (ResolveInfo availabl : apkavailable) {
            ComponentName componentName = LauncherModel.getComponentNameFromResolveInfo(availabl);
            if (!appFilter.shouldShowApp(componentName)) {
                continue;
            }
            AppModel launchable = new AppModel(componentName, availabl.loadLabel(pkManager).toString(),
                    hiddenApps.contains(componentName.flattenToString()));
            list.add(launchable);
        }
        Collections.sort(list, getAppNameComparator());
        loadedApps = list;
    }

    private void populateView() {
        // Returns when the fragment is detached, because the adapter needs the activity's
        // resources while it redraws.
        if (getActivity() == null) {
            return;
        }
        mAppsAdapter.done();
    }

    /**
     * The comparator and the adapter read these fields directly. selected is the only field that
     * changes, and the checkbox listener changes it on the main thread.
     */
    static class AppModel {
        private ComponentName code;
        private CharSequence name;
        private boolean selected;

        public AppModel(ComponentName pkname, CharSequence apkname, boolean isSelected) {
            code = pkname;
            name = apkname;
            selected = isSelected;
        }

        public ComponentName getCode() {
            return code;
        }

        public CharSequence getName() {
            return name;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Binds each AppModel to a grid cell and loads icons lazily into a cache. Cells show the
     * default icon until their own icon has loaded.
     */
    private static class AppAdapter extends RecyclerView.Adapter<AppAdapter.ViewHolder> {

        private final List<HideAppsFragment.AppModel> mApps;
        private final PackageManager mPackageManager;
        private final LayoutInflater inflater;
        private final Drawable mDefaultImg;
        /**
         * Keyed by flattened component name; written from the IO thread and read while binding on
         * the main thread, so it is a concurrent map.
         */
        private final ConcurrentHashMap<String, Drawable> mIcons = new ConcurrentHashMap<>();

        private AppAdapter(HideAppsFragment hideAppsFragment, List<HideAppsFragment.AppModel> apps) {
            super();
            mApps = apps;
            inflater = LayoutInflater.from(hideAppsFragment.getActivity());
            mPackageManager = hideAppsFragment.getActivity().getPackageManager();
            mDefaultImg = hideAppsFragment.getResources().getDrawable(android.R.mipmap.sym_def_app_icon);
        }

        /**
         * Called after each new list is placed in mApps. It clears the icon cache and redraws
         * right away, then fetches icons in the background.
         */
        public void done() {
            mIcons.clear();
            // The IO loop walks a copy, so the main thread can refill mApps without the loop
            // failing mid-iteration.
            final List<AppModel> snapshot = new ArrayList<>(mApps);
            AppExecutors.INSTANCE.executeOnIoThread(() -> {
                for (AppModel info : snapshot) {
                    try {
                        if (mIcons.containsKey(info.code.flattenToString())) {
                            continue;
                        }
                        Drawable mAppImg = mPackageManager.getActivityIcon(info.code);
                        // If the activity has no icon of its own, the package's icon is used
                        // instead.
                        if (mAppImg == null) {
                            mAppImg = mPackageManager.getApplicationIcon(info.code.getPackageName());
                        }
                        mIcons.put(info.code.flattenToString(), mAppImg);
                        // Each loaded icon posts one full refresh, so icons appear one by one as
                        // they arrive.
                        AppExecutors.INSTANCE.executeOnMainThread(() -> AppAdapter.this.notifyDataSetChanged());
                    } catch (Exception e) {
                    }
                }
            });
            // This first redraw shows names with the default icon before any icon has loaded.
            AppAdapter.this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mApps.size();
        }

        @Override
        public void onBindViewHolder(HideAppsFragment.AppAdapter.ViewHolder holder, final int position) {
            final AppModel appInfo = mApps.get(position);

            holder.apkName.setText(appInfo.getName());
            Drawable icon = mIcons.get(appInfo.getCode().flattenToString());
            holder.apkIcon.setImageDrawable(icon == null ? mDefaultImg : icon);
            // A recycled holder still carries the previous item's listener, and setChecked would
            // fire it and change the wrong model.
            holder.checker.setOnCheckedChangeListener(null);
            holder.checker.setChecked(appInfo.isSelected());

            holder.checker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    appInfo.setSelected(isChecked);
                    // position is the one captured at bind time; the cell redraws so it reflects
                    // the new flag.
                    notifyItemChanged(position);
                }
            });
        }

        @Override
        public HideAppsFragment.AppAdapter.ViewHolder onCreateViewHolder(ViewGroup arg0, int arg1) {
            return new HideAppsFragment.AppAdapter.ViewHolder(inflater.inflate(R.layout.hide_appitem2, arg0, false));
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {

            private final TextView apkName;
            private final ImageView apkIcon;
            private final CheckBox checker;

            public ViewHolder(View convertView) {
                super(convertView);
                apkIcon = convertView.findViewById(R.id.IVappIcon);
                apkName = convertView.findViewById(R.id.TVappName);
                checker = convertView.findViewById(R.id.CBappSelect);
                // Tapping anywhere in the cell toggles the checkbox, which fires the same listener
                // as a direct tap.
                convertView.setOnClickListener(v -> checker.toggle());
            }
        }
    }
}

/*
 * Lists the apps the user has hidden in a four-column grid, with a loading row while the list is
 * built and a single "empty" row when nothing is hidden. loadApps runs prepareData on an IO
 * thread. prepareData keeps the launchable activities whose flattened component names are in
 * AppSettings' hidden list, sorts them by label, and swaps them into the shared apps list on the
 * main thread. populateView then calls the adapter's done(), which ends the loading state and
 * fetches icons in the background. Tapping a hidden app launches it, the add button or the empty
 * row opens HideAppsFragment, and the lock menu item swaps this screen for LockHiddenFragment.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.LauncherModel;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.config.MyAppFilter;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.settings.AppSettings;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class HiddenAppsFragment extends BaseSettingFragment {
    private static final String TAG = "HiddenAppsFragment";
    public static String TAG_HIDDEN_APPS = TAG;
    private static final boolean DEBUG = false;
    /**
     * The same list object is handed to the adapter, so it is only cleared or refilled on the main
     * thread, followed by a notify.
     */
    private final ArrayList<AppModel> apps = new ArrayList<>();
    private AppAdapter mAppsAdapter;
    private View btnBar;

    public static HiddenAppsFragment getInstance() {
        return new HiddenAppsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_lock, menu);
    }

    /**
     * Does nothing until onCreateView has created the adapter.
     */
    public void reload() {
        if (getActivity() == null) return;
        getActivity().setTitle(R.string.setting_title_hidden);
        if (mAppsAdapter == null) return;
        mAppsAdapter.loading = true;
        mAppsAdapter.notifyDataSetChanged();
        loadApps();
    }

    private void loadApps() {
        mAppsAdapter.loading = true;
        mAppsAdapter.notifyDataSetChanged();
        // The button bar stays hidden until loading finishes, so the user cannot open another
        // screen halfway through a load.
        btnBar.setVisibility(View.INVISIBLE);

        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            // Throwable is caught so that a failed load still reaches populateView: the spinner
            // goes away and the list keeps whatever it held before.
            try {
                prepareData(AppSettings.get().getHiddenAppsList());
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // prepareData queues its list swap to the main thread before this task is queued, so
            // with an in-order main executor, done() sees the new list.
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                Activity activity = getActivity();
                // The load can outlive the screen, so the views are left alone once the activity
                // is finishing or destroyed.
                if (activity == null || activity.isFinishing() || activity.isDestroyed())
                    return;
                populateView();
                btnBar.setVisibility(View.VISIBLE);
            });
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.lock) {
            // The lock screen replaces this fragment, and the transaction goes on the back stack
            // so Back returns here.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_settings, new LockHiddenFragment(), "tag_hiddenlock")
                    .remove(this)
                    .addToBackStack("tag_hiddenapps")
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hidden_apps, container, false);
        btnBar = rootView.findViewById(R.id.button_bar);
        RecyclerView appList = rootView.findViewById(R.id.app_grid);
        GridLayoutManager mgr = new GridLayoutManager(getActivity(), 4);
        mAppsAdapter = new AppAdapter(this, apps);
        // App cells (view type 1) take one of the four columns; the loading and empty rows take
        // all four, so they fill the full width.
        mgr.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = mAppsAdapter.getItemViewType(position);
                return viewType == 1 ? 1 : 4;
            }
        });
        appList.setLayoutManager(mgr);
        appList.setAdapter(mAppsAdapter);
        getActivity().setTitle(R.string.setting_title_hidden);

        rootView.findViewById(R.id.btn_cancel).setOnClickListener(v -> getActivity().onBackPressed());
        Button btn_add_apps = rootView.findViewById(R.id.btn_hide);
        btn_add_apps.setText(R.string.btn_add_apps);
        btn_add_apps.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_settings, HideAppsFragment.getInstance(false), "tag_hideapps")
                    .addToBackStack("tag_hiddenapps")
                    .commit();
        });
        // Every new view starts a fresh load, because the adapter begins in the loading state.
        loadApps();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.setting_title_hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getActivity() != null) {
            getActivity().setTitle(R.string.setting_title_hidden);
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
     * Shows three states, chosen in getItemViewType: 3 while loading, 1 for each app, 2 when the
     * list is empty. getItemCount gives one row for both the loading and empty states.
     */
    private static class AppAdapter extends RecyclerView.Adapter<AppAdapter.ViewHolder> {

        private final List<AppModel> mApps;
        private final LayoutInflater inflater;
        private final PackageManager mPackageManager;
        private final FragmentActivity activity;
        /**
         * Icons are keyed by the flattened component name. The map is concurrent because an IO
         * thread fills it while the main thread reads it during binding.
         */
        private final ConcurrentHashMap<String, Drawable> mIcons = new ConcurrentHashMap<>();
        private final Drawable mDefaultImg;
        boolean loading = true;

        /**
         * The activity, inflater and package manager are taken from the fragment when the adapter
         * is built, so it must be created while the fragment is attached.
         */
        private AppAdapter(HiddenAppsFragment fragment, List<AppModel> apps) {
            super();
            this.mApps = apps;
            this.activity = fragment.getActivity();
            this.inflater = LayoutInflater.from(fragment.getActivity());
            this.mPackageManager = fragment.getActivity().getPackageManager();
            this.mDefaultImg = fragment.getResources().getDrawable(android.R.mipmap.sym_def_app_icon);
        }

        /**
         * Ends the loading state and shows the list at once, using the default icon for every app.
         * Icons are then loaded from a copy of the list, so later main-thread changes to mApps
         * cannot disturb the background loop. An app whose icon lookup throws is skipped, and the
         * others still load. A single notify on the main thread then redraws the grid with the
         * loaded icons.
         */
        public void done() {
            mIcons.clear();
            loading = false;
            if (mApps.size() > 0) {
                final List<AppModel> snapshot = new ArrayList<>(mApps);
                AppExecutors.INSTANCE.executeOnIoThread(() -> {
                    for (AppModel mApp : snapshot) {
                        try {
                            if (mIcons.containsKey((mApp.code).flattenToString()))
                                continue;
                            Drawable icon = mPackageManager.getActivityIcon(mApp.code);
                            // If an activity has no icon of its own, the application icon is used.
                            if (icon == null)
                                icon = mPackageManager.getApplicationIcon(mApp.code.getPackageName());
                            mIcons.put((mApp.code).flattenToString(), icon);
                        } catch (Exception e) {
                        }
                    }
                    AppExecutors.INSTANCE.executeOnMainThread(this::notifyDataSetChanged);
                });
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            if (loading) return 3;
            if (mApps.size() > 0) return 1;
            return 2;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1)
                return new AppHolder(inflater.inflate(R.layout.hide_appitem2, parent, false));
            else if (viewType == 3)
                return new ViewHolder(inflater.inflate(R.layout.hide_appitem_loading, parent, false));
            return new ViewHolder(inflater.inflate(R.layout.hide_appitem_empty, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // An icon that is not loaded yet, or whose lookup failed, shows as the default app
            // icon.
            if (holder instanceof AppHolder) {
                AppHolder _holder = (AppHolder) holder;
                final AppModel appInfo = mApps.get(position);
                _holder.apkName.setText(appInfo.getName());
                Drawable icon = mIcons.get((appInfo.getCode()).flattenToString());
                _holder.apkIcon.setImageDrawable(icon == null ? mDefaultImg : icon);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An explicit MAIN/LAUNCHER intent for the stored component opens the
                        // hidden app directly.
                        final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        mainIntent.setComponent((appInfo).code);
                        Utilities.startActivitySafely(AppAdapter.this.activity, mainIntent);
                    }
                });
            } else if (holder.getItemViewType() == 2) {
                // Tapping the empty row opens the same hide-apps screen as the add button.
                holder.itemView.setOnClickListener(view -> activity.getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_settings, HideAppsFragment.getInstance(false), "tag_hideapps")
                        .addToBackStack("tag_hiddenapps")
                        .commit());
            }
        }

        @Override
        public int getItemCount() {
            return ((mApps.size() == 0 || loading) ? 1 : mApps.size());
        }

        /**
         * Uses the same lookup as done(), but publishes progress after each icon, so the grid
         * redraws once per icon instead of once at the end.
         */
        private class LoadIconsTask extends AsyncTask<AppModel, Void, Void> {

            @Override
            protected Void doInBackground(AppModel... appInfos) {
                for (AppModel appInfo : appInfos) {
                    try {
                        if (mIcons.containsKey((appInfo.code).flattenToString()))
                            continue;
                        Drawable icon = mPackageManager.getActivityIcon(appInfo.code);
                        if (icon == null)
                            icon = mPackageManager.getApplicationIcon(appInfo.code.getPackageName());
                        mIcons.put((appInfo.code).flattenToString(), icon);
                        publishProgress();
                    } catch (Exception e) {
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                AppAdapter.this.notifyDataSetChanged();
            }

        }

        static class AppHolder extends ViewHolder {
            private final ImageView apkIcon;
            private final TextView apkName;

            AppHolder(View convertView) {
                super(convertView);
                apkIcon = convertView.findViewById(R.id.IVappIcon);
                apkName = convertView.findViewById(R.id.TVappName);
                // This grid only lists apps, so the layout's selection checkbox is hidden;
                // INVISIBLE keeps its space, so the cells stay aligned.
                convertView.findViewById(R.id.CBappSelect).setVisibility(View.INVISIBLE);
            }
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View itemView) {
                super(itemView);
            }
        }

    }

    static class AppModel {
        private ComponentName code;
        private CharSequence name;

        AppModel(ComponentName code, CharSequence name) {
            super();
            this.code = code;
            this.name = name;
        }

        public ComponentName getCode() {
            return code;
        }

        public CharSequence getName() {
            return name;
        }
    }

    /**
     * Compares trimmed labels with the default-locale Collator. Apps with equal labels are ordered
     * by ComponentName, so two activities both named "Mail" still sort in a stable order.
     */
    private static Comparator<AppModel> getAppNameComparator() {
        final Collator sCollator = Collator.getInstance();
        return (o1, o2) -> {

            String k1 = o1.name.toString().trim();
            String k2 = o2.name.toString().trim();

            int compare = sCollator.compare(k1, k2);
            return compare == 0 ? o1.code.compareTo(o2.code) : compare;
        };
    }

    /**
     * Each launcher activity is checked first against MyAppFilter, then against the saved
     * flattened component names. Only the matches are labelled and collected. If the fragment has
     * no activity, it returns early and the shared list stays unchanged.
     */
    private void prepareData(List<String> savedApps) {
        if (getActivity() == null) return;
        final PackageManager packageManager = getActivity().getApplicationContext().getPackageManager();
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The list is built here on the worker thread and swapped into the shared list on the main
        // thread, so the adapter never sees it while it is being filled.
        final ArrayList<AppModel> loaded = new ArrayList<>();
        MyAppFilter filter = new MyAppFilter();
        for (ResolveInfo info : packageManager.queryIntentActivities(mainIntent, 0)) {
            ComponentName name = LauncherModel.getComponentNameFromResolveInfo(info);
            if (!filter.shouldShowApp(name))
                continue;
            if (savedApps.contains(name.flattenToString())) {
                AppModel appInfo = new AppModel(name, info.loadLabel(packageManager).toString());
                loaded.add(appInfo);
            }
        }

        Collections.sort(loaded, getAppNameComparator());
        // The list is built and sorted off the main thread, and is published only in this task.
        AppExecutors.INSTANCE.executeOnMainThread(() -> {
            apps.clear();
            apps.addAll(loaded);
            mAppsAdapter.notifyDataSetChanged();
        });
    }

    /**
     * The activity check keeps done() from running after the fragment is detached.
     */
    private void populateView() {
        if (getActivity() == null) return;
        mAppsAdapter.done();
    }

    /**
     * Runs the same steps as loadApps on an AsyncTask: loading state and hidden button bar first,
     * prepareData in the background, then populateView and the bar shown again.
     */
    public class AsyncWorkerList extends AsyncTask<String, Integer, String> {

        private AsyncWorkerList() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mAppsAdapter.loading = true;
            mAppsAdapter.notifyDataSetChanged();
            btnBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                prepareData(AppSettings.get().getHiddenAppsList());
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            populateView();
            btnBar.setVisibility(View.VISIBLE);
        }
    }
}

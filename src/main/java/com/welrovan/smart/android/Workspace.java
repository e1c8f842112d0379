/*
 * A ViewPager whose pages come, in order, from the list mPages, with the home page (a shortcut
 * grid) as the first entry and panels inserted on either side of it. setup must run before any
 * other method. It inflates the home page, wires the grid to its adapter and installs a pager
 * adapter that reads mPages directly. After that, addPage and removePage only edit the list and
 * call notifyDataSetChanged.
 */
package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welrovan.smart.android.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: pages side by side, the home page with the search bar and the grid of
 * shortcuts in the middle, other panels (news, game) added beside it.
 */
public class Workspace extends ViewPager {
    /**
     * List order is the pager order, so each panel added on the left pushes the home page's index
     * up by one.
     */
    private final List<View> mPages = new ArrayList<>();
    private View mHomePage;
    private RecyclerView mGrid;
    private AppDrawerListAdapter mAdapter;
    private boolean mOverviewMode;

    public Workspace(Context context) {
        this(context, null);
    }

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setup(Launcher launcher, IconCache iconCache) {
        mHomePage = LayoutInflater.from(getContext()).inflate(R.layout.workspace_home, this, false);
        mGrid = mHomePage.findViewById(R.id.home_grid);
        mGrid.setLayoutManager(new GridLayoutManager(getContext(), DeviceProfile.getDesktopColumns(getContext())));
        mAdapter = new AppDrawerListAdapter(launcher, iconCache, AppSettings.get(getContext()).isDesktopShowLabel());
        mGrid.setAdapter(mAdapter);
        mPages.add(mHomePage);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages serve as their own keys, since instantiateItem returns the view it adds.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = mPages.get(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // The pager asks this after notifyDataSetChanged. A page still in the list reports
                // its new index and its view is moved, not rebuilt. A removed page gets
                // POSITION_NONE and is destroyed.
                int index = mPages.indexOf(object);
                return index < 0 ? POSITION_NONE : index;
            }
        });
    }

    /** Adds a panel as a page, left of the home page or right of it; the home page stays shown. */
    public void addPage(View page, boolean left) {
        if (left) {
            mPages.add(0, page);
        } else {
            mPages.add(page);
        }
        getAdapter().notifyDataSetChanged();
        // Every page stays attached, so the panels find their views through the activity.
        setOffscreenPageLimit(mPages.size() - 1);
        // Inserting on the left shifts the home index, for example from 0 to 1, so the pager jumps
        // without animation to wherever home now sits.
        moveToHome();
    }

    public void removePage(View page) {
        if (mPages.remove(page)) {
            getAdapter().notifyDataSetChanged();
        }
    }

    public View getHomePage() {
        return mHomePage;
    }

    public void moveToHome() {
        setCurrentItem(mPages.indexOf(mHomePage), false);
    }

    public void bindShortcuts(List<ShortcutInfo> shortcuts) {
        mAdapter.setItems(shortcuts);
    }

    public void refreshShortcuts() {
        mAdapter.notifyDataSetChanged();
    }

    /** The shortcut of the theme store on the home page, if it shows. */
    public View getThemeView() {
        // Only children the RecyclerView has laid out are checked, so a theme shortcut scrolled
        // off screen gives null.
        for (int i = 0; i < mGrid.getChildCount(); i++) {
            View child = mGrid.getChildAt(i);
            if (child.getTag() instanceof ShortcutInfo) {
                ComponentName cn = ((ShortcutInfo) child.getTag()).getTargetComponent();
                // The match uses the class-name suffix alone, so a target in any package whose
                // class ends in ThemesActivity counts.
                if (cn != null && cn.getClassName().endsWith("ThemesActivity")) {
                    return child;
                }
            }
        }
        return null;
    }

    public boolean isInOverviewMode() {
        return mOverviewMode;
    }

    void setOverviewMode(boolean overviewMode) {
        mOverviewMode = overviewMode;
    }
}

/*
 * Feeds a RecyclerView with one shortcut cell per item. setItems copies the given list into the
 * adapter's own list and rebinds everything. onCreateViewHolder builds a padded BubbleTextView
 * whose click passes the ShortcutInfo in its tag to Launcher.startShortcut, and onBindViewHolder
 * fills that view from the item at the position. Because the click listener reads the tag that
 * binding sets, a view has to be bound before its click means anything. Label visibility is fixed
 * at construction, while badges are worked out again on every bind from the launcher's model.
 */
package com.welrovan.smart.android;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shortcuts in a grid (the home page and the app drawer): each one a BubbleTextView that starts
 * its app when tapped.
 */
public class AppDrawerListAdapter extends RecyclerView.Adapter<AppDrawerListAdapter.Holder> {
    /** The app drawer's styles, stored by value in the settings. */
    public enum DrawerType {
        /**
         * Each constant carries a fixed int, the form the setting stores, so reordering the
         * constants does not change the stored values.
         */
        Pager(0), Vertical(1);

        private final int value;

        DrawerType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Launcher mLauncher;
    private final IconCache mIconCache;
    private final boolean mShowLabels;
    private final List<ShortcutInfo> mItems = new ArrayList<>();

    public AppDrawerListAdapter(Launcher launcher, IconCache iconCache, boolean showLabels) {
        mLauncher = launcher;
        mIconCache = iconCache;
        mShowLabels = showLabels;
    }

    /**
     * The items are copied into the adapter-owned list, so later changes to the caller's list do
     * not reach the grid, and an empty list clears it. notifyDataSetChanged rebinds every cell
     * rather than diffing.
     */
    public void setItems(List<ShortcutInfo> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list, not a copy, so changing it without a notify call leaves the
     * grid out of step.
     */
    public List<ShortcutInfo> getItems() {
        return mItems;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        BubbleTextView view = new BubbleTextView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 8 dp in pixels, truncated: at density 2.75 this is 22 px on each side.
        int pad = (int) (8 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        // The listener is set once per view and reads the tag at click time, so a recycled view
        // starts whichever item it was last bound to.
        view.setOnClickListener(v -> mLauncher.startShortcut(v, (ShortcutInfo) v.getTag()));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        BubbleTextView view = (BubbleTextView) holder.itemView;
        view.applyFromShortcutInfo(mItems.get(position), mIconCache);
        // The colour and the null label below are applied again after applyFromShortcutInfo on
        // every bind, so a recycled cell never keeps another item's label.
        view.setTextColor(mLauncher.getResources().getColor(R.color.workspace_label));
        if (!mShowLabels) {
            view.setText(null);
        }
        // The badge shows when the model flags the settings badge and this item is the settings
        // shortcut, or when the model reports a notification for the item. Because && binds before
        // ||, the notification check applies to every item.
        view.setBadge(mLauncher.getModel().isSettingBadge() && LauncherModel.isSettingsShortcut(mItems.get(position))
                || mLauncher.getModel().hasNotification(mItems.get(position)));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(BubbleTextView view) {
            super(view);
        }
    }
}

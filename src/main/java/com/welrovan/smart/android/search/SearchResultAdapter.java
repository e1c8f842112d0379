/*
 * Shows a list of Result objects, each of which binds and launches its own row. The adapter edits
 * the list it was given in place. Every change notifies the RecyclerView and reports the new count
 * through itemSizeChanged. Clicks launch the result and report it through launchOccurred, and long
 * clicks show the result's popup menu when that menu has items.
 */
package com.welrovan.smart.android.search;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.search.result.Result;
import com.welrovan.smart.android.search.searcher.QueryInterface;

import java.util.ArrayList;
import java.util.Collection;

/** RecyclerView adapter over the results of a typed query, one row each. */
public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ResultAdapter {
    private final SearchLayout layout;
    private final QueryInterface parent;
    private final ArrayList<Result> results;

    public SearchResultAdapter(SearchLayout layout, QueryInterface parent, ArrayList<Result> results) {
        this.layout = layout;
        this.parent = parent;
        // The list is kept as given, so the adapter's edits act on the caller's list.
        this.results = results;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new Result.Holder(parent.getLauncher(), R.layout.item_search_result);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        results.get(position).onBindViewHolder(parent.getLauncher(), holder, position);
        // The position is read at click time, because a position captured at bind time can be
        // stale after the list changes.
        holder.itemView.setOnClickListener(v -> onClick(holder.getAdapterPosition(), v));
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // Negative, NO_POSITION, while the row is being removed or has not been laid out yet.
            if (pos < 0) return false;
            PopupMenu menu = results.get(pos).getPopupMenu(layout, this, v);
            // The long press counts as handled even when the menu is empty, so no click follows
            // it.
            if (menu.getMenu().size() > 0) menu.show();
            return true;
        });
    }

    /** Launches the result at the position and reports it; out-of-range positions do nothing. */
    public void onClick(int position, View v) {
        if (position < 0 || position >= results.size()) return;
        Result result = results.get(position);
        result.launch(parent.getLauncher(), v);
        parent.launchOccurred(position, result);
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    @Override
    public void removeResult(Result result) {
        results.remove(result);
        result.deleteRecord(parent.getLauncher());
        notifyDataSetChanged();
        parent.itemSizeChanged(results.size());
    }

    @Override
    public void clear() {
        results.clear();
        notifyDataSetChanged();
        parent.itemSizeChanged(0);
    }

    @Override
    public void addAll(Collection<Result> newResults) {
        // Replaces the current results instead of appending to them.
        results.clear();
        results.addAll(newResults);
        notifyDataSetChanged();
        parent.itemSizeChanged(results.size());
    }
}

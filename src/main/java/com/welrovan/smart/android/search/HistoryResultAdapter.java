/*
 * RecyclerView adapter that shows a list of history results, picking each row's layout from the
 * result's runtime type. Creating, binding, launching and the long-press menu are all delegated to
 * the results themselves through the parent's launcher. The parent is told about launches and
 * about every change in the item count. Rows are numbered from the end of the list: the last item
 * gets 1 and the first gets the list size.
 */
package com.welrovan.smart.android.search;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.search.result.AppResult;
import com.welrovan.smart.android.search.result.ContactsResult;
import com.welrovan.smart.android.search.result.PhoneResult;
import com.welrovan.smart.android.search.result.Result;
import com.welrovan.smart.android.search.result.SearchResult;
import com.welrovan.smart.android.search.result.SettingsResult;
import com.welrovan.smart.android.search.result.TogglesResult;
import com.welrovan.smart.android.search.searcher.QueryInterface;

import java.util.ArrayList;
import java.util.Collection;

public class HistoryResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ResultAdapter {

    private final QueryInterface parent;
    private SearchLayout layout;
    /**
     * The constructor replaces this list with the caller's own reference, so changes made here are
     * visible to the caller too.
     */
    private ArrayList<Result> results = new ArrayList<>();

    public HistoryResultAdapter(SearchLayout layout, QueryInterface parent, ArrayList<Result> results) {
        this.layout = layout;
        this.parent = parent;
        this.results = results;
    }

    @Override
    public int getItemViewType(int position) {
        // The returned layout resource id doubles as the view type, which onCreateViewHolder hands
        // to Result.Holder.
        if (results.get(position) instanceof AppResult) {
            return R.layout.item_app_horizontal;
        } else if (results.get(position) instanceof SearchResult) {
            return R.layout.item_search;
        } else if (results.get(position) instanceof ContactsResult) {
            return R.layout.item_contact;
        } else if (results.get(position) instanceof TogglesResult) {
            return R.layout.item_toggle;
        } else if (results.get(position) instanceof SettingsResult) {
            return R.layout.item_setting;
        } else if (results.get(position) instanceof PhoneResult) {
            return R.layout.item_phone;
        }
        // -1 is returned for any result type not matched above.
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // This gives a reversed index: with 5 results, position 0 binds as 5 and position 4 binds
        // as 1.
        int i = results.size() - position;
        results.get(position).onBindViewHolder(parent.getLauncher(), holder, i);
        // Listeners capture the position at bind time and are replaced on every bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                HistoryResultAdapter.this.onClick(position, arg0);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                HistoryResultAdapter.this.onLongClick(position, arg0);
                return true;
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        return new Result.Holder(this.parent.getLauncher(), itemType);
    }

    public void onLongClick(final int pos, View v) {
        PopupMenu popupMenu = results.get(pos).getPopupMenu(layout, this, v);
        // Results that add no menu items get no popup at all.
        if (popupMenu.getMenu().size() > 0) popupMenu.show();
    }

    public void onClick(final int position, View v) {
        Result result;
        try {
            result = results.get(position);
            result.launch(parent.getLauncher(), v);
        } catch (Exception e) {
            return;
        }
        // The report is posted 360 ms later on the current thread's looper, using the same
        // reversed index as binding.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                parent.launchOccurred(results.size() - position, result);
            }
        }, 360);
    }

    /***
     * Removes the passed result from the adapter, and then notifies the RecyclerView
     * @param result the result to be removed from the adapter
     */
    public void removeResult(Result result) {
        results.remove(result);
        // The stored record is deleted only after the item has left the list; the view is then
        // refreshed and the new count reported.
        result.deleteRecord(parent.getLauncher());
        notifyDataSetChanged();
        parent.itemSizeChanged(results.size());
    }

    public void clear() {
        results.clear();
        notifyDataSetChanged();
        parent.itemSizeChanged(results.size());
    }

    public void addAll(Collection<Result> newResults) {
        // Clearing first means this replaces the contents rather than appending to them.
        results.clear();
        results.addAll(newResults);
        notifyDataSetChanged();
        parent.itemSizeChanged(results.size());
    }

    @Override
    public int getItemCount() {
        return results.size();
    }
}

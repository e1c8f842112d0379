package com.welrovan.smart.android.search.result;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.search.ResultAdapter;
import com.welrovan.smart.android.search.utils.DataHandler;

/**
 * One search result. Its id is the key of its history record ("app://...", "contact://..."), from
 * which the provider that made it finds it again; launching it puts it first in the history.
 */
public abstract class Result {
    /**
     * This is the history key, so it must come out the same on every load for findById to match.
     */
    public final String id;
    public final String name;
    /** Fuzzy score of the current query; higher first. */
    public int relevance;

    protected Result(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public abstract Drawable getIcon(Context context);

    /** Second line of a result row, or null. */
    public String getSubtitle(Context context) {
        return null;
    }

    /** The on/off state a toggle shows, or null for results without one. */
    public Boolean getState(Context context) {
        return null;
    }

    protected abstract void doLaunch(Launcher launcher, View v);

    public void launch(Launcher launcher, View v) {
        // The history is updated before the launch, so a launch that fails still counts.
        DataHandler.get(launcher).addToHistory(id);
        doLaunch(launcher, v);
    }

    public void deleteRecord(Launcher launcher) {
        DataHandler.get(launcher).removeFromHistory(id);
    }

    /**
     * Binds the row or history cell: icon, name, and where the layout has them the second line and
     * the state box.
     */
    public void onBindViewHolder(Launcher launcher, RecyclerView.ViewHolder holder, int position) {
        View v = holder.itemView;
        ((ImageView) v.findViewById(R.id.result_icon)).setImageDrawable(getIcon(launcher));
        ((TextView) v.findViewById(R.id.result_name)).setText(name);
        // Layouts without these views, such as history cells, skip those parts.
        TextView sub = v.findViewById(R.id.result_sub);
        if (sub != null) {
            String text = getSubtitle(launcher);
            sub.setText(text);
            // A null subtitle hides the line rather than leaving it empty.
            sub.setVisibility(text == null ? View.GONE : View.VISIBLE);
        }
        bindState(launcher, v);
    }

    /** Shows the state in the row's box, or in a history cell as the icon's opacity. */
    protected void bindState(Context context, View v) {
        Boolean state = getState(context);
        CompoundButton box = v.findViewById(R.id.result_state);
        View icon = v.findViewById(R.id.result_icon);
        if (box != null) {
            box.setVisibility(state == null ? View.GONE : View.VISIBLE);
            // A null state shows as hidden and unchecked.
            box.setChecked(state != null && state);
        } else if (icon != null) {
            // A null state counts as on (full opacity). Off dims the icon to 0.4.
            icon.setAlpha(state == null || state ? 1f : 0.4f);
        }
    }

    /**
     * Items every result offers, then the subclass's own; layout is the search overlay showing the
     * list.
     */
    public PopupMenu getPopupMenu(final View layout, final ResultAdapter adapter, View v) {
        PopupMenu menu = new PopupMenu(v.getContext(), v);
        // Removal is offered only for results already in the history.
        if (DataHandler.get(v.getContext()).getHistory().contains(id)) {
            // Item ids are string resource ids, as in subclasses, so they do not collide.
            menu.getMenu().add(0, R.string.search_remove_history, 0, R.string.search_remove_history);
        }
        addMenuItems(menu);
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.string.search_remove_history) {
                // The adapter drops the row and also deletes the history record.
                adapter.removeResult(this);
                return true;
            }
            return onMenuItem(layout, adapter, item.getItemId());
        });
        return menu;
    }

    protected void addMenuItems(PopupMenu menu) {
    }

    protected boolean onMenuItem(View layout, ResultAdapter adapter, int itemId) {
        return false;
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(Launcher launcher, int layoutRes) {
            // Inflated without a parent, so the root's XML layout params are lost. They are set
            // explicitly below.
            super(LayoutInflater.from(launcher).inflate(layoutRes, null, false));
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}

/*
 * Shows a horizontal strip of promo themes loaded through ProUtils, listed in reverse of the order
 * they arrive, and hides the whole layout when none come back. load appends each fetched list;
 * reload fetches only when the adapter is empty and otherwise scrolls to the last item. The side
 * button opens ThemesActivity. Setup casts the context to Activity, so this view must be inflated
 * with an Activity context.
 */
package com.welrovan.smart.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.dytheme.utils.ProUtils;
import com.welrovan.smart.android.settings.ui.ThemesActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThemesLayout extends LinearLayout {

    private ThemeAdapter adapter;
    private RecyclerView recyclerView;

    public ThemesLayout(Context context) {
        super(context);
    }

    public ThemesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemesLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor preview nothing is set up, and because adapter stays null, load and
        // reload then return immediately.
        if(isInEditMode()) return;

        recyclerView = findViewById(R.id.recyclerView);
        adapter = new ThemeAdapter((Activity) getContext());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btn_side_more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), ThemesActivity.class));
            }
        });

    }

    /**
     * Each call appends the fetched themes to whatever the adapter already holds, so calling it
     * twice lists the same themes twice.
     */
    public void load() {
        if(adapter == null || recyclerView == null) return;
        ProUtils.INSTANCE.getPromoThemes(getContext(), themes -> {
                    if(themes.isEmpty()) {
                        setVisibility(GONE);
                        return;
                    }
                    setVisibility(VISIBLE);
                    // Reverses the callback's list in place before adding, so themes delivered as
                    // A, B, C appear as C, B, A.
                    Collections.reverse(themes);
                    adapter.addItems(themes);
                    adapter.notifyDataSetChanged();
                }
        );
    }

    public void reload() {
        if(adapter == null || recyclerView == null) return;

        // Fetches only when the adapter holds no items; otherwise it reuses the loaded list and
        // just makes the strip visible.
        if(adapter.getItemCount() <= 0) {

            ProUtils.INSTANCE.getPromoThemes(getContext(), themes -> {
                        if(themes.isEmpty()) {
                            setVisibility(GONE);
                            return;
                        }
                        setVisibility(VISIBLE);
                        Collections.reverse(themes);
                        adapter.addItems(themes);
                        adapter.notifyDataSetChanged();
                        // The last position equals themes.size()-1 only because the adapter was
                        // empty before this add; with 5 themes it scrolls to position 4. It is
                        // posted so the scroll happens after the new items are laid out.
                        recyclerView.post(() -> recyclerView.scrollToPosition(themes.size() -1));
                    }
            );
        }else {
            setVisibility(VISIBLE);
            // Animates to the final item, which after the reversal is the first theme the source
            // delivered.
            recyclerView.post(() -> recyclerView.smoothScrollToPosition(adapter.getItemCount() -1));
        }

    }



    public static class ThemeAdapter extends RecyclerView.Adapter<ThemeItemViewHolder> {

        private final LayoutInflater inflater;
        /**
         * These defaults are replaced in the constructor by 150dp and 180dp converted to pixels,
         * so the 202 starting value never reaches Glide.
         */
        private int sizeW = 150;
        private int height = 202;

        public ThemeAdapter(Activity activity) {
            inflater = activity.getLayoutInflater();
            sizeW = Tool.dp2px(150, activity);
            height = Tool.dp2px(180, activity);

        }

        private final List<DyThemeEntity> mItemList = new ArrayList<>();

        @Override
        public ThemeItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ThemeItemViewHolder(inflater.inflate(R.layout.item_theme_side, parent, false));
        }

        @Override
        public void onBindViewHolder(ThemeItemViewHolder holder, int position) {

            DyThemeEntity item = mItemList.get(position);
            holder.tvName.setText(item.getName());
            // Loads through the application context so the request is not tied to one screen's
            // lifecycle. It shows a 40 percent size preview first, falls back to empty_cover on
            // error, and scales the image to fit within sizeW by height.
            Glide.with(holder.itemView.getContext().getApplicationContext()).load(item.getThumb())
                    .thumbnail(0.4f)
                    .error(R.drawable.empty_cover)
                    .override(sizeW, height).fitCenter()
                    .into(holder.imImage);

            // The download count and applied badge are hidden on every bind, so recycled holders
            // never show them.
            holder.tvDownloads.setVisibility(GONE);
            holder.imApplied.setVisibility(GONE);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        @Override
        public int getItemCount() {
            return mItemList.size();
        }

        /**
         * Only appends; the caller must call notifyDataSetChanged for the list to redraw, as load
         * and reload do.
         */
        public void addItems(List<DyThemeEntity> items) {
            mItemList.addAll(items);
        }
    }

    public static class ThemeItemViewHolder extends RecyclerView.ViewHolder {

        public final TextView tvName;

        public final ImageView imImage;


        public final ImageView imApplied;
        public final ImageView imPro;
        public final TextView tvDownloads;
        /**
         * Holds four times the item's starting padding, so a starting padding of 8px gives 32.
         */
        final int padding;
        final int initPadding;

        public ThemeItemViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_theme_name);
            imImage = itemView.findViewById(R.id.im_theme_thumb);

            imApplied = itemView.findViewById(R.id.im_theme_dl);
            imPro = itemView.findViewById(R.id.im_theme_pro);
            tvDownloads = itemView.findViewById(R.id.theme_downloads);
            initPadding = itemView.getPaddingStart();
            padding = initPadding * 4;
            // Uses the starting padding on all four sides, so the item layout's start padding also
            // sets its top, end and bottom padding.
            itemView.setPadding(initPadding, initPadding, initPadding, initPadding);
        }
    }

}

/*
 * Shows notifications on the lock screen as a swipeable list inside the container held by the
 * parent controller, pushed below the clock. initList builds the list and wires clear-all, item
 * taps and swipe-to-dismiss to the ScreenLock and its notification service. Later callbacks
 * (update, onRemoved, onItemsAdded) post their work to the main thread, and the list is changed
 * under the static mLock. isAttached gates all of them until initList succeeds and again after
 * unregister. InfoListAdapter keeps beans newest first, and ViewHolder draws each one either from
 * the bean's RemoteViews or by filling standard text and icon views.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.screenlock.INotificationService;
import com.welrovan.smart.android.screenlock.NTBean;

import java.util.ArrayList;
import java.util.List;

public class NotificationViewController extends INotificationController {
    /**
     * Static, so one lock guards the adapter lists of every instance of this controller.
     */
    private static final Object mLock = new Object();
    private ListView listView;
    private InfoListAdapter mAdapter;
    /**
     * Set in initList and cleared in unregister; every update path returns early while it is
     * false.
     */
    private boolean isAttached = false;

    public NotificationViewController(Service mHolderService) {
        super(mHolderService);
    }

    /**
     * Posting waits until the clock has been laid out, so getHeight() is real rather than 0. Top
     * padding is the clock height plus Tool.dp2px(30, ...); for example, a 400 px clock and a
     * result of 90 give 490 px.
     */
    void setup(final ListView listView, final View clockContainer) {
        clockContainer.post(() -> {
            int height = clockContainer.getHeight();
            if (container != null) {
                container.setPadding(0, height + Tool.dp2px(30, listView.getContext()), 0, 0);
            }
        });
    }

    @Override
    protected void initList(final ScreenLock lock, View rootView) {
        // Without a container nothing is built and isAttached stays false, so later updates are
        // ignored.
        if (container == null) return;

        // Clearing first lets a repeated initList replace the earlier list instead of stacking a
        // second one.
        container.removeAllViews();
        View view = LayoutInflater.from(mContext).
                inflate(R.layout.layout_notification, container, false);
        container.addView(view);
        isAttached = true;
        listView = view.findViewById(R.id.list_noti);
        setup(listView, rootView.findViewById(R.id.clock_container));
        clearNotification = rootView.findViewById(R.id.im_clear_all_notification);
        // The local list is emptied at once; the service is then told to clear and reload only if
        // the lock has one.
        clearNotification.setOnClickListener(v -> {
            onClearAll();
            if (lock.getService() != null) {
                lock.getService().onClearAll();
                reloadAll(lock.getService());
            }
        });
        listView.setVisibility(View.VISIBLE);
        // A fresh adapter on each init, so beans from an earlier init are not carried over.
        InfoListAdapter adapter = mAdapter = new InfoListAdapter(mContext);
        listView.setAdapter(adapter);
        initTouch(listView, lock.getService(), rootView.findViewById(R.id.pager_lock));
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // Taps are ignored while isExpandedController() is true. A bean with a PendingIntent
            // is handed to the lock before openLock, and a bean without one still opens the lock.
            if (isExpandedController()) return;
            NTBean item = mAdapter.getItem(position);
            if (item == null) return;
            if (item.getPIntent() != null) {
                lock.setNotificationBean(item);
            }
            if (getLsvController() != null) {
                getLsvController().openLock(lock);
            }
        });
    }

    private void initTouch(final ListView mListView, final INotificationService service, final ViewPager pager) {
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
                mListView,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        // Positions arrive in reverse order. A position with no bean ends the
                        // whole loop, so the remaining positions are not sent to the service.
                        for (int position : reverseSortedPositions) {
                            NTBean bean = mAdapter.getItem(position);
                            if (bean == null) return;
                            if (service != null) {
                                service.onClear(bean.getMId(), bean.getMKey(), bean.getPackageName());
                            }
                        }
                    }

                    @Override
                    public boolean skipTouch() {
                        return isExpandedController();
                    }

                    @Override
                    public boolean canDismiss(int position) {
                        // Any exception, such as getCancelable on the null that getItem returns
                        // out of range, falls through to true.
                        try {
                            if (isExpandedController()) return false;
                            return mAdapter.getItem(position).getCancelable();
                        } catch (Exception ignored) {
                        }
                        return true;
                    }
                });
        touchListener.setViewPager(pager);

        mListView.setOnTouchListener(touchListener);
    }

    private void onClearAll() {
        try {
            // Before attach mAdapter may be unset, so nothing is cleared; any exception is
            // swallowed.
            if (!isAttached) return;
            synchronized (mLock) {
                mAdapter.clearAll();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void update() {
        if (mAdapter == null) return;
        if (!isAttached) return;
        synchronized (mLock) {
            // The lock only covers posting; the runnable itself runs later on the main thread
            // without it.
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                mAdapter.notifyDataSetChanged();
                invalidateItems();
            });
        }
    }

    @Override
    public void onRemoved(final int id, final String key, final String packageName) {
        if (mAdapter == null) return;
        if (!isAttached) return;
        synchronized (mLock) {
            // The list is changed and the adapter notified together on the main thread.
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                // This inner lock is the one that actually guards the list change.
                synchronized (mLock) {
                    mAdapter.remove(id, packageName, key);
                }
                mAdapter.notifyDataSetChanged();
                invalidateItems();
            });
        }
    }

    @Override
    public void onItemsAdded(List<NTBean> beans, boolean reset) {
        if (mAdapter == null) return;
        if (!isAttached) return;
        // Changed on the main thread too, so adds and removals keep their order.
        AppExecutors.INSTANCE.executeOnMainThread(() -> {
        try {
            synchronized (mLock) {
                // With reset, old beans are dropped before the new ones go in.
                if (reset) {
                    mAdapter.clearAll();
                }
                if (mAdapter == null) return;
                // Re-checked inside the runnable because unregister may run between posting and
                // running.
                if (!isAttached) return;
                // Each add puts its bean at the front, so [A, B, C] ends up shown as C, B, A.
                for (NTBean bean : beans) {
                    mAdapter.add(bean);
                }
            }
        } catch (Exception ignored) {
        }
        });
    }

    private void invalidateItems() {
        if (!isAttached) return;
        if (mAdapter == null) return;

        if (container == null) return;
        // INVISIBLE keeps the container's layout space when the list is empty. The clear-all
        // button is shown only if at least one bean is cancelable.
        if (mAdapter.getCount() > 0) {
            container.setVisibility(View.VISIBLE);
            if (clearNotification != null) {
                clearNotification.setVisibility(mAdapter.isAnyCancelable() ? View.VISIBLE : View.INVISIBLE);
            }
        } else {
            container.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        // If initList never created an adapter, isAttached is left as is and the list keeps its
        // adapter.
        if (mAdapter == null) return;
        isAttached = false;
        if (listView != null) listView.setAdapter(null);
    }

    private static class InfoListAdapter extends BaseAdapter {
        private final Context nContext;
        private final List<NTBean> nInfoList;
        private final LayoutInflater nInflater;
        /**
         * Pixel height taken from a dimension resource and used by bindRemote to cap tall remote
         * views.
         */
        private final int maxHeight;

        public InfoListAdapter(Context cxt) {
            nContext = cxt;
            nInfoList = new ArrayList<>();
            nInflater = LayoutInflater.from(cxt);
            maxHeight = cxt.getResources().getDimensionPixelSize(R.dimen.max_notification_height);
        }

        /**
         * Replaces any equal bean and puts the new one first, so the newest shows at the top.
         */
        public void add(NTBean item) {
            nInfoList.remove(item);
            nInfoList.add(0, item);
        }

        public boolean isAnyCancelable() {
            for (NTBean bean : nInfoList) {
                if (bean.getCancelable()) return true;
            }
            return false;
        }

        public void removeAt(int pos) {
            nInfoList.remove(pos);
            notifyDataSetChanged();
        }

        /**
         * Matches on id or key, then also requires the same package. Only the first match is
         * removed, and the break avoids ConcurrentModificationException from the for-each. key and
         * each bean's package name must be non-null, or equals throws.
         */
        public void remove(int mId, String packageName, String key) {
            for (NTBean bean : nInfoList) {
                if (bean.getMId() == mId || key.equals(bean.getMKey())){
                    if (bean.getPackageName().equals(packageName)){
                        nInfoList.remove(bean);
                        break;
                    }
                }
            }
        }

        public void clearAll() {
            nInfoList.clear();
        }

        @Override
        public int getCount() {
            // At most 50 rows are shown. With 60 beans, all 60 stay in the list but only the first
            // 50 (the newest) are drawn.
            return Math.min(nInfoList.size(), 50);
        }

        @Override
        public NTBean getItem(int position) {
            // An out-of-range position yields null instead of IndexOutOfBoundsException.
            try {
                return nInfoList.get(position);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            NTBean item = getItem(position);
            if (item == null) return position;
            // A positive id is used as is; otherwise the key's hash code is used, so the key must
            // be non-null. A missing bean falls back to its position.
            return item.getMId() > 0 ? item.getMId() : item.getMKey().hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Standard view recycling: the holder is made once per inflated row and found again
            // through the tag.
            if (convertView == null) {
                convertView = nInflater.inflate(R.layout.layout_notification_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Binding errors are swallowed, so a recycled row can keep the contents of the bean it
            // showed before.
            if (position < nInfoList.size()) {
                try {
                    NTBean bean = nInfoList.get(position);
                    // The RemoteViews path is taken only when the bean has small views and is
                    // marked custom; every other bean gets the standard layout.
                    if (bean.getViewSmall() != null && bean.isCustom()) {
                        holder.bindRemote(nContext, maxHeight, bean);
                    } else {
                        holder.bind(bean);
                    }
                } catch (Throwable ignored) {
                }
            }
            return convertView;
        }
    }

    public static class ViewHolder {
        private final ViewGroup content;
        private final TextView contentTextView;
        private final TextView titleTextView;
        private final TextView timeView;
        private final TextView textAppName;
        private final ImageView largeIcon;
        private final ImageView appIcon;
        private final ViewGroup contentView;

        ViewHolder(View itemView) {
            contentView = itemView.findViewById(R.id.noti_content_view);
            content = itemView.findViewById(R.id.noti_content);
            titleTextView = itemView.findViewById(R.id.noti_title);
            contentTextView = itemView.findViewById(R.id.noti_subtitle);
            timeView = itemView.findViewById(R.id.noti_time);
            textAppName = itemView.findViewById(R.id.noti_appname);
            largeIcon = itemView.findViewById(R.id.noti_large_icon);
            appIcon = itemView.findViewById(R.id.noti_icon);

            // Alpha is applied to backgroundColor and textColor: 150/255 for the row background,
            // 220 for the title and app name, 200 for the subtitle and 180 for the time.
            itemView.setBackgroundColor(setAlpha(backgroundColor, 150));
            titleTextView.setTextColor(setAlpha(textColor, 220));
            contentTextView.setTextColor(setAlpha(textColor, 200));
            timeView.setTextColor(setAlpha(textColor, 180));
            textAppName.setTextColor(setAlpha(textColor, 220));
        }

        /**
         * Scales each channel and caps it at 255, and the result is always opaque. Example: (100,
         * 200, 50) with factor 1.5 gives (150, 255, 75).
         */
        public static int adjustColor(int color, float factor) {
            int r = Math.min(255, (int) (Color.red(color) * factor));
            int g = Math.min(255, (int) (Color.green(color) * factor));
            int b = Math.min(255, (int) (Color.blue(color) * factor));
            return Color.rgb(r, g, b);
        }

        /**
         * Keeps the RGB and replaces the alpha; 0xFF336699 with 150 gives 0x96336699.
         */
        public static int setAlpha(int color, int alpha) {
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        }

        void bindRemote(final Context packageContext, int maxHeight, NTBean bean) {
            // Recycled rows may still hold an earlier remote view, so the container is emptied
            // before applying the new one.
            contentView.removeAllViews();
            contentView.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
            try {
                RemoteViews re = bean.getViewSmall();
                View view = re.apply(packageContext, contentView);
                contentView.addView(view);
                ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                // Runs after layout: a view taller than twice maxHeight is clamped to maxHeight.
                // With maxHeight 200, a 450 px view becomes 200 px and a 350 px view is left as
                // is.
                view.post(() -> {
                    if (contentView.getHeight() > maxHeight * 2) {
                        layoutParams.height = maxHeight;
                        contentView.setLayoutParams(layoutParams);
                    }
                });
                int bg = getBgColor(view);
                // Called for views that isSystemView flags or whose background getBgColor reports
                // as 0.
                if (isSystemView(view) || bg == 0) traceView(view, bean);
            } catch (Exception ignored) {
            }
        }

        void bind(NTBean bean) {
            contentView.removeAllViews();
            contentView.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);

            textAppName.setText(bean.getAppName());
            titleTextView.setText(bean.getTitle());
            contentTextView.setText(bean.getContent());
            // The time text is set only for a positive time; otherwise the view keeps the text it
            // already had.
            if (bean.getTime() > 0) {
                CharSequence dateTime =
                        DateUtils.getRelativeTimeSpanString(bean.getTime());
                timeView.setText(dateTime);
            }

            if (bean.getLargeIcon() != null) {
                largeIcon.setVisibility(View.VISIBLE);
                largeIcon.setImageDrawable(bean.getLargeIcon());
            } else largeIcon.setVisibility(View.GONE);
            appIcon.setImageDrawable(bean.getAppIcon());
        }
    }

    /**
     * Returns 0 both for a null or non-color background and for a fully transparent color, and
     * callers cannot tell these apart.
     */
    public static int getBgColor(View v) {
        Drawable bg = v.getBackground();
        if (bg instanceof ColorDrawable) {
            return ((ColorDrawable) bg).getColor();
        }
        return 0;
    }

    /**
     * Weighted luminance runs from 0 to 255; white (255) is light, while mid grey (128) is at or
     * under 186 and so counts as dark.
     */
    static boolean isDark(int color) {
        double luminance = 0.299 * Color.red(color) +
                           0.587 * Color.green(color) +
                           0.114 * Color.blue(color);
        return luminance <= 186.0;
    }

    /**
     * Depth-first search that stops at the first match: a TextView with dark text or the
     * text1/title id, or an ImageView with the icon id. A ViewGroup is only searched through its
     * children and is never tested as text.
     */
    public static boolean isSystemView(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup vv = (ViewGroup) v;
            for (int i = 0; i < vv.getChildCount(); i++) {
                if (isSystemView(vv.getChildAt(i))) return true;
            }
        } else if (v instanceof TextView) {
            int c = ((TextView) v).getCurrentTextColor();
            if (isDark(c)) return true;
            if (v.getId() == android.R.id.text1) return true;
            if (v.getId() == android.R.id.title) return true;
        } else if (v instanceof ImageView) {
            if (v.getId() == android.R.id.icon) return true;
        }
        return false;
    }
}

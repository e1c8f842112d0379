/*
 * Builds toasts from the layout_toast view and keeps one static toast, so showing a new toast
 * cancels the one shown before. Builder fills in the message, an optional icon with its divider,
 * the duration and the position, and show hands the toast to a CustomToast that swaps it into the
 * shared field.
 */
package com.welrovan.smart.android.wizard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovan.smart.android.R;

public class CustomToast {
    /**
     * The toast last shown by any builder, replaced on each show.
     */
    private static Toast _toast;

    private CustomToast() {
    }

    private void show(Builder builder) {
        if (_toast != null) {
            _toast.cancel();
        }
        _toast = builder.toast;
        _toast.show();
    }

    public static class Builder {

        private final CustomToast custom;

        private final Toast toast;
        private final View view, divider;
        private final TextView msg;
        private final ImageView icon;

        /**
         * Inflates the layout without a parent and sets it as the toast's view. Duration starts
         * short until setDuration or a position method changes it.
         */
        public Builder(Activity context) {
            custom = new CustomToast();
            this.toast = new Toast(context);
            this.view = LayoutInflater.from(context).inflate(R.layout.layout_toast, null);
            this.toast.setView(view);
            this.toast.setDuration(Toast.LENGTH_SHORT);
            this.divider = this.view.findViewById(R.id.devider_toast);
            this.msg = view.findViewById(R.id.message_toast);
            this.icon = this.view.findViewById(R.id.icon_toast);
        }

        /**
         * Keeps the current gravity and vertical offset, adds horizontal fill and sets the x
         * offset to 0.
         */
        public Builder setFullWidth() {
            int gravity = toast.getGravity();
            int yOffset = toast.getYOffset();
            this.toast.setGravity(gravity | Gravity.FILL_HORIZONTAL, 0, yOffset);
            return this;
        }

        public Builder setDuration(int duration) {
            this.toast.setDuration(duration);
            return this;
        }

        public Builder setMessage(int resId) {
            this.msg.setText(resId);
            return this;
        }

        public Builder setMessage(String msg) {
            this.msg.setText(msg);
            return this;
        }

        /**
         * The icon and its divider become visible only once an icon is set.
         */
        public Builder setIcon(int resId) {
            this.icon.setImageResource(resId);
            this.icon.setVisibility(View.VISIBLE);
            this.divider.setVisibility(View.VISIBLE);
            return this;
        }

        public Builder setIcon(Bitmap bm) {
            this.icon.setImageBitmap(bm);
            this.icon.setVisibility(View.VISIBLE);
            this.divider.setVisibility(View.VISIBLE);
            return this;
        }

        /**
         * Moves the toast to the view's screen position when either coordinate is positive; a view
         * at 0,0 keeps the default gravity. The following setFullWidth resets the x offset to 0
         * either way.
         */
        public Builder setAnchor(View view) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            if (location[0] > 0 || location[1] > 0) {
                this.toast.setGravity(Gravity.TOP, location[0], location[1]);
            }
            setFullWidth();
            return this;
        }

        public Builder center() {
            this.toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            return this;
        }

        /**
         * Like the view anchor, except that a positive coordinate also makes the toast long.
         */
        public Builder setAnchor(int[] location) {
            if (location[0] > 0 || location[1] > 0) {
                this.toast.setGravity(Gravity.TOP, location[0], location[1]);
                setDuration(Toast.LENGTH_LONG);
            }
            setFullWidth();
            return this;
        }

        /**
         * Full width, 100 px below the top, with a long duration.
         */
        public Builder setTop() {
            this.toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 100);
            setDuration(Toast.LENGTH_LONG);
            return this;
        }

        public Builder setBottom() {
            this.toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, -100);
            setDuration(Toast.LENGTH_LONG);
            return this;
        }

        public void show() {
            custom.show(this);
        }
    }
}

/*
 * Builds an AlertDialog whose body is an inflated progress layout with a spinner and a message
 * line. setMessage works before or after create: before, the text is kept in message and applied
 * when create inflates the layout; after, it also updates the live TextView.
 */
package com.welrovan.smart.android.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welrovan.smart.android.core.widget.LoadingView;

public class ProgressDialog extends AlertDialog.Builder {
    private TextView view;
    /**
     * Starts empty so create always has text to set; a null passed to setMessage is ignored and
     * the previous text stays.
     */
    private CharSequence message = "";    

    public ProgressDialog(Context context) {
        super(context);
    }   

    @Override
    public AlertDialog create() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_progress, null);
        setView(view);
        LoadingView progressBar = view.findViewById(R.id.loading);
        progressBar.setColor(0xff8900fa);
        // Stays null until create runs, which is how setMessage tells whether a view exists yet.
        this.view = view.findViewById(R.id.tv_message);
        if (this.view != null) {
            this.view.setText(message);
        }
        return super.create();
    }

    @Override
    public ProgressDialog setMessage(CharSequence message) {
        if (message != null) {
            this.message = message;
        }
        if (this.view != null) {
            this.view.setText(this.message);
        }
        return this;
    }
}

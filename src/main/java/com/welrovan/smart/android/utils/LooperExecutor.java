package com.welrovan.smart.android.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** Runs tasks on a looper's thread: at once when already there, else in turn. */
public class LooperExecutor implements Executor {
    private final Handler mHandler;

    public LooperExecutor(Looper looper) {
        mHandler = new Handler(looper);
    }

    @Override
    public void execute(Runnable runnable) {
        // On the looper's own thread the task runs before execute returns, ahead of any tasks
        // already posted.
        if (mHandler.getLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    public Looper getLooper() {
        return mHandler.getLooper();
    }
}

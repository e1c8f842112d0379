package com.welrovan.smart.android.utils;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

/** Thread helpers of the launcher. */
public final class Executors {
    private Executors() {
    }

    /** Starts a background thread of the given name with a looper and returns that looper. */
    public static Looper createAndStartNewLooper(String name) {
        // The thread is never quit here; quitting the returned looper ends it.
        HandlerThread thread = new HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // getLooper waits until the thread's looper is ready.
        return thread.getLooper();
    }
}

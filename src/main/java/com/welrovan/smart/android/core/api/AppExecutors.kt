package com.welrovan.smart.android.core.api

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The app's shared threads: one for disk and database work, a small pool for network calls, and
 * the main thread.
 */
object AppExecutors {
    /**
     * One thread, so disk tasks run one at a time in the order they are submitted.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "app-io") }
    /**
     * At most three network calls run at once; the rest wait in the queue.
     */
    private val network: ExecutorService = Executors.newFixedThreadPool(3) { r -> Thread(r, "app-network") }

    fun executeOnIoThread(runnable: Runnable) {
        io.execute(runnable)
    }

    fun executeOnNetworkThread(runnable: Runnable) {
        network.execute(runnable)
    }

    fun executeOnMainThread(runnable: Runnable) {
        // Always posted, so the task runs later even when called on the main thread.
        Handler(Looper.getMainLooper()).post(runnable)
    }
}

/*
 * Holds a main-thread Handler and one shared four-thread pool for background work.
 */
package net.fennora.carman;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Main-thread posts and the library's shared background pool.
 */
public class CBThreadPoolExecutor {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Core and maximum are both 4 and the queue is unbounded, so at most four tasks run at once
     * and the rest wait in order.
     */
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());

    static {
        // Lets even core threads end after 30 idle seconds.
        POOL.allowCoreThreadTimeOut(true);
    }

    /** Always posts, so this returns before the runnable runs. */
    public static void runOnMainThread(Runnable r) {
        MAIN.post(r);
    }

    public static void runOnMainThread(Runnable r, long delayMs) {
        MAIN.postDelayed(r, delayMs);
    }

    public static ThreadPoolExecutor getThreadPoolExecutor() {
        return POOL;
    }
}

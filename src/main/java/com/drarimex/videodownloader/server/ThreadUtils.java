package com.drarimex.videodownloader.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Background execution for the server code: a shared pool for parallel work and one thread for
 * work that must run one task at a time.
 */
public final class ThreadUtils {

    private static final ThreadFactory daemonFactory = runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    };
    private static final ExecutorService parallel = Executors.newCachedThreadPool(daemonFactory);
    private static final ExecutorService serial = Executors.newSingleThreadExecutor(daemonFactory);

    private ThreadUtils() {
    }

    public static Future<?> executeParallel(Runnable runnable) {
        return parallel.submit(runnable);
    }

    public static Future<?> executeSerially(Runnable runnable) {
        return serial.submit(runnable);
    }

    /**
     * True while the task is still pending or running; a null task counts as done.
     */
    public static boolean isNotDone(Future<?> future) {
        return future != null && !future.isDone();
    }
}

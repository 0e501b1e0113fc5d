package com.drarimex.videodownloader.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Helpers for running code on the main thread and after a background task ends.
 */
public final class AsyncUtils {

    private AsyncUtils() {
    }

    public static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Waits on a background thread until the task ends (done, failed or cancelled) or until
     * timeoutSeconds pass (0 waits without limit). On a timeout onTimeout runs first, if given;
     * onTermination then runs in either case. Both run on the main thread. A null task counts as
     * already ended.
     */
    public static void onTaskTermination(final Future<?> task, final int timeoutSeconds,
                                         final Runnable onTimeout, final Runnable onTermination) {
        Thread waiter = new Thread(() -> {
            boolean timedOut = false;
            try {
                if (task != null) {
                    if (timeoutSeconds > 0) task.get(timeoutSeconds, TimeUnit.SECONDS);
                    else task.get();
                }
            } catch (TimeoutException e) {
                timedOut = true;
            } catch (Exception ignore) {
                // failed, cancelled or interrupted: the task is over for the caller
            }
            if (timedOut && onTimeout != null) onMainThread(onTimeout);
            if (onTermination != null) onMainThread(onTermination);
        });
        waiter.setDaemon(true);
        waiter.start();
    }
}

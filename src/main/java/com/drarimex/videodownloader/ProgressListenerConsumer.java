/*
 * Delivers one progress snapshot: the fraction, the written total and the overall total given to
 * the constructor go unchanged to onDownloadsUpdate on the main thread. The values are copied into
 * final fields, so a queued update keeps the numbers it was built with.
 */
package com.drarimex.videodownloader;

import com.drarimex.videodownloader.util.AsyncUtils;
import com.drarimex.videodownloader.util.WeakHashSet;

public final class ProgressListenerConsumer implements WeakHashSet.Consumer {

    /**
     * The {@code progress} captured.
     */
    private final float progress;

    /**
     * The {@code writtenTotal} captured.
     */
    private final int writtenTotal;

    /**
     * The {@code total} captured.
     */
    private final int total;

    public ProgressListenerConsumer(float progress, int writtenTotal, int total) {
        this.progress = progress;
        this.writtenTotal = writtenTotal;
        this.total = total;
    }

    @Override
    public final void apply(Object listener) {
        AsyncUtils.onMainThread(() -> ((DownloadService.DownloadListener) listener).onDownloadsUpdate(progress, writtenTotal, total));
    }

}

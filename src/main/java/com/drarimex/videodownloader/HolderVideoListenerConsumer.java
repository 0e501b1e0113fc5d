/*
 * Reports a finished download. apply schedules onCompletedDownload on the main thread with the
 * holder and the stored video captured at construction. Both fields are final, so each listener
 * given this instance receives the same pair.
 */
package com.drarimex.videodownloader;

import com.drarimex.videodownloader.model.DownloadHolder;
import com.drarimex.videodownloader.model.StoredVideo;
import com.drarimex.videodownloader.util.AsyncUtils;
import com.drarimex.videodownloader.util.WeakHashSet;

public final class HolderVideoListenerConsumer implements WeakHashSet.Consumer {

    /**
     * The {@code holder} captured.
     */
    private final DownloadHolder holder;

    /**
     * The {@code video} captured.
     */
    private final StoredVideo video;

    public HolderVideoListenerConsumer(DownloadHolder holder, StoredVideo video) {
        this.holder = holder;
        this.video = video;
    }

    @Override
    public final void apply(Object listener) {
        AsyncUtils.onMainThread(() -> ((DownloadService.DownloadListener) listener).onCompletedDownload(holder, video));
    }

}

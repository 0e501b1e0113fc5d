/*
 * Reports a canceled download. apply posts the listener's onCanceledDownload call, with the holder
 * fixed at construction, to the main thread, so every listener reached through one instance gets
 * the same holder.
 */
package com.drarimex.videodownloader;

import com.drarimex.videodownloader.model.DownloadHolder;
import com.drarimex.videodownloader.util.AsyncUtils;
import com.drarimex.videodownloader.util.WeakHashSet;

public final class HolderListenerDetachConsumer implements WeakHashSet.Consumer {

    /**
     * The {@code holder} captured.
     */
    private final DownloadHolder holder;

    public HolderListenerDetachConsumer(DownloadHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void apply(Object listener) {
        AsyncUtils.onMainThread(() -> ((DownloadService.DownloadListener) listener).onCanceledDownload(holder));
    }

}

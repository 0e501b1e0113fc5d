/*
 * Tells one download listener, on the main thread, that the captured holder was added. The cast to
 * DownloadService.DownloadListener runs inside the posted task, so a listener of the wrong type
 * fails there.
 */
package com.drarimex.videodownloader;

import com.drarimex.videodownloader.model.DownloadHolder;
import com.drarimex.videodownloader.util.AsyncUtils;
import com.drarimex.videodownloader.util.WeakHashSet;

public final class HolderListenerConsumer implements WeakHashSet.Consumer {

    private final DownloadHolder holder;

    public HolderListenerConsumer(DownloadHolder holder) {
        this.holder = holder;
    }
    @Override
    public final void apply(Object listener) {
        AsyncUtils.onMainThread(() -> ((DownloadService.DownloadListener) listener).onAddedDownload(holder));
    }

}

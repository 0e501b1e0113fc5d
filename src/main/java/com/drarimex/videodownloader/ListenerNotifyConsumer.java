/*
 * A single shared instance whose apply queues the listener's onDownloadsFinish on the main thread.
 * The receiver is cast when the method reference is built, so a wrong type throws in apply.
 */
package com.drarimex.videodownloader;

import com.drarimex.videodownloader.util.AsyncUtils;
import com.drarimex.videodownloader.util.WeakHashSet;

public final class ListenerNotifyConsumer implements WeakHashSet.Consumer {

    public static final ListenerNotifyConsumer instance = new ListenerNotifyConsumer();

    private ListenerNotifyConsumer() {
    }

    @Override
    public final void apply(Object listener) {
        AsyncUtils.onMainThread(((DownloadService.DownloadListener) listener)::onDownloadsFinish);
    }

}

/*
 * Signals service start. apply binds onServiceStarted of the cast listener and runs it on the main
 * thread; the shared instance holds no state and can be reused for any listener.
 */
package com.drarimex.videodownloader;

import com.drarimex.videodownloader.util.AsyncUtils;
import com.drarimex.videodownloader.util.WeakHashSet;

public final class ListenerStartConsumer implements WeakHashSet.Consumer {

    public static final ListenerStartConsumer instance = new ListenerStartConsumer();

    private ListenerStartConsumer() {
    }

    @Override
    public final void apply(Object listener) {
        AsyncUtils.onMainThread(((DownloadService.DownloadListener) listener)::onServiceStarted);
    }

}

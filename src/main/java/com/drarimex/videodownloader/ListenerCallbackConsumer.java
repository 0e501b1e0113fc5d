/*
 * A stateless consumer shared through its static instance; apply posts onServiceDestroyed to the
 * main thread. The method reference casts and binds the listener at once, inside apply rather than
 * later.
 */
package com.drarimex.videodownloader;

import com.drarimex.videodownloader.util.AsyncUtils;
import com.drarimex.videodownloader.util.WeakHashSet;

public final class ListenerCallbackConsumer implements WeakHashSet.Consumer {

    public static final ListenerCallbackConsumer instance = new ListenerCallbackConsumer();

    private ListenerCallbackConsumer() {
    }

    @Override
    public final void apply(Object listener) {
        AsyncUtils.onMainThread(((DownloadService.DownloadListener) listener)::onServiceDestroyed);
    }

}

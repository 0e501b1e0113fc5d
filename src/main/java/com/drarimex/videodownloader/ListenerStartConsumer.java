package com.drarimex.videodownloader;

import com.drarimex.videodownloader.util.WeakHashSet;

public final class ListenerStartConsumer implements WeakHashSet.Consumer {

    public static final ListenerStartConsumer instance = new ListenerStartConsumer();

    private ListenerStartConsumer() {
    }

    @Override
    public final void apply(Object listener) {
        DownloadService.access$2000((DownloadService.DownloadListener) listener);
    }

}

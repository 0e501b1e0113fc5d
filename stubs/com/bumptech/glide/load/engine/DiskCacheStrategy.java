// Stand-in for Glide's DiskCacheStrategy: which data a load keeps on disk. The stand-in keeps no
// disk cache, so a strategy only labels the caller's choice.
package com.bumptech.glide.load.engine;

public final class DiskCacheStrategy {
    public static final DiskCacheStrategy ALL = new DiskCacheStrategy();
    public static final DiskCacheStrategy DATA = new DiskCacheStrategy();
    /** Shortened constant kept as the callers write it: which strategy it is cannot be told. */
    public static final DiskCacheStrategy c = new DiskCacheStrategy();

    private DiskCacheStrategy() {
    }
}

// Stand-in for Glide's BitmapPool: gives a transformation a bitmap to draw into.
package com.bumptech.glide.load.engine.bitmap_recycle;

import android.graphics.Bitmap;

public interface BitmapPool {
    /** Shortened member kept as called: a bitmap of the given size and config. */
    Bitmap a(int width, int height, Bitmap.Config config);
}

// Stand-in for Glide's BitmapTransformation: subclasses turn the decoded bitmap into the shown one.
package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.security.MessageDigest;

public abstract class BitmapTransformation {
    protected abstract Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight);

    public abstract void updateDiskCacheKey(MessageDigest messageDigest);

    /** Runs the transformation; the pool hands out new platform bitmaps (nothing is recycled). */
    public Bitmap transform(Bitmap toTransform, int outWidth, int outHeight) {
        return transform(Bitmap::createBitmap, toTransform, outWidth, outHeight);
    }
}

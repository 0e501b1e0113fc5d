// Stand-in for Glide's RequestOptions: placeholder and error drawables and the bitmap
// transformation of a load. lock() marks nothing here: no caller shares the options across loads.
package com.bumptech.glide.request;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RequestOptions {
    private Drawable placeholder, error;
    private int placeholderId, errorId;
    private BitmapTransformation transformation;

    private RequestOptions mutate() {
        return this;
    }

    public RequestOptions placeholder(int resourceId) {
        placeholderId = resourceId;
        return mutate();
    }

    public RequestOptions placeholder(Drawable drawable) {
        placeholder = drawable;
        return mutate();
    }

    public RequestOptions error(int resourceId) {
        errorId = resourceId;
        return mutate();
    }

    public RequestOptions error(Drawable drawable) {
        error = drawable;
        return mutate();
    }

    /** Shortened member kept as called (placeholder or error cannot be told): taken as the placeholder. */
    public RequestOptions a(Drawable drawable) {
        return placeholder(drawable);
    }

    /** Shortened member kept as called (placeholder or error cannot be told): taken as the error drawable. */
    public RequestOptions b(Drawable drawable) {
        return error(drawable);
    }

    /** No disk cache in the stand-in: the strategy changes nothing. */
    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return mutate();
    }

    public RequestOptions transform(BitmapTransformation transformation) {
        this.transformation = transformation;
        return mutate();
    }

    public RequestOptions lock() {
        return this;
    }

    // Shortened option calls kept as written: what they set cannot be told, and the stand-in has
    // nothing they could switch, so they change nothing.
    public RequestOptions d() {
        return mutate();
    }

    public RequestOptions e() {
        return mutate();
    }

    public RequestOptions g() {
        return mutate();
    }

    public Drawable getPlaceholder(Context context) {
        return placeholder != null || placeholderId == 0 ? placeholder : context.getDrawable(placeholderId);
    }

    public Drawable getError(Context context) {
        return error != null || errorId == 0 ? error : context.getDrawable(errorId);
    }

    public BitmapTransformation getTransformation() {
        return transformation;
    }
}

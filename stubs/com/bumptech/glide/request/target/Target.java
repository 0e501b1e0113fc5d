// Stand-in for Glide's Target: what receives a load's resource or error drawable.
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

public interface Target<R> {
    void onResourceReady(R resource);

    void onLoadFailed(Drawable errorDrawable);
}

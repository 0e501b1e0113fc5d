// Stand-in for Glide's RequestManager: starts request builders for a model and clears views.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

public class RequestManager {
    final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder<Drawable> load(String string) {
        return new RequestBuilder<>(this, string);
    }

    public RequestBuilder<Drawable> load(Uri uri) {
        return new RequestBuilder<>(this, uri);
    }

    /** Drops any pending load for the view and removes its image. */
    public void clear(View view) {
        Glide.CURRENT.remove(view);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
    }
}

// Stand-in for MaterialDrawer's DrawerImageLoader: holds the app's image loader and hands image
// requests for the drawer to it.
package com.mikepenz.materialdrawer.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

public class DrawerImageLoader {
    private static DrawerImageLoader instance;
    private final IDrawerImageLoader imageLoader;

    private DrawerImageLoader(IDrawerImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public static DrawerImageLoader init(IDrawerImageLoader loaderImpl) {
        instance = new DrawerImageLoader(loaderImpl);
        return instance;
    }

    public static DrawerImageLoader getInstance() {
        if (instance == null) {
            instance = new DrawerImageLoader(null);
        }
        return instance;
    }

    /** Returns false when no loader is set, so the caller shows the image itself. */
    public boolean setImage(ImageView imageView, Uri uri, String tag) {
        if (imageLoader == null) {
            return false;
        }
        imageLoader.set(imageView, uri, imageLoader.placeholder(imageView.getContext(), tag), tag);
        return true;
    }

    public interface IDrawerImageLoader {
        void set(ImageView imageView, Uri uri, Drawable placeholder, String tag);

        void cancel(ImageView imageView);

        Drawable placeholder(Context ctx, String tag);
    }
}

// Stand-in for Glide's entry point: hands out request managers bound to a context.
package com.bumptech.glide;

import android.content.Context;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Glide {
    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);
    /** The latest load started for each view (main thread only); older loads see they are stale. */
    static final Map<View, Object> CURRENT = new WeakHashMap<>();

    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }

    public static RequestManager with(android.app.Fragment fragment) {
        return new RequestManager(fragment.getActivity());
    }
}

/*
 * Keeps the list of finished downloads in a private SharedPreferences file, with one entry per
 * video keyed by its id and holding the video's state string. Adding a video whose id is already
 * stored overwrites that entry. Reading rebuilds every entry into a StoredVideo and returns them
 * newest first.
 */
package com.drarimex.videodownloader.components;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarimex.videodownloader.model.StoredVideo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DownloadManager {

    private static final String TAG = "DownloadManager";
    private static final String PREFS_DOWN = "down_videos";

    public static void addDownloadedVideo(Context ctx, StoredVideo down) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_DOWN, Context.MODE_PRIVATE);
        prefs.edit().putString(down.id, down.getStateString()).apply();
    }
    public static void deleteDownloadedVideo(Context ctx, StoredVideo down) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_DOWN, Context.MODE_PRIVATE);
        prefs.edit().remove(down.id).apply();
    }

    public static List<StoredVideo> getDownloadedVideos(Context ctx) {

        List<StoredVideo> downs = new ArrayList<>();

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_DOWN, Context.MODE_PRIVATE);
        Map<String,?> downsMap = prefs.getAll();

        // Every value is cast to String, which matches what addDownloadedVideo writes.
        for (Map.Entry<String,?> one : downsMap.entrySet())
            downs.add(new StoredVideo((String)one.getValue()));

        // Newest first: for timestamps a=100 and b=200 the comparator returns 1, so a sorts after
        // b.
        Collections.sort(downs, (a, b) -> Long.signum( b.timestamp - a.timestamp));

        return downs;
    }
}

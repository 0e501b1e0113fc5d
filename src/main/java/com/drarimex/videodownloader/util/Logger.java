package com.drarimex.videodownloader.util;

import android.util.Log;

/**
 * Logging facade over android.util.Log for diagnostic lines and caught exceptions.
 */
public final class Logger {

    private static final String TAG = "VideoDownloader";

    private Logger() {
    }

    public static void log(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}

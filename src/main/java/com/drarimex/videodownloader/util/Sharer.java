/*
 * Builds ACTION_SEND intents and wraps them in a chooser titled with the given title; shareGif and
 * shareVideo differ only in the MIME type they pass to shareFile.
 */
package com.drarimex.videodownloader.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Shares a downloaded file or a text through an ACTION_SEND chooser. Files travel as file:// Uris.
 */
public final class Sharer {

    private Sharer() {
    }

    public static void shareGif(Context context, String title, File file) {
        shareFile(context, title, file, "image/gif");
    }

    public static void shareVideo(Context context, String title, File file) {
        shareFile(context, title, file, "video/mp4");
    }

    public static void shareText(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * The title goes into the subject extra and the file Uri into the stream extra; the read-grant
     * flag asks that the chosen app may read that Uri.
     */
    private static void shareFile(Context context, String title, File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, title));
    }
}

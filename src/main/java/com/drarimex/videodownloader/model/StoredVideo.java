/*
 * Records a video already saved to storage, built either from a Video plus its file location or
 * from one delimited string. getStateString() joins nine fields with ":page_delim:", and the
 * string constructor reads them back in the same order. It also accepts seven-field strings, which
 * have no timestamp or type. Identity is the video id.
 */
package com.drarimex.videodownloader.model;

import android.annotation.SuppressLint;
import android.net.Uri;

import java.io.File;

public class StoredVideo {

    private static final String DELIM = ":page_delim:";
    public String id;
    public String title;
    public String author;
    public String path;
    public String imgUrl;
    public String date;
    public Uri uri;
    public long timestamp;
    public VideoType type = VideoType.FB_VIDEO;

    private String dimension;

    public StoredVideo(Video video, String title, String path, Uri uri) {
        this.path = path;
        this.uri = uri;
        this.id = video.id;
        this.title = title;
        this.imgUrl = video.thumbnail;
        this.date = video.date;
        this.author = video.author;
        this.type = video.type;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Fields 0 to 6 are required, so fewer than seven parts throws ArrayIndexOutOfBoundsException.
     * A missing timestamp stays 0 and a missing type stays FB_VIDEO. Type is read by ordinal: "1"
     * maps to YT_VIDEO under VideoType's current order. A field that contains the delimiter shifts
     * every later field.
     */
    public StoredVideo(String string) {
        String[] parts = string.split(DELIM);

        path = parts[0];
        id = parts[1];
        title = parts[2];
        imgUrl = parts[3];
        date = parts[4];
        author = parts[5];
        uri = Uri.parse(parts[6]);
        if (parts.length > 7) {
            timestamp = Long.parseLong(parts[7]);
        }
        if (parts.length > 8) {
            type = VideoType.values()[Integer.parseInt(parts[8])];
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StoredVideo)) {
            return false;
        }
        else {
            StoredVideo anotherObj = (StoredVideo) obj;
            // A null id never matches, not even the same object.
            return id != null && id.equals(anotherObj.id);
        }
    }

    /**
     * Computed once from the file length and then cached, so later changes to the file are not
     * seen. For example, 524288 bytes gives "512 KB" and 3145728 bytes gives "3.00 MB". Below 1
     * MiB the division is integer, so 1023 bytes shows "0 KB".
     */
    @SuppressLint("DefaultLocale")
    public String getFileDimension() {
        if (dimension == null) {
            long size = new File(path).length();
            if (size < 1048576L) {
                dimension = size / 1024L + " KB";
            } else {
                dimension = String.format("%.02f %s", size * 1.0 / 1048576.0, "MB");
            }
        }
        return dimension;
    }

    public String getStateString() {
        // Null fields are written as the text "null" and come back as that text. uri must not be
        // null.
        return path + DELIM + id + DELIM + title + DELIM + imgUrl + DELIM + date + DELIM + author + DELIM + uri.toString() + DELIM + timestamp + DELIM + type.ordinal();
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}

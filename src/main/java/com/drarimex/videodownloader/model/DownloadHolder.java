/*
 * Tracks one queued download of a Video: its source url, the target file, progress and a lifecycle
 * State. Two holders are equal when their urls match, even if their paths differ, so they collide
 * in hash sets and maps. reset() puts a holder back to PENDING with its byte counts, error and
 * info cleared. updateFilename() renames the target to a timestamp and sets secondTry.
 */
package com.drarimex.videodownloader.model;

import com.drarimex.videodownloader.server.ParserUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DownloadHolder {

    private static final String TAG = "DownloadHolder";

    public enum State{
        PENDING,
        DOWNLOADING,
        PAUSED,
        CANCELED,
        ERROR,
        /**
         * State names are not persisted, so reordering these constants only
         * matters to code that compares them.
         */
        COMPLETED
    }

    public Video v;
    public String info;
    public String name;
    public String url;
    public File path;
    private float percentage;
    private State state;

    public long downloadedBytes;
    public long totalBytes;

    public String error;

    public boolean secondTry;

    /**
     * A new holder starts PENDING, at 0 percent, with secondTry false.
     */
    public DownloadHolder(Video v, String url, String name, File path){
        this.v = v;
        this.name = name;
        this.url = url;
        this.path = path;
        percentage = 0;
        state = State.PENDING;
        secondTry = false;
    }

    /**
     * Only url takes part in equality. A null url throws NullPointerException here and in
     * hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DownloadHolder))
            return false;

        DownloadHolder holder = (DownloadHolder) obj;
        return this.url.equals(holder.url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    public float getPercentage() {
        return percentage;
    }

    public State getState() {
        return state;
    }

    /**
     * path, percentage and secondTry keep their values, so a retried holder still points at the
     * same file.
     */
    public void reset() {
        state = State.PENDING;
        error = null;
        info = null;
        downloadedBytes = 0;
        totalBytes = 0;
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Keeps the current folder and the extension that ParserUtils returns, and replaces the base
     * name with the current local time formatted as yyyy-MM-dd HH-mm-ss. Two calls within the same
     * second produce the same name.
     */
    public void updateFilename() {
        String ext = ParserUtils.getExtensionFromName(path.getName());
        String date = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).format(new Date());
        String filename = path.getParent() + "/" + date + ext;

        path = new File(filename);
        secondTry = true;
    }

}

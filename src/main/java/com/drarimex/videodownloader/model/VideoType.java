/*
 * Kinds of video. Parcels and saved-video strings store them by ordinal, so their order matters.
 */
package com.drarimex.videodownloader.model;

public enum VideoType {
    FB_VIDEO,
    YT_VIDEO,
    GIF
}

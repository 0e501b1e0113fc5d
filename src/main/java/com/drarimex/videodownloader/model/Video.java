/*
 * Holds the metadata and stream URLs of one found video, plus a saved flag. It serializes two
 * ways: as a Parcelable for Android IPC and as a state string joined with ":page_delim:". The
 * state string stores type by name and leaves out imgHQ and saved. The parcel stores type by
 * ordinal and includes both. Equality and hashing use id only, and a null id throws in either.
 */
package com.drarimex.videodownloader.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Video implements Parcelable {

    private static final String DELIM = ":page_delim:";
    public String id;
    public VideoType type = VideoType.FB_VIDEO;
    public String title;
    public String author;
    public String thumbnail;
    public String imgHQ;
    public String src;
    public String srcHQ;
    public String date;
    public int length;
    public boolean saved;

    public Video() {

    }

    public Video(String id, String thumbnail, String title, String imgHQ, String author, String date, String src, String srcHQ) {
        this.id = id;
        this.author = author;
        this.thumbnail = thumbnail;
        this.title = title;
        this.imgHQ = imgHQ;
        this.date = date;
        this.src = src;
        this.srcHQ = srcHQ;
        this.type = VideoType.FB_VIDEO;
    }

    /**
     * Expects getStateString's nine-field order: type, id, title, author, thumbnail, src, srcHQ,
     * date, length. An unknown type name falls back to FB_VIDEO. Too few fields throws
     * ArrayIndexOutOfBoundsException, and a non-numeric length throws NumberFormatException. After
     * this round trip imgHQ is null and saved is false.
     */
    public Video(String string) {
        this.type = VideoType.FB_VIDEO;

        String[] strings = string.split(DELIM);

        try {
            this.type = VideoType.valueOf(strings[0]);
        } catch (IllegalArgumentException e) {
            this.type = VideoType.FB_VIDEO;
        }
        this.id = strings[1];
        this.title = strings[2];
        this.author = strings[3];
        this.thumbnail = strings[4];
        this.src = strings[5];
        this.srcHQ = strings[6];
        this.date = strings[7];

        this.length = Integer.parseInt(strings[8]);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Video && id.equals(((Video) obj).id);
    }

    /**
     * type is written by its enum name, which is what valueOf in the string constructor expects. A
     * null srcHQ is written as "null" and comes back as that text.
     */
    public String getStateString() {
        return type + DELIM + id + DELIM + title + DELIM + author + DELIM + thumbnail + DELIM + src + DELIM + srcHQ + DELIM + date + DELIM + length;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Reads fields in the order writeToParcel writes them. The type ordinal indexes
     * VideoType.values(), so reordering VideoType changes what a stored ordinal means.
     */
    protected Video(Parcel in) {
        this.type = VideoType.FB_VIDEO;

        this.id = in.readString();
        this.title = in.readString();
        this.author = in.readString();
        this.thumbnail = in.readString();
        this.imgHQ = in.readString();
        this.src = in.readString();
        this.srcHQ = in.readString();
        this.date = in.readString();
        this.length = in.readInt();
        this.type = VideoType.values()[in.readInt()];
        this.saved = in.readByte() != 0;
    }

    @Override
    public String toString() {
        return "Video{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", title='" + title + '\'' +
                ", author='" + author + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                ", imgHQ='" + imgHQ + '\'' +
                ", src='" + src + '\'' +
                ", srcHQ='" + srcHQ + '\'' +
                ", date='" + date + '\'' +
                ", length=" + length +
                ", saved=" + saved +
                '}';
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor. saved is packed into one byte, 1 for true.
     */
    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(id);
        out.writeString(title);
        out.writeString(author);
        out.writeString(thumbnail);
        out.writeString(imgHQ);
        out.writeString(src);
        out.writeString(srcHQ);
        out.writeString(date);
        out.writeInt(length);
        out.writeInt(type.ordinal());
        out.writeByte((byte) (saved ? 1 : 0));
    }
}

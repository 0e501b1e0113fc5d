/*
 * Describes a person, page or group (name, id, avatar, wall URL) and carries it as a Parcelable or
 * as a delimited string. getStateString() and the string constructor share one five-field order.
 * The parcel writer and reader share a different order that starts with id. Sorting compares
 * names, while equality and hashing use the id.
 */
package com.drarimex.videodownloader.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarimex.videodownloader.Utility;

public class User implements Parcelable, Comparable<User> {

    public enum Type {
        PERSON,
        PAGE,
        GROUP
    }
    public String name;
    public String id;
    public String imageUrl;
    public Type type;
    public String wallUrl;

    private static final String DELIM = ":page_delim:";

    public User() {
        this(null, null, null);
    }

    public User(String name, String id, String imageUrl) {
        this(name, id, imageUrl, Type.PERSON);
    }

    public User(String name, String id, String imageUrl, Type type) {
        this(name, id, "https://mbasic.facebook.com/" + id, imageUrl, type);
    }

    public User(String name, String id, String wallUrl, String imageUrl, Type type) {
        this.name = name;
        this.id = id;
        this.wallUrl = wallUrl;
        this.imageUrl = imageUrl;
        this.type = type;
    }

    /**
     * Expects exactly the getStateString layout. type is matched by enum name, so an unknown name
     * throws IllegalArgumentException.
     */
    public User(String string) {
        String[] parts = string.split(DELIM);

        name = parts[0];
        id = parts[1];
        imageUrl = parts[2];
        wallUrl = parts[3];
        type = User.Type.valueOf(parts[4]);
    }

    /**
     * The read order must mirror writeToParcel exactly: id, name, imageUrl, wallUrl, then type
     * name.
     */
    private User(Parcel in) {
        id = in.readString();
        name = in.readString();
        imageUrl = in.readString();
        wallUrl = in.readString();
        type = Type.valueOf(in.readString());
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * A case-sensitive String order on name. A null name throws NullPointerException.
     */
    @Override
    public int compareTo(User user) {
        return name.compareTo(user.name);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id + ": " + name;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof User)) return false;
        User u = (User) obj;
        return id.equals(u.id);
    }

    public String getStateString() {
        return name + DELIM + id + DELIM + imageUrl + DELIM + wallUrl + DELIM + type.name();
    }

    /**
     * Always builds the URL from id, ignoring any custom wallUrl. Returns null when
     * Utility.isValid rejects the id.
     */
    public String getProfileUrl() {
        if (Utility.isValid(this.id)) {
            return "https://mbasic.facebook.com/" + this.id;
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeString(imageUrl);
        parcel.writeString(wallUrl);
        parcel.writeString(type.name());
    }
}

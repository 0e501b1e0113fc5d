/*
 * Holds the directory chooser's settings: the start folder, a proposed new folder name, and two
 * flags for editing that name and choosing read-only folders. Instances are filled through the
 * Builder's chained setters and can be passed in a Parcel. Callers read the settings through the
 * package-private getters; writeToParcel and the Parcel constructor must handle the fields in the
 * same order.
 */
package com.drarimex.videodownloader.dirchooser;

import android.os.Parcel;
import android.os.Parcelable;

public class DirectoryChooserConfig implements Parcelable {

    // Start directory
    public String initialDirectory;
    // Select a new/non existing directory name
    public String newDirectoryName;
    // Allow users to modify new name
    private boolean allowNewDirectoryNameModification;
    // Allow a read-only directory to be chosen
    private boolean allowReadOnlyDirectory;




    public DirectoryChooserConfig() {
    }

    /**
     * Sets initialDirectory to an empty string and both flags to false. newDirectoryName stays
     * null unless it is set.
     */
    public static Builder builder() {
        return new Builder()
                .initialDirectory("")
                .allowNewDirectoryNameModification(false)
                .allowReadOnlyDirectory(false);
    }

    /**
     * Build a new configuration
     */
    public static class Builder {
        /**
         * The builder holds one config object, and build returns that same object, so setter calls
         * made after build still change it.
         */
        private DirectoryChooserConfig config = new DirectoryChooserConfig();

        /**
         * @param initialDirectory start directory
         */
        public Builder initialDirectory(String initialDirectory) {
            config.initialDirectory = initialDirectory;
            return this;
        }

        /**
         * @param newDirectoryName Select a new/non existing directory name
         */
        public Builder newDirectoryName(String newDirectoryName) {
            config.newDirectoryName = newDirectoryName;
            return this;
        }

        /**
         * @param allowNewDirectoryNameModification Allow users to modify new directory name
         */
        public Builder allowNewDirectoryNameModification(boolean allowNewDirectoryNameModification) {
            config.allowNewDirectoryNameModification = allowNewDirectoryNameModification;
            return this;
        }

        /**
         * @param allowReadOnlyDirectory Allow a read-only directory to be chosen
         */
        public Builder allowReadOnlyDirectory(boolean allowReadOnlyDirectory) {
            config.allowReadOnlyDirectory = allowReadOnlyDirectory;
            return this;
        }

        public DirectoryChooserConfig build() {
            return config;
        }
    }

    /**
     * These getters are package-private, so only code in the dirchooser package can read the
     * settings through them. Outside callers use the public fields.
     */
    String initialDirectory() {
        return initialDirectory;
    }

    String newDirectoryName() {
        return newDirectoryName;
    }

    boolean allowNewDirectoryNameModification() {
        return allowNewDirectoryNameModification;
    }

    boolean allowReadOnlyDirectory() {
        return allowReadOnlyDirectory;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written in the order newDirectoryName, initialDirectory, read-only flag,
        // modification flag. The Parcel constructor reads them back in that same order, so
        // changing the order on one side only would swap values.
        dest.writeString(this.newDirectoryName);
        dest.writeString(this.initialDirectory);
        // Each flag is stored as one byte, 1 or 0. On reading, any nonzero byte counts as true.
        dest.writeByte(this.allowReadOnlyDirectory ? (byte) 1 : (byte) 0);
        dest.writeByte(this.allowNewDirectoryNameModification ? (byte) 1 : (byte) 0);
    }

    protected DirectoryChooserConfig(Parcel in) {
        this.newDirectoryName = in.readString();
        this.initialDirectory = in.readString();
        this.allowReadOnlyDirectory = in.readByte() != 0;
        this.allowNewDirectoryNameModification = in.readByte() != 0;
    }

    /**
     * Android uses this creator to rebuild the config from a Parcel, and it delegates to the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<DirectoryChooserConfig> CREATOR = new Parcelable.Creator<DirectoryChooserConfig>() {
        @Override
        public DirectoryChooserConfig createFromParcel(Parcel source) {
            return new DirectoryChooserConfig(source);
        }

        @Override
        public DirectoryChooserConfig[] newArray(int size) {
            return new DirectoryChooserConfig[size];
        }
    };
}

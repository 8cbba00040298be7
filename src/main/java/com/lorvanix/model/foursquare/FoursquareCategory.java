/*
 * Holds a venue category parsed by Gson and carries it between components as a Parcelable. The
 * category writes its icon as a nested parcelable, and the icon writes its prefix and suffix as
 * two strings. Each constructor reads its fields in the same order that the matching writeToParcel
 * writes them, so the two must always change together.
 */
package com.lorvanix.model.foursquare;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A venue category; only its icon is read.
 */
public class FoursquareCategory implements Parcelable {

    /**
     * Null when the category came without an icon.
     */
    @SerializedName("icon")
    private FoursquareCategoryIcon foursquareCategoryIcon;

    public FoursquareCategoryIcon getFoursquareCategoryIcon() {
        return foursquareCategoryIcon;
    }

    protected FoursquareCategory(Parcel in) {
        // The class loader lets readParcelable find FoursquareCategoryIcon's CREATOR; a null icon
        // written by writeParcelable is read back as null.
        foursquareCategoryIcon = in.readParcelable(FoursquareCategoryIcon.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(foursquareCategoryIcon, flags);
    }

    @Override
    public int describeContents() {
        // Nothing here holds a file descriptor, so no content flags are reported.
        return 0;
    }

    public static final Creator<FoursquareCategory> CREATOR = new Creator<FoursquareCategory>() {
        @Override
        public FoursquareCategory createFromParcel(Parcel in) {
            return new FoursquareCategory(in);
        }

        @Override
        public FoursquareCategory[] newArray(int size) {
            return new FoursquareCategory[size];
        }
    };

    /**
     * The icon address comes in two halves (keys prefix, suffix) around the size, e.g. "64".
     */
    public static class FoursquareCategoryIcon implements Parcelable {

        private static final String ICON_SIZE = "64";

        @SerializedName("prefix")
        private String prefix;

        @SerializedName("suffix")
        private String suffix;

        /**
         * Null unless both halves are present.
         */
        public String getIconUrl() {
            // With prefix "a/" and suffix ".png" the result is "a/64.png"; the size goes straight
            // between the halves, with no separator added.
            return prefix == null || suffix == null ? null : prefix + ICON_SIZE + suffix;
        }

        protected FoursquareCategoryIcon(Parcel in) {
            // Must follow writeToParcel's order: prefix first, then suffix.
            prefix = in.readString();
            suffix = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(prefix);
            dest.writeString(suffix);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<FoursquareCategoryIcon> CREATOR = new Creator<FoursquareCategoryIcon>() {
            @Override
            public FoursquareCategoryIcon createFromParcel(Parcel in) {
                return new FoursquareCategoryIcon(in);
            }

            @Override
            public FoursquareCategoryIcon[] newArray(int size) {
                return new FoursquareCategoryIcon[size];
            }
        };
    }
}

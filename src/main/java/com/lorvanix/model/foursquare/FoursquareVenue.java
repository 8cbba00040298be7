/*
 * Carries a venue from the venue search between components as a Parcelable, together with its
 * nested location. writeToParcel and the Parcel constructor must list the fields in one order: id,
 * name, location, then categories. The location in turn writes its address, latitude and
 * longitude. Categories travel as a typed list built with FoursquareCategory.CREATOR, so each
 * category and its icon are parcelled by their own code.
 */
package com.lorvanix.model.foursquare;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of a venue from the venue search (keys id, name, location, categories). Parcelable
 * only: being also Serializable would make putExtra ambiguous.
 */
public class FoursquareVenue implements Parcelable {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    /**
     * Null when the venue came without a location.
     */
    @SerializedName("location")
    private FoursquareLocation foursquareLocation;

    @SerializedName("categories")
    private List<FoursquareCategory> foursquareCategories;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public FoursquareLocation getFoursquareLocation() {
        return foursquareLocation;
    }

    /**
     * Returns the list itself, so the caller's changes show in the venue and in any later parcel.
     */
    public List<FoursquareCategory> getFoursquareCategories() {
        return foursquareCategories;
    }

    protected FoursquareVenue(Parcel in) {
        id = in.readString();
        name = in.readString();
        // A null location written by writeParcelable is read back as null; the class loader lets
        // the reader find FoursquareLocation's CREATOR.
        foursquareLocation = in.readParcelable(FoursquareLocation.class.getClassLoader());
        // createTypedArrayList gives null when writeTypedList was handed a null list, so a venue
        // without categories keeps a null list.
        foursquareCategories = in.createTypedArrayList(FoursquareCategory.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeParcelable(foursquareLocation, flags);
        dest.writeTypedList(foursquareCategories);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FoursquareVenue> CREATOR = new Creator<FoursquareVenue>() {
        @Override
        public FoursquareVenue createFromParcel(Parcel in) {
            return new FoursquareVenue(in);
        }

        @Override
        public FoursquareVenue[] newArray(int size) {
            return new FoursquareVenue[size];
        }
    };

    /**
     * The venue's address and position (keys address, lat, lng).
     */
    public static class FoursquareLocation implements Parcelable {

        @SerializedName("address")
        private String address;

        /**
         * Gson leaves latitude and longitude at 0.0 when lat or lng is missing, since a primitive
         * double cannot be null.
         */
        @SerializedName("lat")
        private double latitude;

        @SerializedName("lng")
        private double longitude;

        public String getAddress() {
            return address;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        protected FoursquareLocation(Parcel in) {
            address = in.readString();
            // The doubles follow the address in writeToParcel's order: latitude, then longitude.
            latitude = in.readDouble();
            longitude = in.readDouble();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(address);
            dest.writeDouble(latitude);
            dest.writeDouble(longitude);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<FoursquareLocation> CREATOR = new Creator<FoursquareLocation>() {
            @Override
            public FoursquareLocation createFromParcel(Parcel in) {
                return new FoursquareLocation(in);
            }

            @Override
            public FoursquareLocation[] newArray(int size) {
                return new FoursquareLocation[size];
            }
        };
    }
}

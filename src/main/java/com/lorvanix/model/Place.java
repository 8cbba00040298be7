/*
 * Holds one place decoded by Gson from JSON, with each annotated field read from its place_* or
 * school_ids key and every value kept as a String. Objects come either from Gson through the empty
 * constructor or from the ten-argument constructor plus setters. The typed accessors derive values
 * when called: latitude and longitude are parsed to doubles, and the place type enum is looked up
 * from the raw types string on first use and then cached.
 */
package com.lorvanix.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.lorvanix.enums.PlacesTypes;

import java.io.Serializable;

/**
 * The warning is suppressed because no serialVersionUID is declared, so Java serialization uses
 * the default one computed from the class.
 */
@SuppressWarnings("serial")
public class Place implements Serializable {
    /**
     * Cache filled only by getPlaceType; nothing else in the class assigns it.
     */
    private PlacesTypes placesType;
    @SerializedName("place_id")
    private String placeId;
    @SerializedName("place_liked")
    private String placeLiked;
    @SerializedName("place_name")
    private String placeName;
    @SerializedName("place_icon")
    private String placeIcon;
    @SerializedName("place_lat")
    private String placeLat;
    @SerializedName("place_lng")
    private String placeLng;
    @SerializedName("place_vicinity")
    private String placeVicinity;
    @SerializedName("place_types")
    private String placeTypes;
    @SerializedName("place_likes")
    private String placeLikes;
    @SerializedName("school_ids")
    private String schoolIds;
    /**
     * Neither constructor sets schoolId or placeFullName; they change only through their setters
     * or a decoder.
     */
    private String schoolId;
    private String placeFullName;

    public String getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public String getPlaceFullName() {
        return placeFullName;
    }

    public void setPlaceFullName(String placeFullName) {
        this.placeFullName = placeFullName;
    }

    public Place() {

    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getPlaceIcon() {
        return placeIcon;
    }

    public void setPlaceIcon(String placeIcon) {
        this.placeIcon = placeIcon;
    }

    public String getPlaceLatAsString() {
        return placeLat;
    }

    public void setPlaceLat(String placeLat) {
        this.placeLat = placeLat;
    }

    public String getPlaceLngAsString() {
        return placeLng;
    }

    /**
     * Null or empty text gives 0.0; any other text must parse as a double, so "40.75" gives 40.75
     * and non-numeric text throws NumberFormatException.
     */
    public double getPlaceLat() {
        return TextUtils.isEmpty(placeLat) ? 0.0 : Double.parseDouble(placeLat);
    }

    public double getPlaceLng() {
        return TextUtils.isEmpty(placeLng) ? 0.0 : Double.parseDouble(placeLng);
    }

    public void setPlaceLng(String placeLng) {
        this.placeLng = placeLng;
    }

    public String getPlaceVicinity() {
        return placeVicinity;
    }

    public String getPlaceLikes() {
        return placeLikes;
    }

    public String getSchoolIds() {
        return schoolIds;
    }

    public String getPlaceLiked() {
        return placeLiked;
    }


    public void setPlaceTypes(String placeTypes) {
        this.placeTypes = placeTypes;
    }

    public String getPlaceTypes() {
        return placeTypes;
    }

    /**
     * Looks the type up on the first call and reuses it afterwards, so placeTypes must be set
     * before that call; setPlaceTypes does not clear the cache. A null lookup result is not cached
     * and is retried on every call.
     */
    public PlacesTypes getPlaceType() {
        if (placesType == null) {
            placesType = PlacesTypes.getPlaceTypeByValue(placeTypes);
        }
        return placesType;
    }

    /**
     * Parameter order differs from field order: placeLikes comes before placeLiked, then
     * schoolIds, so positional callers must follow this list, as getPlaceFromPost in Post does.
     */
    public Place(String placeId, String placeName, String placeIcon, String placeLat, String placeLng, String placeVicinity, String placeTypes, String placeLikes, String placeLiked, String schoolIds) {
        this.placeId = placeId;
        this.placeLiked = placeLiked;
        this.placeName = placeName;
        this.placeIcon = placeIcon;
        this.placeLat = placeLat;
        this.placeLng = placeLng;

        this.placeVicinity = placeVicinity;
        this.placeTypes = placeTypes;
        this.placeLikes = placeLikes;
        this.schoolIds = schoolIds;
    }
}

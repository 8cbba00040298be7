package com.lorvanix.model.realm;

import io.realm.RealmObject;

/**
 * A place the user created while writing a post, kept in Realm through CustomPlaceRealmProxy and
 * found again by rowId or by name.
 */
public class CustomPlace extends RealmObject {

    private String placeName;
    private String placeId;
    private String rowId;
    private double latitude;
    private double longitude;

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}

/*
 * Maps each place kind to the text value it is known by, and finds a kind from that text. Any text
 * that matches no value, null included, gives OTHER_PLACE.
 */
package com.lorvanix.enums;

public enum PlacesTypes {

    SCHOOL_PLACE("school_place"),
    SCHOOL_ANONYMOUSE_PLACE("school_anonymouse"),
    SCHOOL_CURRENT_PLACE("school_current"),
    ANONYMOUSE_PLACE("anonymouse"),
    CURRENT_PLACE ("current"),
    CUSTOM_PLACE("custom"),
    CITY_PLACE("city"),
    OTHER_PLACE("other");

    final String typeTextValue;

    PlacesTypes(String value) {
        typeTextValue = value;
    }

    public String getTypeTextValue(){return typeTextValue;}

    /**
     * Matching uses String.equals, so it is exact and case-sensitive. The first kind whose value
     * matches wins.
     */
    public static PlacesTypes getPlaceTypeByValue(String search) {
        for (PlacesTypes s : PlacesTypes.values())
            if (s.getTypeTextValue().equals(search))
                return s;
        return OTHER_PLACE;
    }
}

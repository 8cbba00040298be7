/*
 * Lists the outcomes a location selection step can end with.
 */
package com.lorvanix.enums;

public enum SelectLocationResults {

    RESULT_FINISH,
    RESULT_DONT_SPECIFY_LOCATION,
    RESULT_SELECT_CUSTOM_PLACE,
    RESULT_CREATE_CUSTOM_PLACE,
    RESULT_PLACE_SELECTED;

}

package com.lorvanix.util;

import com.google.android.gms.maps.model.LatLng;
import com.lorvanix.model.Post;

public class Validator {



    /**
     * Result codes returned by validatePositionForPost.
     */
    public class PostValidationFlag {
        public static final int POST_OK = 0;
        public static final int USER_LOCATION_NOT_IN_SCHOOL_RANGE = 1;
        public static final int PLACE_LOCATION_NOT_IN_SCHOOL_RANGE = 2;
    }


    public class VoteAndMessageValidator {
        public static final int OK = 0;
        public static final int NOT_IN_SCHOOL = 1;
        public static final int NOT_IN_CITY = 2;
    }

    /**
     * Checks if the users location and the place the pin was dropped is inside the school zone
     */
    public static int validatePositionForPost(LatLng selectedLocationPosition){
        // Needs a stored School and a stored user location.
        int result = PostValidationFlag.POST_OK;

        LatLng schoolLocation = SharedPrefsUtils.getSchool().getSchoolCoordinates();
        // The user check uses a strict <, but the pin check uses <=. At exactly 30.0 miles the
        // user fails while a pin passes.
        boolean isUserLocationInsideSchoolZone = LocationUtil.convertMToMi(
                LocationUtil.distance(schoolLocation, SharedPrefsUtils.getUserLatitudeLongitude())) < 30.0;

        //first check is if the users current location is inside the school zone. If so, you can post it
        if(isUserLocationInsideSchoolZone) {
            //check if the pin location is in the school area
            //calculate the distance where user chose the place
            double meters = LocationUtil.distance(schoolLocation, selectedLocationPosition);
            double miles = LocationUtil.convertMToMi(meters);
            boolean pinLocationIsInGeofence = miles <= 30.0;

            if(!pinLocationIsInGeofence) {
                result = PostValidationFlag.PLACE_LOCATION_NOT_IN_SCHOOL_RANGE;
            }
        } else {
            // The pin is only checked once the user is inside; this code takes priority.
            result =  PostValidationFlag.USER_LOCATION_NOT_IN_SCHOOL_RANGE;
        }

        return result;
    }

    /**
     * School posts rely on the post's own school-zone flag. Nearby posts need the stored user
     * location within 50 miles, and exactly 50 passes.
     */
    public static int validateVoteAndMessage(Post post) {
        int result = VoteAndMessageValidator.OK;

        if(post.isSchoolPost()) {
            //check if the user is inside the school zone
            if(!post.isPlaceInSchoolZoneOfUser()) {
                result =  VoteAndMessageValidator.NOT_IN_SCHOOL;
            }
        } else {
            //not posted to school so - it was posted nearby. Check if its near the place where the post was made
            LatLng placeLocation = new LatLng(post.getLatitude(), post.getLongitude());
            // null when no user location is stored.
            LatLng userLocation = SharedPrefsUtils.getUserLatitudeLongitude();
            double distanceInMiles = LocationUtil.convertMToMi(LocationUtil.distance(placeLocation, userLocation));
            if(distanceInMiles > 50) {
                result =  VoteAndMessageValidator.NOT_IN_CITY;
            }
        }

        return result;
    }
}

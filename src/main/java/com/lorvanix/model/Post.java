/*
 * Carries one feed post decoded by Gson from JSON, mixing server fields (ids, message, media,
 * counts, post location and the attached place and school) with client-side flags such as fake,
 * cityPost, hotTab and nearby. Derived accessors parse the string coordinates and distance, format
 * the distance with a miles label, map the raw place type string to a cached PlacesTypes value and
 * classify the post from it. isPlaceInSchoolZoneOfUser compares the post's school ids with the
 * school stored through SharedPrefsUtils, and getPlaceFromPost copies the place fields into a new
 * Place. Two posts are equal when they share a post id.
 */
package com.lorvanix.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.lorvanix.R;
import com.lorvanix.enums.PlacesTypes;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.Util;

import java.io.Serializable;

@java.lang.SuppressWarnings("serial")
public class Post implements Serializable {
    @SerializedName("post_id")
    private String postId;

    /**
     * Because Gson builds the object through the empty constructor, fields with an initializer
     * keep that value when the JSON omits their key; fields without one stay null.
     */
    private String message = null;

    private String photo;

    private String backupBackgroundColor;

    @SerializedName("gif_url")
    private String gifUrl;

    @SerializedName("gif_thumb_photo")
    private String gifThumbPhoto;

    @SerializedName("background_color")
    private String backgroundColor;

    private String comments;

    private String likes;

    private String liked;

    private String nearby = "0";

    /**
     * fake starts false and changes only through the boolean constructor or setFake, while
     * cityPost and hotTab start true.
     */
    private boolean fake = false;

    private boolean cityPost = true;

    private boolean hotTab = true;

    /**
     * Raw type text behind getPlaceType; setPlaceType and setPlacesTypes both write it.
     */
    @SerializedName("place_types")
    private String placeType = null;

    private String distance;

    @SerializedName("place_name")
    private String placeName;
    @SerializedName("place_icon")
    private String placeIcon = null;

    /**
     * Coordinates of the post itself, separate from the attached place's place_lat and place_lng
     * and the school's school_lat and school_lng.
     */
    @SerializedName("lat")
    private String latitudeStr;

    @SerializedName("lng")
    private String longitudeStr;

    @SerializedName("place_lat")
    private String placeLatStr = null;

    @SerializedName("place_lng")
    private String placeLngStr = null;

    @SerializedName("place_vicinity")
    private String placeVicinity = null;

    @SerializedName("place_id")
    private String placeId;

    /**
     * The attached place's like state and count default to "0", and getPlaceFromPost passes both
     * on to the Place it builds.
     */
    @SerializedName("place_liked")
    private String placeLiked = "0";

    @SerializedName("place_likes")
    private String placeLikes = "0";

    @SerializedName("school_ids")
    private String schoolIds = null;

    @SerializedName("school_full_name")
    private String schoolFullName;
    @SerializedName("school_lat")
    private String schoolLat;
    @SerializedName("school_lng")
    private String schoolLng;
    @SerializedName("city")
    private String city;
    @SerializedName("school_id")
    private String schoolId;
    @SerializedName("location_type")
    private String locationType;

    /**
     * Package-visible lazy cache of the parsed placeType, without a JSON annotation; only
     * getPlaceType assigns it.
     */
    PlacesTypes placesTypes = null;

    @SerializedName("liked_up")
    private String likedUp;
    @SerializedName("liked_down")
    private String likedDown;
    @SerializedName("is_deleted")
    private String isDeleted;

    @SerializedName("user_id")
    private String userId;


    public Post() {

    }

    /**
     * Sets only the fake flag; every other field keeps its initial value.
     */
    public Post(boolean fake) {
        this.fake = fake;
    }

    public String getPlaceTypeStr() {
        return placeType;
    }


    public void setPlacesTypes(String placesTypes) {
        placeType = placesTypes;
    }

    /**
     * Resolves the enum once and keeps it, so a later setPlaceType or setPlacesTypes does not
     * change the result; a null lookup result is retried on the next call.
     */
    public PlacesTypes getPlaceType() {
        if (placesTypes == null) {
            placesTypes = PlacesTypes.getPlaceTypeByValue(placeType);
        }
        return placesTypes;
    }

    public String getSchoolIds() {
        return schoolIds;
    }

    public void setSchoolIds(String schoolIds) {
        this.schoolIds = schoolIds;
    }

    public boolean isPlaceInSchoolZoneOfUser() {
        // Logs at error level under the tag "validator" whether schoolId is empty and whether a
        // school is stored, before any check runs.
        Log.e("validator", "1 " + TextUtils.isEmpty(schoolId) + "  " + SharedPrefsUtils.hasSchool());

        // First check: the post's single school_id equals the user's stored school id.
        if (!TextUtils.isEmpty(schoolId) && SharedPrefsUtils.hasSchool()) {
            String userSchoolId = SharedPrefsUtils.getSchoolId();
            Log.e("validator", "2 " + schoolId.equals(userSchoolId));
            if (schoolId.equals(userSchoolId)) {
                return true;
            }
        }


        // Second check: school_ids either equals the user's id outright or holds it as one
        // comma-separated item. With "12,34" and user school "34", the split gives "12" and "34"
        // and the second matches. Items are not trimmed, so "12, 34" yields " 34", which does not
        // match.
        if (!TextUtils.isEmpty(schoolIds) && SharedPrefsUtils.hasSchool()) {
            String userSchoolId = SharedPrefsUtils.getSchoolId();
            if (schoolIds.equals(userSchoolId)) {
                return true;
            } else {
                String[] schoolIdsArray = schoolIds.split(",");
                // The loop variable shadows the schoolId field inside the loop.
                for (String schoolId : schoolIdsArray) {
                    if (schoolId.equals(userSchoolId)) {
                        return true;
                    }
                }
            }
        }

        // Also reached when no school is stored, whatever ids the post carries.
        return false;
    }

    public void setPlaceType(String value) {
        placeType = value;
    }

    public String getDistance() {
        return distance;
    }

    /**
     * Gives null, not 0, for null or empty distance, so callers must handle a missing value;
     * non-numeric text throws NumberFormatException.
     */
    public Double getDistanceDouble() {

        return TextUtils.isEmpty(distance) ? null : Double.parseDouble(distance);
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    /**
     * True only for the three school place types; a null type from getPlaceType gives false.
     */
    public boolean isSchoolPost() {
        PlacesTypes placesType = getPlaceType();
        return placesType == PlacesTypes.SCHOOL_ANONYMOUSE_PLACE
                || placesType == PlacesTypes.SCHOOL_CURRENT_PLACE
                || placesType == PlacesTypes.SCHOOL_PLACE;
    }


    /**
     * SCHOOL_ANONYMOUSE_PLACE counts both here and in isSchoolPost; a null type gives false.
     */
    public boolean isAnonymousPlacePost() {
        PlacesTypes placesType = getPlaceType();
        return placesType == PlacesTypes.SCHOOL_ANONYMOUSE_PLACE
                || placesType == PlacesTypes.ANONYMOUSE_PLACE;
    }

    public String getMessage() {
        return message;
    }

    public String getPostId() {
        return postId;
    }


    public String getPhoto() {
        return photo;
    }

    public String getComments() {
        return comments;
    }

    public String getLikes() {
        return likes;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBackupBackgroundColor() {
        return backupBackgroundColor;
    }

    public void setBackupBackgroundColor(String backupBackgroundColor) {
        this.backupBackgroundColor = backupBackgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getGifUrl() {
        return gifUrl;
    }

    public String getGifThumbPhoto() {
        return gifThumbPhoto;
    }

    public String getPlaceName() {
        return placeName;
    }


    public String getLatitudeStr() {
        return latitudeStr;
    }

    public void setLatitudeStr(String latitudeStr) {
        this.latitudeStr = latitudeStr;
    }

    public String getLongitudeStr() {
        return longitudeStr;
    }

    public void setLongitudeStr(String longitudeStr) {
        this.longitudeStr = longitudeStr;
    }

    /**
     * Only null maps to 0.0 here; an empty string reaches parseDouble and throws
     * NumberFormatException, while the Place getters also turn empty text into 0.0.
     */
    public double getLatitude() {
        return latitudeStr == null ? 0.0 : Double.parseDouble(latitudeStr);
    }

    public double getLongitude() {
        return longitudeStr == null ? 0.0 : Double.parseDouble(longitudeStr);
    }


    /**
     * Empty or null distance gives an empty string; otherwise the parsed value is formatted by
     * Util.getDecimalFormat and joined by one space to the milesShort string resource, so "2.5"
     * becomes that formatted number, a space and the label.
     */
    public String getDistanceFormatted(Context context) {
        if (TextUtils.isEmpty(distance)) {
            return "";
        }

        Double resultDouble = Double.parseDouble(distance);

        String resultString = Util.getDecimalFormat().format(resultDouble);

        return resultString + " " + context.getString(R.string.milesShort);
    }

    public String getUserId() {
        return userId;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public String getLiked() {
        return liked;
    }

    public String getLikedDown() {
        return likedDown;
    }

    public String getLikedUp() {
        return likedUp;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public void setLiked(String liked) {
        this.liked = liked;
    }

    public void setLikedDown(String likedDown) {
        this.likedDown = likedDown;
    }

    public void setLikedUp(String likedUp) {
        this.likedUp = likedUp;
    }

    public String getNearby() {
        return nearby;
    }

    public void setNearby(String nearby) {
        this.nearby = nearby;
    }

    public boolean isFake() {
        return fake;
    }

    public void setFake(boolean fake) {
        this.fake = fake;
    }

    public boolean isCityPost() {
        return cityPost;
    }

    public void setCityPost(boolean cityPost) {
        this.cityPost = cityPost;
    }

    public void setMessage(String message) {
        this.message = message;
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

    public String getPlaceLatStr() {
        return placeLatStr;
    }

    public void setPlaceLatStr(String placeLatStr) {
        this.placeLatStr = placeLatStr;
    }

    public String getPlaceLngStr() {
        return placeLngStr;
    }

    public void setPlaceLngStr(String placeLngStr) {
        this.placeLngStr = placeLngStr;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getPlaceVicinity() {
        return placeVicinity;
    }

    public void setPlaceVicinity(String placeVicinity) {
        this.placeVicinity = placeVicinity;
    }

    public String getPlaceLiked() {
        return placeLiked;
    }

    public void setPlaceLiked(String placeLiked) {
        this.placeLiked = placeLiked;
    }

    public String getPlaceLikes() {
        return placeLikes;
    }

    public void setPlaceLikes(String placeLikes) {
        this.placeLikes = placeLikes;
    }

    public boolean isHotTab() {
        return hotTab;
    }

    public void setHotTab(boolean hotTab) {
        this.hotTab = hotTab;
    }

    /**
     * Gives null when placeId is null or empty. Vicinity and school ids go in as empty strings
     * rather than the post's own placeVicinity and schoolIds, and the argument order follows the
     * Place constructor, with placeLikes before placeLiked.
     */
    public Place getPlaceFromPost() {

        return TextUtils.isEmpty(this.placeId) ? null : new Place(this.placeId, this.placeName,
                this.placeIcon, this.placeLatStr, this.placeLngStr, "", this.placeType, this.placeLikes, this.placeLiked, "");
    }

    public String getSchoolFullName() {
        return schoolFullName;
    }

    public void setSchoolFullName(String schoolFullName) {
        this.schoolFullName = schoolFullName;
    }

    public String getSchoolLat() {
        return schoolLat;
    }

    public void setSchoolLat(String schoolLat) {
        this.schoolLat = schoolLat;
    }

    public String getSchoolLng() {
        return schoolLng;
    }

    public void setSchoolLng(String schoolLng) {
        this.schoolLng = schoolLng;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    // The same post_id is the same post, so copies sent with POST_DELETED match; posts without an
    // id (the separator) match only themselves.
    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof Post && postId != null && postId.equals(((Post) o).postId));
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal ids give equal hashes, and a post without an id falls back
        // to its identity hash, just as it equals only itself.
        return postId == null ? System.identityHashCode(this) : postId.hashCode();
    }
}

/*
 * Holds the draft of a post while it is composed: text, color, photo and local image or thumbnail
 * paths, a GIF, hashtags, the current position and a chosen place. That place can come from a
 * Foursquare venue, a custom place or the plain place fields. The class is Serializable, so the
 * whole draft can be passed or stored with Java serialization. Each setter writes only its own
 * field, and nothing here keeps the place flags, venue, custom place and row id in agreement with
 * each other. getColorPlaceName and getColorString derive display values from the feed choice and
 * the stored color.
 */
package com.lorvanix.model;

import com.lorvanix.enums.PlacesTypes;
import com.lorvanix.model.foursquare.FoursquareVenue;
import com.lorvanix.model.realm.CustomPlace;
import com.lorvanix.util.SharedPrefsUtils;

import java.io.Serializable;

public class MyPost implements Serializable
{

    /**
     * Starts null, unlike most String fields here, which start as ""; the same holds for
     * postThumbnail and the four local thumbnail paths.
     */
    private String gifUrl;

    private boolean isPlaceSelected = false;
    private String postThumbnail;
    /**
     * The current position is kept as text and starts empty, while the place position below is a
     * double starting at 0.
     */
    private String currentLat = "";
    private String currentLng = "";
    /**
     * Kept as one string; this class neither splits nor checks it.
     */
    private String hashtags = "";

    /**
     * True means the city feed; getColorPlaceName switches on it.
     */
    private boolean cityFeed = true;
    private boolean isNewCustomPlacePost = false;
    private boolean isSelectedCustomPlacePost = false;

    //foursquare
    private FoursquareVenue foursquareVenue = null;
    //custom place
    private CustomPlace customPlace = null;
    //custom place row id
    private String customPlaceRowId = null;

    /**
     * Zero means no color has been set, and getColorString then returns an empty string.
     */
    private int color = 0;
    private String message = "";
    private String postPhoto = "";
    private String localImagePath = "";
    private String localThumbnail100Path;
    private String localThumbnail128Path;
    private String localThumbnailGifSmall;
    private String localThumbnailGifLarge;
    private String placeIcon = "";
    private String placeId = "";
    /**
     * 0 is also the default, so a place at 0,0 cannot be told apart from no place by these fields
     * alone.
     */
    private double placeLat = 0;
    private double placeLng = 0;
    private String placeName = "";
    // School / Place post
    private PlacesTypes placeType = PlacesTypes.SCHOOL_ANONYMOUSE_PLACE;
    private String placeVicinity = "";
    private String schoolId = "";
    /**
     * Kept as a String and given a fixed default; setDuration replaces it as is, with no parsing
     * here.
     */
    private String duration = "15768000000";
    private String keywords = "";

    public String getLocalThumbnailGifLarge() {
        return localThumbnailGifLarge;
    }

    public void setLocalThumbnailGifLarge(String localThumbnailGifLarge) {
        this.localThumbnailGifLarge = localThumbnailGifLarge;
    }

    public String getLocalThumbnailGifSmall() {
        return localThumbnailGifSmall;
    }

    public void setLocalThumbnailGifSmall(String localThumbnailGifSmall) {
        this.localThumbnailGifSmall = localThumbnailGifSmall;
    }

    public CustomPlace getCustomPlace()
    {
        return customPlace;
    }

    public String getCustomPlaceRowId() {
        return customPlaceRowId;
    }

    public void setCustomPlaceRowId(String customPlaceRowId)
    {
        this.customPlaceRowId = customPlaceRowId;
    }

    /**
     * Only sets the reference; isNewCustomPlacePost, isSelectedCustomPlacePost and
     * customPlaceRowId stay as they were.
     */
    public void setCustomPlace(CustomPlace customPlace)
    {
        this.customPlace = customPlace;
    }

    public FoursquareVenue getFoursquareVenue()
    {
        return foursquareVenue;
    }

    /**
     * Setting a venue does not clear customPlace, so both can be set at once.
     */
    public void setFoursquareVenue(FoursquareVenue foursquareVenue)
    {
        this.foursquareVenue = foursquareVenue;
    }

    public boolean isSelectedCustomPlacePost()
    {
        return isSelectedCustomPlacePost;
    }

    public void setSelectedCustomPlacePost(boolean selectedCustomPlacePost)
    {
        isSelectedCustomPlacePost = selectedCustomPlacePost;
    }

    public boolean isNewCustomPlacePost()
    {
        return isNewCustomPlacePost;
    }

    public void setNewCustomPlacePost(boolean customPost)
    {
        isNewCustomPlacePost = customPost;
    }

    /**
     * @return color place name according to my post view
     */
    public String getColorPlaceName()
    {
        // This local shadows the placeName field, so the post's own place name is neither read nor
        // changed.
        String placeName;
        // The choice rests only on cityFeed: true reads the user's city location from
        // SharedPrefsUtils as a string, false reads the school zone id.
        if (isCityFeed())
        {
            placeName = SharedPrefsUtils.getUserCityLocation().getLocationAsString();
        }
        else
        {
            placeName = SharedPrefsUtils.getSchoolZoneId();
        }
        return placeName;
    }

    public boolean isPlaceSelected() {
        return isPlaceSelected;
    }

    public void setPlaceSelected(boolean placeSelected) {
        isPlaceSelected = placeSelected;
    }

    public boolean isCityFeed()
    {
        return cityFeed;
    }

    public void setCityFeed(boolean cityFeed)
    {
        this.cityFeed = cityFeed;
    }

    public int getColor()
    {
        return color;
    }

    /**
     * Stores the int as given, alpha included; getColorString drops the alpha when formatting.
     */
    public void setColor(int colorNumber) {
        this.color = colorNumber;
    }

    /**
     * @return hexadecimal color string
     */
    public String getColorString()
    {
        // Masks the int to its low 24 bits and prints six lowercase hex digits, dropping alpha:
        // 0xFF3366CC becomes "#3366cc". Only exactly 0 returns "", so opaque black 0xFF000000
        // still gives "#000000".
        return color == 0 ? "" : String.format("#%06x", (0xFFFFFF & color));
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPostPhoto()
    {
        return postPhoto;
    }

    public void setPostPhoto(String postPhoto) {
        this.postPhoto = postPhoto;
    }

    public String getLocalImagePath()
    {
        return localImagePath;
    }

    public void setLocalImagePath(String localImagePath) {
        this.localImagePath = localImagePath;
    }

    public String getLocalThumbnail100Path() {
        return localThumbnail100Path;
    }

    public void setLocalThumbnail100Path(String localThumbnail100Path)
    {
        this.localThumbnail100Path = localThumbnail100Path;
    }

    public String getLocalThumbnail128Path() {
        return localThumbnail128Path;
    }

    public void setLocalThumbnail128Path(String localThumbnail128Path) {
        this.localThumbnail128Path = localThumbnail128Path;
    }

    public String getPlaceIcon()
    {
        return placeIcon;
    }

    public void setPlaceIcon(String placeIcon) {
        this.placeIcon = placeIcon;
    }

    public String getPlaceId()
    {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public double getPlaceLat()
    {
        return placeLat;
    }

    public void setPlaceLat(double placeLat) {
        this.placeLat = placeLat;
    }

    public double getPlaceLng()
    {
        return placeLng;
    }

    public void setPlaceLng(double placeLng) {
        this.placeLng = placeLng;
    }

    public String getPlaceName()
    {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public PlacesTypes getPlaceType()
    {
        return placeType;
    }

    public void setPlaceType(PlacesTypes placeType) {
        this.placeType = placeType;
    }

    public String getPlaceVicinity() {
        return placeVicinity;
    }

    public void setPlaceVicinity(String placeVicinity)
    {
        this.placeVicinity = placeVicinity;
    }

    public String getSchoolId()
    {
        return schoolId;
    }

    public void setSchoolId(String schoolId)
    {
        this.schoolId = schoolId;
    }

    public String getCurrentLat() {
        return currentLat;
    }

    public void setCurrentLat(String currentLat) {
        this.currentLat = currentLat;
    }

    public String getCurrentLng() {
        return currentLng;
    }

    public void setCurrentLng(String currentLng) {
        this.currentLng = currentLng;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getPostThumbnail() {
        return postThumbnail;
    }

    public void setPostThumbnail(String postThumbnail) {
        this.postThumbnail = postThumbnail;
    }

    public String getGifUrl() {
        return gifUrl;
    }

    public void setGifUrl(String gifUrl) {
        this.gifUrl = gifUrl;
    }

    public String getHashtags() {
        return hashtags;
    }

    public void setHashtags(String hashtags) {
        this.hashtags = hashtags;
    }
}

/*
 * Keeps the app's user, session, location, school and notification settings as typed keys in the
 * default SharedPreferences of App.getContext(), returning a fixed default when a key is absent.
 * setRegisterInfo is the main entry: it takes a server registration result, wipes local state when
 * the user id changes, and fills the keys. The user id, school zone and last school update are
 * also kept in FileManager files and are read back from there while the preferences still hold
 * their defaults. The school is stored as Gson JSON; writes use commit, except setSchoolId, which
 * uses apply.
 */
package com.lorvanix.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.lorvanix.App;
import com.lorvanix.model.RegisterInfo;
import com.lorvanix.model.School;
import com.lorvanix.model.UserSettings;
import com.lorvanix.model.googleapi.CityLocationResult;

import java.util.ArrayList;
import java.util.Arrays;

public class SharedPrefsUtils {


    private static SharedPrefsUtils instance;

    public static String TAG = "SHARED_PREFS_UTILS";

    /**
     * Every accessor goes through here, so all keys share the one default preferences file of the
     * application context, the same file clearSharedPreferences empties.
     */
    private static SharedPreferences getPrefs(){
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    public static void setUserId(String userId) {
        // commit writes to disk synchronously on the calling thread; its boolean result is ignored
        // here and in the other setters.
        getPrefs().edit().putString("USER_ID", userId).commit();
    }

    public static String getUserId() {
        // An empty string means no user is stored; setRegisterInfo compares the incoming id
        // against this value.
        return getPrefs().getString("USER_ID", "");
    }

    public static void setDeviceId(String deviceId) {
        getPrefs().edit().putString("DEVICE_ID", deviceId).commit();
    }

    public static String getDeviceId() {
        return getPrefs().getString("DEVICE_ID", "");
    }


    public static void setSessionToken(String sessionToken) {
        getPrefs().edit().putString("SESS_TOKEN", sessionToken).commit();
    }

    public static String getSessionToken() {
        return getPrefs().getString("SESS_TOKEN", "");
    }

    public static void setHomeDistance(int distance) {
        getPrefs().edit().putInt("HOME_DISTANCE", distance).commit();
    }

    public static int getHomeDistance() {
        return getPrefs().getInt("HOME_DISTANCE", 0);
    }

    /**
     * A null argument leaves any stored pair unchanged. Both values are saved as decimal strings
     * because SharedPreferences has no double type, so the full double value survives.
     */
    public static void setUserLatitudeLongitude(LatLng latlng) {
        if (latlng != null) {
               getPrefs().edit()
                    .putString("USER_LATITUDE", String.valueOf(latlng.latitude))
                    .putString("USER_LONGITUDE", String.valueOf(latlng.longitude))
                    .commit();
        }
    }

    public static LatLng getUserLatitudeLongitude() {
        String latitudeAsString = getPrefs().getString("USER_LATITUDE", null);
        String longitudeAsString = getPrefs().getString("USER_LONGITUDE", null);

        LatLng latLng = null;
        // Returns null when either key is missing or a stored string does not parse as a double;
        // for example "52.1" and "4.3" give LatLng(52.1, 4.3).
        if(latitudeAsString != null && longitudeAsString != null) {
            try {
                double latitude = Double.parseDouble(latitudeAsString);
                double longitude = Double.parseDouble(longitudeAsString);

                latLng = new LatLng(latitude, longitude);
            } catch (Exception ignored) {

            }
        }

        return latLng;
    }

    /**
     * A null lookup is ignored. Coordinates pass through float, keeping about 7 significant
     * digits. When coordinates are null, a previously stored pair stays in place.
     */
    public static void setUserCityLocation(CityLocationResult cityLocation) {
        if (cityLocation == null) {
            return;
        }

        SharedPreferences.Editor editor = getPrefs().edit().putString("USER_LOCATION", cityLocation.getLocationAsString());

        if(cityLocation.getCoordinatesOfCity() != null) {
            //we have longitude and latitude coordinates. Save them
            editor.putFloat("USER_CITY_LOCATION_LAT", (float)cityLocation.getCoordinatesOfCity().latitude);
            editor.putFloat("USER_CITY_LOCATION_LNG", (float)cityLocation.getCoordinatesOfCity().longitude);
        }

        // A single commit applies the location string and both floats together, so readers never
        // see just one coordinate updated.
        editor.commit();
    }

    public static CityLocationResult getUserCityLocation() {
        LatLng coordinates = null;

        // Both contains checks are needed because getFloat falls back to 0, which would otherwise
        // produce a point at 0,0. The result is never null; with no stored string its location
        // text is empty.
        if(getPrefs().contains("USER_CITY_LOCATION_LAT") && getPrefs().contains("USER_CITY_LOCATION_LNG")) {
            coordinates = new LatLng(getPrefs().getFloat("USER_CITY_LOCATION_LAT", 0), getPrefs().getFloat("USER_CITY_LOCATION_LNG", 0));
        }

        return new CityLocationResult(coordinates, getPrefs().getString("USER_LOCATION", ""));
    }

    public static boolean isSchoolZone() {
        return getPrefs().getBoolean("SCHOOL_ZONE", false);
    }

    public static String getSchoolZoneId() {
        // Reads the id from the stored School JSON, not from the SCHOOL_ZONE_ID key that
        // setSchoolZoneId writes; gives "0" when no school is stored.
        return hasSchool() ? getSchool().schoolId : "0";
    }

    public static boolean getVotesPref() {
        // Every notification switch defaults to true, so a fresh install or cleared preferences
        // has all notification types enabled.
        return getPrefs().getBoolean("VOTES", true);
    }

    public static boolean getCommentsToMePref() {
        return getPrefs().getBoolean("COMMENTS_TO_ME", true);
    }

    public static boolean getCommentsOtherPref() {
        return getPrefs().getBoolean("COMMENTS_OTHER", true);
    }

    public static boolean getMessagesPref() {
        return getPrefs().getBoolean("MESSAGES", true);
    }

    public static boolean getSchoolPostsPref() {
        return getPrefs().getBoolean("SCHOOL_POSTS", true);
    }

    public static boolean getNearbyPostsPref() {
        return getPrefs().getBoolean("NEARBY_POSTS", true);
    }

    public static void setSchoolZonePref(boolean isSchoolZone) {
        getPrefs().edit().putBoolean("SCHOOL_ZONE", isSchoolZone).commit();
    }

    public static void setSchoolZoneId(String schoolZoneId) {
        getPrefs().edit().putString("SCHOOL_ZONE_ID", schoolZoneId).commit();
    }

    public static void setVotesPref(boolean votes) {
        getPrefs().edit().putBoolean("VOTES", votes).commit();
    }

    public static void setCommentsToMePref(boolean commentsToMe) {
        getPrefs().edit().putBoolean("COMMENTS_TO_ME", commentsToMe).commit();
    }

    public static void setSchoolLastUpdate(String schoolLastUpdate) {
        getPrefs().edit().putString("SCHOOL_LAST_UPDATE", schoolLastUpdate).commit();
    }

    public static String getSchoolLastUpdate() {
        // "0" is the unset marker that setRegisterInfo checks before restoring this value from
        // FileManager.
        return getPrefs().getString("SCHOOL_LAST_UPDATE", "0");
    }

    public static void setCommentsOtherPref(boolean commentsOther) {
        getPrefs().edit().putBoolean("COMMENTS_OTHER", commentsOther).commit();
    }

    public static void setCountry(String country) {
        getPrefs().edit().putString("country", country).commit();
    }

    public static String getCountry() {
        return getPrefs().getString("country", "");
    }

    public static String getCity() {
        return getPrefs().getString("city", "");
    }

    public static void setCity(String city) {
        getPrefs().edit().putString("city", city).commit();
    }

    public static void setMessagesPref(boolean messages) {
        getPrefs().edit().putBoolean("MESSAGES", messages).commit();
    }

    public static void setSchoolPostsPref(boolean schoolPosts) {
        getPrefs().edit().putBoolean("SCHOOL_POSTS", schoolPosts).commit();
    }

    public static void setNearbyPostsPref(boolean nearbyPosts) {
        getPrefs().edit().putBoolean("NEARBY_POSTS", nearbyPosts).commit();
    }

    public static void setMaxSearchCollegeDistance(String maxSearchCollegeDistance) {
        getPrefs().edit().putString("max_search_college_distance", maxSearchCollegeDistance).commit();
    }

    public static String getMaxSearchCollegeDistance() {
        return getPrefs().getString("max_search_college_distance", "");
    }

    public static void setMaxSearchHighschoolDistance(String maxSearchHighschoolDistance) {
        getPrefs().edit().putString("max_search_highschool_distance", maxSearchHighschoolDistance).commit();
    }

    public static String getMaxSearchHighschoolDistance() {
        return getPrefs().getString("max_search_highschool_distance", "");
    }

    public static void setScore(String score) {
        getPrefs().edit().putString("score", score).commit();
    }

    public static String getScore() {
        return getPrefs().getString("score", "");
    }

    public static void setUserPreferences(UserSettings settings) {
        // The school-zone flag is written both to preferences and to a FileManager file as "1" or
        // "0"; setRegisterInfo reads the file back while the preference is false.
        setSchoolZonePref(settings.isSchoolZone());

        if(settings.isSchoolZone()) {
            Log.info("");
            FileManager.saveValueToFile("1", FileManager.SCHOOL_ZONE);
        } else {
            FileManager.saveValueToFile("0", FileManager.SCHOOL_ZONE);
        }

        // Stored with apply through setSchoolId; each remaining switch is committed separately,
        // one disk write apiece.
        setSchoolId(settings.getSchoolId());
        setVotesPref(settings.isVotes());
        setCommentsToMePref(settings.isCommentsToMe());
        setCommentsOtherPref(settings.isCommentsOther());
        setMessagesPref(settings.isMessages());
        setSchoolPostsPref(settings.isSchoolPosts());
        setNearbyPostsPref(settings.isPushNearby());
    }

    public static UserSettings getUserPreferences() {
        UserSettings result = new UserSettings();

        result.setSchoolZone(isSchoolZone());
        // School id comes from the stored School JSON via getSchoolZoneId, so it can differ from
        // the school_id key that setUserPreferences writes.
        result.setSchoolId(getSchoolZoneId());
        result.setVotes(getVotesPref());
        result.setCommentsToMe(getCommentsToMePref());
        result.setCommentsOther(getCommentsOtherPref());
        result.setMessages(getMessagesPref());
        result.setSchoolPosts(getSchoolPostsPref());
        result.setPushNearby(getNearbyPostsPref());

        return result;
    }

    public static boolean hasSchool() {
        // A missing key and an empty stored string both count as having no school.
        return !TextUtils.isEmpty(getSchoolJsonString());
    }

    /**
     * Returns null when no school is stored.
     */
    @Nullable
    public static School getSchool() {
        School school = null;

        if(hasSchool()) {
            Log.error("TAGTAG", "ok has school " + getSchoolJsonString());
            // Parses with a new Gson instance on each call; the JSON is produced by setSchool with
            // the same library.
            school = new Gson().fromJson(getSchoolJsonString(), School.class);
        }

        return school;
    }

    public static void setSchool(School school) {
        setSchoolJsonString(new Gson().toJson(school));
    }

    private static void setSchoolJsonString(String schoolJson) {
        getPrefs().edit().putString("SCHOOL_JSON", schoolJson).commit();
    }

    private static String getSchoolJsonString() {
        return getPrefs().getString("SCHOOL_JSON", "");
    }

    public static boolean getDbInitialSetupDone() {
        return getPrefs().getBoolean("DB_INITIAL_SETUP_DONE", false);
    }

    public static void setDbInitialSetupDone(boolean isDone) {
        getPrefs().edit().putBoolean("DB_INITIAL_SETUP_DONE", isDone).commit();
    }

    public static boolean getSchoolDialogDone() {
        return getPrefs().getBoolean("SCHOOL_DIALOG", false);
    }

    /**
     * Only ever sets true; the flag goes back to false only when clearSharedPreferences wipes the
     * file.
     */
    public static void setSchoolDialogDone() {
        getPrefs().edit().putBoolean("SCHOOL_DIALOG", true).commit();
    }

    public static void setGcmId(String id) {
        getPrefs().edit().putString("GCM_ID", id).commit();
    }

    public static String getGcmId() {
        return getPrefs().getString("GCM_ID", "");
    }

    public static void setTip1IsShown(boolean isShown) {
        getPrefs().edit().putBoolean("TIP1_IS_SHOWN", isShown).commit();
    }

    public static boolean tip1IsShown() {
        return getPrefs().getBoolean("TIP1_IS_SHOWN", false);
    }

    public static void setTip2IsShown(boolean isShown) {
        getPrefs().edit().putBoolean("TIP2_IS_SHOWN", isShown).commit();
    }

    public static boolean tip2IsShown() {
        return getPrefs().getBoolean("TIP2_IS_SHOWN", false);
    }


    public static void setTip3IsShown(boolean isShown) {
        getPrefs().edit().putBoolean("TIP3_IS_SHOWN", isShown).commit();
    }

    public static boolean tip3IsShown() {
        return getPrefs().getBoolean("TIP3_IS_SHOWN", false);
    }

    public static void setTip4IsShown(boolean isShown) {
        getPrefs().edit().putBoolean("TIP4_IS_SHOWN", isShown).commit();
    }

    public static boolean tip4IsShown() {
        return getPrefs().getBoolean("TIP4_IS_SHOWN", false);
    }

    public static void setTip5IsShown(boolean isShown) {

        getPrefs().edit().putBoolean("TIP5_IS_SHOWN", isShown).commit();
    }

    public static boolean tip5IsShown() {
        return getPrefs().getBoolean("TIP5_IS_SHOWN", false);
    }

    public static int getAppVersion() {
        return getPrefs().getInt("app_versio", 0);
    }

    public static void setAppVersion(int versionCode) {
        getPrefs().edit().putInt("app_versio", versionCode).commit();
    }

    public static void setSelectableColors(String colors) {
        getPrefs().edit().putString("selectable_colors", colors).commit();
    }

    public static ArrayList<String> getSelectableColors() {

        // Splits the stored comma-separated list: "red,blue" gives [red, blue], a trailing comma
        // adds no element, and an empty or missing value gives a one-element list holding an empty
        // string. The ArrayList copy makes the result resizable, unlike the fixed-size
        // Arrays.asList view.
        String colorsAsString = getPrefs().getString("selectable_colors", "");

        return new ArrayList<>(Arrays.asList(colorsAsString.split(",")));
    }

    public static void setBackupColors(String colors) {
        getPrefs().edit().putString("backup_colors", colors).commit();
    }

    public static ArrayList<String> getBackupColors() {

        // Splits the same way as getSelectableColors.
        String colorsAsString = getPrefs().getString("backup_colors", "");

        return new ArrayList<>(Arrays.asList(colorsAsString.split(",")));
    }

    public static void setRegisterInfo(RegisterInfo registerInfo) {
        // getUser() and its string fields are dereferenced without checks, so a registration
        // result without them throws NullPointerException.
        if (registerInfo != null) {
            // A different user id wipes every preference before any new value is written; doing
            // this later would erase the values just stored. The wipe also resets school_id to
            // "0", so the check below then takes the server's school id.
            if(!registerInfo.getUser().getUserId().equals(SharedPrefsUtils.getUserId())){
                SharedPrefsUtils.clearSharedPreferences();
            }
            // The FileManager copy of the user id is checked separately, so file-held settings are
            // deleted only when they belong to another user.
            if(!registerInfo.getUser().getUserId().equals(FileManager.getValueFromFile(FileManager.USER_ID))){
                FileManager.deleteSettingsData();
            }
            // A locally stored school id is kept; the server value is used only while school_id
            // still holds its "0" default.
            if(getSchoolId().equals("0")){
                setSchoolId(registerInfo.getUser().getSchoolId());
            }
            setDeviceId(registerInfo.getUser().getDevice_id());
            setUserId(registerInfo.getUser().getUserId());
            // Mirrors the id to a file so the next registration can detect a user change even
            // after preferences were cleared.
            FileManager.saveValueToFile(registerInfo.getUser().getUserId(), FileManager.USER_ID);
            setSessionToken(registerInfo.getUser().getSessionToken());
            setSelectableColors(registerInfo.getSelectableColors());
            setBackupColors(registerInfo.getBackupColors());
            // Restores the last school update from the file only while the preference still has
            // its "0" default; getValueFromFile is called once to test and once to copy.
            if(getSchoolLastUpdate().equals("0") && FileManager.getValueFromFile(FileManager.LAST_SCHOOL_UPDATE_KEY) != null){
                setSchoolLastUpdate(FileManager.getValueFromFile(FileManager.LAST_SCHOOL_UPDATE_KEY));
            }
            // A false school-zone preference is replaced by the file copy, which becomes true only
            // when the file holds "1"; a true preference is never overwritten here.
            if(!isSchoolZone() && FileManager.getValueFromFile(FileManager.SCHOOL_ZONE) != null){
                setSchoolZonePref(FileManager.getValueFromFile(FileManager.SCHOOL_ZONE).equals("1"));
            }
            setMaxSearchCollegeDistance(registerInfo.getMaxSearchCollegeDistance());
            setMaxSearchHighschoolDistance(registerInfo.getMaxSearchHighschoolDistance());
            // Server push flags become booleans by exact match with "1", so any other value, such
            // as "0", turns the switch off. The school nearby flag sets SCHOOL_POSTS; NEARBY_POSTS
            // is not touched here.
            setVotesPref(registerInfo.getUser().getPushLike().equals("1"));
            setCommentsToMePref(registerInfo.getUser().getPushComment().equals("1"));
            setCommentsOtherPref(registerInfo.getUser().getPushCommentOther().equals("1"));
            setMessagesPref(registerInfo.getUser().getPushMessage().equals("1"));
            setSchoolPostsPref(registerInfo.getUser().getSchoolPushNearby().equals("1"));
            setScore(registerInfo.getUser().getScore());
            setImagePost(registerInfo.getImgPostURL());
            setImagePostThumb(registerInfo.getImgPostThumb());
            setImageMessage(registerInfo.getImgMessage());
            setImageMessageThumb(registerInfo.getImgMessageThumb());
        }else{
            Log.error(SharedPrefsUtils.TAG, "Register Info null");
        }

    }
    /**
     * Three slots, last_post_1 to last_post_3, each holding a seconds value that reads as 0 until
     * set.
     */
    public static void setFirstPostAgoTimeInSeconds(long lastPostTimeInSeconds) {
        getPrefs().edit().putLong("last_post_1", lastPostTimeInSeconds).commit();
    }

    public static long getFirstPostAgoTimeInSeconds() {
        return getPrefs().getLong("last_post_1", 0);
    }
    public static void setSecondPostAgoTimeInSeconds(long lastPostTimeInSeconds) {
        getPrefs().edit().putLong("last_post_2", lastPostTimeInSeconds).commit();
    }

    public static long getSecondPostAgoTimeInSeconds() {
        return getPrefs().getLong("last_post_2", 0);
    }
    public static void setThirdPostAgoTimeInSeconds(long lastPostTimeInSeconds) {
        getPrefs().edit().putLong("last_post_3", lastPostTimeInSeconds).commit();
    }

    public static long getThirdPostAgoTimeInSeconds() {
        return getPrefs().getLong("last_post_3", 0);
    }

    /**
     * Reads as 0 when no penalty has been stored.
     */
    public static long getTimePenalty() {
        return getPrefs().getLong("time_penalty",0);
    }

    public static void setTimePenalty(long timePenaltySeconds) {
        getPrefs().edit().putLong("time_penalty", timePenaltySeconds).commit();
    }

    public static void setSchoolId(String id){
        Log.error("xxxxxxxx", id);
        // apply updates the in-memory preferences at once, so getSchoolId called right after
        // returns the new id, while the disk write happens asynchronously.
        getPrefs().edit().putString("school_id", id).apply();
    }

    public static String getSchoolId(){
        // "0" is the no-school marker that setRegisterInfo tests.
        return getPrefs().getString("school_id", "0");
    }

    public static void clearSharedPreferences() {
        // Removes every key in the default preferences file, including tip flags, the GCM id and
        // DB_INITIAL_SETUP_DONE, not only user data.
        getPrefs().edit().clear().commit();
    }

    /**
     * Image URLs come from the registration result; each getter returns an empty string when
     * unset.
     */
    public static void setImagePost(String url) {
        getPrefs().edit().putString("img_post", url).commit();
    }
    public static String getImagePost(){
        return getPrefs().getString("img_post", "");
    }

    public static void setImagePostThumb(String url) {
        getPrefs().edit().putString("img_post_thumb", url).commit();
    }
    public static String getImagePostThumb(){
        return getPrefs().getString("img_post_thumb", "");
    }

    public static void setImageMessage(String url) {
        getPrefs().edit().putString("img_message", url).commit();
    }
    public static String getImageMessage() {
        return getPrefs().getString("img_message", "");
    }

    public static void setImageMessageThumb(String url) {
        getPrefs().edit().putString("img_messages_thumb", url).commit();
    }
    public static String getImageMessageThumb() {
        return getPrefs().getString("img_messages_thumb", "");
    }

}

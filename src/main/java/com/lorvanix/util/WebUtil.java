package com.lorvanix.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lorvanix.App;
import com.lorvanix.component.ChatBlockedException;
import com.lorvanix.model.BasicResponse;
import com.lorvanix.model.BooleanResponse;
import com.lorvanix.model.ChatHistory;
import com.lorvanix.model.CommentsData;
import com.lorvanix.model.GiphyResponse;
import com.lorvanix.model.Keyword;
import com.lorvanix.model.LocationUpdatedResponse;
import com.lorvanix.model.Message;
import com.lorvanix.model.MyPost;
import com.lorvanix.model.NewNotificationsResponse;
import com.lorvanix.model.Notification;
import com.lorvanix.model.Place;
import com.lorvanix.model.Post;
import com.lorvanix.model.RegisterInfo;
import com.lorvanix.model.School;
import com.lorvanix.model.UserSettings;
import com.lorvanix.model.foursquare.FoursquareCategory;
import com.lorvanix.model.foursquare.FoursquareVenue;
import com.lorvanix.model.googleapi.CityLocationResult;
import com.lorvanix.model.realm.ChatMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Blocking HTTP client of the app's backend and of the three outside services (reverse geocoding,
 * GIF search, venue search), so every call runs off the UI thread. Backend reads are GETs with a
 * query, writes are form POSTs; every call but the version check and registration carries the user
 * id and session token that registration stored. The backend answers {"success":..., "data":...};
 * "success" false becomes the exception of the RequestResult, a ChatBlockedException when "error"
 * is "blocked". Text that the app shows Base64-decoded (post message, comment, chat message) is
 * sent Base64-encoded.
 */
public class WebUtil {

    /**
     * Base addresses, settings that tests point at the stand-in they start.
     */
    public static String serverUrl = "http://127.0.0.1:8080";
    public static String geocodeUrl = "http://127.0.0.1:8080/geocode";
    public static String giphyUrl = "http://127.0.0.1:8080/gifs/search";
    public static String foursquareUrl = "http://127.0.0.1:8080/venues/search";

    private static final String TAG = "WEB_UTIL";
    private static final int TIMEOUT_MS = 20000;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String BOUNDARY = "----LorvanixFormBoundary";

    /**
     * Booleans go out as "1"/"0", as the server's flags are; reading is left to Gson's defaults.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Boolean.class, new BooleanSerializer())
            .registerTypeAdapter(boolean.class, new BooleanSerializer())
            .create();

    private static WebUtil instance;

    private WebUtil() {
    }

    public static synchronized WebUtil getInstance(Context context) {
        if (instance == null) {
            instance = new WebUtil();
        }
        return instance;
    }

    /**
     * Holds either a value or an exception, never both; a list value is never null.
     */
    public static class RequestResult<T> {

        private final T result;
        private final Exception exception;

        public RequestResult(Exception exception) {
            this(null, exception);
        }

        private RequestResult(T result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        public boolean resultOk() {
            return exception == null;
        }

        public boolean haveException() {
            return exception != null;
        }

        public T getResult() {
            return result;
        }

        public Exception getException() {
            return exception;
        }
    }

    /**
     * The version the server expects; the app compares it with its own version code.
     */
    public static RequestResult<String> getVersionData() {
        try {
            return value(checked(request(false, serverUrl + "/version")).get("data"), String.class);
        } catch (Exception e) {
            return failure(e);
        }
    }

    /**
     * The same device id always gets the same user back.
     */
    public RequestResult<RegisterInfo> registerRequest(String deviceId, String lat, String lng) {
        try {
            JsonObject answer = checked(request(true, serverUrl + "/users/register", "device_id", deviceId,
                    "lat", lat, "lng", lng, "version", Util.getVersionCode(App.getContext())));
            return value(answer, RegisterInfo.class);
        } catch (Exception e) {
            return failure(e);
        }
    }

    /**
     * Sends the position stored by SharedPrefsUtils; fails when none is stored.
     */
    public RequestResult<LocationUpdatedResponse> updateLocationRequest() {
        LatLng latLng = SharedPrefsUtils.getUserLatitudeLongitude();
        if (latLng == null) {
            return failure(new IllegalStateException("No stored location"));
        }
        try {
            JsonObject answer = backend(true, "/users/location",
                    "lat", String.valueOf(latLng.latitude), "lng", String.valueOf(latLng.longitude));
            return value(answer, LocationUpdatedResponse.class);
        } catch (Exception e) {
            return failure(e);
        }
    }

    /**
     * Miles within which posts count as nearby, e.g. "50".
     */
    public static RequestResult<BasicResponse> updatePrefsDistanceRequest(String distance) {
        return whole(true, BasicResponse.class, "/users/distance", "pref_distance", distance);
    }

    public static RequestResult<BasicResponse> sendGcmRegistrationIdRequest(String regId) {
        return whole(true, BasicResponse.class, "/users/gcm", "gcm_id", regId);
    }

    public boolean updateUserSettingsRequest(UserSettings settings) {
        return updateUserSettingsRequestResult(settings).resultOk();
    }

    /**
     * The push switches go as "1"/"0"; the school zone is read through isSchoolZone(), its field
     * being transient. The answer echoes the stored settings, school id included.
     */
    public RequestResult<UserSettings> updateUserSettingsRequestResult(UserSettings settings) {
        JsonObject json = gson.toJsonTree(settings).getAsJsonObject();
        json.addProperty("school_zone", settings.isSchoolZone() ? "1" : "0");
        ArrayList<String> params = new ArrayList<String>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            params.add(entry.getKey());
            params.add(entry.getValue().getAsString());
        }
        return data(true, UserSettings.class, "/users/settings", params.toArray(new String[params.size()]));
    }

    /**
     * Schools near the position the server last received.
     */
    public RequestResult<ArrayList<School>> getNearbySchoolRequest() {
        return data(false, new TypeToken<ArrayList<School>>() {}.getType(), "/schools/nearby");
    }

    public RequestResult<ArrayList<School>> searchSchoolRequest(String query) {
        return data(false, new TypeToken<ArrayList<School>>() {}.getType(), "/schools/search", "query", query);
    }

    public static RequestResult<School> getSchoolData(String schoolId) {
        return data(false, School.class, "/schools/get", "school_id", schoolId);
    }

    /**
     * Null when the request fails.
     */
    public static School getSchool(String schoolId) {
        return getSchoolData(schoolId).getResult();
    }

    /**
     * tab "2" newest first, "0" hot; location "1" the user's school, "0" the city; 20 a page.
     */
    public RequestResult<ArrayList<Post>> homeFeedsRequest(String lat, String lng, String tab, String page,
                                                           String location) {
        return posts("/posts/feed", "lat", lat, "lng", lng, "tab", tab, "page", page, "location", location);
    }

    public static RequestResult<Post> getSinglePostRequest(String postId) {
        return data(false, Post.class, "/posts/get", "post_id", postId);
    }

    /**
     * The user's own posts, newest first.
     */
    public RequestResult<ArrayList<Post>> getMyPostsRequest(int page) {
        return posts("/posts/mine", "page", String.valueOf(page));
    }

    /**
     * The posts of a place: a "city_Name" id, another place id, or with no id a school.
     */
    public RequestResult<ArrayList<Post>> getPlacePostsRequest(String page, String placeId, String lat, String lng,
                                                            boolean isSchoolPlace, String schoolId) {
        return posts("/posts/place", "page", page, "place_id", placeId, "lat", lat, "lng", lng,
                "is_school_place", isSchoolPlace ? "1" : "0", "school_id", schoolId);
    }

    /**
     * The posts inside the region of the given center and spans (latitude span first); distances
     * are measured from user, when known.
     */
    public RequestResult<ArrayList<Post>> getMapDataRequest(double centerLat, double centerLng,
                                                            double latitudeDelta, double longitudeDelta,
                                                            LatLng user) {
        return posts("/posts/map", "center_lat", String.valueOf(centerLat), "center_lng", String.valueOf(centerLng),
                "lat_span", String.valueOf(latitudeDelta), "lng_span", String.valueOf(longitudeDelta),
                "lat", user == null ? null : String.valueOf(user.latitude),
                "lng", user == null ? null : String.valueOf(user.longitude));
    }

    public RequestResult<ArrayList<Post>> getPostByHashTags(String lat, String lng, String hotTab, String page,
                                                            String location, String hashtag) {
        return posts("/posts/hashtag", "lat", lat, "lng", lng, "tab", hotTab, "page", page, "location", location,
                "hashtag", hashtag);
    }

    public RequestResult<ArrayList<Post>> getPostsByKeywordRequest(String keywordId, String lat, String lng,
                                                                   String page) {
        return posts("/posts/keyword", "keyword_id", keywordId, "lat", lat, "lng", lng, "page", page);
    }

    /**
     * Repeating the user's vote clears it; the other direction replaces it.
     */
    public static RequestResult<BasicResponse> likePostRequest(String postId, String postUserId, boolean up) {
        return whole(true, BasicResponse.class, "/posts/vote", "post_id", postId, "post_user_id", postUserId,
                "up", up ? "1" : "0");
    }

    public static RequestResult<BasicResponse> flagPostRequest(String postId) {
        return whole(true, BasicResponse.class, "/posts/flag", "post_id", postId);
    }

    /**
     * Only the author's request succeeds.
     */
    public static RequestResult<BasicResponse> deletePostRequest(String postId) {
        return whole(true, BasicResponse.class, "/posts/delete", "post_id", postId);
    }

    /**
     * Publishes the draft as one multipart form: the fields, then the photo, the 128 px thumbnail
     * and the two GIF thumbnails when their files are set. A chosen venue wins over the draft's own
     * place fields, which also hold a custom place (its realm object is closed by then).
     */
    public static RequestResult<Post> createPostRequest(MyPost post) {
        ArrayList<String> fields = new ArrayList<String>();
        Collections.addAll(fields, "message", encodeBase64(post.getMessage()),
                "background_color", post.getColorString(), "hashtags", post.getHashtags(),
                "keywords", post.getKeywords(), "duration", post.getDuration(),
                "gif_url", post.getGifUrl(), "place_types", post.getPlaceType().getTypeTextValue(),
                "lat", post.getCurrentLat(), "lng", post.getCurrentLng(), "school_id", post.getSchoolId(),
                "city_feed", post.isCityFeed() ? "1" : "0");
        FoursquareVenue venue = post.getFoursquareVenue();
        if (venue != null) {
            Collections.addAll(fields, "place_id", venue.getId(), "place_name", venue.getName());
            if (venue.getFoursquareLocation() != null) {
                Collections.addAll(fields, "place_vicinity", venue.getFoursquareLocation().getAddress(),
                        "place_lat", String.valueOf(venue.getFoursquareLocation().getLatitude()),
                        "place_lng", String.valueOf(venue.getFoursquareLocation().getLongitude()));
            }
            if (venue.getFoursquareCategories() != null && !venue.getFoursquareCategories().isEmpty()) {
                FoursquareCategory category = venue.getFoursquareCategories().get(0);
                if (category.getFoursquareCategoryIcon() != null) {
                    Collections.addAll(fields, "place_icon", category.getFoursquareCategoryIcon().getIconUrl());
                }
            }
        } else if (!TextUtils.isEmpty(post.getPlaceName())) {
            Collections.addAll(fields, "place_id", post.getPlaceId(), "place_name", post.getPlaceName(),
                    "place_icon", post.getPlaceIcon(), "place_vicinity", post.getPlaceVicinity(),
                    "place_lat", String.valueOf(post.getPlaceLat()), "place_lng", String.valueOf(post.getPlaceLng()));
        }
        Collections.addAll(fields, "user_id", SharedPrefsUtils.getUserId(),
                "sess_token", SharedPrefsUtils.getSessionToken());

        String[] files = {"photo", post.getLocalImagePath(), "thumbnail", post.getLocalThumbnail128Path(),
                "gif_large", post.getLocalThumbnailGifLarge(), "gif_small", post.getLocalThumbnailGifSmall()};
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int i = 0; i < fields.size(); i += 2) {
                if (fields.get(i + 1) != null) {
                    body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields.get(i)
                            + "\"\r\n\r\n" + fields.get(i + 1) + "\r\n").getBytes(UTF8));
                }
            }
            for (int i = 0; i < files.length; i += 2) {
                if (!TextUtils.isEmpty(files[i + 1])) {
                    File file = new File(files[i + 1]);
                    body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + files[i]
                            + "\"; filename=\"" + file.getName()
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF8));
                    body.write(readAll(new FileInputStream(file)));
                    body.write("\r\n".getBytes(UTF8));
                }
            }
            body.write(("--" + BOUNDARY + "--\r\n").getBytes(UTF8));

            HttpURLConnection connection = open(serverUrl + "/posts/create");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            write(connection, body.toByteArray());
            return value(checked(read(connection)).get("data"), Post.class);
        } catch (Exception e) {
            return failure(e);
        }
    }

    /**
     * Oldest first, 20 a page, with the post's comment count.
     */
    public static RequestResult<CommentsData> commentRequest(String postId, int page) {
        return data(false, CommentsData.class, "/comments/list", "post_id", postId, "page", String.valueOf(page));
    }

    public static RequestResult<BasicResponse> submitCommentRequest(Post post, String text) {
        return whole(true, BasicResponse.class, "/comments/add", "post_id", post.getPostId(),
                "comment", encodeBase64(text));
    }

    public RequestResult<BasicResponse> flagCommentRequest(String commentId) {
        return whole(true, BasicResponse.class, "/comments/flag", "comment_id", commentId);
    }

    public RequestResult<BasicResponse> deleteCommentRequest(String commentId) {
        return whole(true, BasicResponse.class, "/comments/delete", "comment_id", commentId);
    }

    /**
     * Hashtags starting with text. Its caller reads the list without checking, so a failure
     * gives an empty list.
     */
    public RequestResult<ArrayList<String>> searchHashTagsRequest(String text) {
        RequestResult<ArrayList<String>> result = data(false, new TypeToken<ArrayList<String>>() {}.getType(),
                "/hashtags/search", "text", text);
        if (result.haveException()) {
            Log.error(TAG, "Hashtag search failed: " + result.getException());
            result = new RequestResult<ArrayList<String>>(new ArrayList<String>(), null);
        }
        return result;
    }

    public RequestResult<ArrayList<String>> hashtagTrendingRequest() {
        return data(false, new TypeToken<ArrayList<String>>() {}.getType(), "/hashtags/trending");
    }

    public RequestResult<ArrayList<Keyword>> getKeywordsRequest(String query, int page) {
        return data(false, new TypeToken<ArrayList<Keyword>>() {}.getType(), "/keywords/search", "query", query,
                "page", String.valueOf(page));
    }

    public RequestResult<ArrayList<Place>> getPlacesRequest(String query, int page) {
        return data(false, new TypeToken<ArrayList<Place>>() {}.getType(), "/places/search", "query", query,
                "page", String.valueOf(page));
    }

    /**
     * Newest first; the server marks what it returns as seen.
     */
    public RequestResult<ArrayList<Notification>> getNotificationsRequest(int page) {
        return data(false, new TypeToken<ArrayList<Notification>>() {}.getType(), "/notifications/list",
                "page", String.valueOf(page));
    }

    /**
     * Counts of unseen notifications and unread messages, whether the user's school changed since
     * the stored update date, and the score.
     */
    public static RequestResult<NewNotificationsResponse> getNewNotificationsRequest() {
        return data(false, NewNotificationsResponse.class, "/notifications/new",
                "school_last_update", SharedPrefsUtils.getSchoolLastUpdate());
    }

    public static RequestResult<ArrayList<ChatHistory>> getChatHistoryRequest(int page) {
        return data(false, new TypeToken<ArrayList<ChatHistory>>() {}.getType(), "/chats/list",
                "page", String.valueOf(page));
    }

    /**
     * The chat about postId between the two users, in either order, made when missing; a blocked
     * chat gives a ChatBlockedException. The server names both users itself, so otherMadeupName
     * is not sent.
     */
    public static RequestResult<ChatHistory> getMessageInfoRequest(String postId, String userA, String userB,
                                                                   String otherMadeupName) {
        return data(true, ChatHistory.class, "/chats/history", "post_id", postId, "user_id1", userA,
                "user_id2", userB);
    }

    /**
     * The messages dated after pointer (epoch seconds), oldest first.
     */
    public static RequestResult<ArrayList<ChatMessage>> getChatMessagesRequest(String historyId, String postId,
                                                                               String user1Id, String user2Id,
                                                                               String pointer) {
        return data(false, new TypeToken<ArrayList<ChatMessage>>() {}.getType(), "/chats/messages",
                "history_id", historyId, "post_id", postId, "user_id1", user1Id, "user_id2", user2Id,
                "pointer", pointer);
    }

    /**
     * message is plain text; it goes Base64-encoded. The answer is the stored message.
     */
    public static RequestResult<ChatMessage> sendChatMessageRequest(String historyId, String postId, String user1Id,
                                                                    String user2Id, String message) {
        return data(true, ChatMessage.class, "/chats/send", "history_id", historyId, "post_id", postId,
                "user_id1", user1Id, "user_id2", user2Id, "message", encodeBase64(message));
    }

    public static RequestResult<BasicResponse> blockChatWithUserRequest(String historyId, String postId,
                                                                       String postUserId) {
        return whole(true, BasicResponse.class, "/chats/block", "history_id", historyId, "post_id", postId,
                "post_user_id", postUserId);
    }

    public static RequestResult<BasicResponse> deleteChatHistoryRequest(String historyId, String postId) {
        return whole(true, BasicResponse.class, "/chats/delete", "history_id", historyId, "post_id", postId);
    }

    /**
     * Newest messages first by page, 20 a page.
     */
    public RequestResult<ArrayList<Message>> getPlaceMessagesRequest(String placeId, int page) {
        return data(false, new TypeToken<ArrayList<Message>>() {}.getType(), "/placechat/list", "place_id", placeId,
                "page", String.valueOf(page));
    }

    public RequestResult<ArrayList<Message>> getNewPlaceMessagesRequest(String placeId, String lastDate) {
        return data(false, new TypeToken<ArrayList<Message>>() {}.getType(), "/placechat/new", "place_id", placeId,
                "last_date", lastDate);
    }

    /**
     * Sends plain text; the answer holds every message after lastDate, the new one included.
     */
    public RequestResult<ArrayList<Message>> sendPlaceMessage(String placeId, String text, String lastDate) {
        return data(true, new TypeToken<ArrayList<Message>>() {}.getType(), "/placechat/send", "place_id", placeId,
                "message", text, "last_date", lastDate);
    }

    public static RequestResult<BooleanResponse> flagPlaceChatMessageRequest(String messageId) {
        return whole(true, BooleanResponse.class, "/placechat/flag", "message_id", messageId);
    }

    public RequestResult<BooleanResponse> deletePlaceChatMessageRequest(String messageId) {
        return whole(true, BooleanResponse.class, "/placechat/delete", "message_id", messageId);
    }

    /**
     * The nearest city to latLng, with its coordinates; null when the lookup fails.
     */
    public static CityLocationResult getCurrentUserLocationRequest(LatLng latLng, Context context) {
        try {
            JsonObject city = request(false, geocodeUrl, "lat", String.valueOf(latLng.latitude),
                    "lng", String.valueOf(latLng.longitude)).getAsJsonObject();
            return new CityLocationResult(new LatLng(city.get("lat").getAsDouble(), city.get("lng").getAsDouble()),
                    city.get("city").getAsString());
        } catch (Exception e) {
            Log.error("City lookup failed", e);
            return null;
        }
    }

    /**
     * GIFs whose tags match text, from offset on.
     */
    public static RequestResult<GiphyResponse> giphySearchRequest(String text, int offset) {
        try {
            return value(request(false, giphyUrl, "q", text, "offset", String.valueOf(offset)), GiphyResponse.class);
        } catch (Exception e) {
            return failure(e);
        }
    }

    /**
     * Venues near latLng, nearest first, whose name contains query when given.
     */
    public static RequestResult<ArrayList<FoursquareVenue>> getFoursquarePlacesRequest(LatLng latLng, String query) {
        if (latLng == null) {
            return failure(new IllegalArgumentException("No location for the venue search"));
        }
        try {
            JsonElement venues = request(false, foursquareUrl, "ll", latLng.latitude + "," + latLng.longitude,
                    "query", query).getAsJsonObject().get("venues");
            return value(venues, new TypeToken<ArrayList<FoursquareVenue>>() {}.getType());
        } catch (Exception e) {
            return failure(e);
        }
    }

    private static RequestResult<ArrayList<Post>> posts(String path, String... params) {
        return data(false, new TypeToken<ArrayList<Post>>() {}.getType(), path, params);
    }

    /**
     * A backend call whose value is the answer's "data".
     */
    private static <T> RequestResult<T> data(boolean post, Type type, String path, String... params) {
        try {
            return value(backend(post, path, params).get("data"), type);
        } catch (Exception e) {
            return failure(e);
        }
    }

    /**
     * A backend call whose value is the whole answer.
     */
    private static <T> RequestResult<T> whole(boolean post, Type type, String path, String... params) {
        try {
            return value(backend(post, path, params), type);
        } catch (Exception e) {
            return failure(e);
        }
    }

    /**
     * A missing value counts as a failure, so a successful result is never null.
     */
    private static <T> RequestResult<T> value(JsonElement json, Type type) {
        T result = gson.fromJson(json, type);
        return result == null ? WebUtil.<T>failure(new Exception("Empty answer")) : new RequestResult<T>(result, null);
    }

    private static <T> RequestResult<T> failure(Exception e) {
        Log.error(TAG, String.valueOf(e));
        return new RequestResult<T>(e);
    }

    private static JsonObject backend(boolean post, String path, String... params) throws Exception {
        String[] all = new String[params.length + 4];
        all[0] = "user_id";
        all[1] = SharedPrefsUtils.getUserId();
        all[2] = "sess_token";
        all[3] = SharedPrefsUtils.getSessionToken();
        System.arraycopy(params, 0, all, 4, params.length);
        return checked(request(post, serverUrl + path, all));
    }

    /**
     * Turns an answer with "success" not true into an exception.
     */
    private static JsonObject checked(JsonElement answer) throws Exception {
        JsonObject object = answer.getAsJsonObject();
        if (!object.has("success") || !object.get("success").getAsBoolean()) {
            String message = object.has("message") ? object.get("message").getAsString() : "Request failed";
            if (object.has("error") && "blocked".equals(object.get("error").getAsString())) {
                throw new ChatBlockedException(message);
            }
            throw new Exception(message);
        }
        return object;
    }

    /**
     * params are name, value pairs; pairs with a null value are left out. GET puts them in the
     * query, POST sends them as a form.
     */
    private static JsonElement request(boolean post, String url, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) {
                query.append(query.length() == 0 ? "" : "&").append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
        }
        HttpURLConnection connection;
        if (post) {
            connection = open(url);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            write(connection, query.toString().getBytes(UTF8));
        } else {
            connection = open(query.length() == 0 ? url : url + "?" + query);
        }
        return read(connection);
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static void write(HttpURLConnection connection, byte[] body) throws Exception {
        connection.setRequestMethod("POST");
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
    }

    private static JsonElement read(HttpURLConnection connection) throws Exception {
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + code + " from " + connection.getURL());
            }
            return JsonParser.parseString(new String(readAll(connection.getInputStream()), UTF8));
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static String encodeBase64(String text) {
        return text == null ? null : Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
    }
}

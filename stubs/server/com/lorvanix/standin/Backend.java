// Stand-in for the app's backend, not the real service: keeps users, posts, votes, reports,
// comments, notifications and chats in memory and computes every answer from what the app sends.
// Answers are {"success": true, "data": ...} or {"success": false, "message": ..., "error": ...};
// every path but /version and /users/register needs the user_id and sess_token of a registered
// device. Dates are epoch seconds as strings; message, comment and chat texts arrive Base64.
package com.lorvanix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

class Backend {

    static final int PAGE = 20;
    /** Reports from this many users hide a post, comment or place-chat message. */
    static final int REPORT_LIMIT = 3;
    static final String COLLEGE_MILES = "30";
    static final String HIGHSCHOOL_MILES = "10";
    /** The city feed holds the city posts within this many miles of the position. */
    static final String FEED_MILES = "50";
    /** Each has an avatar in the app's assets/Madeups. */
    static final String[] PSEUDONYMS = {"Fox", "Owl", "Bear", "Cat", "Koala", "Otter", "Panda", "Tiger"};
    static final String[] PUSH_FLAGS = {"push_like", "push_comment", "push_comment_other", "push_message", "push_nearby", "school_push_nearby"};
    /** Post keys kept for the server's own use, never sent. */
    static final String[] INTERNAL_POST_KEYS = {"hashtags", "keywords", "city_feed", "date", "expire", "thumb"};

    /** An answer with "success" false. */
    static class Fail extends Exception {
        final String error;

        Fail(String message) {
            this(message, null);
        }

        Fail(String message, String error) {
            super(message);
            this.error = error;
        }
    }

    private final StandInServer server;
    private int lastId;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> userByDevice = new HashMap<>();
    private final Map<String, JsonObject> posts = new LinkedHashMap<>();
    /** post id -> user id -> +1 up / -1 down */
    private final Map<String, Map<String, Integer>> votes = new HashMap<>();
    /** "post:id", "comment:id" or "message:id" -> reporting users */
    private final Map<String, Set<String>> reports = new HashMap<>();
    /** post id -> user id -> pseudonym, in order of first appearance */
    private final Map<String, Map<String, String>> pseudonyms = new HashMap<>();
    private final Map<String, JsonObject> comments = new LinkedHashMap<>();
    /** keyword (lower case) -> keyword object */
    private final Map<String, JsonObject> keywords = new LinkedHashMap<>();
    private final Map<String, JsonObject> notifications = new LinkedHashMap<>();
    private final Map<String, Set<String>> notificationActors = new HashMap<>();
    private final Map<String, JsonObject> histories = new LinkedHashMap<>();
    private final List<JsonObject> chatMessages = new ArrayList<>();
    private final Map<String, JsonObject> placeMessages = new LinkedHashMap<>();

    Backend(StandInServer server) {
        this.server = server;
    }

    JsonObject handle(String path, StandInServer.Req r) {
        try {
            if (path.equals("/version")) {
                return ok(new JsonPrimitive(StandInServer.version));
            }
            if (path.equals("/users/register")) {
                return register(r);
            }
            JsonObject me = users.get(r.s("user_id", ""));
            if (me == null || !s(me, "sess_token").equals(r.s("sess_token"))) {
                throw new Fail("Invalid session");
            }
            switch (path) {
                case "/users/location": return updateLocation(r, me);
                case "/users/distance": return updateDistance(r, me);
                case "/users/gcm": me.addProperty("gcm_id", r.s("gcm_id", "")); return done("Saved");
                case "/users/settings": return updateSettings(r, me);
                case "/schools/nearby": return ok(nearbySchools(me));
                case "/schools/search": return ok(searchSchools(r.s("query", "")));
                case "/schools/get": return ok(school(r.s("school_id", "")));
                case "/posts/create": return ok(view(createPost(r, me), me, position(r, me)));
                case "/posts/feed": return feed(r, me);
                case "/posts/get": return ok(view(post(r.s("post_id", "")), me, position(r, me)));
                case "/posts/mine": return posts(r, me, position(r, me), p -> s(p, "user_id").equals(s(me, "user_id")), false);
                case "/posts/place": return placePosts(r, me);
                case "/posts/map": return mapPosts(r, me);
                case "/posts/hashtag": return hashtagPosts(r, me);
                case "/posts/keyword": return posts(r, me, position(r, me), p -> has(p.getAsJsonArray("keywords"), r.s("keyword_id", "")), false);
                case "/posts/vote": return vote(r, me);
                case "/posts/flag": post(r.s("post_id", "")); return report("post:" + r.s("post_id"), me);
                case "/posts/delete": return deletePost(r, me);
                case "/comments/list": return listComments(r);
                case "/comments/add": return addComment(r, me);
                case "/comments/flag": comment(r.s("comment_id", "")); return report("comment:" + r.s("comment_id"), me);
                case "/comments/delete": return deleteComment(r, me);
                case "/hashtags/search": return ok(hashtags(normalTag(r.s("text", ""))));
                case "/hashtags/trending": return ok(hashtags(""));
                case "/keywords/search": return searchKeywords(r);
                case "/places/search": return searchPlaces(r);
                case "/notifications/list": return listNotifications(r, me);
                case "/notifications/new": return newCounts(r, me);
                case "/chats/list": return listChats(r, me);
                case "/chats/history": return ok(historyView(findOrCreateHistory(r, me), me));
                case "/chats/messages": return chatMessages(r, me);
                case "/chats/send": return sendChatMessage(r, me);
                case "/chats/block": history(r, me).addProperty("blocked", "1"); return done("Blocked");
                case "/chats/delete": return deleteChat(r, me);
                case "/placechat/list": return placeChatPage(r);
                case "/placechat/new": return ok(placeChatSince(r.s("place_id", ""), r.s("last_date", "0"), null));
                case "/placechat/send": return sendPlaceMessage(r, me);
                case "/placechat/flag": placeMessage(r.s("message_id", "")); report("message:" + r.s("message_id"), me); return ok(new JsonPrimitive(true));
                case "/placechat/delete": return deletePlaceMessage(r, me);
                default: throw new Fail("Unknown path " + path);
            }
        } catch (Fail fail) {
            JsonObject answer = new JsonObject();
            answer.addProperty("success", false);
            answer.addProperty("message", fail.getMessage());
            if (fail.error != null) {
                answer.addProperty("error", fail.error);
            }
            return answer;
        }
    }

    // ------------------------------------------------------------ users

    /** Finds or makes the user of the device id; the same device keeps its user and token. */
    private JsonObject register(StandInServer.Req r) throws Fail {
        String device = r.s("device_id", "");
        if (device.isEmpty()) {
            throw new Fail("No device id");
        }
        JsonObject user = users.get(userByDevice.getOrDefault(device, ""));
        if (user == null) {
            String id = nextId();
            user = put(new JsonObject(), "user_id", id, "device_id", device, "sess_token", UUID.randomUUID().toString(),
                    "register_date", now(), "school_id", "0", "school_zone", "0", "pref_distance", "50",
                    "push_nearby_distance", "5", "is_active", "1", "is_logged_in", "1", "user_type", "0", "gcm_id", "");
            for (String flag : PUSH_FLAGS) {
                user.addProperty(flag, "1");
            }
            users.put(id, user);
            userByDevice.put(device, id);
        }
        setPosition(user, r);
        put(user, "version", r.s("version", ""), "last_login", now());
        JsonObject answer = put(new JsonObject(), "message", "", "schoolLastUpdate", schoolUpdate(user),
                "max_search_college_distance", COLLEGE_MILES, "max_search_highschool_distance", HIGHSCHOOL_MILES,
                "selectable_colors", "#e57373,#64b5f6,#81c784,#ffb74d,#ba68c8,#4db6ac",
                "backup_colors", "#f06292,#7986cb,#aed581,#ffd54f",
                "imgpost", r.base + "/img/post/", "imgpostthumb", r.base + "/img/post/thumb/",
                "imgmessage", r.base + "/img/message/", "imgmessagethumb", r.base + "/img/message/thumb/");
        answer.addProperty("success", true);
        answer.add("user", put(user.deepCopy(), "score", score(user)));
        answer.add("config", put(new JsonObject(), "distance_limit", FEED_MILES, "school_status", "1"));
        return answer;
    }

    private JsonObject updateLocation(StandInServer.Req r, JsonObject me) throws Fail {
        if (r.d("lat") == null || r.d("lng") == null) {
            throw new Fail("No position");
        }
        setPosition(me, r);
        JsonObject answer = ok(new JsonPrimitive(true));
        answer.addProperty("usedAPI", false);
        answer.addProperty("current_time", System.currentTimeMillis() / 1000);
        answer.addProperty("address", server.nearestCity(r.d("lat"), r.d("lng")).get("city").getAsString());
        return answer;
    }

    private JsonObject updateDistance(StandInServer.Req r, JsonObject me) throws Fail {
        Double miles = r.d("pref_distance");
        if (miles == null || miles <= 0) {
            throw new Fail("Bad distance");
        }
        me.addProperty("pref_distance", r.s("pref_distance"));
        return done("Saved");
    }

    /** Push switches come as "1"/"0" and go back as JSON booleans, with the school id echoed. */
    private JsonObject updateSettings(StandInServer.Req r, JsonObject me) throws Fail {
        String schoolId = r.s("school_id", s(me, "school_id"));
        if (!schoolId.equals("0")) {
            school(schoolId);
        }
        me.addProperty("school_id", schoolId);
        me.addProperty("school_zone", r.s("school_zone", s(me, "school_zone")));
        JsonObject settings = put(new JsonObject(), "is_logged_in", "1", "school_zone", s(me, "school_zone"), "school_id", schoolId);
        for (String flag : PUSH_FLAGS) {
            me.addProperty(flag, r.s(flag, s(me, flag)));
            settings.addProperty(flag, s(me, flag).equals("1"));
        }
        return ok(settings);
    }

    private void setPosition(JsonObject user, StandInServer.Req r) {
        if (r.d("lat") != null && r.d("lng") != null) {
            put(user, "lat", r.s("lat"), "lng", r.s("lng"));
        }
    }

    /** The request's lat/lng, else the user's last known position, else null. */
    private double[] position(StandInServer.Req r, JsonObject me) {
        if (r.d("lat") != null && r.d("lng") != null) {
            return new double[] {r.d("lat"), r.d("lng")};
        }
        return me.has("lat") ? new double[] {me.get("lat").getAsDouble(), me.get("lng").getAsDouble()} : null;
    }

    /** The sum of the votes on the user's posts. */
    private String score(JsonObject user) {
        int score = 0;
        for (JsonObject post : posts.values()) {
            if (s(post, "user_id").equals(s(user, "user_id")) && s(post, "is_deleted").equals("0")) {
                score += likes(post);
            }
        }
        return String.valueOf(score);
    }

    private String schoolUpdate(JsonObject user) {
        JsonObject school = StandInServer.find(server.schools, "school_id", s(user, "school_id"));
        return school == null ? "0" : s(school, "update_date");
    }

    // ------------------------------------------------------------ schools

    /** Colleges (type 1) and high schools (type 2) within their search distance, nearest first. */
    private JsonArray nearbySchools(JsonObject me) {
        List<JsonObject> found = new ArrayList<>();
        double lat = me.has("lat") ? me.get("lat").getAsDouble() : 0;
        double lng = me.has("lng") ? me.get("lng").getAsDouble() : 0;
        for (JsonObject school : server.schools) {
            String type = s(school, "school_type");
            String limit = type.equals("1") ? COLLEGE_MILES : type.equals("2") ? HIGHSCHOOL_MILES : null;
            if (me.has("lat") && limit != null && milesTo(school, lat, lng) <= Double.parseDouble(limit)) {
                found.add(school);
            }
        }
        found.sort(Comparator.comparingDouble(school -> milesTo(school, lat, lng)));
        return array(found);
    }

    private JsonArray searchSchools(String query) {
        String q = query.toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject school : server.schools) {
            String type = s(school, "school_type");
            if ((type.equals("1") || type.equals("2")) && (s(school, "school_name").toLowerCase(Locale.ROOT).contains(q)
                    || s(school, "school_abb").toLowerCase(Locale.ROOT).startsWith(q))) {
                found.add(school);
            }
        }
        return array(found);
    }

    private JsonObject school(String id) throws Fail {
        JsonObject school = StandInServer.find(server.schools, "school_id", id);
        if (school == null) {
            throw new Fail("No such school");
        }
        return school;
    }

    private static double milesTo(JsonObject o, double lat, double lng) {
        return StandInServer.miles(lat, lng, StandInServer.num(o, "lat"), StandInServer.num(o, "lng"));
    }

    // ------------------------------------------------------------ posts

    /**
     * Stores the multipart post: the Base64 message and the other fields as sent, the city nearest
     * to the position, the school's name and place for a school post, the uploaded images.
     */
    private JsonObject createPost(StandInServer.Req r, JsonObject me) throws Fail {
        double[] at = position(r, me);
        if (at == null) {
            throw new Fail("No position");
        }
        if (r.s("message", "").isEmpty() && !r.files.containsKey("photo") && r.s("gif_url", "").isEmpty()) {
            throw new Fail("Empty post");
        }
        String id = nextId();
        JsonObject post = put(new JsonObject(), "post_id", id, "user_id", s(me, "user_id"), "message", r.s("message", ""),
                "background_color", r.s("background_color", ""), "gif_url", r.s("gif_url", ""),
                "lat", String.valueOf(at[0]), "lng", String.valueOf(at[1]), "is_deleted", "0",
                "city", server.nearestCity(at[0], at[1]).get("city").getAsString(),
                "place_types", r.s("place_types", "anonymouse"), "location_type", r.s("place_types", "anonymouse"));
        if (!r.s("place_name", "").isEmpty()) {
            post.addProperty("place_id", r.s("place_id", "custom_" + id));
            for (String key : new String[] {"place_name", "place_icon", "place_vicinity", "place_lat", "place_lng"}) {
                post.addProperty(key, r.s(key, ""));
            }
        }
        boolean cityFeed = !"0".equals(r.s("city_feed"));
        post.addProperty("city_feed", cityFeed ? "1" : "0");
        String schoolId = "0";
        if (!cityFeed) {
            schoolId = r.s("school_id", "0").equals("0") ? s(me, "school_id") : r.s("school_id");
            JsonObject school = school(schoolId);
            put(post, "school_full_name", s(school, "school_name"), "school_lat", s(school, "lat"),
                    "school_lng", s(school, "lng"), "school_ids", schoolId);
        }
        post.addProperty("school_id", schoolId);
        JsonArray tags = new JsonArray();
        for (String tag : r.s("hashtags", "").split(",")) {
            if (!normalTag(tag).isEmpty() && !has(tags, "#" + normalTag(tag))) {
                tags.add("#" + normalTag(tag));
            }
        }
        post.add("hashtags", tags);
        JsonArray keywordIds = new JsonArray();
        // The app sends no keywords; then the post's topics are the words of its text.
        String topics = r.s("keywords", decode(r.s("message", "")).toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", ","));
        for (String word : topics.split(",")) {
            if (!word.trim().isEmpty()) {
                JsonObject keyword = keywords.computeIfAbsent(word.trim().toLowerCase(Locale.ROOT), k -> new JsonObject());
                if (!keyword.has("keyword_id")) {
                    put(keyword, "keyword_id", nextId(), "keyword", word.trim());
                }
                keywordIds.add(s(keyword, "keyword_id"));
            }
        }
        post.add("keywords", keywordIds);
        long now = System.currentTimeMillis() / 1000;
        post.addProperty("date", now);
        post.addProperty("expire", now + Long.parseLong(r.s("duration", "15768000000")) / 1000);
        String name = id + ".jpg";
        storeImage(r, "photo", "post/" + name, post, "photo", name);
        storeImage(r, "thumbnail", "post/thumb/" + name, post, "thumb", name);
        storeImage(r, "gif_large", "post/g" + name, post, "gif_thumb_photo", "g" + name);
        storeImage(r, "gif_small", "post/thumb/g" + name, null, null, null);
        posts.put(id, post);
        return post;
    }

    private void storeImage(StandInServer.Req r, String file, String path, JsonObject post, String key, String name) {
        if (r.files.containsKey(file)) {
            server.images.put(path, r.files.get(file));
            if (post != null) {
                post.addProperty(key, name);
            }
        }
    }

    /** A post as one viewer sees it: counts, the viewer's vote, distance in miles and nearby. */
    private JsonObject view(JsonObject post, JsonObject me, double[] at) {
        JsonObject view = post.deepCopy();
        for (String key : INTERNAL_POST_KEYS) {
            view.remove(key);
        }
        Integer vote = votes.getOrDefault(s(post, "post_id"), Map.of()).get(s(me, "user_id"));
        double miles = at == null ? -1 : milesTo(post, at[0], at[1]);
        return put(view, "likes", String.valueOf(likes(post)), "liked", vote == null ? "0" : "1",
                "liked_up", vote != null && vote > 0 ? "1" : "0", "liked_down", vote != null && vote < 0 ? "1" : "0",
                "comments", String.valueOf(visibleComments(s(post, "post_id")).size()),
                "distance", at == null ? "" : String.format(Locale.US, "%.2f", miles),
                "nearby", at != null && miles <= me.get("pref_distance").getAsDouble() ? "1" : "0");
    }

    private int likes(JsonObject post) {
        int likes = 0;
        for (int vote : votes.getOrDefault(s(post, "post_id"), Map.of()).values()) {
            likes += vote;
        }
        return likes;
    }

    /** A post that is not deleted, expired or hidden by reports; else a Fail. */
    private JsonObject post(String id) throws Fail {
        JsonObject post = posts.get(id);
        if (post == null || !visible(post)) {
            throw new Fail(post == null ? "No such post" : "Post deleted");
        }
        return post;
    }

    private boolean visible(JsonObject post) {
        return s(post, "is_deleted").equals("0") && post.get("expire").getAsLong() > System.currentTimeMillis() / 1000
                && !hidden("post:" + s(post, "post_id"));
    }

    /** A page of the visible posts that pass filter, newest first, or by votes for tab "0". */
    private JsonObject posts(StandInServer.Req r, JsonObject me, double[] at, Predicate<JsonObject> filter, boolean nearbyFirst) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject post : posts.values()) {
            if (visible(post) && filter.test(post)) {
                list.add(0, view(post, me, at));
            }
        }
        if ("0".equals(r.s("tab"))) {
            list.sort(Comparator.comparingInt(post -> -Integer.parseInt(s(post, "likes"))));
        }
        if (nearbyFirst) {
            list.sort(Comparator.comparing(post -> s(post, "nearby").equals("1") ? 0 : 1));
        }
        return ok(page(list, r.i("page")));
    }

    /** location "1": the user's school's posts; "0": the city feed near the position, nearby first. */
    private JsonObject feed(StandInServer.Req r, JsonObject me) {
        String school = s(me, "school_id");
        if ("1".equals(r.s("location"))) {
            return posts(r, me, position(r, me), p -> !school.equals("0") && s(p, "city_feed").equals("0") && s(p, "school_id").equals(school), false);
        }
        double[] at = position(r, me);
        return posts(r, me, at, p -> s(p, "city_feed").equals("1")
                && (at == null || milesTo(p, at[0], at[1]) <= Double.parseDouble(FEED_MILES)), true);
    }

    /** By "city_Name", by place id, or with no place id the school's posts; distances from the user. */
    private JsonObject placePosts(StandInServer.Req r, JsonObject me) {
        String placeId = r.s("place_id", "");
        double[] at = me.has("lat") ? new double[] {me.get("lat").getAsDouble(), me.get("lng").getAsDouble()} : null;
        if (placeId.startsWith("city_")) {
            return posts(r, me, at, p -> s(p, "city_feed").equals("1") && ("city_" + s(p, "city").replace(" ", "")).equals(placeId), false);
        }
        if (!placeId.isEmpty()) {
            return posts(r, me, at, p -> placeId.equals(s(p, "place_id")), false);
        }
        String school = r.s("school_id", "");
        return posts(r, me, at, p -> "1".equals(r.s("is_school_place")) && s(p, "city_feed").equals("0") && s(p, "school_id").equals(school), false);
    }

    /** The posts inside the region: center_lat/lng with lat_span/lng_span, the full heights. */
    private JsonObject mapPosts(StandInServer.Req r, JsonObject me) throws Fail {
        Double lat = r.d("center_lat");
        Double lng = r.d("center_lng");
        Double latSpan = r.d("lat_span");
        Double lngSpan = r.d("lng_span");
        if (lat == null || lng == null || latSpan == null || lngSpan == null) {
            throw new Fail("No region");
        }
        return posts(r, me, position(r, me), p -> Math.abs(StandInServer.num(p, "lat") - lat) <= Math.abs(latSpan) / 2
                && Math.abs(StandInServer.num(p, "lng") - lng) <= Math.abs(lngSpan) / 2, false);
    }

    /** Posts carrying the tag; location "1" keeps the user's school's posts only. */
    private JsonObject hashtagPosts(StandInServer.Req r, JsonObject me) {
        String tag = "#" + normalTag(r.s("hashtag", ""));
        String school = s(me, "school_id");
        return posts(r, me, position(r, me), p -> has(p.getAsJsonArray("hashtags"), tag)
                && (!"1".equals(r.s("location")) || s(p, "school_id").equals(school)), false);
    }

    /** One vote per user and post: the same direction again clears it, the other replaces it. */
    private JsonObject vote(StandInServer.Req r, JsonObject me) throws Fail {
        JsonObject post = post(r.s("post_id", ""));
        Map<String, Integer> postVotes = votes.computeIfAbsent(s(post, "post_id"), k -> new HashMap<>());
        int vote = "1".equals(r.s("up")) ? 1 : -1;
        String voter = s(me, "user_id");
        if (Integer.valueOf(vote).equals(postVotes.get(voter))) {
            postVotes.remove(voter);
        } else {
            postVotes.put(voter, vote);
            notify(s(post, "user_id"), voter, 0, vote > 0 ? 0 : 1, post, "");
        }
        return done("Voted");
    }

    private JsonObject deletePost(StandInServer.Req r, JsonObject me) throws Fail {
        JsonObject post = post(r.s("post_id", ""));
        if (!s(post, "user_id").equals(s(me, "user_id"))) {
            throw new Fail("Not your post");
        }
        post.addProperty("is_deleted", "1");
        return done("Deleted");
    }

    private JsonObject report(String key, JsonObject me) {
        reports.computeIfAbsent(key, k -> new HashSet<>()).add(s(me, "user_id"));
        return done("Reported");
    }

    private boolean hidden(String key) {
        return reports.getOrDefault(key, Set.of()).size() >= REPORT_LIMIT;
    }

    // ------------------------------------------------------------ comments

    private List<JsonObject> visibleComments(String postId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject comment : comments.values()) {
            if (s(comment, "post_id").equals(postId) && !comment.has("deleted") && !hidden("comment:" + s(comment, "comment_id"))) {
                list.add(comment);
            }
        }
        return list;
    }

    /** Oldest first; comment_count counts all visible comments. */
    private JsonObject listComments(StandInServer.Req r) throws Fail {
        JsonObject post = post(r.s("post_id", ""));
        List<JsonObject> list = visibleComments(s(post, "post_id"));
        JsonObject data = put(new JsonObject(), "post_id", s(post, "post_id"), "comment_count", String.valueOf(list.size()));
        data.add("comments", page(list, r.i("page")));
        return ok(data);
    }

    /**
     * Stores the comment under the user's pseudonym on this post (the author's is empty, with
     * post_specific_id "0") and notifies: the author (1), a commenter named as "@Name" (2 from the
     * author, 3 from another), the other commenters (11 from the author, 15 from another).
     */
    private JsonObject addComment(StandInServer.Req r, JsonObject me) throws Fail {
        JsonObject post = post(r.s("post_id", ""));
        String text = decode(r.s("comment", ""));
        if (text.trim().isEmpty()) {
            throw new Fail("Empty comment");
        }
        String writer = s(me, "user_id");
        String author = s(post, "user_id");
        String id = nextId();
        JsonObject comment = put(new JsonObject(), "comment_id", id, "post_id", s(post, "post_id"), "user_id", writer,
                "comment_date", now(), "comment", r.s("comment"), "comment_original", text,
                "madeup_name", pseudonym(post, writer), "likes", "0", "liked", "0", "post_specific_id",
                String.valueOf(new ArrayList<>(pseudonyms.get(s(post, "post_id")).keySet()).indexOf(writer) + 1));
        Set<String> others = new HashSet<>();
        for (JsonObject earlier : visibleComments(s(post, "post_id"))) {
            others.add(s(earlier, "user_id"));
        }
        comments.put(id, comment);
        notify(author, writer, 1, 0, post, id);
        for (String other : others) {
            if (!other.equals(author)) {
                boolean named = text.contains("@" + pseudonym(post, other));
                notify(other, writer, writer.equals(author) ? (named ? 2 : 11) : (named ? 3 : 15), 0, post, id);
            }
        }
        return done("Comment added");
    }

    private JsonObject comment(String id) throws Fail {
        JsonObject comment = comments.get(id);
        if (comment == null || comment.has("deleted")) {
            throw new Fail("No such comment");
        }
        return comment;
    }

    private JsonObject deleteComment(StandInServer.Req r, JsonObject me) throws Fail {
        JsonObject comment = comment(r.s("comment_id", ""));
        if (!s(comment, "user_id").equals(s(me, "user_id"))) {
            throw new Fail("Not your comment");
        }
        comment.addProperty("deleted", "1");
        return done("Deleted");
    }

    /** Per post, the author is "" and every other user gets the next name on first appearance. */
    private String pseudonym(JsonObject post, String userId) {
        Map<String, String> names = pseudonyms.computeIfAbsent(s(post, "post_id"), k -> new LinkedHashMap<>());
        if (userId.equals(s(post, "user_id"))) {
            return "";
        }
        return names.computeIfAbsent(userId, k -> PSEUDONYMS[names.size() % PSEUDONYMS.length]);
    }

    // ------------------------------------------------------------ search

    /** Tags of the visible posts starting with prefix, most used first. */
    private JsonArray hashtags(String prefix) {
        Map<String, Integer> uses = new TreeMap<>();
        for (JsonObject post : posts.values()) {
            if (visible(post)) {
                for (JsonElement tag : post.getAsJsonArray("hashtags")) {
                    if (normalTag(tag.getAsString()).startsWith(prefix)) {
                        uses.merge(tag.getAsString(), 1, Integer::sum);
                    }
                }
            }
        }
        List<String> tags = new ArrayList<>(uses.keySet());
        tags.sort(Comparator.comparingInt(tag -> -uses.get(tag)));
        JsonArray array = new JsonArray();
        for (String tag : tags.subList(0, Math.min(PAGE, tags.size()))) {
            array.add(tag);
        }
        return array;
    }

    private JsonObject searchKeywords(StandInServer.Req r) {
        String query = r.s("query", "").toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (Map.Entry<String, JsonObject> entry : keywords.entrySet()) {
            if (entry.getKey().contains(query)) {
                found.add(entry.getValue());
            }
        }
        return ok(page(found, r.i("page")));
    }

    /** The places that visible posts carry, by name. */
    private JsonObject searchPlaces(StandInServer.Req r) {
        String query = r.s("query", "").toLowerCase(Locale.ROOT);
        Map<String, JsonObject> found = new LinkedHashMap<>();
        for (JsonObject post : posts.values()) {
            if (visible(post) && post.has("place_id") && s(post, "place_name").toLowerCase(Locale.ROOT).contains(query)) {
                JsonObject place = found.computeIfAbsent(s(post, "place_id"), k -> new JsonObject());
                for (String key : new String[] {"place_id", "place_name", "place_icon", "place_vicinity", "place_lat", "place_lng", "place_types"}) {
                    place.add(key, post.get(key));
                }
                put(place, "place_likes", "0", "place_liked", "0", "school_ids", s(post, "school_id"));
            }
        }
        return ok(page(new ArrayList<>(found.values()), r.i("page")));
    }

    // ------------------------------------------------------------ notifications

    /**
     * One unseen notification per receiver, type and post gathers its actors (straight_count);
     * nothing is sent for the user's own actions.
     */
    private void notify(String to, String from, int type, int subType, JsonObject post, String commentId) {
        if (to.equals(from)) {
            return;
        }
        JsonObject notification = null;
        for (JsonObject n : notifications.values()) {
            if (s(n, "user_id").equals(to) && s(n, "notif_type").equals(String.valueOf(type))
                    && s(n, "extra").equals(s(post, "post_id")) && s(n, "is_new").equals("1")) {
                notification = n;
            }
        }
        if (notification == null) {
            String id = nextId();
            notification = put(new JsonObject(), "notif_id", id, "user_id", to, "notif_type", String.valueOf(type),
                    "extra", s(post, "post_id"), "is_new", "1", "version", "1", "pic_info", post.has("thumb") ? s(post, "thumb") : "");
            notifications.put(id, notification);
        }
        Set<String> actors = notificationActors.computeIfAbsent(s(notification, "notif_id"), k -> new HashSet<>());
        actors.add(from);
        put(notification, "sub_type", String.valueOf(subType), "notif_date", now(), "straight_count", String.valueOf(actors.size()),
                "comment_id", commentId, "add_user_id", from, "likes", String.valueOf(likes(post)),
                "icon_name", from.equals(s(post, "user_id")) ? "Author" : pseudonym(post, from));
    }

    /** Newest first; what is returned counts as seen from then on. */
    private JsonObject listNotifications(StandInServer.Req r, JsonObject me) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject n : notifications.values()) {
            if (s(n, "user_id").equals(s(me, "user_id"))) {
                mine.add(0, n);
            }
        }
        mine.sort(Comparator.comparingLong(n -> -Long.parseLong(s(n, "notif_date"))));
        JsonArray page = page(mine, r.i("page"));
        JsonObject answer = ok(page.deepCopy());
        for (JsonElement n : page) {
            n.getAsJsonObject().addProperty("is_new", "0");
        }
        return answer;
    }

    private JsonObject newCounts(StandInServer.Req r, JsonObject me) {
        int newNotifications = 0;
        for (JsonObject n : notifications.values()) {
            if (s(n, "user_id").equals(s(me, "user_id")) && s(n, "is_new").equals("1")) {
                newNotifications++;
            }
        }
        // Chats with unread messages, as the app's chat list counts them for the messages tab.
        int unread = 0;
        for (JsonObject history : histories.values()) {
            int side = side(history, me);
            if (side > 0 && !s(history, "new_msg" + side).equals("0")) {
                unread++;
            }
        }
        String update = schoolUpdate(me);
        return ok(put(new JsonObject(), "new_notifications", String.valueOf(newNotifications), "new_messages", String.valueOf(unread),
                "new_school", Long.parseLong(update) > Long.parseLong(r.s("school_last_update", "0")) ? "1" : "0",
                "is_active", "1", "score", score(me), "school_last_update", update));
    }

    // ------------------------------------------------------------ private chats

    /** 1 or 2 for a participant of the history, else 0. */
    private static int side(JsonObject history, JsonObject me) {
        return s(history, "user_id1").equals(s(me, "user_id")) ? 1 : s(history, "user_id2").equals(s(me, "user_id")) ? 2 : 0;
    }

    /** The history of the post and the unordered pair of users, made when missing. */
    private JsonObject findOrCreateHistory(StandInServer.Req r, JsonObject me) throws Fail {
        JsonObject post = post(r.s("post_id", ""));
        String a = r.s("user_id1", "");
        String b = r.s("user_id2", "");
        if (a.equals(b) || !users.containsKey(a) || !users.containsKey(b) || !(a.equals(s(me, "user_id")) || b.equals(s(me, "user_id")))) {
            throw new Fail("Bad chat users");
        }
        for (JsonObject history : histories.values()) {
            String one = s(history, "user_id1");
            String two = s(history, "user_id2");
            if (s(history, "post_id").equals(s(post, "post_id")) && (one.equals(a) && two.equals(b) || one.equals(b) && two.equals(a))) {
                return unblocked(history);
            }
        }
        String id = nextId();
        JsonObject history = put(new JsonObject(), "history_id", id, "post_id", s(post, "post_id"), "user_id1", a, "user_id2", b,
                "new_msg1", "0", "new_msg2", "0", "blocked", "0", "removed1", "0", "removed2", "0");
        histories.put(id, history);
        return history;
    }

    private static JsonObject unblocked(JsonObject history) throws Fail {
        if (s(history, "blocked").equals("1")) {
            throw new Fail("Chat blocked", "blocked");
        }
        return history;
    }

    /** The history named by history_id, which the user takes part in. */
    private JsonObject history(StandInServer.Req r, JsonObject me) throws Fail {
        JsonObject history = histories.get(r.s("history_id", ""));
        if (history == null || side(history, me) == 0) {
            throw new Fail("No such chat");
        }
        return history;
    }

    /** The history with the post's fields and both pseudonyms ("Author" for the post's author). */
    private JsonObject historyView(JsonObject history, JsonObject me) {
        JsonObject view = history.deepCopy();
        JsonObject post = posts.get(s(history, "post_id"));
        for (int side = 1; side <= 2; side++) {
            view.addProperty("user_madeup_name" + side, chatName(post, s(history, "user_id" + side)));
        }
        put(view, "post_user_id", s(post, "user_id"), "post_message", s(post, "message"),
                "photo", post.has("thumb") ? s(post, "thumb") : "", "expire_date", post.get("expire").getAsString());
        for (String key : new String[] {"background_color", "gif_url", "gif_thumb_photo", "place_id", "place_icon", "place_types", "place_vicinity", "place_name", "place_lat", "place_lng", "is_deleted"}) {
            view.add(key, post.get(key));
        }
        if (history.has("last_msg_user_id")) {
            view.addProperty("last_msg_madeup_name", chatName(post, s(history, "last_msg_user_id")));
        }
        return view;
    }

    private String chatName(JsonObject post, String userId) {
        return userId.equals(s(post, "user_id")) ? "Author" : pseudonym(post, userId);
    }

    /** The user's chats with messages that the user has not deleted, latest message first. */
    private JsonObject listChats(StandInServer.Req r, JsonObject me) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject history : histories.values()) {
            int side = side(history, me);
            if (side > 0 && history.has("last_msg") && s(history, "removed" + side).equals("0")) {
                list.add(0, historyView(history, me));
            }
        }
        list.sort(Comparator.comparingLong(h -> -Long.parseLong(s(h, "last_msg_date"))));
        return ok(page(list, r.i("page")));
    }

    /** The messages dated after the pointer, oldest first; they count as read for the user. */
    private JsonObject chatMessages(StandInServer.Req r, JsonObject me) throws Fail {
        JsonObject history = unblocked(history(r, me));
        long pointer = Long.parseLong(r.s("pointer", "0"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject message : chatMessages) {
            if (s(message, "postSpecificId").equals(s(history, "history_id")) && Long.parseLong(s(message, "msgDate")) > pointer) {
                list.add(message);
            }
        }
        history.addProperty("new_msg" + side(history, me), "0");
        return ok(array(list));
    }

    /** Stores a text message; its date is after the chat's previous one, so pointers miss none. */
    private JsonObject sendChatMessage(StandInServer.Req r, JsonObject me) throws Fail {
        JsonObject history = unblocked(history(r, me));
        if (decode(r.s("message", "")).isEmpty()) {
            throw new Fail("Empty message");
        }
        int side = side(history, me);
        long date = System.currentTimeMillis() / 1000;
        for (JsonObject earlier : chatMessages) {
            if (s(earlier, "postSpecificId").equals(s(history, "history_id"))) {
                date = Math.max(date, Long.parseLong(s(earlier, "msgDate")) + 1);
            }
        }
        String other = String.valueOf(3 - side);
        JsonObject message = put(new JsonObject(), "messageId", nextId(), "userId", s(me, "user_id"), "postId", s(history, "post_id"),
                "message", r.s("message"), "msgType", "1", "msgDate", String.valueOf(date),
                "postSpecificId", s(history, "history_id"), "otherUserId", s(history, "user_id" + other));
        message.addProperty("fakeMessage", false);
        chatMessages.add(message);
        put(history, "last_msg", r.s("message"), "last_msg_date", String.valueOf(date), "last_msg_user_id", s(me, "user_id"),
                "new_msg" + other, String.valueOf(Integer.parseInt(s(history, "new_msg" + other)) + 1), "removed1", "0", "removed2", "0");
        return ok(message);
    }

    /** Hides the chat from the user's list until a new message comes. */
    private JsonObject deleteChat(StandInServer.Req r, JsonObject me) throws Fail {
        JsonObject history = history(r, me);
        put(history, "removed" + side(history, me), "1", "new_msg" + side(history, me), "0");
        return done("Deleted");
    }

    // ------------------------------------------------------------ place chats

    private JsonObject placeMessage(String id) throws Fail {
        JsonObject message = placeMessages.get(id);
        if (message == null || message.has("deleted")) {
            throw new Fail("No such message");
        }
        return message;
    }

    private List<JsonObject> placeChat(String placeId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject message : placeMessages.values()) {
            if (s(message, "place_id").equals(placeId) && !message.has("deleted") && !hidden("message:" + s(message, "message_id"))) {
                list.add(message);
            }
        }
        return list;
    }

    /** Pages from the newest message back. */
    private JsonObject placeChatPage(StandInServer.Req r) {
        List<JsonObject> list = placeChat(r.s("place_id", ""));
        Collections.reverse(list);
        return ok(page(list, r.i("page"), this::placeView));
    }

    /** The messages dated after lastDate, oldest first, plus always the one just sent. */
    private JsonArray placeChatSince(String placeId, String lastDate, JsonObject sent) {
        JsonArray array = new JsonArray();
        for (JsonObject message : placeChat(placeId)) {
            if (message == sent || Long.parseLong(s(message, "message_date")) > Long.parseLong(lastDate)) {
                array.add(placeView(message));
            }
        }
        return array;
    }

    private JsonObject sendPlaceMessage(StandInServer.Req r, JsonObject me) throws Fail {
        String placeId = r.s("place_id", "");
        if (placeId.isEmpty() || r.s("message", "").trim().isEmpty()) {
            throw new Fail("Empty message");
        }
        long date = System.currentTimeMillis() / 1000;
        for (JsonObject earlier : placeChat(placeId)) {
            date = Math.max(date, Long.parseLong(s(earlier, "message_date")) + 1);
        }
        String id = nextId();
        JsonObject message = put(new JsonObject(), "message_id", id, "place_id", placeId, "user_id", s(me, "user_id"),
                "message_original", r.s("message"), "message_date", String.valueOf(date));
        placeMessages.put(id, message);
        return ok(placeChatSince(placeId, r.s("last_date", "0"), message));
    }

    private JsonObject placeView(JsonObject message) {
        JsonObject view = message.deepCopy();
        view.remove("place_id");
        return view;
    }

    private JsonObject deletePlaceMessage(StandInServer.Req r, JsonObject me) throws Fail {
        JsonObject message = placeMessage(r.s("message_id", ""));
        if (!s(message, "user_id").equals(s(me, "user_id"))) {
            throw new Fail("Not your message");
        }
        message.addProperty("deleted", "1");
        return ok(new JsonPrimitive(true));
    }

    // ------------------------------------------------------------ helpers

    private static JsonObject ok(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("data", data);
        return answer;
    }

    private static JsonObject done(String message) {
        JsonObject answer = ok(new JsonPrimitive(true));
        answer.addProperty("message", message);
        return answer;
    }

    private static JsonArray page(List<JsonObject> list, int page) {
        return page(list, page, Function.identity());
    }

    private static JsonArray page(List<JsonObject> list, int page, Function<JsonObject, JsonObject> view) {
        JsonArray array = new JsonArray();
        for (int i = Math.max(page, 0) * PAGE; i < list.size() && array.size() < PAGE; i++) {
            array.add(view.apply(list.get(i)));
        }
        return array;
    }

    /** Sets the string properties given as name, value pairs. */
    private static JsonObject put(JsonObject object, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            object.addProperty(pairs[i], pairs[i + 1]);
        }
        return object;
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return array;
    }

    private static boolean has(JsonArray array, String value) {
        return array.contains(new JsonPrimitive(value));
    }

    /** "#Tag", "tag" and " #TAG" all give "tag". */
    private static String normalTag(String tag) {
        return tag.trim().replaceFirst("^#", "").toLowerCase(Locale.ROOT);
    }

    private static String decode(String base64) throws Fail {
        try {
            return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Fail("Text is not Base64");
        }
    }

    static String s(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private String nextId() {
        return String.valueOf(++lastId);
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}

/*
 * Checks post publishing, feeds, votes, comments, deletion, hashtags and map pins through
 * WebUtil's request methods. The helpers publish at a given point with optional hashtags and find
 * a post by id in a returned list; find returns null when the post is absent. register with a new
 * device id acts as another user, and with the author's device id it switches back. Each test
 * asserts on the server's answers, such as counts that come back as strings, the nearby flag and
 * which feed a post shows up in.
 */
package com.lorvanix.util;

import com.google.android.gms.maps.model.LatLng;
import com.lorvanix.App;
import com.lorvanix.StandInBackend;
import com.lorvanix.enums.PlacesTypes;
import com.lorvanix.model.Comment;
import com.lorvanix.model.CommentsData;
import com.lorvanix.model.MyPost;
import com.lorvanix.model.Post;
import com.lorvanix.model.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Publishing, feeds, votes, comments, hashtags and deleting, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebUtilPostTest extends StandInBackend {

    private static final LatLng WORCESTER = new LatLng(42.2626, -71.8023);
    private static final LatLng CHICAGO = new LatLng(41.8781, -87.6298);

    private WebUtil web() {
        return WebUtil.getInstance(App.getContext());
    }

    private Post publish(String text, LatLng at, String hashtags) {
        MyPost draft = new MyPost();
        draft.setMessage(text);
        draft.setHashtags(hashtags);
        // Every post made by this helper uses the anonymous place type, so the place does not vary
        // between tests.
        draft.setPlaceType(PlacesTypes.ANONYMOUSE_PLACE);
        draft.setCurrentLat(String.valueOf(at.latitude));
        draft.setCurrentLng(String.valueOf(at.longitude));
        return WebUtil.createPostRequest(draft).getResult();
    }

    /**
     * Posts are matched by id, because each request returns new objects; null means the post is
     * not in the list.
     */
    private Post find(ArrayList<Post> posts, Post post) {
        for (Post p : posts) {
            if (p.getPostId().equals(post.getPostId())) {
                return p;
            }
        }
        return null;
    }

    @Test
    public void publishedPhotoIsServedAtTheRegisteredImageUrl() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3, 4});
        MyPost draft = new MyPost();
        draft.setMessage("Harbor at dawn");
        // The alpha byte FF is dropped and the RGB is sent as lowercase hex, which is why the
        // server reports "#3366cc".
        draft.setColor(0xFF3366CC);
        draft.setLocalImagePath(photo.getPath());
        draft.setCurrentLat(String.valueOf(BOSTON.latitude));
        draft.setCurrentLng(String.valueOf(BOSTON.longitude));

        Post post = WebUtil.createPostRequest(draft).getResult();

        assertEquals("Harbor at dawn", Util.decodeBase64(post.getMessage()));
        assertEquals("#3366cc", post.getBackgroundColor());
        assertEquals("Boston", post.getCity());
        // The photo URL is built from the stored photo name, and reading it must give back the
        // same four bytes that were uploaded.
        try (InputStream in = new URL(Util.cdnUrlForPostPhoto(post.getPhoto(), false)).openStream()) {
            assertArrayEquals(new byte[] {1, 2, 3, 4}, in.readAllBytes());
        }
    }

    @Test
    public void nearbyFollowsThePreferredDistance() {
        register(me.getUser().getDevice_id(), CHICAGO);
        Post near = publish("next door", CHICAGO, "");
        // This point is about 0.29° of latitude north of Chicago, roughly 20 miles. It falls
        // outside a 5-mile preference and inside a 25-mile one.
        Post far = publish("twenty miles out", new LatLng(42.17, -87.63), "");
        WebUtil.updatePrefsDistanceRequest("5");

        ArrayList<Post> feed = web().homeFeedsRequest("41.8781", "-87.6298", "2", "0", "0").getResult();
        assertEquals("1", find(feed, near).getNearby());
        assertEquals("0", find(feed, far).getNearby());
        // Within the feed, a post marked nearby is listed before one that is not.
        assertTrue(feed.indexOf(find(feed, near)) < feed.indexOf(find(feed, far)));

        WebUtil.updatePrefsDistanceRequest("25");
        assertEquals("1", find(web().homeFeedsRequest("41.8781", "-87.6298", "2", "0", "0").getResult(), far).getNearby());
    }

    @Test
    public void schoolPostShowsOnlyInTheSchoolFeed() {
        UserSettings settings = SharedPrefsUtils.getUserPreferences();
        settings.setSchoolId("1");
        web().updateUserSettingsRequestResult(settings);
        MyPost draft = new MyPost();
        draft.setMessage("campus news");
        draft.setCityFeed(false);
        // These coordinates are sent with the draft, and the post comes back carrying the full
        // name of school 1.
        draft.setCurrentLat("42.3505");
        draft.setCurrentLng("-71.1054");
        Post post = WebUtil.createPostRequest(draft).getResult();

        assertEquals("Harbor State University", post.getSchoolFullName());
        // A last argument of "1" returns the school feed, which starts with the school post. With
        // "0" the post does not appear at all.
        assertEquals(post.getPostId(), web().homeFeedsRequest("42.35", "-71.1", "2", "0", "1").getResult().get(0).getPostId());
        assertEquals(null, find(web().homeFeedsRequest("42.35", "-71.1", "2", "0", "0").getResult(), post));
    }

    @Test
    public void voteChangesTheCountAndTheVotersLikedState() {
        Post post = publish("vote on me", BOSTON, "");
        register("voter", BOSTON);

        WebUtil.likePostRequest(post.getPostId(), post.getUserId(), true);
        Post seen = WebUtil.getSinglePostRequest(post.getPostId()).getResult();
        assertEquals("1", seen.getLikes());
        assertEquals("1", seen.getLikedUp());

        WebUtil.likePostRequest(post.getPostId(), post.getUserId(), false);
        seen = WebUtil.getSinglePostRequest(post.getPostId()).getResult();
        // A down vote after an up vote replaces it rather than adding to it, so the count goes
        // from 1 to -1 instead of to 0.
        assertEquals("-1", seen.getLikes());
        assertEquals("1", seen.getLikedDown());

        WebUtil.likePostRequest(post.getPostId(), post.getUserId(), false);
        // Repeating the same down vote removes it, which leaves the voter's liked state at "0".
        assertEquals("0", WebUtil.getSinglePostRequest(post.getPostId()).getResult().getLiked());
    }

    @Test
    public void commentShowsOnPageZeroAndRaisesTheCount() {
        Post post = publish("ask me", BOSTON, "");
        register("commenter", BOSTON);

        assertTrue(WebUtil.submitCommentRequest(post, "first!").getResult().isSuccess());
        register(me.getUser().getDevice_id(), BOSTON);
        WebUtil.submitCommentRequest(post, "thanks");

        CommentsData data = WebUtil.commentRequest(post.getPostId(), 0).getResult();
        Comment first = data.getComments().get(0);
        assertEquals(2, data.getTotalCommentCount());
        assertEquals("first!", first.getComment());
        // The commenter's made-up name comes from the server, so it is not fixed by this test.
        assertEquals("Fox", first.getMadeupName());
        assertTrue(data.getComments().get(1).isCommentByPostAuthor());
        assertEquals("2", WebUtil.getSinglePostRequest(post.getPostId()).getResult().getComments());
        // The session now belongs to the post's author, and even the author fails to delete the
        // commenter's comment.
        assertTrue(web().deleteCommentRequest(first.getCommentId()).haveException());
    }

    @Test
    public void onlyTheAuthorDeletesAPost() {
        Post post = publish("short lived", BOSTON, "");
        register("stranger", BOSTON);
        assertTrue(WebUtil.deletePostRequest(post.getPostId()).haveException());

        register(me.getUser().getDevice_id(), BOSTON);
        assertTrue(WebUtil.deletePostRequest(post.getPostId()).getResult().isSuccess());
        assertTrue(WebUtil.getSinglePostRequest(post.getPostId()).haveException());
    }

    @Test
    public void hashtagsAreSearchedByPrefixAndFindTheirPosts() {
        // Hashtags are sent as one comma-separated string.
        Post sunny = publish("bright", BOSTON, "#Sunny,#beach");
        publish("again", BOSTON, "#sunny");

        ArrayList<String> found = web().searchHashTagsRequest("sun").getResult();
        // The search matches by prefix and ignores case, so "#Sunny" and "#sunny" count as the
        // same lowercase tag.
        assertEquals("#sunny", found.get(0));
        assertTrue(web().hashtagTrendingRequest().getResult().contains("#beach"));
        ArrayList<Post> beach = web().getPostByHashTags("42.36", "-71.06", "2", "0", "0", "#beach").getResult();
        assertEquals(sunny.getPostId(), beach.get(beach.size() - 1).getPostId());
    }

    @Test
    public void mapRegionHoldsOnlyThePostsInside() {
        Post inside = publish("in view", BOSTON, "");
        // Worcester lies about 0.74° west of the region centre at -71.06. That is well beyond the
        // 0.2° span, so its post must not be returned as a pin.
        Post outside = publish("out of view", WORCESTER, "");

        ArrayList<Post> pins = web().getMapDataRequest(42.36, -71.06, 0.2, 0.2, BOSTON).getResult();

        assertEquals(inside.getPostId(), find(pins, inside).getPostId());
        assertEquals(null, find(pins, outside));
    }
}

/*
 * Creates a post through WebUtil, deletes it on the backend, and hands the returned Post to
 * DeletedPostActivity in the "post" extra. The test then checks what the screen renders from that
 * object alone.
 */
package com.lorvanix.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.lorvanix.App;
import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.enums.PlacesTypes;
import com.lorvanix.model.MyPost;
import com.lorvanix.model.Post;
import com.lorvanix.util.WebUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The deleted-post screen, started with the Post in "post", shows the post. */
@RunWith(RobolectricTestRunner.class)
public class DeletedPostActivityTest extends StandInBackend {

    @Test
    public void showsTheDeletedPost() {
        MyPost draft = new MyPost();
        // Contains runs of spaces; the assertion below expects each run collapsed to one.
        draft.setMessage("Lost  a blue   umbrella");
        draft.setColor(Color.parseColor("#64b5f6"));
        // A custom place type, so the screen shows the place name given on the next line.
        draft.setPlaceType(PlacesTypes.CUSTOM_PLACE);
        draft.setPlaceName("Public Library");
        draft.setPlaceLat(BOSTON.latitude);
        draft.setPlaceLng(BOSTON.longitude);
        draft.setCurrentLat(String.valueOf(BOSTON.latitude));
        draft.setCurrentLng(String.valueOf(BOSTON.longitude));
        // The Post kept is the one returned at creation. Deleting it only has to succeed.
        Post post = WebUtil.createPostRequest(draft).getResult();
        assertTrue(WebUtil.deletePostRequest(post.getPostId()).resultOk());

        // Passing a Post as an extra requires it to be Parcelable or Serializable.
        Intent intent = new Intent(App.getContext(), DeletedPostActivity.class).putExtra("post", post);
        DeletedPostActivity screen = Robolectric.buildActivity(DeletedPostActivity.class, intent).setup().get();

        assertEquals("Public Library", ((TextView) screen.findViewById(R.id.place)).getText().toString());
        assertEquals("Lost a blue umbrella", ((TextView) screen.findViewById(R.id.text)).getText().toString());
        View body = screen.findViewById(R.id.image);
        assertEquals(View.VISIBLE, body.getVisibility());
        // The post's colour is drawn as the image view's plain background.
        assertEquals(Color.parseColor("#64b5f6"), ((ColorDrawable) body.getBackground()).getColor());

        // A tap outside the post closes the screen.
        ((View) screen.findViewById(R.id.parent).getParent()).performClick();
        // Checks finishing rather than destroyed, since setup left the activity running.
        assertTrue(screen.isFinishing());
    }
}

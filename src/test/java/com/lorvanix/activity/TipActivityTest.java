package com.lorvanix.activity;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.model.Post;
import com.lorvanix.util.WebUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import static com.lorvanix.fragment.HomeFragmentTest.list;
import static com.lorvanix.fragment.HomeFragmentTest.row;
import static com.lorvanix.fragment.HomeFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first post details with a comment show the private-message tip over the first
 * comment's avatar, and once that tip is tapped the reply tip at its reply button; only once.
 */
@RunWith(RobolectricTestRunner.class)
public class TipActivityTest extends StandInBackend {

    /** The tip's text, its arrow on the side of the view, and the view it was placed at. */
    private static void assertTip(TipActivity tip, int text, View pointedAt, int arrow) {
        assertEquals(tip.getString(text), ((TextView) tip.findViewById(R.id.tipTextView)).getText().toString());
        assertEquals(View.VISIBLE, tip.findViewById(arrow).getVisibility());
        int[] at = new int[2];
        pointedAt.getLocationOnScreen(at);
        assertEquals(at[1], tip.getIntent().getIntExtra(TipActivity.TIP_POSITION_TOP_PARAM, -1));
    }

    @Test
    public void tipsOpenOverTheFirstComment() {
        LatLng here = new LatLng(38.7, -97.5);
        String text = "Who else heard the thunder?";
        as("author-" + UUID.randomUUID(), here, () -> {
            Post post = publish(text, here);
            WebUtil.submitCommentRequest(post, "Woke me up!");
        });

        MainActivity main = startApp(here);
        ListView list = list(main);
        waitFor(() -> rows(list).contains(text));
        row(list, text).performClick();
        PostDetailsActivity details = follow(main, PostDetailsActivity.class);

        TipActivity tip = follow(details, TipActivity.class);
        View comment = ((ViewGroup) details.findViewById(R.id.listContainer)).getChildAt(0);
        assertTip(tip, R.string.tip_to_send_private_message, comment.findViewById(R.id.icon), R.id.bottomDirectionImage);

        // Tapped, the tip closes with RESULT_OK, which details gets back.
        tip.findViewById(R.id.tipContentLayout).performClick();
        assertTrue(tip.isFinishing());
        assertEquals(TipActivity.RESULT_OK, shadowOf(tip).getResultCode());
        shadowOf(details).receiveResult(tip.getIntent(), shadowOf(tip).getResultCode(), null);
        tip = follow(details, TipActivity.class);
        assertTip(tip, R.string.tip_to_reply, comment.findViewById(R.id.writeBack), R.id.topDirectionImage);

        // Shown once: the post opened again shows its comment without tips.
        row(list, text).performClick();
        PostDetailsActivity again = follow(main, PostDetailsActivity.class);
        shadowOf(again).clearNextStartedActivities(); // the first-launch school prompt, left unopened
        ViewGroup comments = again.findViewById(R.id.listContainer);
        waitFor(() -> comments.getChildCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}

/*
 * Opens GifHighlightActivity with a post and a band described by top, height, margin and content
 * height. It checks how the overlay splits the screen, and that tapping the band closes the
 * overlay and opens the post's details.
 */
package com.lorvanix.activity;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvanix.App;
import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.model.Post;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The GIF highlight overlay leaves the post's band open; tapping the band opens the post. */
@RunWith(RobolectricTestRunner.class)
public class GifHighlightActivityTest extends StandInBackend {

    @Test
    public void tappingTheBandOpensThePost() {
        Post post = publish("Sunset over the harbour", BOSTON);
        // Worked numbers: 100 − 40 leaves 60 dimmed above, and 202 less a 2-pixel separator leaves
        // a band of 200.
        Intent intent = new Intent(App.getContext(), GifHighlightActivity.class).putExtra("post", post)
                .putExtra("top", 100).putExtra("height", 202).putExtra("margin", 40).putExtra("contentViewHeight", 1000);
        GifHighlightActivity overlay = Robolectric.buildActivity(GifHighlightActivity.class, intent).setup().get();

        // Dimmed down to the band (top less margin), the band (height less the separator), dimmed below.
        ViewGroup parent = overlay.findViewById(R.id.parent);
        // Three children: dim above, band, dim below.
        assertEquals(3, parent.getChildCount());
        assertEquals(60, parent.getChildAt(0).getHeight());
        assertEquals(200, parent.getChildAt(1).getHeight());

        parent.getChildAt(1).performClick();
        // The tap finishes the overlay and starts PostDetailsActivity, which follow picks up.
        assertTrue(overlay.isFinishing());
        PostDetailsActivity details = follow(overlay, PostDetailsActivity.class);
        // The lookup is scoped to imageWrapper to reach the post's own text view.
        TextView text = details.findViewById(R.id.imageWrapper).findViewById(R.id.text);
        assertEquals("Sunset over the harbour", text.getText().toString());
    }
}

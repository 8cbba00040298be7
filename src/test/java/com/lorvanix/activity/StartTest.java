/*
 * Runs the start path from a cold launch to the home feed: posts are published near BOSTON, the
 * app starts there, and the test checks the stored user and location and the home feed's rows. It
 * prints the decoded feed texts and draws the window into target/start.png. NATIVE graphics mode
 * lets the decor view draw real pixels into the bitmap.
 */
package com.lorvanix.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.model.Post;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The main path: the app starts from LauncherActivity and reaches the main screen with the home
 * feed. The README's start command runs this test: it prints what the home feed shows and saves a
 * screenshot in target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends StandInBackend {

    @Test
    public void startChainEndsOnTheHomeFeed() throws Exception {
        // Another user near Boston has posted; the stand-in holds only what users send.
        String[] texts = {"Anyone up for a run along the river?", "Best coffee near the common? #coffee"};
        // Published before the app starts, so the first feed load already contains them.
        for (String text : texts) {
            publish(text, BOSTON);
        }

        MainActivity main = startApp(BOSTON);

        assertEquals("home", main.getTabHost().getCurrentTabTag());
        assertTrue(SharedPrefsUtils.getUserId().length() > 0);
        assertTrue(!SharedPrefsUtils.getUserId().equals(me.getUser().getUserId()));
        assertEquals(BOSTON.latitude, SharedPrefsUtils.getUserLatitudeLongitude().latitude, 1e-6);
        assertEquals("Boston", SharedPrefsUtils.getUserCityLocation().getLocationAsString());

        ListView list = ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
        // Header views count as adapter rows, so the wait ends only once at least one post row
        // sits past them.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        ListAdapter rows = list.getAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            Post post = (Post) rows.getItem(i);
            // Header rows give no post, and posts without a message are skipped; messages are
            // base64, so they are decoded before being printed and matched.
            if (post != null && post.getMessage() != null) {
                shown.append(Util.decodeBase64(post.getMessage())).append('\n');
            }
        }
        System.out.println("Home feed:\n" + shown);
        for (String text : texts) {
            assertTrue(shown.toString().contains(text));
        }

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; PNG is lossless, so the quality of 100
        // does not change the file.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        assertNotNull(main.findViewById(R.id.home_tab_new));
    }
}

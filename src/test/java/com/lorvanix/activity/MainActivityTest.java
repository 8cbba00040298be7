package com.lorvanix.activity;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TabWidget;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.fragment.HashtagsDetailsFragment;
import com.lorvanix.fragment.PlaceFragment;
import com.lorvanix.model.Place;
import com.lorvanix.util.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tabs, the write tab, re-taps, and the place and hashtag overlays. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInBackend {

    private static void tap(MainActivity main, int tab) {
        main.getTabHost().getTabWidget().getChildTabViewAt(tab).performClick();
        waitFor(() -> true);
    }

    @Test
    public void tabsWriteRetapAndOverlays() {
        MainActivity main = startApp(BOSTON);
        SharedPrefsUtils.setSchoolDialogDone();
        TabWidget tabs = main.getTabHost().getTabWidget();
        assertEquals(5, tabs.getTabCount());

        // Write opens the composer and the home tab stays selected.
        shadowOf(main).clearNextStartedActivities();
        tap(main, 2);
        assertEquals("home", main.getTabHost().getCurrentTabTag());
        assertEquals(WriteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        String[] tags = {"home", "search", "write", "messages", "activity"};
        for (int i : new int[] {1, 3, 4, 0}) {
            tap(main, i);
            assertEquals(tags[i], main.getTabHost().getCurrentTabTag());
        }

        // Re-tapping home scrolls its feed back to the top.
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
        list.smoothScrollToPosition(3);
        tap(main, 0);
        assertEquals(0, shadowOf(list).getSmoothScrolledPosition());

        // Opened with a hashtag (from the search tab's list), then with a place (from a post's
        // location): the overlay shows over the current tab; a re-tap or a tab change removes it.
        Intent withTag = new Intent(main, MainActivity.class).putExtra("HASHTAG_PARAM", "coffee");
        MainActivity tagged = Robolectric.buildActivity(MainActivity.class, withTag).setup().get();
        waitFor(() -> tagged.getSupportFragmentManager().findFragmentByTag(HashtagsDetailsFragment.TAG) != null);

        Place place = new Place();
        place.setSchoolId("1");
        place.setPlaceLat("42.3505");
        place.setPlaceLng("-71.1054");
        place.setPlaceName("Harbor State University");
        place.setPlaceTypes("school_anonymouse");
        Intent withPlace = new Intent(tagged, MainActivity.class).putExtra("PLACE_PARAM", place);
        MainActivity placed = Robolectric.buildActivity(MainActivity.class, withPlace).setup().get();
        waitFor(() -> placed.getSupportFragmentManager().findFragmentByTag(PlaceFragment.TAG) != null);
        assertNotNull(placed.getSupportFragmentManager().findFragmentByTag(PlaceFragment.TAG).getView());
        tap(placed, 0);
        assertNull(placed.getSupportFragmentManager().findFragmentByTag(PlaceFragment.TAG));
        tap(placed, 4);

        // Back on the hashtag screen, whose activity tab was never opened.
        tap(tagged, 4);
        assertNull(tagged.getSupportFragmentManager().findFragmentByTag(HashtagsDetailsFragment.TAG));
    }
}

package com.lorvanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.adapter.GifPageAdapter;
import com.lorvanix.dialog.ActionSheet;
import com.lorvanix.dialog.ProgressDialogFragment;
import com.lorvanix.fragment.GifPageFragment;
import com.lorvanix.model.Post;
import com.lorvanix.util.Util;
import com.lorvanix.util.WebUtil;

import java.io.FileOutputStream;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Writing a post from the write tab through the location step to the home feed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WriteActivityTest extends StandInBackend {

    /** Starts the app in Boston and leaves the first-launch school screen with "maybe later". */
    static MainActivity start() {
        MainActivity main = startApp(BOSTON);
        FirstLaunchActivity first = follow(main, FirstLaunchActivity.class);
        ViewGroup buttons = (ViewGroup) ((ViewGroup) first.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        returnResult(first, main);
        return main;
    }

    /** Taps the write tab and returns the composer it opens, with text typed. */
    static WriteActivity openComposer(MainActivity main, String text) {
        main.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
        WriteActivity write = follow(main, WriteActivity.class);
        ((EditText) write.findViewById(R.id.message)).setText(text);
        return write;
    }

    /** Hands the result of the finished activity from to the activity that started it. */
    static void returnResult(Activity from, Activity to) {
        waitFor(from::isFinishing);
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Waits for a list's rows and taps the row at position, as the screens' own row listeners see it. */
    static void tapRow(ListView list, int position) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.getAdapter().getView(position, null, list).performClick();
    }

    /** Taps the list's last row, the "don't specify" footer under the venues, once the list has its rows. */
    static void tapLastRow(ListView list) {
        waitFor(() -> list.getAdapter() != null);
        tapRow(list, list.getAdapter().getCount() - 1);
    }

    /** The home feed's post whose text is text, or null. */
    static Post feedPost(MainActivity main, String text) {
        ListAdapter rows = ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView().getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            Object item = rows.getItem(i);
            if (item instanceof Post && ((Post) item).getMessage() != null
                    && text.equals(Util.decodeBase64(((Post) item).getMessage()))) {
                return (Post) item;
            }
        }
        return null;
    }

    /**
     * Taps Next on the composer, lets choose pick the place on the location step, publishes on the
     * map screen and hands the results back to the main screen.
     */
    static void publishFrom(MainActivity main, WriteActivity write, Consumer<SelectLocationActivity> choose) {
        write.findViewById(R.id.next).performClick();
        WriteMapActivity map = follow(write, WriteMapActivity.class);
        SelectLocationActivity select = follow(map, SelectLocationActivity.class);
        choose.accept(select);
        returnResult(select, map);
        map.findViewById(R.id.postButton).performClick();
        returnResult(map, write);
        returnResult(write, main);
    }

    static ListView list(Activity activity) {
        return activity.findViewById(R.id.searchResultListView);
    }

    @Test
    public void textPostWithColourAndVenueShowsInTheHomeFeed() {
        MainActivity main = start();
        WriteActivity write = openComposer(main, "Sunset over the harbor tonight");
        ((EditText) write.findViewById(R.id.ed_hashtags_field)).setText("#sunset #harbor");
        write.findViewById(R.id.selectColor).performClick();
        ((ViewGroup) write.findViewById(R.id.topColorsHolder)).getChildAt(1).performClick();
        publishFrom(main, write, select -> {
            // A failed reload takes its loading dialog away; a reload shows each venue once.
            waitFor(() -> list(select).getAdapter() != null && list(select).getAdapter().getCount() == 6);
            WebUtil.foursquareUrl = "http://127.0.0.1:1";
            select.findViewById(R.id.reloadView).performClick();
            waitFor(() -> select.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null);
            startStandIn();
            select.findViewById(R.id.reloadView).performClick();
            waitFor(() -> select.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null);
            assertEquals(6, list(select).getAdapter().getCount());
            // The nearest venue around the user.
            tapRow(list(select), 0);
        });

        waitFor(() -> feedPost(main, "Sunset over the harbor tonight") != null);
        Post post = feedPost(main, "Sunset over the harbor tonight");
        assertEquals("Harbor Coffee", post.getPlaceName());
        assertEquals("#64b5f6", post.getBackgroundColor());
        assertTrue(WebUtil.getInstance(main).searchHashTagsRequest("harb").getResult().contains("#harbor"));
    }

    @Test
    public void gifFromTheSearchNeedsNoMinimumText() {
        MainActivity main = start();
        WriteActivity write = openComposer(main, "lol");
        write.findViewById(R.id.search).performClick();
        SearchGifActivity search = follow(write, SearchGifActivity.class);
        EditText query = search.findViewById(R.id.searchEditText);
        query.setText("cat");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        returnResult(search, write);

        ViewPager pager = write.findViewById(R.id.gifPager);
        waitFor(() -> pager.getAdapter().getCount() == 2);
        pager.setCurrentItem(1);
        waitFor(() -> ((GifPageAdapter) pager.getAdapter()).getCurrentFragment() != null
                && ((GifPageFragment) ((GifPageAdapter) pager.getAdapter()).getCurrentFragment()).getPageNumber() == 1);
        publishFrom(main, write, select -> tapLastRow(list(select)));

        waitFor(() -> feedPost(main, "lol") != null);
        Post post = feedPost(main, "lol");
        assertTrue(post.getGifUrl(), post.getGifUrl().endsWith("/gifs/cat-jump.gif"));
        assertNull(post.getPlaceName());
        assertTrue(post.getGifThumbPhoto().endsWith(".jpg"));
    }

    /** Taps the search bar of the location step and types text on the screen it opens. */
    static FindOrCreatePlaceActivity search(SelectLocationActivity select, String text) {
        select.findViewById(R.id.searchBar).performClick();
        FindOrCreatePlaceActivity find = follow(select, FindOrCreatePlaceActivity.class);
        ((EditText) find.findViewById(R.id.searchEditText)).setText(text);
        return find;
    }

    @Test
    public void placeFoundByNameOrCreatedAndUsedAgain() {
        MainActivity main = start();
        publishFrom(main, openComposer(main, "Meeting on the roof at nine"), select -> {
            FindOrCreatePlaceActivity find = search(select, "Rooftop Garden");
            find.findViewById(R.id.createView).performClick();
            returnResult(find, select);
        });
        publishFrom(main, openComposer(main, "Roof again, bring snacks"), select -> {
            FindOrCreatePlaceActivity find = search(select, "Rooftop");
            // The saved place above the footer.
            assertEquals(2, list(find).getAdapter().getCount());
            tapRow(list(find), 0);
            returnResult(find, select);
        });
        // Venues by name, for a user without a school.
        publishFrom(main, openComposer(main, "Quiet corner upstairs"), select -> {
            FindOrCreatePlaceActivity find = search(select, "library");
            // Without the venue search the loading dialog goes, and back leads to another try.
            WebUtil.foursquareUrl = "http://127.0.0.1:1";
            find.findViewById(R.id.findView).performClick();
            NearbyPlacesActivity failed = follow(find, NearbyPlacesActivity.class);
            waitFor(() -> failed.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null);
            failed.findViewById(R.id.backButton).performClick();
            returnResult(failed, find);
            startStandIn();
            find.findViewById(R.id.findView).performClick();
            NearbyPlacesActivity nearby = follow(find, NearbyPlacesActivity.class);
            tapRow(list(nearby), 0);
            returnResult(nearby, find);
            returnResult(find, select);
        });

        waitFor(() -> feedPost(main, "Quiet corner upstairs") != null);
        assertEquals("Rooftop Garden", feedPost(main, "Meeting on the roof at nine").getPlaceName());
        assertEquals("Rooftop Garden", feedPost(main, "Roof again, bring snacks").getPlaceName());
        // One place id, so both posts gather in one place feed.
        assertEquals(feedPost(main, "Meeting on the roof at nine").getPlaceId(),
                feedPost(main, "Roof again, bring snacks").getPlaceId());
        assertEquals("North End Library", feedPost(main, "Quiet corner upstairs").getPlaceName());
    }

    /** Taps Next and returns the message of the dialog it shows. */
    static String nextDialog(WriteActivity write) {
        write.findViewById(R.id.next).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void lengthRulesAndAPhotoThroughTheCrop() throws Exception {
        MainActivity main = start();
        WriteActivity write = openComposer(main, "");
        assertEquals(write.getString(R.string.no_post_message), nextDialog(write));
        ((EditText) write.findViewById(R.id.message)).setText("hi");
        assertEquals(write.getString(R.string.short_post_message), nextDialog(write));
        String longText = new String(new char[WriteActivity.ONLY_TEXT_MESSAGE_MAX_LIMIT + 1]).replace('\0', 'a');
        ((EditText) write.findViewById(R.id.message)).setText(longText);
        assertTrue(nextDialog(write).contains("160"));

        // A photo from the gallery, cropped, allows 100 characters and needs no minimum.
        addPhoto(write);
        assertTrue(nextDialog(write).contains("100"));
        ((EditText) write.findViewById(R.id.message)).setText("Wow.");
        publishFrom(main, write, select -> tapLastRow(list(select)));
        waitFor(() -> feedPost(main, "Wow.") != null);
        assertTrue(feedPost(main, "Wow.").getPhoto().endsWith(".jpg"));
    }

    /** Picks a photo from the gallery and crops it. */
    static void addPhoto(WriteActivity write) throws Exception {
        write.findViewById(R.id.takePhoto).performClick();
        ActionSheet sheet = (ActionSheet) ShadowDialog.getLatestDialog();
        waitFor(() -> sheet.buttonsContainer.getChildCount() > 2);
        sheet.buttonsContainer.getChildAt(2).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(write).getNextStartedActivityForResult();
        shadowOf(write).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(write).getNextStartedActivityForResult();
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(write).receiveResult(crop.intent, Activity.RESULT_OK, null);
    }

    /** Searches GIFs for text from the composer. */
    static void searchGif(WriteActivity write, String text) {
        write.findViewById(R.id.search).performClick();
        shadowOf(write).receiveResult(shadowOf(write).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("text", text));
    }

    @Test
    public void aGifSearchDropsThePhotoAndAFailedOnePostsTheText() throws Exception {
        MainActivity main = start();
        WriteActivity write = openComposer(main, "");
        addPhoto(write);
        // Offline, the search only drops the photo: the colours and the text rules are back.
        ConnectivityManager cm = (ConnectivityManager) write.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        searchGif(write, "cat");
        shadowOf(cm).setActiveNetworkInfo(network);
        write.findViewById(R.id.selectColor).performClick();
        assertEquals(View.VISIBLE, write.findViewById(R.id.selectColorLayout).getVisibility());
        assertEquals(write.getString(R.string.no_post_message), nextDialog(write));

        // A search that fails leaves no GIF, and the text goes as it is.
        WebUtil.giphyUrl = "http://127.0.0.1:1";
        searchGif(write, "cat");
        ((EditText) write.findViewById(R.id.message)).setText("No gif for this one");
        publishFrom(main, write, select -> tapLastRow(list(select)));
        waitFor(() -> feedPost(main, "No gif for this one") != null);
        assertEquals("", feedPost(main, "No gif for this one").getGifUrl());
    }
}

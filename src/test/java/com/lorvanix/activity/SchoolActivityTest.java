/*
 * Walks the school flows that start from the first-launch prompt MainActivity opens. Helpers find
 * and click views by their text, click dialog buttons and read or pick picker rows, each idling
 * the main looper so posted work has run before the next check. Tests choose, skip, search for or
 * request a school, and then compare the picker's result, the stored SharedPrefsUtils values and
 * the school id the backend returns. Activity results are not passed back on their own, so they
 * are handed on with receiveResult from picker to prompt to MainActivity. The 30-day rule is set
 * up by writing a last-change time in seconds.
 */
package com.lorvanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lorvanix.App;
import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.model.School;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.WebUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-launch school prompt, the school picker and the add-school request. */
@RunWith(RobolectricTestRunner.class)
public class SchoolActivityTest extends StandInBackend {

    /** Clicks the view of the activity that shows the text of stringRes. */
    private static void clickText(Activity activity, int stringRes) {
        // Searches the whole window, so the matching view can be anywhere in the layout; if no
        // view shows the text, find returns null and the click fails.
        View view = find(activity.getWindow().getDecorView(), activity.getString(stringRes));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Depth-first search: the first TextView whose text equals text wins, and children are
        // searched in layout order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void clickDialog(int button) {
        // Clicks the button on the most recently shown AlertDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows the picker shows, as "header caption: school name". */
    private static List<String> rows(StickyListHeadersListView list) {
        StickyListHeadersAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A header is inflated for each row; rows whose header has no R.id.textView get no
            // caption, so the add-school row shows as its bare text.
            TextView header = adapter.getHeaderView(i, null, list).findViewById(R.id.textView);
            String caption = header == null ? "" : header.getText() + ": ";
            rows.add(caption + ((School) adapter.getItem(i)).schoolName);
        }
        return rows;
    }

    private static void pick(StickyListHeadersListView list, int position) {
        ListView wrapped = list.getWrappedList();
        // The row's view is built fresh from the adapter and its position doubles as its id, so
        // the picker's click listener sees the row as tapped.
        wrapped.performItemClick(list.getAdapter().getView(position, null, wrapped), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The school id the stand-in holds for the app's user. */
    private static String serverSchoolId() {
        // Registering again with the stored device id and location returns the backend's user
        // record, from which the school id is read; the tests expect "0" before any school is
        // saved.
        LatLng at = SharedPrefsUtils.getUserLatitudeLongitude();
        return WebUtil.getInstance(App.getContext()).registerRequest(SharedPrefsUtils.getDeviceId(),
                String.valueOf(at.latitude), String.valueOf(at.longitude)).getResult().getUser().getSchoolId();
    }

    private static SchoolActivity openPickerFromPrompt(FirstLaunchActivity prompt) {
        clickText(prompt, R.string.first_launch_add_school);
        SchoolActivity picker = follow(prompt, SchoolActivity.class);
        // The picker opened from the prompt is asked to save the choice, shown by the
        // "save_settings" extra.
        assertTrue(picker.getIntent().getBooleanExtra("save_settings", false));
        StickyListHeadersListView list = picker.findViewById(R.id.schoolsList);
        // The nearby schools arrive after the picker opens, so the rows are waited for before they
        // are compared.
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Nearby schools of Boston: colleges, then high schools.
        assertEquals(Arrays.asList("Colleges: Riverside Institute of Technology", "Colleges: Harbor State University",
                "High schools: Beacon Hill High School"), rows(list));
        return picker;
    }

    @Test
    public void firstLaunchAddSchoolChoosesANearbySchool() {
        MainActivity main = startApp(BOSTON);
        FirstLaunchActivity prompt = follow(main, FirstLaunchActivity.class);
        SchoolActivity picker = openPickerFromPrompt(prompt);

        // Position 1 is Harbor State University, whose confirmation asks "are you sure"; the
        // backend then gives id "1" and the stored abbreviation is "HSU".
        pick((StickyListHeadersListView) picker.findViewById(R.id.schoolsList), 1);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("are you sure"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("1", serverSchoolId());
        assertEquals("HSU", SharedPrefsUtils.getSchool().schoolAbb);

        // The picker's answer ends the prompt, and home then shows the school tab.
        shadowOf(prompt).receiveResult(picker.getIntent(), Activity.RESULT_OK, null);
        assertTrue(prompt.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
        shadowOf(main).receiveResult(prompt.getIntent(), Activity.RESULT_OK, null);
        // Lets the main screen finish handling the result before its school tab and abbreviation
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.locationTabSchool).getVisibility());
        assertEquals("HSU", ((TextView) main.findViewById(R.id.abb)).getText().toString());
    }

    @Test
    public void firstLaunchMaybeLaterSkipsTheSchool() {
        MainActivity main = startApp(BOSTON);
        FirstLaunchActivity prompt = follow(main, FirstLaunchActivity.class);
        // Maybe later shows a dialog saying a school can be added anytime; confirming it ends the
        // prompt and marks the school dialog done.
        clickText(prompt, R.string.first_launch_maybe_later);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(App.getContext().getString(R.string.you_can_add_school_anytime), shadowOf(dialog).getMessage().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prompt.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
        assertTrue(SharedPrefsUtils.getSchoolDialogDone());

        shadowOf(main).receiveResult(prompt.getIntent(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        // With no school chosen, home keeps the school tab gone and stays open.
        assertEquals(View.GONE, main.findViewById(R.id.locationTabSchool).getVisibility());
    }

    @Test
    public void searchedSchoolsEndWithTheAddSchoolRequest() {
        MainActivity main = startApp(BOSTON);
        FirstLaunchActivity prompt = follow(main, FirstLaunchActivity.class);
        SchoolActivity picker = openPickerFromPrompt(prompt);
        StickyListHeadersListView list = picker.findViewById(R.id.schoolsList);

        ((EditText) picker.findViewById(R.id.searchEditText)).setText("harbor");
        picker.findViewById(R.id.searchButton).performClick();
        // The search leaves one school plus the add-school row, hence a count of 2.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Colleges: Harbor State University",
                App.getContext().getString(R.string.select_school_type_add)), rows(list));

        // Row 1 is the add-school row, which opens the request screen.
        pick(list, 1);
        AddSchoolActivity request = follow(picker, AddSchoolActivity.class);
        clickText(request, R.string.add_school_send_button);
        // Sending with empty fields shows a toast and starts nothing, so the next started activity
        // comes from the filled-in send.
        assertEquals(App.getContext().getString(R.string.add_school_empty_fields_toast), ShadowToast.getTextOfLatestToast());
        ((EditText) request.findViewById(R.id.addSchoolName)).setText("Harbor Night School");
        ((EditText) request.findViewById(R.id.addSchoolCity)).setText("Boston");
        ((EditText) request.findViewById(R.id.addSchoolState)).setText("MA");
        clickText(request, R.string.add_school_send_button);
        Intent chooser = shadowOf(request).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The filled fields go into the mailto data, one "Label: value" line each, sent through a
        // chooser around an ACTION_SENDTO intent.
        assertTrue(mail.getData().getSchemeSpecificPart().contains("Name: Harbor Night School\nCity: Boston\nState: MA"));
    }

    @Test
    public void aSchoolChangeWithinThirtyDaysIsRefused() {
        MainActivity main = startApp(BOSTON);
        // The last change was 12 days ago.
        SharedPrefsUtils.setSchoolLastUpdate(String.valueOf(System.currentTimeMillis() / 1000 - 12 * 86400));
        FirstLaunchActivity prompt = follow(main, FirstLaunchActivity.class);
        SchoolActivity picker = openPickerFromPrompt(prompt);

        pick((StickyListHeadersListView) picker.findViewById(R.id.schoolsList), 0);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("18 days left"));
        // Confirming the refusal neither closes the picker nor stores a school, locally or on the
        // backend, where the id stays "0".
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isFinishing());
        assertNull(SharedPrefsUtils.getSchool());
        assertEquals("0", serverSchoolId());
    }

    @Test
    public void thirtyDaysOnAChangeIsAllowedAndSurvivesAFailedSave() {
        MainActivity main = startApp(BOSTON);
        // Exactly 30 days back is the edge where the change is allowed.
        SharedPrefsUtils.setSchoolLastUpdate(String.valueOf(System.currentTimeMillis() / 1000 - 30 * 86400));
        SchoolActivity picker = openPickerFromPrompt(follow(main, FirstLaunchActivity.class));

        pick((StickyListHeadersListView) picker.findViewById(R.id.schoolsList), 1);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("are you sure"));
        // The backend is gone when the choice is saved: the screen still closes with the school.
        String backend = WebUtil.serverUrl;
        // Saving to the backend fails while this URL is set, yet the choice is still stored
        // locally and the picker closes.
        WebUtil.serverUrl = "http://127.0.0.1:1";
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(picker::isFinishing);
        WebUtil.serverUrl = backend;
        assertEquals("HSU", SharedPrefsUtils.getSchool().schoolAbb);
    }
}

/*
 * Starts the app at a spot with no posts set up and uses the invite button on the feed's separator
 * row twice, once per sheet choice. Each time it checks the intent the activity started: a chooser
 * wrapping an e-mail intent, or an SMS composer intent, both carrying the invite text.
 */
package com.lorvanix.fragment;

import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lorvanix.fragment.HomeFragmentTest.list;
import static com.lorvanix.fragment.HomeFragmentTest.row;
import static com.lorvanix.fragment.HomeFragmentTest.rows;
import static com.lorvanix.fragment.HomeFragmentTest.tapSheet;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** "Invite friends" on the feed's separator row, by e-mail (the share chooser) or by SMS. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest extends StandInBackend {

    @Test
    public void inviteOpensTheShareChooserOrTheSmsComposer() {
        MainActivity main = startApp(new LatLng(38.5, -98.0));
        ListView list = list(main);
        // The separator row, which holds the invite button, appears even with no posts.
        waitFor(() -> rows(list).contains("--"));

        row(list, "--").findViewById(R.id.inviteFriends).performClick();
        tapSheet(R.string.email);
        // getNextStartedActivity takes intents in the order they were started, so the second tap's
        // intent is read separately.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent as EXTRA_INTENT. The message/rfc822 type asks for
        // mail-capable apps.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(main.getString(R.string.invite_subj), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(main.getString(R.string.invite_text), mail.getStringExtra(Intent.EXTRA_TEXT));

        row(list, "--").findViewById(R.id.inviteFriends).performClick();
        tapSheet(R.string.message);
        Intent sms = shadowOf(main).getNextStartedActivity();
        // The SMS composer is addressed by MIME type, and the text goes in the sms_body extra.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(main.getString(R.string.invite_text), sms.getStringExtra("sms_body"));
    }
}

/*
 * A settings screen for notification switches, school zone and feedback, backed by preferences
 * from R.xml.preferences. obtainPreferences looks the preferences up by key, attaches shared click
 * and change listeners and seeds them from SharedPrefsUtils. Any change, or an OK result from
 * SchoolActivity, sets settingsChanged. On back, prepareSettingsForPosting gathers a UserSettings
 * and UpdateUserSettingsTask sends it to the server, saving it locally only when the request
 * succeeds. One switch, schoolPosts, stands for school posts or nearby posts depending on the
 * school zone switch.
 */
package com.lorvanix.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Toast;

import com.lorvanix.LorvanixApplication;
import com.lorvanix.R;
import com.lorvanix.model.UserSettings;
import com.lorvanix.util.Feedback;
import com.lorvanix.util.Log;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.Util;
import com.lorvanix.util.WebUtil;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity
{
    @SuppressWarnings("unused")
    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Each field is set in obtainPreferences; the listeners and prepareSettingsForPosting depend
     * on them being non-null.
     */
    private SwitchPreference schoolZone;
    private Preference changeSchool;
    private SwitchPreference commentsToMe;
    private SwitchPreference commentsOther;
    private SwitchPreference votes;
    private SwitchPreference messages;
    /**
     * Dual-purpose switch: school posts while schoolZone is on and nearby posts while it is off.
     */
    private SwitchPreference schoolPosts;
    private Preference sendFeedback;
    private Preference privacyPolicy;

    /**
     * Set by any preference change or a completed school change; onBackPressed sends settings to
     * the server only when it is true.
     */
    private boolean settingsChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Preferences are inflated before the custom layout is set, so the layout only supplies
        // the frame the list is shown in.
        addPreferencesFromResource(R.xml.preferences);
        setContentView(R.layout.activity_settings);

        // obtaining preferences
        obtainPreferences();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Pairs with activityPaused in onPause.
        LorvanixApplication.get(this).activityResumed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        LorvanixApplication.get(this).activityPaused();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The request code is not checked; SchoolActivity, started with code 0, is the only
        // activity opened for a result here.
        if (resultCode == RESULT_OK)
        {
            // Turned on here, the shared switch now shows the stored school posts value.
            if (!schoolZone.isChecked())
            {
                schoolPosts.setChecked(SharedPrefsUtils.getSchoolPostsPref());
            }
            // setChecked from code bypasses the change listener, so settingsChanged and the title
            // are updated by hand here.
            schoolZone.setChecked(true);
            schoolPosts.setTitle(R.string.prefs_setting_school_posts);
            settingsChanged = true;
            Log.info("Settings changed, will try to send to server...");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Has the public View signature that an XML onClick attribute needs, so a header back button
     * can call it.
     */
    public void headerBackPressed(View v)
    {
        onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        // The task is started before the activity finishes and completes on its own afterwards,
        // using the settings captured now.
        if (settingsChanged)
        {
            // firstly, posting changed settings
            new UpdateUserSettingsTask(prepareSettingsForPosting()).execute();
        }

        super.onBackPressed();
    }

    private Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            // The click listener dispatches by key; unmatched keys do nothing, and true reports
            // the click as handled.
            String key = preference.getKey();
            if (key.equals(changeSchool.getKey()))
            {
                openSchoolChangingActivity();
            }
            else if (key.equals(sendFeedback.getKey()))
            {
                sendFeedbackEmail();
            }
            else if (key.equals(privacyPolicy.getKey()))
            {
                openPrivacyPolicyActivity();
            }

            return true;
        }
    };

    private Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            // Any switch change, including one turned back to its earlier value, marks settings as
            // changed.
            settingsChanged = true;

            Log.info("Settings changed, will try to send to server...");

            // The schoolPosts switch means school posts while school zone is on and nearby posts
            // while it is off. Its title and stored value follow the new zone value.
            if (preference.getKey().equals(schoolZone.getKey()))
            {
                if ((Boolean) newValue)
                {
                    schoolPosts.setTitle(R.string.prefs_setting_school_posts);
                    schoolPosts.setChecked(SharedPrefsUtils.getSchoolPostsPref());
                }
                else
                {
                    schoolPosts.setTitle(R.string.prefs_setting_nearby_posts);
                    schoolPosts.setChecked(SharedPrefsUtils.getNearbyPostsPref());
                }
            }

            // Returning true accepts the new value so the preference framework stores it.
            return true;
        }
    };

    private void sendFeedbackEmail()
    {
        // The body format gets three values: OS release with API level, manufacturer with model,
        // and app version with version code.
        String body = String.format(
                getString(R.string.feedback_body_format),
                Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")",
                Build.MANUFACTURER + " " + Build.MODEL,
                Feedback.getPackageVersion(this) + " (version code " + Util.getVersionCode(this) + ")");

        // Subject and body are URI-encoded so spaces and line breaks survive inside the mailto
        // URI.
        String uriText =
                "mailto:info@feedback.example" +
                "?subject=" + Uri.encode(getString(R.string.feedback_email_subject)) +
                "&body=" + Uri.encode(body);

        Uri uri = Uri.parse(uriText);

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);
        try
        {
            // The chooser lets the user pick a mail client; without one the catch below shows a
            // toast.
            startActivity(Intent.createChooser(sendIntent, getString(R.string.feedback_select_email_client_title)));
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(this, R.string.feedback_no_email_client_toast, Toast.LENGTH_LONG).show();
        }
    }

    private void openSchoolChangingActivity()
    {
        Intent schoolIntent = new Intent(this, SchoolActivity.class);
        // The result comes back in onActivityResult, which turns on school zone for any RESULT_OK.
        startActivityForResult(schoolIntent, 0);
    }

    private void openPrivacyPolicyActivity()
    {
        Intent policyIntent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(policyIntent);
    }

    /**
     * Builds the settings to post from the switches, taking the school id from shared preferences.
     */
    private UserSettings prepareSettingsForPosting()
    {
        UserSettings settings = new UserSettings();

        settings.setSchoolZone(schoolZone.isChecked());
        settings.setSchoolId(SharedPrefsUtils.getSchoolZoneId());
        settings.setVotes(votes.isChecked());
        settings.setCommentsToMe(commentsToMe.isChecked());
        settings.setCommentsOther(commentsOther.isChecked());
        settings.setMessages(messages.isChecked());

        // The dual switch feeds only the value it currently stands for; the other comes from
        // stored prefs. Example: zone off with the switch on gives pushNearby true and schoolPosts
        // from getSchoolPostsPref.
        if (schoolZone.isChecked())
        {
            settings.setSchoolPosts(schoolPosts.isChecked());
            settings.setPushNearby(SharedPrefsUtils.getNearbyPostsPref());
        }
        else
        {
            settings.setSchoolPosts(SharedPrefsUtils.getSchoolPostsPref());
            settings.setPushNearby(schoolPosts.isChecked());
        }

        return settings;
    }

    // region Tasks

    private class UpdateUserSettingsTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Captured when the task is built, so later switch changes do not alter what is sent.
         */
        private UserSettings settings;

        public UpdateUserSettingsTask(@NonNull UserSettings settings)
        {
            this.settings = settings;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Runs on a background thread; the Boolean it returns is unboxed in onPostExecute.
            return WebUtil.getInstance(SettingsActivity.this).updateUserSettingsRequest(settings);
        }

        @Override
        protected void onPostExecute(Boolean isOk)
        {
            if (isOk)
            {
                Log.info("OK");

                // Local settings are replaced only after the server accepts them; on failure
                // nothing is stored.
                SharedPrefsUtils.setUserPreferences(settings);
            }
        }
    }

    // endregion

    /**
     * Obtaining preferences
     */
    private void obtainPreferences()
    {
        // Keys must match R.xml.preferences, and the switch lookups are cast to SwitchPreference.
        PreferenceManager prefManager = getPreferenceManager();
        schoolZone = (SwitchPreference) prefManager.findPreference("school_zone");
        changeSchool = prefManager.findPreference("change_school");
        votes = (SwitchPreference) prefManager.findPreference("votes");
        commentsToMe = (SwitchPreference) prefManager.findPreference("comments_to_me");
        commentsOther = (SwitchPreference) prefManager.findPreference("comments_other");
        messages = (SwitchPreference) prefManager.findPreference("messages");
        schoolPosts = (SwitchPreference) prefManager.findPreference("school_posts");
        sendFeedback = prefManager.findPreference("feedback");
        privacyPolicy = prefManager.findPreference("privacy_policy");

        // The seven switches share one change listener; the three plain entries share one click
        // listener.
        schoolZone.setOnPreferenceChangeListener(onPreferenceChangeListener);
        changeSchool.setOnPreferenceClickListener(onPreferenceClickListener);
        votes.setOnPreferenceChangeListener(onPreferenceChangeListener);
        commentsToMe.setOnPreferenceChangeListener(onPreferenceChangeListener);
        commentsOther.setOnPreferenceChangeListener(onPreferenceChangeListener);
        messages.setOnPreferenceChangeListener(onPreferenceChangeListener);
        schoolPosts.setOnPreferenceChangeListener(onPreferenceChangeListener);
        sendFeedback.setOnPreferenceClickListener(onPreferenceClickListener);
        privacyPolicy.setOnPreferenceClickListener(onPreferenceClickListener);

        // Switches start from the stored UserSettings; changing them programmatically here does
        // not fire the change listener.
        UserSettings settings = SharedPrefsUtils.getUserPreferences();
        schoolZone.setChecked(settings.isSchoolZone());
        votes.setChecked(settings.isVotes());
        commentsToMe.setChecked(settings.isCommentsToMe());
        commentsOther.setChecked(settings.isCommentsOther());
        messages.setChecked(settings.isMessages());
        // The dual switch takes its value and title from the stored school zone flag, the same
        // rule the change listener applies later.
        if (schoolZone.isChecked())
        {
            schoolPosts.setChecked(settings.isSchoolPosts());
            schoolPosts.setTitle(R.string.prefs_setting_school_posts);
        }
        else
        {
            schoolPosts.setChecked(settings.isPushNearby());
            schoolPosts.setTitle(R.string.prefs_setting_nearby_posts);
        }
    }
}

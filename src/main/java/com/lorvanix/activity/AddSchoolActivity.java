/*
 * Collects a school's name, city and state from three text fields and, once all three are filled
 * in, hands them to an email app as a prefilled request message. sendSchoolRequest is the button
 * handler. It checks the fields and passes them to sendFeedbackEmail, which builds a mailto URI
 * and opens an app chooser.
 */
package com.lorvanix.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvanix.R;
import com.lorvanix.util.CrashReporter;
import com.lorvanix.util.Feedback;

public class AddSchoolActivity extends BaseLorvanixFragmentActivity {
    EditText addSchoolName;
    EditText addSchoolCity;
    EditText addSchoolState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_school);

        //init Crash Reporter
        CrashReporter unCaughtExceptions = new CrashReporter(this, "Error: " + getPackageName() + " (" + Feedback.getPackageVersion(getApplicationContext()) + ")");
        // Installed as the default handler for every thread in the process. It replaces whatever
        // handler was set before, each time this screen is created.
        Thread.setDefaultUncaughtExceptionHandler(unCaughtExceptions);

        addSchoolName = (EditText) findViewById(R.id.addSchoolName);
        addSchoolCity = (EditText) findViewById(R.id.addSchoolCity);
        addSchoolState = (EditText) findViewById(R.id.addSchoolState);
    }

    public void cancel(View view) {
        onBackPressed();
    }

    public void sendSchoolRequest(View view) {
        String schoolName = addSchoolName.getText().toString();
        String schoolCity = addSchoolCity.getText().toString();
        String schoolState = addSchoolState.getText().toString();

        // Only a zero-length field counts as empty, so input made only of spaces passes this
        // check.
        if (schoolName.isEmpty() || schoolCity.isEmpty() || schoolState.isEmpty()) {
            Toast.makeText(this, R.string.add_school_empty_fields_toast, Toast.LENGTH_SHORT).show();
        } else {
            sendFeedbackEmail(schoolName, schoolCity, schoolState);
        }
    }

    /**
     * Prepare and start an email client intent with mail: to, subject & text filled
     *
     */
    private void sendFeedbackEmail(String schoolName, String schoolCity, String schoolState) {
        String recipientNameEmail = "info@app-contact.example";
        // The argument order must match the placeholders in the format resource: name, then city,
        // then state.
        String message = String.format(getString(R.string.add_school_body_format), schoolName, schoolCity, schoolState);


        // Subject and body are percent-encoded so spaces, "&" or "?" in user input cannot break
        // the mailto query.
        String uriText = "mailto:" + recipientNameEmail +
                "?subject=" + Uri.encode(getString(R.string.add_school_email_subject)) +
                "&body=" + Uri.encode(message);

        Uri uri = Uri.parse(uriText);

        // ACTION_SENDTO with a mailto URI is offered only to apps that handle mailto, which
        // normally means email clients.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);
        try {
            startActivity(Intent.createChooser(sendIntent, getString(R.string.feedback_select_email_client_title)));
        }
        catch (ActivityNotFoundException e) {
            // Reached when no installed app can take the mailto intent; the user gets a toast
            // instead of a crash.
            Toast.makeText(this, R.string.feedback_no_email_client_toast, Toast.LENGTH_LONG).show();
        }
    }
}

/*
 * Displays a fixed screen: onCreate inflates the layout, fills its text view with the policy
 * string and wires the back button; it keeps no state.
 */
package com.lorvanix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorvanix.R;

/**
 * Shows the app's privacy policy, a text kept in the string resources.
 */
public class PrivacyPolicyActivity extends BaseLorvanixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls, which find no views until the layout is set.
        setContentView(R.layout.activity_privacy_policy);

        ((TextView) findViewById(R.id.policyTextView)).setText(R.string.privacy_policy_text);

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

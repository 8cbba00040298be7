/*
 * Asks on first launch whether to add a school, and reports the outcome through setResult. Adding
 * opens SchoolActivity with "save_settings" true. Its OK result, or choosing maybe later, marks
 * the school dialog done and returns RESULT_OK. Back returns RESULT_CANCELED without marking it
 * done.
 */
package com.lorvanix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorvanix.R;
import com.lorvanix.util.SharedPrefsUtils;

public class FirstLaunchActivity extends BaseLorvanixFragmentActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_launch);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one used in OnAddSchoolClick.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            SharedPrefsUtils.setSchoolDialogDone();
            setResult(RESULT_OK);
            finish();
        }
    }

    public void OnAddSchoolClick(View view) {
        Intent addSchoolIntent = new Intent(this, SchoolActivity.class);
        addSchoolIntent.putExtra("save_settings", true);
        startActivityForResult(addSchoolIntent, 1);
    }

    public void OnMaybeLaterClick(View view) {
        // Marked done before the dialog appears, so the choice is recorded however the dialog is
        // then closed.
        SharedPrefsUtils.setSchoolDialogDone();
        new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.you_can_add_school_anytime)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setResult(RESULT_OK);
                finish();
            }
        }).show();
    }

}

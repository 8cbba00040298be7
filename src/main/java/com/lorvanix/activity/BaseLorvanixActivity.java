package com.lorvanix.activity;

import android.app.Activity;

import com.lorvanix.LorvanixApplication;
import com.lorvanix.service.GetNotificationsIntentService;

/**
 * Base activity that keeps the notification service running and reports
 * resume/pause events to the application.
 */
public class BaseLorvanixActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        // Start the notification service if it isn't running yet.
        GetNotificationsIntentService.startServiceIfNeeded(this);

        // Every activityResumed call here is matched by activityPaused in onPause, so the
        // application sees balanced pairs.
        LorvanixApplication.get(this).activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LorvanixApplication.get(this).activityPaused();
    }
}

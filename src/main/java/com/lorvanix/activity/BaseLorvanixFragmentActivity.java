package com.lorvanix.activity;

import android.support.v4.app.FragmentActivity;

import com.lorvanix.LorvanixApplication;
import com.lorvanix.service.GetNotificationsIntentService;

/**
 * Fragment-based counterpart of BaseLorvanixActivity. Subclasses that override onResume or onPause
 * must call super to keep the reporting.
 */
public abstract class BaseLorvanixFragmentActivity extends FragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // Start the notification service if it isn't running yet.
        GetNotificationsIntentService.startServiceIfNeeded(this);

        LorvanixApplication.get(this).activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LorvanixApplication.get(this).activityPaused();
    }
}

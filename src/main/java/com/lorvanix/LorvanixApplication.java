package com.lorvanix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.lorvanix.db.RealmBase;
import com.lorvanix.util.ImageUtils;

/**
 * Sets up the process-wide state, whatever starts the process (an activity, a push or a service),
 * and tracks whether the app is in front and which activity is resumed.
 */
public class LorvanixApplication extends Application {

    /**
     * A flag rather than a counter: resume and pause reports are not always paired.
     */
    private volatile boolean appForeground;

    private volatile Activity currentActivity;

    public static LorvanixApplication get(Context context) {
        return (LorvanixApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        App.getInstance().init(this);
        ImageUtils.getImageLoader();
        RealmBase.initRealm(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public void activityResumed() {
        appForeground = true;
    }

    public void activityPaused() {
        appForeground = false;
    }

    public boolean isAppForeground() {
        return appForeground;
    }

    /**
     * The resumed activity, or null while none is.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }
}

/*
 * Runs a loop that asks the server for new counts every ten seconds while the app is in the
 * foreground and online. Each pass fetches one NewNotificationsResponse, may start
 * UpdateSchoolInfoIntentService, broadcasts the notification and chat counts, stores the score and
 * broadcasts NEW_SCORE. It then schedules the next pass on myTimer through PerformDelayedTask.
 * Losing foreground or connectivity ends the loop with stopSelf. The static mRunning flag, set in
 * onCreate and cleared in onDestroy, lets startServiceIfNeeded skip starting a second copy.
 */
package com.lorvanix.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvanix.LorvanixApplication;
import com.lorvanix.model.NewNotificationsResponse;
import com.lorvanix.util.Log;
import com.lorvanix.util.NetworkUtil;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.WebUtil;

import java.util.Timer;
import java.util.TimerTask;

public class GetNotificationsIntentService extends LoopedIntentService {
	
	public static final boolean THIS_LOG_ENABLED = false;
	
	private static final long QUERY_INTERVAL = 10000; // msec
	
	/**
	 * Static so that the static startServiceIfNeeded can read it without an instance.
	 */
	private static boolean mRunning = false;
	
	private static final String TAG = "GetNotificationsService";
	
	public GetNotificationsIntentService() {
		super("GetNotificationsIntentService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mRunning = true;
		Log.info(THIS_LOG_ENABLED, TAG, "onStart()");
		myTimer = new Timer();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		performTask();
	}
	
	private void performTask() {
		
		// Drops any pending run so each pass schedules exactly one next pass. Once onDestroy has
		// left myTimer null, the pass ends here instead of starting a new timer.
		synchronized (this) {
			if (myTimer == null) {
				return;
			}
			cancelTimerTasks(true);
		}
		
		if (LorvanixApplication.get(this).isAppForeground()
				&& NetworkUtil.hasInternetConnectivity(this)) {
			
			WebUtil.RequestResult<NewNotificationsResponse> response = WebUtil.getNewNotificationsRequest();
	
			// A failed request skips the handlers but still reaches the scheduling below, so only
			// the foreground and connectivity checks end the loop.
			if (response.resultOk()) {
				Log.info(THIS_LOG_ENABLED, TAG, response.getResult().toString());
				processNewSchools(response.getResult());
				processNewNotifications(response.getResult());
				processNewMessages(response.getResult());
				processNewScore(response.getResult());
			}
	
			// onDestroy may have run during the request; then no next pass is scheduled.
			synchronized (this) {
				if (myTimer != null) {
					myTimer.schedule(new PerformDelayedTask(), QUERY_INTERVAL);
				}
			}
			
		} else {
			// No next pass is scheduled on this branch, so the timer created at the start of this
			// pass stays empty.
			if (LorvanixApplication.get(this).isAppForeground()) {
				Log.info(THIS_LOG_ENABLED, TAG, "No internet - can't do stuff.");
			} else {
				Log.info(THIS_LOG_ENABLED, TAG, "App is not foreground - won't do stuff.");
			}
			Log.info(THIS_LOG_ENABLED, TAG, "I see no reason to exist and will destroy myself, lol.");
			stopSelf();
		}
	}

	private void processNewScore(NewNotificationsResponse result) {
		
		int score = result.getScore();

		// Stored as decimal text: 42 becomes "42".
		SharedPrefsUtils.setScore(score + "");

		Intent broadcastIntent = new Intent("NEW_SCORE");
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		
	}

	private void processNewMessages(NewNotificationsResponse response) {
		
		int newMessages = response.getMessages();
		
		Intent broadcastIntent = new Intent("CHATS_UPDATED");
		// Sent on every successful pass, including a count of 0.
		broadcastIntent.putExtra("new_chat_count_key", newMessages);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		
		Log.info(THIS_LOG_ENABLED, TAG, newMessages + " new messages pending. Corresponding broadcast was sent");
		
	}

	private void processNewNotifications(NewNotificationsResponse response) {
		
		int newNotification = response.getNotifications();
		
		Intent broadcastIntent = new Intent("NEW_NOTIFICATION");
		broadcastIntent.putExtra("new_notification_count_key", newNotification);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		
	}

	private void processNewSchools(NewNotificationsResponse response) {
		
		// Starts the refresh only when the server reports at least one new school and a school is
		// already stored. UpdateSchoolInfoIntentService checks the stored school again itself.
		if (response.getNewSchool() > 0 && SharedPrefsUtils.hasSchool()) {
			UpdateSchoolInfoIntentService.updateSchool(this);
		}
		
	}
	
	@Override
	public void onDestroy() {
		synchronized (this) {
			cancelTimerTasks(false);
		}
		mRunning = false;
		Log.info(THIS_LOG_ENABLED, TAG, "onDestroy()");
		super.onDestroy();
	}
	
	private class PerformDelayedTask extends TimerTask {
		public PerformDelayedTask() {
			super();
			Log.info(THIS_LOG_ENABLED, TAG, String.format("Pause before next scan: %1$s seconds", QUERY_INTERVAL / 1000));
		}
		public void run() {
			performTask();
		}
	}
	
	/**
	 * Does nothing while mRunning is true, that is, between onCreate and onDestroy of an instance.
	 */
	public static void startServiceIfNeeded(Context context) {
		
		if (!mRunning) {
			Log.info(THIS_LOG_ENABLED, TAG, "Someone needs this service - will start!");
			context.startService(new Intent(context, GetNotificationsIntentService.class));
		}
		
	}
	
}

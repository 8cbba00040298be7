/*
 * Polls the server every three seconds for the messages of one chat while the service lives.
 * onHandleIntent takes four strings (history id, post id and two user ids, per the exception text)
 * and runs a first, unfiltered fetch. Later fetches run on myTimer's thread through
 * PerformDelayedTask and drop messages from the first user id. Each pass stores new messages in
 * Realm, broadcasts NEW_CHAT_MESSAGES with the history id when rows were added, and schedules the
 * next pass. onDestroy ends the loop by nulling myTimer.
 */
package com.lorvanix.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvanix.db.RealmHelper;
import com.lorvanix.model.realm.ChatMessage;
import com.lorvanix.util.Log;
import com.lorvanix.util.WebUtil;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FetchChatMessagesIntentService extends LoopedIntentService {

	public static final boolean THIS_LOG_ENABLED = false;
	
	private static final long QUERY_INTERVAL = 3000; // msec
	
	private static final String TAG = "FetchChatMessagesIntentService";
	
	private String[] myArgs;
	
	public FetchChatMessagesIntentService() {
		super("FetchChatMessagesIntentService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.info(THIS_LOG_ENABLED, TAG, "onStart()");
		myTimer = new Timer();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		// Kept in a field for the timer task, so a later intent redirects all subsequent polls.
		myArgs = intent.getStringArrayExtra("args");
		
		if (myArgs.length != 4) {
			throw new IllegalArgumentException("Need params for FetchChatMessagesIntentService: historyId, postId, user1Id, user2Id");
		}
		
		fetchMessages(myArgs, false);
		
	}
	
	private void fetchMessages(String[] args, boolean filterMessagesForUser) {
		
		Log.info(THIS_LOG_ENABLED, TAG, "Fetching chat messages");
		
		// Replaces the timer so a poll still pending from an earlier run cannot fire alongside
		// this one. Once onDestroy has left myTimer null, the fetch ends here instead of starting
		// a new timer.
		synchronized (this) {
			if (myTimer == null) {
				return;
			}
			cancelTimerTasks(true);
		}
		
		Realm realm = Realm.getInstance(this);

		String pointer = RealmHelper.getChatPointer(realm, args[0]);
		WebUtil.RequestResult<ArrayList<ChatMessage>> result
				= WebUtil.getChatMessagesRequest(args[0], args[1], args[2], args[3], pointer);
		
		List<ChatMessage> obtainedMessages = result.getResult();
		
		if (filterMessagesForUser) {
			obtainedMessages = filterMessages(result.getResult(), args[2]);
		}
		
		// The broadcast depends on addChatMessages reporting new rows, so a poll that returns only
		// stored messages notifies nobody.
		if (result.resultOk() && !obtainedMessages.isEmpty()) {
			boolean newMessagesAdded = RealmHelper.addChatMessages(realm, obtainedMessages);
			if (newMessagesAdded) {
				Intent broadcastIntent = new Intent("NEW_CHAT_MESSAGES");
				broadcastIntent.putExtra("NEW_CHAT_MESSAGES", args[0]);
				LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
			}
		}
		
		// Each pass opens its own Realm, because later passes run on the timer thread and a Realm
		// instance stays bound to the thread that opened it.
		realm.close();

		synchronized (this) {
			if (myTimer != null) {
				myTimer.schedule(new PerformDelayedTask(), QUERY_INTERVAL);
			}
		}
		
	}
	
	/**
	 * A null list becomes an empty one, and an empty list is returned as is. Otherwise a new list
	 * keeps the messages whose user id differs: senders A, B, A filtered for A leave only B.
	 */
	private List<ChatMessage> filterMessages(List<ChatMessage> messages, String userId) {
		
		if (messages == null) {
			messages = Collections.emptyList();
		} else {
			if (!messages.isEmpty()) {
				List<ChatMessage> filteredList = new ArrayList<ChatMessage>();
				for (ChatMessage message : messages) {
					if (!message.getUserId().equals(userId)) {
						filteredList.add(message);
					}
				}
				messages = filteredList;
			}
		}
		
		return messages;
		
	}
	
	@Override
	public void onDestroy() {
		synchronized (this) {
			cancelTimerTasks(false);
		}
		Log.info(THIS_LOG_ENABLED, TAG, "onDestroy()");
		super.onDestroy();
	}
	
	private class PerformDelayedTask extends TimerTask {
		public PerformDelayedTask() {
			super();
			Log.info(THIS_LOG_ENABLED, TAG, String.format("Pause before next messages fetching: %1$s seconds", QUERY_INTERVAL / 1000));
		}
		public void run() {
			fetchMessages(myArgs, true);
		}
	}
	
}

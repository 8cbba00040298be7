/*
 * Gives looping services a shared Timer. cancelTimerTasks cancels that timer along with its
 * pending tasks, then either installs a fresh one or leaves the field null to end the loop.
 */
package com.lorvanix.service;

import java.util.Timer;

public abstract class LoopedIntentService extends UnstoppableIntentService {
	
	protected Timer myTimer;
	
	public LoopedIntentService() {
		this("LoopedIntentService");
	}
	
	public LoopedIntentService(String name) {
		super(name);
	}
	
	protected void cancelTimerTasks(boolean createNewTimer) {
		if (myTimer != null) {
			myTimer.cancel();
		}
		if (createNewTimer) {
			myTimer = new Timer();
		} else {
			this.myTimer = null;
		}
	}
	
}

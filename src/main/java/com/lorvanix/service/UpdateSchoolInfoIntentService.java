/*
 * Refetches the stored school by its stored id on the IntentService worker thread and saves the
 * fresh copy. Nothing happens without a stored school. A null reply keeps the old data, and so
 * does any exception, which is logged.
 */
package com.lorvanix.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorvanix.model.School;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.WebUtil;

/**
 * Updates current school from backend.
 */
public class UpdateSchoolInfoIntentService extends IntentService {

	public UpdateSchoolInfoIntentService() {
		super(UpdateSchoolInfoIntentService.class.getSimpleName());
	}

	/**
	 * Each call queues one more run; GetNotificationsIntentService calls it when the server
	 * reports a new school.
	 */
	public static void updateSchool(Context context) {
		Intent intent = new Intent(context, UpdateSchoolInfoIntentService.class);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (SharedPrefsUtils.hasSchool()) {
			try {
				School school = WebUtil.getSchool(SharedPrefsUtils.getSchool().schoolId);
				if (school != null) {
					SharedPrefsUtils.setSchool(school);
				}
			} catch (Exception e) {
				Log.e(UpdateSchoolInfoIntentService.class.getSimpleName(), "update school data error", e);
			}
		}
	}

}

/*
 * Lets the user pick a school from a list that first shows nearby schools and then the results of
 * text searches. performSearch starts SearchSchoolsTask, which shows a blocking spinner, runs a
 * query search or a nearby lookup off the main thread and refreshes SchoolsStickyAdapter. Picking
 * a school reads the stored last-change time and either reports the days left or asks for
 * confirmation. A confirmed change stores the school and the change time, then
 * UpdateUserSettingsTask saves and sends the settings and chains GetSchoolTask, which stores the
 * full school and finishes the screen. An entry whose school type is "-1" opens AddSchoolActivity
 * instead.
 */
package com.lorvanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvanix.App;
import com.lorvanix.R;
import com.lorvanix.adapter.SchoolsStickyAdapter;
import com.lorvanix.model.School;
import com.lorvanix.model.UserSettings;
import com.lorvanix.util.CrashReporter;
import com.lorvanix.util.Feedback;
import com.lorvanix.util.FileManager;
import com.lorvanix.util.Helper;
import com.lorvanix.util.Log;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.WebUtil;

import java.util.ArrayList;
import java.util.Calendar;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SchoolActivity extends BaseLorvanixFragmentActivity {
	
	private SchoolsStickyAdapter adapter;
	private StickyListHeadersListView schoolsList;
	/**
	 * From the "save_settings" intent extra, false when absent.
	 */
	private boolean saveSettings;
	
	private EditText searchEditText;
	/**
	 * Clear icon, shown only while the search text is non-empty (see searchQueryTextWatcher).
	 */
	private ImageView removeImageView;
	
	private TextView searchButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school);
		
		CrashReporter crashReporter = new CrashReporter(this, "Error: "
				+ getPackageName() + " (" + Feedback.getPackageVersion(getApplicationContext()) + ")");
		Thread.setDefaultUncaughtExceptionHandler(crashReporter);
		
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SchoolActivity.this.finish();
			}
		});
		
		saveSettings = getIntent().getBooleanExtra("save_settings", false);
		
		searchEditText = (EditText) findViewById(R.id.searchEditText);
		
		removeImageView = (ImageView) findViewById(R.id.removeImageView);
		
		removeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchEditText.setText("");
			}
		});
		
		searchButton = (TextView) findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				performSearch();
			}
		});
		
		schoolsList = (StickyListHeadersListView) findViewById(R.id.schoolsList);
		schoolsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The position is used as an index into the adapter's data set.
				onSchoolClicked(adapter.getDataSet().get(position));
			}
		});
		
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Only the keyboard search action is handled and consumed: an empty or all-space
				// query just drops focus, and other actions return false so the system handles
				// them.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					final String query = searchEditText.getText().toString().trim();
					
					if (!TextUtils.isEmpty(query)) {
						performSearch();
					} else {
						searchEditText.clearFocus();
					}
					return true;
				} else {
					return false;
				}
			}
		});
		
		searchEditText.addTextChangedListener(searchQueryTextWatcher);
		searchEditText.clearFocus();
		searchEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchEditText.setCursorVisible(true);
				
			}
		});
		
		adapter = new SchoolsStickyAdapter(this);
		schoolsList.setAdapter(adapter);
		
		// The field is empty here, so the first load is the nearby-schools request.
		performSearch();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		searchEditText.clearFocus();
	}
	
	/**
	 * Any non-empty text, even spaces only, runs a query search; an empty field runs the nearby
	 * lookup with "" as the search string, which doInBackground does not use. The keyboard is
	 * hidden after the task starts.
	 */
	private void performSearch() {
		String query = searchEditText.getText().toString();
		if (!TextUtils.isEmpty(query)) {
			new SearchSchoolsTask(true, query).execute();
		} else {
			new SearchSchoolsTask(false, "").execute();
		}
		
		Helper.hideKeyboard(this, searchEditText.getWindowToken());
	}
	
	/**
	 * Only afterTextChanged acts: it colors the search button and shows the clear icon according
	 * to whether the field is empty.
	 */
	private TextWatcher searchQueryTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		
		}
		
		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		
		}
		
		@Override
		public void afterTextChanged(Editable editable) {
			String query = editable.toString();
			
			if (!TextUtils.isEmpty(query)) {
				searchButton.setTextColor(getResources().getColor(R.color.searchbar_button_blue));
				removeImageView.setVisibility(View.VISIBLE);
			} else {
				searchButton.setTextColor(Color.WHITE);
				removeImageView.setVisibility(View.GONE);
			}
		}
	};
	
	private class SearchSchoolsTask extends AsyncTask<String, Void, WebUtil.RequestResult<ArrayList<School>>> {
		
		/**
		 * Non-cancelable spinner, created in onPreExecute and cancelled in onPostExecute on
		 * success and on failure alike.
		 */
		private ProgressDialog progressDialog;
		
		private boolean isSearchByQueryString = false;
		private String searchString = null;
		
		public SearchSchoolsTask(boolean isSearchByQueryString, String searchString) {
			this.isSearchByQueryString = isSearchByQueryString;
			this.searchString = searchString;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(SchoolActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.select_school_search_progress));
			progressDialog.show();
		}
		
		@Override
		protected WebUtil.RequestResult<ArrayList<School>> doInBackground(String... strings) {
			return isSearchByQueryString ? WebUtil.getInstance(SchoolActivity.this)
					.searchSchoolRequest(searchString) :
					WebUtil.getInstance(SchoolActivity.this).getNearbySchoolRequest();
		}
		
		@Override
		protected void onPostExecute(WebUtil.RequestResult<ArrayList<School>> resultRequest) {
			// On failure the list keeps its previous contents and only the exception message is
			// logged; the search flag is also passed to the adapter's refresh.
			if (resultRequest.resultOk()) {
				adapter.refreshSchoolsList(resultRequest.getResult(), isSearchByQueryString);
			} else {
				Log.error("Error searching school (searchByQuery=" + isSearchByQueryString + "): " + resultRequest
						.getException().getLocalizedMessage());
			}
			
			progressDialog.cancel();
		}
	}
	
	/**
	 * On school clicked listener
	 */
	private void onSchoolClicked(final School clickedSchool) {
		
		// getSchoolType() must be non-null here, or this comparison throws NullPointerException.
		if (clickedSchool.getSchoolType().equals("-1")) {
			//add school pressed
			final Intent addSchool = new Intent(SchoolActivity.this, AddSchoolActivity.class);
			startActivity(addSchool);
		} else {
			SharedPrefsUtils.getSchool();
			// The stored last-update string must parse as a long; otherwise Long.parseLong throws
			// NumberFormatException. The parsed value is set as the calendar's time unchanged.
			long secondsLastChange = Long.parseLong(SharedPrefsUtils.getSchoolLastUpdate());
			final Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(secondsLastChange);
			final Calendar now = Calendar.getInstance();
			// stored as seconds, not milliseconds
			long secondsCurrent = System.currentTimeMillis() / 1000;
			now.setTimeInMillis(secondsCurrent);
			
			// Each time value is divided by 86400 with long division before subtracting, so the
			// result is a whole number. For example, 2592000 and 0 give 30 - 0 = 30, which allows
			// a change, while 2591999 and 0 give 29 - 0 = 29.
			double daysSinceLastChange = now.getTimeInMillis() / 86400 - calendar.getTimeInMillis() / 86400;
			
			Log.error("TAG", "day last change : " + daysSinceLastChange);
			Log.error("TAG", "day last change : " + now.getTimeInMillis() + "   " + calendar.getTimeInMillis());
			
			// Inside the limit only the remaining days are shown and nothing is saved. For
			// example, daysSinceLastChange 12 gives "18 days left"; from day 30 on the change is allowed.
			if (daysSinceLastChange < 30) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(SchoolActivity.this);
				// The cast drops any fraction before the days left are computed.
				builder.setMessage("You can only change schools once every 30 days, "
						+ (30 - (int) daysSinceLastChange) + " days left before you can change again.");
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
							                    int id) {
							}
						});
				
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(SchoolActivity.this);
				// Past the limit the change still needs confirmation; Cancel only closes the
				// dialog.
				builder.setMessage("You can only change schools once every 30 days, are you sure this is your school");
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							//ok button
							public void onClick(DialogInterface dialog,
							                    int id) {
								Log.error("TAG",
										"day last change : " + now.getTimeInMillis() + "   " + calendar.getTimeInMillis());
								// The same now value goes to the preferences and to a file; it is
								// what the next click parses back as the last change time.
								SharedPrefsUtils.setSchool(clickedSchool);
								SharedPrefsUtils.setSchoolLastUpdate("" + now.getTimeInMillis());
								FileManager.saveValueToFile("" + now.getTimeInMillis(),
										FileManager.LAST_SCHOOL_UPDATE_KEY);
								setResult(Activity.RESULT_OK);
								App.getInstance().setLastPostTypeCity(false);
								
								//school update main logic
								saveSettings = true;
								// if school click we should update that
								if (saveSettings) {
									// Starts from the stored preferences, marks the school zone
									// and the new school id, and the task below saves them locally
									// and remotely.
									UserSettings settings = SharedPrefsUtils.getUserPreferences();
									settings.setSchoolZone(true);
									settings.setSchoolId(clickedSchool.schoolId);
									
									// The screen stays open until this task, and the GetSchoolTask
									// it may start, have finished.
									new UpdateUserSettingsTask(settings).execute();
								}
							}
						});
				builder.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
							                    int id) {
							}
						});
				
				AlertDialog dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
				dialog.show();
			}
		}
	}
	
	/**
	 * Loads data of the specified school and stores it
	 */
	private class GetSchoolTask extends AsyncTask<String, Void, WebUtil.RequestResult<School>> {
		@Override
		protected WebUtil.RequestResult<School> doInBackground(String... params) {
			// params[0] is the school id from the settings response; exactly one argument is
			// expected.
			return WebUtil.getSchoolData(params[0]);
		}
		
		@Override
		protected void onPostExecute(WebUtil.RequestResult<School> schoolRequestResult) {
			// On failure the school stored earlier stays in place; the screen finishes either way.
			if (schoolRequestResult.resultOk())
				SharedPrefsUtils.setSchool(schoolRequestResult.getResult());
			
			SchoolActivity.this.finish();
		}
	}
	
	/**
	 * Saves user settings locally and sends them to back-end
	 */
	private class UpdateUserSettingsTask extends AsyncTask<Void, Void, WebUtil.RequestResult<UserSettings>> {
		private UserSettings settings;
		
		public UpdateUserSettingsTask(@NonNull UserSettings settings) {
			this.settings = settings;
		}
		
		@Override
		protected WebUtil.RequestResult<UserSettings> doInBackground(Void... params) {
			// Saved locally on the background thread before the request, so the local settings
			// change even if the request fails.
			SharedPrefsUtils.setUserPreferences(settings);
			return WebUtil.getInstance(getApplicationContext()).updateUserSettingsRequestResult(settings);
		}
		
		@Override
		protected void onPostExecute(WebUtil.RequestResult<UserSettings> userSettingsRequestResult) {
			// A failed request finishes like a failed school fetch, with the school stored above.
			if (userSettingsRequestResult.resultOk()) {
				// Uses the school id returned in the response, not the one from the clicked entry.
				new GetSchoolTask().execute(userSettingsRequestResult.getResult().getSchoolId());
			} else {
				SchoolActivity.this.finish();
			}
		}
	}
}

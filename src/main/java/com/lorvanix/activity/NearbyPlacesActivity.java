/*
 * Shows places near the user's stored location, loaded in the background for an optional search
 * text from the launching intent, and hands the user's choice back to the caller as an activity
 * result. onCreate builds the list with a "don't specify location" footer row and an adapter that
 * starts empty, then starts LoadFoursquareLocationsTask, which shows a progress dialog, fetches
 * venues off the main thread and appends them to the adapter. Clicking a venue may first ask for
 * confirmation based on distances to the stored school. It then sets RESULT_OK with the venue and
 * a flag telling the caller whether to switch to the city feed.
 */
package com.lorvanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lorvanix.R;
import com.lorvanix.dialog.ProgressDialogFragment;
import com.lorvanix.enums.SelectLocationResults;
import com.lorvanix.model.foursquare.FoursquareVenue;
import com.lorvanix.util.CrashReporter;
import com.lorvanix.util.Feedback;
import com.lorvanix.util.LocationUtil;
import com.lorvanix.util.Log;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.WebUtil;

import java.util.ArrayList;

public class NearbyPlacesActivity extends BaseLorvanixFragmentActivity {

	/**
	 * Intent extra whose string becomes the venue search text; when the extra is absent the search
	 * passed on is null.
	 */
	public final static String SEARCH_TEXT_KEY = "SEARCH_TEXT_KEY";
	/**
	 * Read from the launching intent; when true, venue clicks skip the school distance check and
	 * return at once.
	 */
	public boolean isCityFeed;

	private ListView listView;
	private ArrayAdapter<FoursquareVenue> adapter;
	/**
	 * Kept so onDestroy can cancel a running load; set to null on a successful result or on
	 * destroy.
	 */
	private LoadFoursquareLocationsTask loadFoursquareLocationsTask;
	private View footerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_places);

		// Set first, so leaving by the back button or system back, or any path that never calls
		// setResult again, gives the caller RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		// getExtras() must be non-null: an intent started with no extras at all makes this line
		// throw NullPointerException.
		isCityFeed = getIntent().getExtras().getBoolean("isCityFeed");

		CrashReporter crashReporter = new CrashReporter(this, "Error: "
				+ getPackageName() + " (" + Feedback.getPackageVersion(getApplicationContext()) + ")");
		// The default handler is process-wide, so it applies to uncaught exceptions on every
		// thread, not only on this screen.
		Thread.setDefaultUncaughtExceptionHandler(crashReporter);

		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NearbyPlacesActivity.this.finish();
			}
		});

		listView = (ListView) findViewById(R.id.searchResultListView);

		// Added before setAdapter below; older Android versions accept ListView footers only
		// before an adapter is set.
		if (footerView == null) {
			addFooterView();
		}

		// Starts with an empty list; rows are appended only by the load task's onPostExecute.
		adapter = new ArrayAdapter<FoursquareVenue>(this,
				R.layout.foursquare_search_result_list_item,
				new ArrayList<FoursquareVenue>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				FoursquareVenue foursquareVenue = getItem(position);

				// Rows are recycled, so every view set below is set or hidden on each call;
				// otherwise a reused row would keep the previous venue's text.
				if (convertView == null) {
					convertView = View.inflate(NearbyPlacesActivity.this,
							R.layout.foursquare_search_result_list_item, null);
				}

				TextView nameTextView = (TextView) convertView
						.findViewById(R.id.nameTextView);

				nameTextView.setText(foursquareVenue.getName());

				TextView addressTextView = (TextView) convertView
						.findViewById(R.id.addressTextView);

				// The address shows only for a venue with a location and a non-empty address;
				// INVISIBLE keeps the address view's space in the layout.
				if (foursquareVenue.getFoursquareLocation() != null
						&& !TextUtils.isEmpty(foursquareVenue
						.getFoursquareLocation().getAddress())) {
					addressTextView.setVisibility(View.VISIBLE);
					addressTextView.setText(foursquareVenue
							.getFoursquareLocation().getAddress());
				} else {
					addressTextView.setVisibility(View.INVISIBLE);
				}

				// The venue rides on the view tag so clickOnPlace can recover it from the clicked
				// view alone.
				convertView.setTag(foursquareVenue);
				convertView.setOnClickListener(clickOnPlace);

				return convertView;
			}
		};

		listView.setAdapter(adapter);

		loadFoursquareLocationsTask = new LoadFoursquareLocationsTask(
				getIntent().getStringExtra(SEARCH_TEXT_KEY));

		loadFoursquareLocationsTask.execute();

	}

	/**
	 * Shows progress dialog
	 */
	void showProgressDialog() {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();

		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				ProgressDialogFragment.TAG);

		if (prev != null) {
			ft.remove(prev);
		}

		ft.addToBackStack(null);

		ProgressDialogFragment progressDialogFragment = ProgressDialogFragment
				.newInstance(R.string.loading, true, false);

		progressDialogFragment.show(ft, ProgressDialogFragment.TAG);
	}

	/**
	 * Hides loading progress dialog
	 */
	void dismissProgressDialog() {
		Fragment dialog = getSupportFragmentManager().findFragmentByTag(
				ProgressDialogFragment.TAG);

		if (dialog != null) {
			DialogFragment df = (DialogFragment) dialog;
			df.dismiss();
		}
	}

	/**
	 * On place clicked listener
	 */
	private View.OnClickListener clickOnPlace = new View.OnClickListener() {

		// Builds the result for the tapped venue, first choosing whether a confirmation dialog is
		// needed.
		@Override
		public void onClick(View view) {
			Log.error("TAGTAG", "OK");
			final FoursquareVenue foursquareVenue = (FoursquareVenue) view
					.getTag();

			final Intent result = new Intent();

			boolean showDialog = false;
			LatLng selectedLocationPosition = foursquareVenue.getFoursquareLocation() == null ? null : new LatLng(foursquareVenue.getFoursquareLocation().getLatitude(), foursquareVenue.getFoursquareLocation().getLongitude());
			LatLng userLocation = SharedPrefsUtils.getUserLatitudeLongitude();

			AlertDialog.Builder builder = new AlertDialog.Builder(
					NearbyPlacesActivity.this);
			builder.setTitle(getString(R.string.lorvanix));

			// A venue without a location gets no distance check.
			if (!isCityFeed && selectedLocationPosition != null) {
				Log.error("TAGTAG", "OK");
				LatLng schoolPosition = new LatLng(SharedPrefsUtils.getSchool().getLat(), SharedPrefsUtils.getSchool().getLng());
				// Distances pass through LocationUtil.convertMToMi and are compared with 30. User
				// under 30 from the school: a dialog only if the venue is over 30 away. User at 30
				// or more: always a dialog. Example: user 10 and venue 45 gives a dialog, user 10
				// and venue 5 returns at once, user 40 gives a dialog whatever the venue distance.
				// A venue at exactly 30 returns at once.
				if (LocationUtil.convertMToMi(LocationUtil.distance(schoolPosition, userLocation)) < 30) {
					if (LocationUtil.convertMToMi(LocationUtil.distance(schoolPosition, selectedLocationPosition)) > 30) {

						Log.error("TAGTAG", "OK");

						builder.setMessage(getString(R.string.dialog_is_in_30_miles_from_school));
						showDialog = true;
					}
				} else {
					builder.setMessage(getString(R.string.dialog_more_30_miles_from_school));
					showDialog = true;
				}
			}

			// OK returns the same extras as the direct path but with the city-feed flag true;
			// Cancel only closes the dialog, leaving this screen open and the result unchanged.
			if (showDialog) {
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
							                    int id) {
								result.putExtra(SelectLocationActivity.CHANGE_TO_CITY_FEED_KEY, true);
								result.putExtra(
										FoursquareVenue.class.getCanonicalName(),
										foursquareVenue);
								result.putExtra(
										SelectLocationActivity.SELECT_LOCATION_RESULT_KEY,
										SelectLocationResults.RESULT_PLACE_SELECTED);

								setResult(Activity.RESULT_OK, result);
								NearbyPlacesActivity.this.finish();
							}
						});
				builder.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
							                    int which) {
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {

				// No dialog was needed, so the caller is told not to switch to the city feed.
				result.putExtra(SelectLocationActivity.CHANGE_TO_CITY_FEED_KEY, false);
				result.putExtra(FoursquareVenue.class.getCanonicalName(),
						foursquareVenue);
				result.putExtra(SelectLocationActivity.SELECT_LOCATION_RESULT_KEY,
						SelectLocationResults.RESULT_PLACE_SELECTED);

				setResult(Activity.RESULT_OK, result);
				NearbyPlacesActivity.this.finish();
			}
		}
	};

	/**
	 * Loads places near the user's location
	 */
	private class LoadFoursquareLocationsTask
			extends
			AsyncTask<Void, Void, WebUtil.RequestResult<ArrayList<FoursquareVenue>>> {

		/**
		 * Search text, possibly null, passed as is to the request.
		 */
		private String search;

		public LoadFoursquareLocationsTask(String search) {
			this.search = search;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the main thread, so the dialog is up before the background
			// request starts.
			showProgressDialog();
		}

		@Override
		protected WebUtil.RequestResult<ArrayList<FoursquareVenue>> doInBackground(
				Void... voids) {

			// Runs off the main thread and reads the user location when the task executes, not
			// when it is constructed.
			return WebUtil.getFoursquarePlacesRequest(
					SharedPrefsUtils.getUserLatitudeLongitude(), search);
		}

		@Override
		protected void onPostExecute(
				WebUtil.RequestResult<ArrayList<FoursquareVenue>> foursquareVenuesResult) {
			// The dialog is dismissed in any case; the task reference is cleared only on success.
			// An empty or failed result leaves just the footer row.
			dismissProgressDialog();
			if (foursquareVenuesResult.resultOk()) {
				loadFoursquareLocationsTask = null;

				if (foursquareVenuesResult != null
						&& !foursquareVenuesResult.haveException()
						&& !isCancelled()
						&& foursquareVenuesResult.getResult() != null
						&& !foursquareVenuesResult.getResult().isEmpty()) {
					// Venues go into the adapter; the footer is a list footer, not an adapter
					// item, so it stays below them.
					adapter.addAll(foursquareVenuesResult.getResult());
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (loadFoursquareLocationsTask != null) {
			// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no rows are
			// added once the screen is destroyed.
			loadFoursquareLocationsTask.cancel(true);
			loadFoursquareLocationsTask = null;
		}
	}

	/**
	 * Adds footer view with question dont specify this place
	 */
	private void addFooterView() {

		// Inflates the venue row layout so the footer looks like a row, with italic text and a
		// hidden address.
		footerView = getLayoutInflater().inflate(
				R.layout.foursquare_search_result_list_item, null);
		TextView nameTextView = (TextView) footerView
				.findViewById(R.id.nameTextView);
		nameTextView.setText(R.string.dontSpecifyLocation);
		nameTextView.setTypeface(null, Typeface.ITALIC);

		TextView addressTextView = (TextView) footerView
				.findViewById(R.id.addressTextView);
		addressTextView.setVisibility(View.INVISIBLE);

		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The footer returns RESULT_OK with RESULT_DONT_SPECIFY_LOCATION and carries no
				// venue or city-feed flag.
				setResult(Activity.RESULT_OK,
						new Intent().putExtra(
								SelectLocationActivity.SELECT_LOCATION_RESULT_KEY,
								SelectLocationResults.RESULT_DONT_SPECIFY_LOCATION));
				NearbyPlacesActivity.this.finish();
			}

		});

		listView.addFooterView(footerView);

	}

}

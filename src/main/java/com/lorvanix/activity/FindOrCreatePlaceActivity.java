/*
 * Lets the user pick or name a place by typing, and reports the choice to the caller through
 * setResult. Each edit re-queries Realm for matching custom places and swaps them into the
 * adapter. The list's footer offers three choices: search nearby places, create a custom place
 * with the typed name, or not specify a location. Nearby search runs in NearbyPlacesActivity,
 * whose OK result is forwarded unchanged. The Realm instance opened in onCreate is used for every
 * query and closed in onDestroy.
 */
package com.lorvanix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvanix.R;
import com.lorvanix.adapter.CustomPlacesAdapter;
import com.lorvanix.db.RealmHelper;
import com.lorvanix.enums.SelectLocationResults;
import com.lorvanix.model.realm.CustomPlace;
import com.lorvanix.util.CrashReporter;
import com.lorvanix.util.Feedback;
import com.lorvanix.util.Helper;

import io.realm.Realm;

public class FindOrCreatePlaceActivity extends BaseLorvanixFragmentActivity {

	/**
	 * Request code for NearbyPlacesActivity, matched in onActivityResult.
	 */
	public static final int SHOW_NEARBY_PLACES = 10003;
	private CustomPlacesAdapter adapter;
	private EditText searchEditText;

	private ImageView removeImageView;

	private ListView searchResultListView;
	private TextView createTextView;
	private TextView findTextView;

	private Realm realm;

	/**
	 * Set only by the cancelView click. onPause reads it to choose the slide-down exit animation
	 * instead of none.
	 */
	private boolean finishScreens = false;
	private boolean isCityFeed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_or_create_place);
		// Makes any exit without an explicit result, such as back or cancelTextView, report
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		// getExtras() returns null when the intent carries no extras, which would throw here. A
		// missing key yields false.
		isCityFeed = getIntent().getExtras().getBoolean("isCityFeed");

		CrashReporter handler = new CrashReporter(this, "Error: " + getPackageName() + " " + "("
				+ Feedback.getPackageVersion(getApplicationContext()) + ")");
		// Replaces the default handler for every thread in the process, not just this screen.
		Thread.setDefaultUncaughtExceptionHandler(handler);

		realm = Realm.getInstance(this);

		View cancelView = findViewById(R.id.cancelView);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishScreens = true;
				// Tells the caller to end the whole location flow, not just this screen.
				setResult(RESULT_OK, new Intent().putExtra(SelectLocationActivity.SELECT_LOCATION_RESULT_KEY, SelectLocationResults.RESULT_FINISH));
				finish();
			}
		});

		View cancelTextView = findViewById(R.id.cancelTextView);
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides the keyboard first, then finishes with the RESULT_CANCELED set at the
				// start of onCreate.
				Helper.hideKeyboard(FindOrCreatePlaceActivity.this, searchEditText.getWindowToken());
				FindOrCreatePlaceActivity.this.finish();
			}
		});

		searchResultListView = (ListView) findViewById(R.id.searchResultListView);

		// Inflated with no parent; the find and create rows inside it have their own click
		// listeners.
		View footerView = getLayoutInflater().inflate(R.layout.find_or_create_location_bottom_layout, null);
		createTextView = (TextView)footerView.findViewById(R.id.createTextView);
		findTextView = (TextView)footerView.findViewById(R.id.findTextView);

		View findView = footerView.findViewById(R.id.findView);
		findView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				performSearch();
			}
		});

		final View createView = footerView.findViewById(R.id.createView);
		createView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent createCustomPlaceIntent = new Intent();
				createCustomPlaceIntent.putExtra(SelectLocationActivity.SELECT_LOCATION_RESULT_KEY, SelectLocationResults.RESULT_CREATE_CUSTOM_PLACE);
				// Sends the typed text untrimmed, so it may be empty or padded with spaces.
				createCustomPlaceIntent.putExtra(SelectLocationActivity.NAME_FOR_CUSTOM_PLACE_KEY, searchEditText.getText().toString());
				setResult(RESULT_OK, createCustomPlaceIntent);
				FindOrCreatePlaceActivity.this.finish();
			}
		});

		// A click on the footer outside the find and create rows returns
		// RESULT_DONT_SPECIFY_LOCATION.
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_OK, new Intent().putExtra(SelectLocationActivity.SELECT_LOCATION_RESULT_KEY, SelectLocationResults.RESULT_DONT_SPECIFY_LOCATION));
				finish();
			}
		});

		// The footer is added before setAdapter, which older Android versions require.
		searchResultListView.addFooterView(footerView);
		// Starts with an empty result set, so no places are listed until text is typed.
		adapter = new CustomPlacesAdapter(this,
										  RealmHelper.getEmptyCustomPlaces(realm),
										  false,
										  new CustomPlacesAdapter.OnItemClick() {
											  @Override
											  public void onItemClick(CustomPlace customPlace) {
												  // Returns the row id of the tapped custom place so
												  // the caller can look it up.
												  setResult(RESULT_OK, new Intent()
														  .putExtra(SelectLocationActivity.SELECT_LOCATION_RESULT_KEY,
																		  SelectLocationResults.RESULT_SELECT_CUSTOM_PLACE)
														  .putExtra(SelectLocationActivity.ID_ROW_FOR_SELECTED_CUSTOM_PLACE_KEY, customPlace.getRowId()));
												  finish();
											  }
										  });

		searchResultListView.setAdapter(adapter);

		searchEditText = (EditText) findViewById(R.id.searchEditText);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				boolean isHandled = false;
				// The search key starts a search only if the trimmed text is non-empty; blank
				// input just keeps focus. Any other action returns false and is left to the
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (!TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
						performSearch();
					} else {
						searchEditText.requestFocus();
					}
					isHandled = true;
				}
				return isHandled;
			}
		});

		// Shows the keyboard only on a fresh start; onResume shows it again in every case.
		if (savedInstanceState == null) {
			searchEditText.requestFocus();
			Helper.showKeyboard(this);
		}

		removeImageView = (ImageView) findViewById(R.id.removeImageView);
		removeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Setting empty text fires afterTextChanged, which hides the list and resets the
				// labels.
				searchEditText.setText("");
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// For example, typing "caf" shows the remove icon and the list, formats both
				// footer labels with "caf", and loads the places matching "caf". Empty text hides
				// the list, and with it the footer, as GONE. The remove icon becomes INVISIBLE, so
				// its space is kept.
				if (editable.length() > 0) {
					removeImageView.setVisibility(View.VISIBLE);
					searchResultListView.setVisibility(View.VISIBLE);
					createTextView.setText(getString(R.string.create, editable.toString()));
					findTextView.setText(getString(R.string.find, editable.toString()));
					adapter.updateRealmResults(RealmHelper.getCustomPlaces(realm, editable.toString()));
				} else {
					removeImageView.setVisibility(View.INVISIBLE);
					searchResultListView.setVisibility(View.GONE);
					createTextView.setText(getString(R.string.create, ""));
					findTextView.setText(getString(R.string.find, ""));
					adapter.updateRealmResults(RealmHelper.getEmptyCustomPlaces(realm));
				}
			}
		});
	}

	/**
	 * Unlike the search key, the findView click calls this without checking for empty text. The
	 * isCityFeed flag from the launching intent is passed on.
	 */
	private void performSearch(){
		Intent showNearbyPlacesIntent = new Intent(this, NearbyPlacesActivity.class);
		showNearbyPlacesIntent.putExtra(NearbyPlacesActivity.SEARCH_TEXT_KEY, searchEditText.getText().toString());
		showNearbyPlacesIntent.putExtra("isCityFeed", isCityFeed);
		startActivityForResult(showNearbyPlacesIntent, SHOW_NEARBY_PLACES);
	}

	@Override
	protected void onResume() {
		super.onResume();
		overridePendingTransition(0, 0);
		searchEditText.requestFocus();
		Helper.showKeyboard(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard whenever the screen pauses, including while NearbyPlacesActivity is
		// on top.
		Helper.hideKeyboard(this, searchEditText.getWindowToken());
		if (finishScreens) {
			overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
		} else {
			overridePendingTransition(0,0);
		}
	}

	@Override
	protected void onDestroy() {
		if (realm != null) {
			realm.close();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from nearby places is forwarded, unchanged, and closes this screen. A
		// cancel leaves the user here to keep typing.
		if (requestCode == SHOW_NEARBY_PLACES && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}

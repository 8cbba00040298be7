/*
 * Shows a place's chat screen. onCreate installs the crash reporter as the default
 * uncaught-exception handler, initializes the Maps SDK, and fills the content frame with a
 * PlaceChatFragment. The fragment is built from an optional Place and an optional FoursquareVenue
 * taken from intent extras.
 */
package com.lorvanix.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.maps.MapsInitializer;
import com.lorvanix.R;
import com.lorvanix.fragment.PlaceChatFragment;
import com.lorvanix.model.Place;
import com.lorvanix.model.foursquare.FoursquareVenue;
import com.lorvanix.util.CrashReporter;
import com.lorvanix.util.Feedback;

public class PlaceChatActivity extends BaseLorvanixFragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_place_chat);
		
		CrashReporter crashReporter = new CrashReporter(this, "Error: "
				+ getPackageName() + " (" + Feedback.getPackageVersion(getApplicationContext()) + ")");
		Thread.setDefaultUncaughtExceptionHandler(crashReporter);
		
		MapsInitializer.initialize(this);
		
		openPlaceChatFragment();
	}
	
	/**
	 * Opens place chat fragment
	 */
	public void openPlaceChatFragment() {
		// Each argument stays null when its extra is absent and reaches the fragment as null.
		Place place = null;
		FoursquareVenue foursquareVenue = null;
		
		if (getIntent().hasExtra("PLACE_PARAM")) {
			place = (Place) getIntent().getSerializableExtra("PLACE_PARAM");
		}
		
		if (getIntent().hasExtra("FOURSQUARE_PARAM")) {
			// The venue arrives as a Parcelable, while the place above arrives as a Serializable.
			foursquareVenue =  getIntent().getParcelableExtra("FOURSQUARE_PARAM");
		}
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Pops the entry named PlaceChatFragment.TAG and everything above it before replacing.
		fragmentManager.popBackStack(PlaceChatFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fragmentManager.beginTransaction()
				.replace(R.id.content_frame, PlaceChatFragment.newInstance(place, foursquareVenue)).commit();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Maps initialization runs again on every resume, as well as in onCreate.
		MapsInitializer.initialize(this);
	}
	
}

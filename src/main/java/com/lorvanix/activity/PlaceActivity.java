/*
 * Hosts one place screen: onCreate sets the layout and then fills the content frame with a
 * PlaceFragment built from the Place in the "PLACE_PARAM" serializable extra.
 */
package com.lorvanix.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.lorvanix.R;
import com.lorvanix.fragment.PlaceFragment;
import com.lorvanix.model.Place;

public class PlaceActivity extends FragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_place);
		
		openPlaceFragment();
	}
	
	/**
	 * Opens place fragment
	 */
	public void openPlaceFragment() {
		// A missing extra gives null, which goes to PlaceFragment.newInstance unchanged.
		Place place = (Place) getIntent().getSerializableExtra("PLACE_PARAM");
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Pops the back-stack entry named PlaceFragment.TAG and all entries above it before the
		// replace, so reopening does not pile up entries.
		fragmentManager.popBackStack(PlaceFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fragmentManager.beginTransaction()
				.replace(R.id.content_frame, PlaceFragment.newInstance(place, null)).commit();
		
	}
	
}

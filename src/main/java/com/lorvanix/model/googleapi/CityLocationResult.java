/*
 * Pairs a LatLng with a text form of the same place; this is what LocationService's city lookup
 * returns and hands to SharedPrefsUtils.setUserCityLocation. Both values can be replaced later
 * through the setters.
 */
package com.lorvanix.model.googleapi;

import com.google.android.gms.maps.model.LatLng;

public class CityLocationResult {

	private LatLng coordinatesOfCity;
	private String locationAsString;
	
	public CityLocationResult (LatLng coordinates, String locationAsString) {
		coordinatesOfCity = coordinates;
		this.locationAsString = locationAsString;
	}

	public String getLocationAsString() {
		return locationAsString;
	}

	public void setLocationAsString(String locationAsString) {
		this.locationAsString = locationAsString;
	}

	public LatLng getCoordinatesOfCity() {
		return coordinatesOfCity;
	}

	public void setCoordinatesOfCity(LatLng coordinatesOfCity) {
		this.coordinatesOfCity = coordinatesOfCity;
	}
	
}

/*
 * Holds one school record as Gson reads it from JSON, with every field kept as the raw string
 * under its JSON key. The setters only assign fields. The typed getters parse lat, lng, radius and
 * zoom on each call and return null for a null or empty string. isSchoolCoordinatesPresent and
 * getSchoolCoordinates build on getLat and getLng, so map code gets a LatLng only when both
 * strings parse.
 */
package com.lorvanix.model;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

public class School {
	
	@SerializedName("school_id")
	public String schoolId;
	
	@SerializedName("school_name")
	public String schoolName;
	
	@SerializedName("school_abb")
	public String schoolAbb;
	
	@SerializedName("shape_type")
	public String shapeType;

	@SerializedName("school_type")
	public String schoolType;

	
	@SerializedName("location")
	public String location;
	
	@SerializedName("post_date")
	public String postDate;
	
	@SerializedName("lat")
	public String lat;
	
	@SerializedName("lng")
	public String lng;
	
	@SerializedName("radius")
	public String radius;
	
	@SerializedName("is_show_abb")
	public String isShowAbb;
	
	@SerializedName("rect_width")
	public String rectWidth;
	
	@SerializedName("rect_height")
	public String rectHeight;
	
	@SerializedName("zoom")
	public String zoom;
	
	@SerializedName("update_date")
	public String updateDate;

	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public void setSchoolAbb(String schoolAbb) {
		this.schoolAbb = schoolAbb;
	}
	
	public void setSchoolType(String type) {
		this.schoolType = type;
	}
	
	public String getSchoolType() {
		return schoolType;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}
	
	public void setPostDate(String postDate) {
		this.postDate = postDate;
	}
	
	public void setLat(String lat) {
		this.lat = lat;
	}
	
	public void setLng(String lng) {
		this.lng = lng;
	}

	public void setRadius(String radius) {
		this.radius = radius;
	}
	
	public void setIsShowAbb(String isShowAbb) {
		this.isShowAbb = isShowAbb;
	}
	
	public void setShapeType(String shapeType) {
		this.shapeType = shapeType;
	}
	
	public void setRectWidth(String rectWidth) {
		this.rectWidth = rectWidth;
	}
	
	public void setRectHeight(String rectHeight) {
		this.rectHeight = rectHeight;
	}
	
	public void setZoom(String zoom) {
		this.zoom = zoom;
	}
	
	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}
	
	/**
	 * Null and "" give null; text such as "abc" makes Double.valueOf throw NumberFormatException,
	 * which isSchoolCoordinatesPresent catches.
	 */
	public Double getLat() {
		return TextUtils.isEmpty(lat) ? null : Double.valueOf(lat);
	}
	
	public Double getLng() {
		return TextUtils.isEmpty(lng) ? null : Double.valueOf(lng);
	}
	
	/**
	 * True only when both strings parse. Lat "12.5" with lng "" gives false through the null
	 * check, and lat "abc" gives false because the parse exception is swallowed and the initial
	 * false stays.
	 */
	public boolean isSchoolCoordinatesPresent() {
		boolean mapCoordinatesCorrect = false;
		try {
			mapCoordinatesCorrect = !(getLat() == null || getLng() == null);
		} catch (Exception ex) { }
		return mapCoordinatesCorrect;
	}
	
	/**
	 * Parses both strings twice, once in the check and again for the LatLng, and returns null
	 * whenever the check fails.
	 */
	public LatLng getSchoolCoordinates() {
		return !isSchoolCoordinatesPresent() ? null : new LatLng(getLat(), getLng());
	}
	
	public Double getRadius() {
		return TextUtils.isEmpty(radius) ? null : Double.valueOf(radius);
	}
	
	/**
	 * Nothing catches parse errors here: "15" gives 15, while "15.5" makes Integer.valueOf throw.
	 */
	public Integer getZoomLevel() {
		return TextUtils.isEmpty(zoom) ? null : Integer.valueOf(zoom);
	}
	
}

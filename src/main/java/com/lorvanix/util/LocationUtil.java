/*
 * Computes distances between coordinates and decides whether a point, or the user's stored
 * location, lies inside the stored school's radius. The haversine formula gives a distance in
 * meters, which is converted to miles and compared with the school's radius. Each check returns
 * its outcome and also reports it through an optional CoordinatesInSchoolZoneInterface callback.
 * The school and the user's location are read from SharedPrefsUtils.
 */
package com.lorvanix.util;

import com.google.android.gms.maps.model.LatLng;
import com.lorvanix.model.School;

public class LocationUtil {

  /** Equatorial radius of the Earth (WGS84 reference ellipsoid). Expressed in kilometers */
  public static final double R = 6378.137;

  /** Radius of the Earth. Expressed in Meters */
  public static final double R_in_Meters = 6378137.0;

  /** 1 kilometer = 0.621371192237334 mile */
  public static final double MILE_PER_KM = 0.621371192237334;

  /**
   * 1 mile = 1609.344 meters
   * */
  public static final double METER_PER_MILE = 1609.344;

  /**
   * Returns the distance in meter between two points on Earth, represented as locations on the
   * planet surface, taking the altitude difference into account.
   */
  public static double distance(double startLatitude, double endLatitude, double startLongitude,
      double endLongitude, double startAltitude, double endAltitude) {

    // Haversine: a is the squared half-chord between the points, c is the central angle in
    // radians, and the surface distance is that angle times the equatorial radius in meters.
    Double latDistance = deg2rad(endLatitude - startLatitude);
    Double lonDistance = deg2rad(endLongitude - startLongitude);
    Double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
        + Math.cos(deg2rad(startLatitude)) * Math.cos(deg2rad(endLatitude)) * Math.sin(lonDistance / 2)
        * Math.sin(lonDistance / 2);
    Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    Double distance = R_in_Meters * c;

    // The altitude difference is added as the other leg of a right triangle, so 3000 m along the
    // surface and 4000 m of height give 5000 m.
    double height = startAltitude - endAltitude;

    distance = Math.sqrt(Math.pow(distance, 2) + Math.pow(height, 2));

    return distance;
  }

  /**
   * Passes both latitudes, then both longitudes, matching the full overload's parameter order.
   * Both altitudes are 0, so the result is the surface distance only.
   */
  public static double distance(LatLng latLngFrom, LatLng latLngTo) {
    return LocationUtil.distance(latLngFrom.latitude, latLngTo.latitude, latLngFrom.longitude, latLngTo.longitude, 0, 0);

  }

  public static double deg2rad(double deg) {
    return (deg * Math.PI / 180.0);
  }

  public static double convertKmToMi(double kilometers) {
    return kilometers * MILE_PER_KM;
  }

  /**
   * For example, 1609.344 m times 0.621371192237334 divided by 1000 gives about 1.0 mile.
   */
  public static double convertMToMi(double meters) {
    return meters * MILE_PER_KM / 1000;
  }

  public static double convertMilesToMeters(double miles) {
    return miles * METER_PER_MILE;
  }

  /**
   * Returns true only when the point is measurably farther away than the radius. It returns false
   * both inside the zone and when the school, the point, the school's coordinates or its radius is
   * missing, so only the callback tells these cases apart. The radius is compared with a value in
   * miles, and a point exactly on it counts as inside.
   */
  public static boolean isCoordinatesNotInSchoolZone(LatLng coordinates, CoordinatesInSchoolZoneInterface
      userInSchoolZoneInterface) {

    boolean result = false;
    double distanceFromSchoolInMiles;
    School userSchool;
    LatLng schoolCoordinates;

    if (SharedPrefsUtils.hasSchool()) {
      userSchool = SharedPrefsUtils.getSchool();
      schoolCoordinates = userSchool.getSchoolCoordinates();
      if (coordinates != null && schoolCoordinates != null && userSchool.getRadius() != null) {
        distanceFromSchoolInMiles = convertMToMi(distance(schoolCoordinates, coordinates));
        if (distanceFromSchoolInMiles > userSchool.getRadius()) {
          result = true;
          if (userInSchoolZoneInterface != null) {
            userInSchoolZoneInterface.coordinatesNotInSchoolZone(distanceFromSchoolInMiles);
          }
        } else {
          result = false;
          if (userInSchoolZoneInterface != null) {
            userInSchoolZoneInterface.coordinatesInSchoolZone(distanceFromSchoolInMiles);
          }
        }
      } else {
        if (userInSchoolZoneInterface != null) {
          userInSchoolZoneInterface.distanceCannotBeDetermined();
        }
      }
    } else {
      if (userInSchoolZoneInterface != null) {
        userInSchoolZoneInterface.distanceCannotBeDetermined();
      }
    }

    return result;

  }

  /**
   *
   * @param coordinatesInSchoolZoneInterface - results of determining if user has school and that it is close enough
   * @return returns true if user has school and the user is in range of that school, false in any other case
   */
  public static boolean isUserHasSchoolAndItIsInSchoolZone(CoordinatesInSchoolZoneInterface coordinatesInSchoolZoneInterface) {

    boolean result = false;
    double distanceFromSchoolInMiles;
    School userSchool;
    LatLng schoolCoordinates;
    // Unlike isCoordinatesNotInSchoolZone, the point here is the user's stored location and true
    // means inside. A missing stored location also reports distanceCannotBeDetermined.
    LatLng userCoordinates = SharedPrefsUtils.getUserLatitudeLongitude();

    if (SharedPrefsUtils.hasSchool() && userCoordinates != null) {
      userSchool = SharedPrefsUtils.getSchool();
      schoolCoordinates = userSchool.getSchoolCoordinates();
      if (schoolCoordinates != null && userSchool.getRadius() != null) {
        distanceFromSchoolInMiles = convertMToMi(distance(schoolCoordinates, userCoordinates));
        if (distanceFromSchoolInMiles > userSchool.getRadius()) {
          result = false;
          if (coordinatesInSchoolZoneInterface != null) {
            coordinatesInSchoolZoneInterface.coordinatesNotInSchoolZone(distanceFromSchoolInMiles);
          }
        } else {
          result = true;
          if (coordinatesInSchoolZoneInterface != null) {
            coordinatesInSchoolZoneInterface.coordinatesInSchoolZone(distanceFromSchoolInMiles);
          }
        }
      } else {
        if (coordinatesInSchoolZoneInterface != null) {
          coordinatesInSchoolZoneInterface.distanceCannotBeDetermined();
        }
      }
    } else {
      if (coordinatesInSchoolZoneInterface != null) {
        coordinatesInSchoolZoneInterface.distanceCannotBeDetermined();
      }
    }

    return result;

  }

  /**
   * Both checks call exactly one of these methods, and only when the callback passed is non-null.
   */
  public static interface CoordinatesInSchoolZoneInterface {
    void distanceCannotBeDetermined();
    void coordinatesInSchoolZone(double distanceFromSchoolInMiles);
    void coordinatesNotInSchoolZone(double distanceFromSchoolInMiles);
  }

}

// Stand-in for the Play services maps Projection, written from this app's callers only
// (SearchFragment reads the visible region). It maps between LatLng and pixels of the MapView for
// one camera, in web-mercator style: the world is a square 256 * 2^zoom density-independent pixels
// wide, and the camera target sits at the centre of the view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    // The latitude at which the mercator square ends.
    private static final double MAX_LATITUDE = 85.05112878;

    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.worldSize = 256.0 * density * Math.pow(2, camera.zoom);
        this.centerX = worldX(camera.target.longitude);
        this.centerY = worldY(camera.target.latitude);
        this.width = width;
        this.height = height;
    }

    /**
     * The view pixel of a point; the nearest copy of the world is used, so a point just across
     * the 180th meridian lands next to the centre.
     */
    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centerX;
        if (dx > worldSize / 2) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2) {
            dx += worldSize;
        }
        double dy = worldY(location.latitude) - centerY;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + point.x - width / 2.0;
        double y = centerY + point.y - height / 2.0;
        y = Math.max(0, Math.min(worldSize, y));
        double longitude = normalizeLongitude(x / worldSize * 360.0 - 180.0);
        double n = Math.PI - 2 * Math.PI * y / worldSize;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }

    /**
     * The bounds of the view's corners. A view wider than the world spans every longitude.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, height));
        LatLng northeast = fromScreenLocation(new Point(width, 0));
        if (width >= worldSize) {
            southwest = new LatLng(southwest.latitude, -180);
            northeast = new LatLng(northeast.latitude, 180);
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        double clamped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(clamped));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    private static double normalizeLongitude(double longitude) {
        return ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }
}

// Stand-in for the Play services MapView, written from this app's callers only (the map_view of
// several layouts, driven by BaseMapActivity, BaseMapFragment, PlaceFragment and
// PlaceChatFragment). A FrameLayout without tiles: it paints a plain background and its
// GoogleMap's markers (image bottom centre at the marker's position, see Projection). Touches work
// as on a map: a tap inside a marker's image clicks the topmost such marker, a drag pans the
// camera when scroll gestures are on, and a my-location button (content description
// "My Location") appears at the top right when both the map's my-location layer and the button
// setting are on. getMapAsync hands over the GoogleMap on the main looper once onCreate has run.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {

    private static final int BACKGROUND_COLOR = Color.rgb(0xE8, 0xE4, 0xDC);
    private static final int DEFAULT_PIN_COLOR = Color.rgb(0xE5, 0x39, 0x35);
    // Size of the pin drawn for a marker without an image, in density-independent pixels.
    private static final int DEFAULT_PIN_WIDTH_DP = 22;
    private static final int DEFAULT_PIN_HEIGHT_DP = 36;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ImageButton myLocationButton;
    private GoogleMap map;
    private boolean destroyed;

    private int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        setClickable(true);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        myLocationButton = new ImageButton(getContext());
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setContentDescription("My Location");
        myLocationButton.setVisibility(GONE);
        myLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) {
                    map.onMyLocationButtonTapped();
                }
            }
        });
        addView(myLocationButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
    }

    /**
     * Makes the view's GoogleMap. No state is saved by this stand-in, so savedInstanceState is
     * not read.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (map == null && !destroyed) {
            map = new GoogleMap(this);
        }
    }

    // There are no tiles to fetch and no location layer to run, so nothing starts, stops or can be
    // freed in the next three.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    /** Drops the map's markers and listeners and any callback not yet delivered. */
    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (map != null) {
            map.release();
        }
    }

    /**
     * Calls back on the main looper with this view's GoogleMap; nothing is called if the view is
     * destroyed first or onCreate never ran.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (map != null && !destroyed) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    void postToMainLooper(Runnable runnable) {
        if (!destroyed) {
            handler.post(runnable);
        }
    }

    void updateMyLocationButton() {
        boolean shown = map != null && map.myLocationEnabled && map.getUiSettings().myLocationButtonEnabled;
        myLocationButton.setVisibility(shown ? VISIBLE : GONE);
    }

    /** Android's last known location, GPS first, then network; null when there is none. */
    LatLng lastKnownLocation() {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return new LatLng(location.getLatitude(), location.getLongitude());
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission, or no such provider: try the next one.
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKGROUND_COLOR);
        if (map == null) {
            return;
        }
        Projection projection = map.getProjection();
        for (Marker marker : map.markers) {
            Point point = projection.toScreenLocation(marker.getPosition());
            Bitmap image = markerImage(marker);
            if (image != null) {
                canvas.drawBitmap(image, point.x - image.getWidth() / 2f, point.y - image.getHeight(), paint);
            } else {
                float density = getResources().getDisplayMetrics().density;
                float radius = DEFAULT_PIN_WIDTH_DP * density / 2;
                paint.setColor(DEFAULT_PIN_COLOR);
                canvas.drawCircle(point.x, point.y - DEFAULT_PIN_HEIGHT_DP * density + radius, radius, paint);
                canvas.drawLine(point.x, point.y - DEFAULT_PIN_HEIGHT_DP * density + radius, point.x, point.y, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && map.getUiSettings().scrollGesturesEnabled
                        && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    panBy(lastX - event.getX(), lastY - event.getY());
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    Marker marker = markerAt(event.getX(), event.getY());
                    if (marker != null) {
                        map.onMarkerTapped(marker);
                    } else {
                        performClick();
                    }
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void panBy(float dx, float dy) {
        Projection projection = map.getProjection();
        LatLng target = projection.fromScreenLocation(
                new Point(Math.round(getWidth() / 2f + dx), Math.round(getHeight() / 2f + dy)));
        map.moveCamera(CameraUpdateFactory.newLatLng(target));
    }

    /** The last-added marker whose image contains the view point (x, y), edges included. */
    private Marker markerAt(float x, float y) {
        Projection projection = map.getProjection();
        float density = getResources().getDisplayMetrics().density;
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            Point point = projection.toScreenLocation(marker.getPosition());
            Bitmap image = markerImage(marker);
            float width = image != null ? image.getWidth() : DEFAULT_PIN_WIDTH_DP * density;
            float height = image != null ? image.getHeight() : DEFAULT_PIN_HEIGHT_DP * density;
            if (x >= point.x - width / 2 && x <= point.x + width / 2 && y >= point.y - height && y <= point.y) {
                return marker;
            }
        }
        return null;
    }

    private Bitmap markerImage(Marker marker) {
        BitmapDescriptor icon = marker.getIcon();
        return icon != null ? icon.getBitmap(getResources()) : null;
    }
}

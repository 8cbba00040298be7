/*
 * Shows a Google map whose visible area drives requests for posts, and pins each returned post as
 * a marker. Every camera move cancels any running GetMapDataTask and starts a new one for the
 * current bounds. Its result goes to addPinsOnMap, which filters the posts and loads a photo for
 * those that have one, falling back to a coloured pin otherwise. markersHashMap is the shared
 * record of posts already pinned or still loading: it blocks duplicates and lets a marker tap find
 * its post through the post id stored in the snippet. At start the camera jumps to the stored user
 * position, or WaitCoordinatesTask polls until one appears.
 */
package com.lorvanix.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.lorvanix.R;
import com.lorvanix.activity.PostDetailsActivity;
import com.lorvanix.model.Post;
import com.lorvanix.util.BitmapUtils;
import com.lorvanix.util.Helper;
import com.lorvanix.util.ImageUtils;
import com.lorvanix.util.LocationUtil;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.Util;
import com.lorvanix.util.WebUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Fragment with google map and controls
 */
public class SearchFragment extends BaseMapFragment {

    /**
     * Request for the latest viewport; on each camera change the old one is cancelled and
     * replaced, and it is cleared when its result arrives.
     */
    private GetMapDataTask getMapDataTask = null;
    /**
     * Set while polling for a stored user position at startup, and cleared in its onPostExecute.
     */
    private WaitCoordinatesTask waitCoordinatesTask = null;
    /**
     * Posts known to the map, each mapped to its marker; the value is null while the post's photo
     * is still loading.
     */
    private HashMap<Post, Marker> markersHashMap = new HashMap();
    /**
     * Pin width in pixels, made even in onCreateView; photos are also requested as squares of this
     * size.
     */
    private int markerWidthInPx;
    private int borderInPx;
    private int markerHeightInPx;
    private int shiftInPx;


    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Empties the container before inflating, so views it already holds are removed rather
        // than left beside this one.
        container.removeAllViewsInLayout();
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        markerHeightInPx = (int) getResources().getDimension(R.dimen.map_marker_height);
        markerWidthInPx = (int) getResources().getDimension(R.dimen.map_marker_width);

        // An odd width is rounded up to even and the height grows with it. 160 is Android's
        // baseline density, so densityDpi 213 gives 1.33 and adds 2 to the height, while 320 gives
        // 2.0 and adds 1; a width of 45 becomes 46 in both cases.
        if (markerWidthInPx % 2 == 1) {
            float density = getResources().getDisplayMetrics().densityDpi / 160.0f;
            if (density > 1.0f && density < 1.5f) {
                markerWidthInPx++;
                markerHeightInPx += 2;
            } else {
                markerWidthInPx++;
                markerHeightInPx++;
            }
        }

        view.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        View searchBarOnMap = view.findViewById(R.id.searchBarOnMap);
        searchBarOnMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SearchDetailFragment searchDetailFragment =SearchDetailFragment.newInstance();
                // Opens the detail screen through the tab's child fragment manager, and pushes it
                // both on the back stack and on the container's own stack so the two stay in step.
                FragmentTransaction ft = TabSearchContainerFragment.childManager.beginTransaction();
                ft.replace(R.id.tabContent, searchDetailFragment);
                ft.addToBackStack(searchDetailFragment.getClass().getSimpleName());
                TabSearchContainerFragment.self.stack.push(searchDetailFragment);
                ft.commit();
            }
        });

        borderInPx = (int) getResources().getDimension(R.dimen.map_marker_border);
        // Offset handed to the overlay helpers whenever a marker bitmap is composed.
        shiftInPx = BitmapUtils.getShiftImgValue(getActivity());

        initGoogleMap(savedInstanceState, view, new MapCallbackInterface() {

            @Override
            public void onMapInit(final GoogleMap googleMap) {
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                    @Override
                    public void onCameraChange(CameraPosition camera) {
                        // When no user position is stored, the visible region's center is used
                        // instead, so the request always carries a reference point.
                        LatLng userLatLng = SharedPrefsUtils.getUserLatitudeLongitude();

                        VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
                        LatLng centerLatLng = visibleRegion.latLngBounds.getCenter();

                        if (userLatLng == null){
                            userLatLng = centerLatLng;
                        }
                        double left = visibleRegion.latLngBounds.southwest.longitude;
                        double top = visibleRegion.latLngBounds.northeast.latitude;
                        double right = visibleRegion.latLngBounds.northeast.longitude;
                        double bottom = visibleRegion.latLngBounds.southwest.latitude;
                        // These are the spans of the visible box. For southwest (10, 20) and
                        // northeast (12, 23), the task gets the center (11, 21.5), a latDelta of 2
                        // and a lonDelta of 3.
                        double latDelta = top - bottom;
                        double lonDelta = right - left;

                        // Only the newest viewport's request is kept running; the earlier one is
                        // cancelled first.
                        if (getMapDataTask != null) {
                            getMapDataTask.cancel(true);
                        }
                        getMapDataTask = new GetMapDataTask(centerLatLng.latitude, centerLatLng.longitude, latDelta, lonDelta, userLatLng);
                        getMapDataTask.execute();
                    }
                });

                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(final Marker marker) {

                        // The snippet holds the post id set when the marker was built, and the map
                        // keys are scanned for the post with that id.
                        String postId = marker.getSnippet();
                        Set set = markersHashMap.keySet();

                        for (Iterator iter = set.iterator(); iter.hasNext() ; ) {
                            Post post = (Post) iter.next();
                            if (post.getPostId().equals(postId)){

                                Intent intent = new Intent(getActivity(), PostDetailsActivity.class);
                                Log.e("SearchFragment",post.getLatitude() +"   "+post.getLongitude());
                                intent.putExtra("post", post);
                                startActivity(intent);
                                break;
                            }
                        }
                        // Returning true consumes the tap, so the map skips its default centering
                        // and info window even when no post matched.
                        return true;
                    }
                });

                LatLng userLatLng = SharedPrefsUtils.getUserLatitudeLongitude();

                if (userLatLng != null) {
                    final LatLng finalUserLatLng = userLatLng;
                    // The button animates to the position read here at map init, not to any later
                    // one. Returning true stops the map's own move to the device location.
                    googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                        @Override
                        public boolean onMyLocationButtonClick() {
                            boolean consume = false;
                            if (finalUserLatLng != null) {
                                animateTo(finalUserLatLng, 16);
                                consume = true;
                            }
                            return consume;
                        }
                    });

                    // Jumps without animation to zoom 16 when a stored position exists; otherwise
                    // polling starts.
                    moveTo(userLatLng, 16);
                } else {
                    waitCoordinatesTask = new WaitCoordinatesTask();
                    waitCoordinatesTask.execute();
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing the record lets a recreated view pin every post afresh instead of treating them
        // as already shown.
        markersHashMap.clear();
        super.onDestroyView();
    }

    /**
     * Skips posts whose id is already recorded, anonymous place posts, and school posts unless the
     * user is in a school zone and the post's place lies in it. A post with a photo gets its
     * marker asynchronously; the others get one at once.
     */
    protected void addPinsOnMap(ArrayList<Post> posts) {
        if (getGoogleMap() != null) {
            // Evaluated once for the whole batch, not once per post.
            boolean showSchoolPosts = LocationUtil.isUserHasSchoolAndItIsInSchoolZone(null);

            for (final Post post : posts) {
                // skip posts that already have a marker
                boolean alreadyOnMap = false;
                // Matching is by post id, so a post returned again for a later viewport is not
                // pinned a second time.
                for (Post shownPost : markersHashMap.keySet()) {
                    if (TextUtils.equals(shownPost.getPostId(), post.getPostId())) {
                        alreadyOnMap = true;
                        break;
                    }
                }
                if (alreadyOnMap)
                    continue;

                if (post.isAnonymousPlacePost())
                    continue;

                if (showSchoolPosts) {
                    if (post.isSchoolPost() && !post.isPlaceInSchoolZoneOfUser())
                        continue;
                } else {
                    if (post.isSchoolPost())
                        continue;
                }

                if (!TextUtils.isEmpty(post.getPhoto())) {
                    String url = Util.cdnUrlForPostPhoto(post.getPhoto(), false);
                    ImageSize targetSize = new ImageSize(markerWidthInPx, markerWidthInPx);
                    // Recorded while its photo loads, so a later response does not pin it twice.
                    markersHashMap.put(post, null);
                    ImageUtils.getImageLoader().loadImage(url, targetSize, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // Callbacks can arrive after the fragment is detached, and isAdded
                            // guards the use of getActivity in the marker builders.
                            if (isAdded()) {
                                addColorMarker(post);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (isAdded()) {

                                Bitmap markerBmp = BitmapUtils.getMarkerBitmap(
                                        getActivity(),
                                        R.drawable.icon_pink_pin,
                                        markerWidthInPx,
                                        markerHeightInPx);
                                // With no marker bitmap, the post's record is removed, so a
                                // later response can try it again.
                                if (markerBmp != null) {
                                    // The photo is cropped to a circle as wide as the pin bitmap,
                                    // then drawn onto the pin together with the post's message
                                    // text and scaled by screen density.
                                    Bitmap resultBmp = BitmapUtils.getCircularBitmap(loadedImage, markerBmp.getWidth(), borderInPx, true);
                                    MarkerOptions markerOptions = new MarkerOptions()
                                            .position(new LatLng(post.getLatitude(), post.getLongitude()))
                                            .title(post.getMessage())
                                            .snippet(post.getPostId())
                                            .icon(BitmapDescriptorFactory.fromBitmap(
                                                    BitmapUtils.overlayBitmap(Helper.getMessageFromPost(post, true),
                                                            markerBmp,
                                                            resultBmp,
                                                            markerBmp.getWidth(),
                                                            markerBmp.getHeight(),
                                                            shiftInPx,
                                                            true,
                                                            borderInPx,
                                                            getActivity().getResources().getDisplayMetrics().densityDpi / 160.0f)));

                                    Marker marker = getGoogleMap().addMarker(markerOptions);
                                    markersHashMap.put(post, marker);
                                } else {
                                    markersHashMap.remove(post);
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            // A cancelled load drops the placeholder, so a later response can
                            // request the post again.
                            markersHashMap.remove(post);
                        }
                    });
                } else {
                    if (isAdded()) {
                        addColorMarker(post);
                    } else {
                        // Once the fragment is detached, the rest of the batch is abandoned; photo
                        // posts already in flight keep their placeholder entries.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Builds a pin filled with the post's background colour and its message text. It is used for
     * posts without a photo and after a failed photo load. When the pin bitmap can't be made,
     * nothing is added or recorded. It needs an attached activity and a ready map.
     */
    public void addColorMarker(Post post) {
        Bitmap markerBmp = BitmapUtils.getMarkerBitmap(
                getActivity(),
                R.drawable.icon_pink_pin,
                markerWidthInPx,
                markerHeightInPx);
        if (markerBmp != null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(post.getLatitude(), post.getLongitude()))
                    .title(post.getMessage())
                    .snippet(post.getPostId())
                    .icon(BitmapDescriptorFactory.fromBitmap(
                            BitmapUtils.overlayColorBitmap(Helper.getMessageFromPost(post, true),
                                    post.getBackgroundColor(),
                                    markerBmp,
                                    shiftInPx,
                                    borderInPx,
                                    getActivity().getResources().getDisplayMetrics().densityDpi / 160.0f,
                                    true)));

            Marker marker = getGoogleMap().addMarker(markerOptions);
            markersHashMap.put(post, marker);
        }
    }

    /**
     * Polls up to 25 times at 200 ms, about five seconds in all, for a stored user position; an
     * interruption only shortens one wait.
     */
    private class WaitCoordinatesTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            for (int i = 1; i <= 25; i++) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                if (SharedPrefsUtils.getUserLatitudeLongitude() != null) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            waitCoordinatesTask = null;

            if (!isCancelled() && result) {
                // Animates to zoom 16 only when a position appeared within the time limit.
                animateTo(SharedPrefsUtils.getUserLatitudeLongitude(), 16);
            }
        }
    }

    /**
     * Carries one viewport's query to WebUtil off the UI thread. Its values are captured at
     * creation, so later camera moves don't change a request already sent.
     */
    private class GetMapDataTask extends AsyncTask<Void, Void, WebUtil.RequestResult<ArrayList<Post>>> {

        private double centerOfMapLatitude;
        private double centerOfMapLongitude;
        private double latitudeDelta;
        private double longitudeDelta;
        private LatLng userCoordinates;

        public GetMapDataTask(double centerOfMapLatitude, double centerOfMapLongitude,
                              double latitudeDelta, double longitudeDelta, LatLng userCoordinates) {
            this.centerOfMapLatitude = centerOfMapLatitude;
            this.centerOfMapLongitude = centerOfMapLongitude;
            this.latitudeDelta = latitudeDelta;
            this.longitudeDelta = longitudeDelta;
            this.userCoordinates = userCoordinates;
        }

        @Override
        protected WebUtil.RequestResult<ArrayList<Post>> doInBackground(Void... params) {
            return WebUtil.getInstance(getActivity()).getMapDataRequest(centerOfMapLatitude, centerOfMapLongitude, latitudeDelta, longitudeDelta, userCoordinates);
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<ArrayList<Post>> result) {
            getMapDataTask = null;

            // Pins are added only for a successful, non-empty result; an empty one leaves the
            // existing markers untouched.
            if (!result.haveException() && !isCancelled() && result.getResult() != null && !result.getResult().isEmpty()) {
                addPinsOnMap(result.getResult());
            }
        }
    }
}

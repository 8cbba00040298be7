/*
 * Shows one place, either an app Place or a Foursquare venue passed in the fragment arguments, as
 * a header (map with a pin, distance from the stored user position, chat entry) above a
 * pull-to-refresh list of its posts. Posts arrive in pages from two AsyncTasks that share
 * pageIndex, adapter and the list view: NewFeedsTask loads page 0 and replaces the list, and
 * LoadMoreTask appends the next page. The map pin is built only after the map is ready, from an
 * icon loaded asynchronously. While resumed, a local broadcast receiver removes deleted posts, and
 * MapView lifecycle calls are forwarded throughout.
 */
package com.lorvanix.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.handmark.pulltorefresh.library.LoadMoreListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvanix.R;
import com.lorvanix.activity.PlaceChatActivity;
import com.lorvanix.adapter.PostAdapter;
import com.lorvanix.enums.PlacesTypes;
import com.lorvanix.model.Place;
import com.lorvanix.model.Post;
import com.lorvanix.model.foursquare.FoursquareCategory;
import com.lorvanix.model.foursquare.FoursquareVenue;
import com.lorvanix.util.BitmapUtils;
import com.lorvanix.util.ImageUtils;
import com.lorvanix.util.LocationUtil;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.Util;
import com.lorvanix.util.WebUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class PlaceFragment extends Fragment {

    public static final String TAG = PlaceFragment.class.getCanonicalName();
    /**
     * These argument keys are reused as the Intent extra keys when opening PlaceChatActivity.
     */
    public static final String PLACE_PARAM = "PLACE_PARAM";
    public static final String FOURSQUARE_PARAM = "FOURSQUARE_PARAM";
    /**
     * onCreateView fills at most one of these two: PLACE_PARAM is checked first, so a Place wins
     * if both arguments are present.
     */
    private Place place = null;
    private FoursquareVenue foursquarePlace = null;

    /**
     * Index of the last page shown: reset to 0 by NewFeedsTask and raised by one only after a
     * load-more page has been added.
     */
    private int pageIndex = 0;
    private PostAdapter adapter;

    /**
     * Running tasks are kept so that onDestroy can cancel them and a new feed can cancel a pending
     * load-more; each task clears its own field after a successful onPostExecute.
     */
    private NewFeedsTask newFeedsTask;
    private LoadMoreTask loadMoreTask;

    private View noPostsView;
    private PullToRefreshListView listView;
    /**
     * Marker sizes in pixels, read in onCreateView and used to compose the map pin once the icon
     * image has loaded.
     */
    private int markerWidthInPx;
    private int markerHeightInPx;
    private int borderInPx;
    private int marginInPx;
    private int shiftInPx;

    /**
     * Coordinates sent with Foursquare post requests; they keep these defaults when the venue has
     * no location. Place requests build their own strings from the Place instead.
     */
    private String latitudeStr = "0.000000";
    private String longitudeStr = "0.000000";
    /**
     * Null only for a Foursquare venue without a location; then no marker is drawn, the camera is
     * not moved and the distance text is empty.
     */
    private LatLng placeLocation = null;

    /**
     * Set in onMapReady; until then animateTo and moveTo do nothing.
     */
    private GoogleMap googleMap;
    protected MapView mapView = null;

    /**
     * Listens for the "POST_DELETED" action, whose Post extra uses the same key, and drops that
     * post from the list through the adapter.
     */
    private BroadcastReceiver myLocalBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("POST_DELETED")) {
                Post deletedPost = (Post) intent.getSerializableExtra("POST_DELETED");
                adapter.remove(deletedPost);
            }
        }
    };

    /**
     * The first load starts here rather than in onCreateView, once listView and adapter exist,
     * because NewFeedsTask touches both on the UI thread.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        newFeedsTask = new NewFeedsTask();
        newFeedsTask.execute();
    }

    /**
     * Null arguments are simply left out of the bundle; with both null, neither place is set, the
     * tasks return null and the list stays empty.
     */
    public static PlaceFragment newInstance(Place place, FoursquareVenue foursquareVenue) {
        PlaceFragment fragment = new PlaceFragment();
        Bundle bundle = new Bundle();
        if (place != null) {
            bundle.putSerializable(PLACE_PARAM, place);
        }
        if (foursquareVenue != null) {
            bundle.putParcelable(FOURSQUARE_PARAM, foursquareVenue);
        }

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDimension returns pixels for the current density; the cast truncates any fraction.
        markerHeightInPx = (int) getResources().getDimension(R.dimen.map_marker_height);
        markerWidthInPx = (int) getResources().getDimension(R.dimen.map_marker_width);
        borderInPx = (int) getResources().getDimension(R.dimen.map_marker_border);
        marginInPx = (int) getResources().getDimension(R.dimen.map_marker_border_for_place);

        shiftInPx = BitmapUtils.getShiftImgValue(getActivity());

        // Drops whatever children the container already holds, without requesting a layout pass.
        container.removeAllViewsInLayout();

        if (getArguments().containsKey(PLACE_PARAM)) {
            place = (Place) getArguments().getSerializable(PLACE_PARAM);
        } else if (getArguments().containsKey(FOURSQUARE_PARAM)) {
            foursquarePlace = getArguments().getParcelable(FOURSQUARE_PARAM);
        }

        final View view = inflater.inflate(R.layout.fragment_place, null);
        TextView headerText = (TextView) view.findViewById(R.id.headerText);

        View backButton = view.findViewById(R.id.backButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous fragment if the back stack has an entry, otherwise
                // closes the whole activity.
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
            }
        });

        if (place != null) {
            placeLocation = new LatLng(place.getPlaceLat(), place.getPlaceLng());

            headerText.setText(place.getPlaceName());
        } else if (foursquarePlace != null) {
            headerText.setText(foursquarePlace.getName());

            if (foursquarePlace.getFoursquareLocation() != null) {
                placeLocation = new LatLng(foursquarePlace.getFoursquareLocation().getLatitude(), foursquarePlace.getFoursquareLocation().getLongitude());
                // String.valueOf prints the double as is, e.g. 40.7 becomes "40.7", not the
                // six-decimal form of the defaults.
                latitudeStr = String.valueOf(placeLocation.latitude);
                longitudeStr = String.valueOf(placeLocation.longitude);
            }
        }

        noPostsView = view.findViewById(R.id.noPostsLayout);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        // Fading edges are turned off on both the pull-to-refresh wrapper and the inner list.
        listView.getRefreshableView().setFadingEdgeLength(0);
        listView.setFadingEdgeLength(0);
        View headerView = inflater.inflate(R.layout.place_header_view, null);
        TextView distanceToPointTextView = (TextView) headerView.findViewById(R.id.distanceToPointTextView);

        View chatLayout = headerView.findViewById(R.id.chatLayout);
        chatLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The chat screen receives whichever of the two place objects is set, under the
                // same keys as this fragment's arguments.
                Intent intent = new Intent(getActivity(), PlaceChatActivity.class);

                if (place != null) {
                    intent.putExtra(PLACE_PARAM, place);
                }

                if (foursquarePlace != null) {
                    intent.putExtra(FOURSQUARE_PARAM, foursquarePlace);
                }
                startActivity(intent);
            }
        });

        LatLng userCoordinates = SharedPrefsUtils.getUserLatitudeLongitude();
        if (userCoordinates != null && placeLocation != null) {
            // The arguments go latitudes first, both points, then longitudes, then two zeros; the
            // result is converted with convertMToMi and shown with the shared decimal format and a
            // short miles suffix.
            double distance = LocationUtil.distance(userCoordinates.latitude, placeLocation.latitude, userCoordinates.longitude, placeLocation.longitude, 0, 0);
            distance = LocationUtil.convertMToMi(distance);

            distanceToPointTextView.setText(Util.getDecimalFormat().format(distance) + getActivity().getString(R.string.milesShort));
        } else {
            distanceToPointTextView.setText("");
        }
        // The header is added before setAdapter is called below, an order older ListView versions
        // require for header views.
        listView.getRefreshableView().addHeaderView(headerView);



        // The callback runs only once the map is ready, possibly well after onCreateView has
        // returned.
        initGoogleMap(savedInstanceState, headerView, new BaseMapFragment.MapCallbackInterface() {
            @Override
            public void onMapInit(final GoogleMap googleMap) {

                // The pin image comes from the Place icon, or from the first Foursquare category's
                // icon URL; if no URL is found, no marker is added at all.
                String pinImageUrl = null;
                if (place != null) {
                    pinImageUrl = place.getPlaceIcon();
                } else if (foursquarePlace != null) {
                    if (foursquarePlace.getFoursquareCategories() != null && !foursquarePlace.getFoursquareCategories().isEmpty()) {
                        FoursquareCategory foursquareCategory = foursquarePlace.getFoursquareCategories().get(0);

                        if (foursquareCategory.getFoursquareCategoryIcon() != null && !TextUtils.isEmpty(foursquareCategory.getFoursquareCategoryIcon().getIconUrl())) {
                            pinImageUrl = foursquareCategory.getFoursquareCategoryIcon().getIconUrl();

                        }
                    }
                }
                if (!TextUtils.isEmpty(pinImageUrl)) {
                    // The requested image is a square the pin width minus both margins wide, e.g.
                    // width 60 px and margin 5 px give 50 × 50.
                    ImageSize targetSize = new ImageSize(markerWidthInPx - marginInPx * 2, markerWidthInPx - marginInPx * 2);

                    ImageUtils.getImageLoader().loadImage(pinImageUrl, targetSize, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // The fragment may be detached by the time loading ends, so isAdded is
                            // checked first; on failure the plain pink pin drawable is used
                            // instead.
                            if (isAdded() && placeLocation != null) {
                                MarkerOptions markerOptions = new MarkerOptions()
                                        .position(placeLocation)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pink_pin));

                                googleMap.addMarker(markerOptions);
                            }

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (isAdded() && placeLocation != null) {
                                // Composes the pin: the pink pin bitmap sized to the marker, with
                                // the loaded image cut to a bordered circle of pin width minus two
                                // margins laid over it, moved by shiftInPx. If the pin bitmap is
                                // null, no marker is added.
                                Bitmap markerBitmap = BitmapUtils.getMarkerBitmap(getActivity(), R.drawable.icon_pink_pin, markerWidthInPx, markerHeightInPx);

                                if (markerBitmap != null) {

                                    Bitmap imgBmp = BitmapUtils.getCircularBitmap(loadedImage, markerBitmap.getWidth() - marginInPx * 2, borderInPx, true);

                                    MarkerOptions markerOptions = new MarkerOptions()
                                            .position(placeLocation)
                                            .icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.overlayBitmap(markerBitmap, imgBmp, markerBitmap.getWidth(), markerBitmap.getHeight(), shiftInPx, true)));

                                    googleMap.addMarker(markerOptions);
                                }
                            }
                        }


                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                }

                // Jumps without animation to zoom 14; this happens whether or not the icon loads,
                // since googleMap is already assigned before this callback runs.
                if (placeLocation != null) {
                    moveTo(placeLocation, 14);
                }

            }
        });

        // The list starts empty; NewFeedsTask and LoadMoreTask fill it.
        adapter = new PostAdapter(getActivity(), new ArrayList<Post>());
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                // Pull-to-refresh starts a fresh page-0 load, which resets pageIndex in its
                // onPreExecute.
                newFeedsTask = new NewFeedsTask();
                newFeedsTask.execute();
            }
        });

        ((LoadMoreListView) listView.getRefreshableView()).setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Each load-more gesture starts a task for the page after pageIndex.
                loadMoreTask = new LoadMoreTask();
                loadMoreTask.execute();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }

        // The receiver is registered only while resumed, so deletions broadcast while the fragment
        // is paused do not reach the list.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.registerReceiver(myLocalBroadcastReceiver, new IntentFilter("POST_DELETED"));
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mapView != null) {
            mapView.onPause();
        }

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(myLocalBroadcastReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling with true also interrupts a request still running in the background.
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (newFeedsTask != null) {
            newFeedsTask.cancel(true);
            newFeedsTask = null;
        }
        if (loadMoreTask != null) {
            loadMoreTask.cancel(true);
            loadMoreTask = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Same as moveTo but animated; both do nothing before the map is ready.
     */
    protected void animateTo(LatLng coordinates, int zoomParam) {
        if (googleMap != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(coordinates, zoomParam);
            googleMap.animateCamera(cameraUpdate);
        }
    }

    protected void moveTo(LatLng coordinates, int zoomParam) {
        if (googleMap != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(coordinates, zoomParam);
            googleMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Wires the header's MapView: onCreate must run before getMapAsync and before the lifecycle
     * calls forwarded from onResume, onPause, onDestroy and onLowMemory.
     */
    public void initGoogleMap(Bundle savedInstanceState, View mainView, final BaseMapFragment.MapCallbackInterface mapCallbackInterface) {
        mapView = (MapView) mainView.findViewById(R.id.map_view);

        mapView.onCreate(savedInstanceState);

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap readyMap) {
                googleMap = readyMap;
                // Removes any markers left from earlier, so only the pin added by the callback
                // stays.
                googleMap.clear();
                googleMap.getUiSettings().setZoomGesturesEnabled(true);
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                // Turns on every gesture, tilt included; the later calls then switch off only the
                // on-map controls and the my-location layer.
                googleMap.getUiSettings().setAllGesturesEnabled(true);

                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setRotateGesturesEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);

                googleMap.setMyLocationEnabled(false);

                // googleMap is assigned before the callback, so moveTo inside it already works.
                mapCallbackInterface.onMapInit(googleMap);
            }
        });
    }


    /**
     * Fetches the page after pageIndex off the UI thread and appends it to the list.
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, WebUtil.RequestResult<ArrayList<Post>>> {

        @Override
        protected WebUtil.RequestResult<ArrayList<Post>> doInBackground(Void... params) {
            // Page 0 is always the one NewFeedsTask loads, so the first load-more requests page
            // "1". pageIndex itself moves on the UI thread only, once the page has arrived.
            String page = String.valueOf(pageIndex + 1);
            WebUtil.RequestResult requestResult = null;
            // A venue's posts are the posts that carry its id.
            if (place != null) {
                // Three place types count as school places, and only those send the school id;
                // Foursquare venues always send false and null.
                boolean isSchoolPlace = (place.getPlaceType() == PlacesTypes.SCHOOL_CURRENT_PLACE
                        || place.getPlaceType() == PlacesTypes.SCHOOL_PLACE
                        || place.getPlaceType() == PlacesTypes.SCHOOL_ANONYMOUSE_PLACE);
                requestResult = WebUtil.getInstance(getActivity()).getPlacePostsRequest(page, place.getPlaceId(), place.getPlaceLat() + "", place.getPlaceLng() + "", isSchoolPlace, place.getSchoolId());
            } else if (foursquarePlace != null) {
                requestResult = WebUtil.getInstance(getActivity()).getPlacePostsRequest(page, foursquarePlace.getId(), latitudeStr, longitudeStr, false, null);
            }


            return requestResult;
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<ArrayList<Post>> listRequestResult) {
            ((LoadMoreListView)listView.getRefreshableView()).onLoadMoreComplete();
            // On failure nothing is appended and pageIndex stays the same, so the next load-more
            // asks for the same page again.
            if (listRequestResult == null || listRequestResult.haveException() || isCancelled()) {
                return;
            }

            // count picks the next backup colour in turn and restarts at 0 for each page; the
            // first post of a page is never compared with the last post already shown.
            int count = 0;

            // Neighbouring posts sharing a background colour: give one of them (preferably not the user's own) a backup colour
            for (int a = 1; a < listRequestResult.getResult().size(); a++) {
                // Example with three backup colours and posts coloured A, A, A owned by x, y and
                // the user: at a = 1 post 0 gets backup 0, and at a = 2 post 1 gets backup 1. Two
                // adjacent posts both by the user are left alone, and empty colours are skipped.
                if (listRequestResult.getResult().get(a).getBackgroundColor().equalsIgnoreCase(listRequestResult.getResult().get(a - 1).getBackgroundColor())
                        && !listRequestResult.getResult().get(a).getBackgroundColor().equals("")) {
                    if (!listRequestResult.getResult().get(a - 1).getUserId().equals(SharedPrefsUtils.getUserId())) {
                        listRequestResult.getResult().get(a - 1).setBackgroundColor(SharedPrefsUtils.getBackupColors().get(count % SharedPrefsUtils.getBackupColors().size()));
                        count++;
                    } else if (!listRequestResult.getResult().get(a).getUserId().equals(SharedPrefsUtils.getUserId())) {
                        listRequestResult.getResult().get(a).setBackgroundColor(SharedPrefsUtils.getBackupColors().get(count % SharedPrefsUtils.getBackupColors().size()));
                        count++;
                    }
                }
            }

            adapter.addAll(listRequestResult.getResult());
            // pageIndex moves only after the posts are added, so it always names the last page in
            // the list.
            pageIndex++;

            loadMoreTask = null;
        }
    }

    /**
     * Loads page 0 and replaces the whole list with it.
     */
    private class NewFeedsTask extends AsyncTask<Void, Void, WebUtil.RequestResult<ArrayList<Post>>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the request: shows the spinner and resets paging. A
            // load-more still running is dropped, so that its page does not count after the reset.
            listView.setRefreshing(true);
            if (loadMoreTask != null) {
                loadMoreTask.cancel(true);
            }
            pageIndex = 0;
        }

        @Override
        protected WebUtil.RequestResult<ArrayList<Post>> doInBackground(Void...
                                                                                params) {
            // pageIndex was reset to 0 in onPreExecute, which runs before this on the UI thread.
            String page = String.valueOf(pageIndex);
            WebUtil.RequestResult requestResult = null;
            if (place != null) {
                boolean isSchoolPlace = (place.getPlaceType() == PlacesTypes.SCHOOL_CURRENT_PLACE
                        || place.getPlaceType() == PlacesTypes.SCHOOL_PLACE
                        || place.getPlaceType() == PlacesTypes.SCHOOL_ANONYMOUSE_PLACE);
                requestResult = WebUtil.getInstance(getActivity()).getPlacePostsRequest(page, place.getPlaceId(), place.getPlaceLat() + "", place.getPlaceLng() + "", isSchoolPlace, place.getSchoolId());
            } else if (foursquarePlace != null) {
                requestResult = WebUtil.getInstance(getActivity()).getPlacePostsRequest(page, foursquarePlace.getId(), latitudeStr, longitudeStr, false, null);
            }

            return requestResult;
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<ArrayList<Post>> listRequestResult) {
            // On failure the old list and the no-posts view stay as they were; only the refresh
            // spinner is stopped.
            if (listRequestResult == null || listRequestResult.haveException() || isCancelled()) {
                listView.onRefreshComplete();
                return;
            }

            int count = 0;
            // Cleared here, after success, so a failed refresh never empties the list.
            adapter.clear();

            // Neighbouring posts sharing a background colour: give one of them (preferably not the user's own) a backup colour
            for (int a = 1; a < listRequestResult.getResult().size(); a++) {
                if (listRequestResult.getResult().get(a).getBackgroundColor().equalsIgnoreCase(listRequestResult.getResult().get(a - 1).getBackgroundColor())
                        && !listRequestResult.getResult().get(a).getBackgroundColor().equals("")) {
                    if (!listRequestResult.getResult().get(a - 1).getUserId().equals(SharedPrefsUtils.getUserId())) {
                        listRequestResult.getResult().get(a - 1).setBackgroundColor(SharedPrefsUtils.getBackupColors().get(count % SharedPrefsUtils.getBackupColors().size()));
                        count++;
                    } else if (!listRequestResult.getResult().get(a).getUserId().equals(SharedPrefsUtils.getUserId())) {
                        listRequestResult.getResult().get(a).setBackgroundColor(SharedPrefsUtils.getBackupColors().get(count % SharedPrefsUtils.getBackupColors().size()));
                        count++;
                    }
                }
            }

            adapter.addAll(listRequestResult.getResult());

            listView.onRefreshComplete();

            // The no-posts view shows only when the first page comes back empty.
            if (listRequestResult.getResult() != null && (listRequestResult.getResult() == null || !listRequestResult.getResult().isEmpty())) {
                noPostsView.setVisibility(View.GONE);
            } else {
                noPostsView.setVisibility(View.VISIBLE);
            }
            newFeedsTask = null;
        }
    }
}

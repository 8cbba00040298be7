package com.lorvanix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorvanix.App;
import com.lorvanix.R;
import com.lorvanix.db.RealmHelper;
import com.lorvanix.enums.PlacesTypes;
import com.lorvanix.enums.SelectLocationResults;
import com.lorvanix.model.MyPost;
import com.lorvanix.model.Post;
import com.lorvanix.model.foursquare.FoursquareVenue;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.WebUtil;

import java.util.UUID;

/**
 * The last step of writing: the user chooses where the post stands (SelectLocationActivity and the
 * screens it opens), sees the place on the map and publishes the draft that WriteActivity left in
 * App. Finishes with RESULT_OK once the post is published.
 */
public class WriteMapActivity extends BaseMapActivity {

    private static final int SELECT_LOCATION_REQUEST = 1;
    private static final int MAP_ZOOM = 15;
    private static final String LOCATION_CHOSEN_KEY = "location_chosen";
    private static final String COMPOSER_CITY_FEED_KEY = "composer_city_feed";

    private MyPost post;
    /**
     * The feed WriteActivity chose. A venue far from the school moves the post to the city feed;
     * every new choice starts again from this value.
     */
    private boolean composerCityFeed;
    /**
     * False until the location step returns a choice; leaving that step before then leaves this
     * screen too.
     */
    private boolean locationChosen;

    private TextView placeTextView;
    private View postButton;
    private View progress;
    private PublishPostTask publishPostTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_map);

        post = App.getInstance().getWrotePost();
        if (savedInstanceState == null) {
            composerCityFeed = post.isCityFeed();
        } else {
            composerCityFeed = savedInstanceState.getBoolean(COMPOSER_CITY_FEED_KEY);
            locationChosen = savedInstanceState.getBoolean(LOCATION_CHOSEN_KEY);
        }

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        placeTextView = (TextView) findViewById(R.id.placeTextView);
        placeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLocation();
            }
        });

        progress = findViewById(R.id.progress);
        postButton = findViewById(R.id.postButton);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });

        initGoogleMap(savedInstanceState, new MapCallbackInterface() {
            @Override
            public void onMapInit(GoogleMap googleMap) {
                showPlace();
            }
        });
        showPlace();

        if (savedInstanceState == null) {
            selectLocation();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(COMPOSER_CITY_FEED_KEY, composerCityFeed);
        outState.putBoolean(LOCATION_CHOSEN_KEY, locationChosen);
    }

    private void selectLocation() {
        Intent intent = new Intent(this, SelectLocationActivity.class);
        intent.putExtra("isCityFeed", composerCityFeed);
        startActivityForResult(intent, SELECT_LOCATION_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SELECT_LOCATION_REQUEST) {
            return;
        }
        // Cancelling the location step keeps an earlier choice; without one it goes back to the
        // composer.
        if (resultCode != RESULT_OK) {
            if (!locationChosen) {
                finish();
            }
            return;
        }

        SelectLocationResults result = (SelectLocationResults) data.getSerializableExtra(SelectLocationActivity.SELECT_LOCATION_RESULT_KEY);
        switch (result) {
            case RESULT_FINISH:
                finish();
                return;
            case RESULT_DONT_SPECIFY_LOCATION:
                clearPlace();
                break;
            case RESULT_PLACE_SELECTED:
                FoursquareVenue venue = data.getParcelableExtra(FoursquareVenue.class.getCanonicalName());
                clearPlace();
                // Set when the user confirmed a venue away from the school zone.
                if (data.getBooleanExtra(SelectLocationActivity.CHANGE_TO_CITY_FEED_KEY, false)) {
                    post.setCityFeed(true);
                }
                setVenue(venue);
                break;
            case RESULT_CREATE_CUSTOM_PLACE:
                clearPlace();
                createCustomPlace(data.getStringExtra(SelectLocationActivity.NAME_FOR_CUSTOM_PLACE_KEY));
                break;
            case RESULT_SELECT_CUSTOM_PLACE:
                clearPlace();
                selectCustomPlace(data.getStringExtra(SelectLocationActivity.ID_ROW_FOR_SELECTED_CUSTOM_PLACE_KEY));
                break;
            default:
                break;
        }
        locationChosen = true;
        showPlace();
    }

    /**
     * Resets the draft to "no place" in the feed the composer chose.
     */
    private void clearPlace() {
        post.setCityFeed(composerCityFeed);
        post.setPlaceSelected(false);
        post.setFoursquareVenue(null);
        post.setCustomPlace(null);
        post.setCustomPlaceRowId(null);
        post.setNewCustomPlacePost(false);
        post.setSelectedCustomPlacePost(false);
        post.setPlaceId("");
        post.setPlaceName("");
        post.setPlaceVicinity("");
        post.setPlaceIcon("");
        post.setPlaceLat(0);
        post.setPlaceLng(0);
        post.setPlaceType(post.isCityFeed() ? PlacesTypes.ANONYMOUSE_PLACE : PlacesTypes.SCHOOL_ANONYMOUSE_PLACE);
    }

    /**
     * createPostRequest sends the venue's own id, address and icon; the draft keeps what
     * showPlace needs.
     */
    private void setVenue(FoursquareVenue venue) {
        post.setPlaceSelected(true);
        post.setFoursquareVenue(venue);
        post.setPlaceName(venue.getName());
        post.setPlaceType(post.isCityFeed() ? PlacesTypes.OTHER_PLACE : PlacesTypes.SCHOOL_PLACE);
        if (venue.getFoursquareLocation() != null) {
            post.setPlaceLat(venue.getFoursquareLocation().getLatitude());
            post.setPlaceLng(venue.getFoursquareLocation().getLongitude());
        }
    }

    /**
     * A new custom place stands where the user is, and is saved for later posts.
     */
    private void createCustomPlace(String name) {
        post.setPlaceSelected(true);
        post.setPlaceName(name);
        post.setPlaceType(post.isCityFeed() ? PlacesTypes.CUSTOM_PLACE : PlacesTypes.SCHOOL_PLACE);
        post.setPlaceId(PlacesTypes.CUSTOM_PLACE.getTypeTextValue() + "_" + UUID.randomUUID());
        placeAtUserPosition();
        RealmHelper.addCustomPlaceToPost(this, post);
        post.setNewCustomPlacePost(true);
    }

    /**
     * A saved custom place used again moves to where the user is now.
     */
    private void selectCustomPlace(String rowId) {
        RealmHelper.updateCustomPlaceLocationForExists(this, post, rowId);
        post.setPlaceSelected(true);
        post.setSelectedCustomPlacePost(true);
        post.setPlaceName(post.getCustomPlace().getPlaceName());
        post.setPlaceId(post.getCustomPlace().getPlaceId());
        post.setPlaceType(post.isCityFeed() ? PlacesTypes.CUSTOM_PLACE : PlacesTypes.SCHOOL_PLACE);
        placeAtUserPosition();
        RealmHelper.updateCustomPlaceLocation(this, post);
    }

    private void placeAtUserPosition() {
        LatLng userPosition = SharedPrefsUtils.getUserLatitudeLongitude();
        if (userPosition != null) {
            post.setPlaceLat(userPosition.latitude);
            post.setPlaceLng(userPosition.longitude);
        }
    }

    /**
     * Shows the chosen place, or the user's position when no place is given, by name and on the
     * map.
     */
    private void showPlace() {
        String label;
        LatLng position;
        if (post.isPlaceSelected()) {
            label = post.getPlaceName();
            position = new LatLng(post.getPlaceLat(), post.getPlaceLng());
        } else {
            label = getString(R.string.dontSpecifyLocation);
            position = SharedPrefsUtils.getUserLatitudeLongitude();
        }
        placeTextView.setText(label);

        GoogleMap googleMap = getGoogleMap();
        // Before the map is ready its callback shows the place.
        if (googleMap == null || position == null) {
            return;
        }
        googleMap.clear();
        googleMap.addMarker(new MarkerOptions()
                .position(position)
                .title(label)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pink_pin)));
        moveTo(position, MAP_ZOOM);
    }

    private void publish() {
        if (publishPostTask != null) {
            return;
        }
        if (!post.isCityFeed()) {
            post.setSchoolId(SharedPrefsUtils.getSchoolZoneId());
        }
        publishPostTask = new PublishPostTask();
        publishPostTask.execute();
    }

    /**
     * Keeps the times of the last three posts, newest first.
     */
    private void recordPostTime() {
        SharedPrefsUtils.setThirdPostAgoTimeInSeconds(SharedPrefsUtils.getSecondPostAgoTimeInSeconds());
        SharedPrefsUtils.setSecondPostAgoTimeInSeconds(SharedPrefsUtils.getFirstPostAgoTimeInSeconds());
        SharedPrefsUtils.setFirstPostAgoTimeInSeconds(System.currentTimeMillis() / 1000L);
    }

    private class PublishPostTask extends AsyncTask<Void, Void, WebUtil.RequestResult<Post>> {

        @Override
        protected void onPreExecute() {
            postButton.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected WebUtil.RequestResult<Post> doInBackground(Void... params) {
            // Sends the text, colour, tags, GIF, photo and thumbnail files, place and position
            // the draft holds.
            return WebUtil.createPostRequest(post);
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<Post> result) {
            publishPostTask = null;
            if (result.resultOk()) {
                recordPostTime();
                // The home feed opens on the tab the post went to.
                App.getInstance().setLastPostTypeCity(post.isCityFeed());
                setResult(RESULT_OK);
                finish();
            } else {
                progress.setVisibility(View.GONE);
                postButton.setVisibility(View.VISIBLE);
                Toast.makeText(WriteMapActivity.this, R.string.errorOccured, Toast.LENGTH_SHORT).show();
            }
        }
    }
}

/*
 * A location picker that loads nearby Foursquare venues for the user's stored position and returns
 * the chosen one to the caller. onCreate builds the list adapter and starts
 * LoadFoursquareLocationsTask, which shows a progress dialog, fetches in the background and fills
 * the adapter on success. A row tap goes through clickOnPlace, which outside the city feed may ask
 * for confirmation before returning the venue. The search bar opens FindOrCreatePlaceActivity, and
 * its results are forwarded or end this screen in onActivityResult. A footer row returns a "don't
 * specify location" result instead.
 */
package com.lorvanix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lorvanix.R;
import com.lorvanix.dialog.ProgressDialogFragment;
import com.lorvanix.enums.SelectLocationResults;
import com.lorvanix.model.foursquare.FoursquareVenue;
import com.lorvanix.util.CrashReporter;
import com.lorvanix.util.Feedback;
import com.lorvanix.util.Log;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.Validator;
import com.lorvanix.util.WebUtil;

import java.util.ArrayList;

public class SelectLocationActivity extends BaseLorvanixFragmentActivity {

    /**
     * The three string keys name extras in the result intents; SELECT_LOCATION_RESULT_KEY always
     * holds a SelectLocationResults value.
     */
    public static final String ID_ROW_FOR_SELECTED_CUSTOM_PLACE_KEY = "ID_ROW_FOR_SELECTED_CUSTOM_PLACE_KEY";
    public static final String NAME_FOR_CUSTOM_PLACE_KEY = "NAME_FOR_CUSTOM_PLACE_KEY";
    public static final String SELECT_LOCATION_RESULT_KEY = "SELECT_LOCATION_RESULT_KEY";
    /**
     * Request code for FindOrCreatePlaceActivity, matched again in onActivityResult.
     */
    public static final int FIND_OR_CREATE_LOCATION_REQUEST = 10002;
    public static final String CHANGE_TO_CITY_FEED_KEY = "change_to_city_feed";
    private ListView listView;
    private View footerView;
    private ArrayAdapter<FoursquareVenue> adapter;
    /**
     * Holds the running load task so onDestroy can cancel it; it is cleared after a successful
     * load.
     */
    private LoadFoursquareLocationsTask loadFoursquareLocationsTask;
    /**
     * Read once from the starting intent; when true, clickOnPlace skips the distance check.
     */
    private boolean isCityFeed;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_location);
        // Set first so any exit without an explicit result, such as the cancel view or back,
        // reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        // getBoolean yields false when the extras lack the "isCityFeed" key.
        isCityFeed = getIntent().getExtras().getBoolean("isCityFeed");
        Log.error("TAGTAG",isCityFeed+"");

        final CrashReporter crashReporter = new CrashReporter(this, "Error: " + getPackageName() + " (" + Feedback
                .getPackageVersion(getApplicationContext()) + ")");
        // The reporter becomes the process-wide default handler, so uncaught exceptions on any
        // thread without its own handler go to it.
        Thread.setDefaultUncaughtExceptionHandler(crashReporter);

        final View reloadView = findViewById(R.id.reloadView);
        reloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload starts a new task and replaces the field, so only the newest task is
                // cancelled in onDestroy.
                loadFoursquareLocationsTask = new LoadFoursquareLocationsTask();
                loadFoursquareLocationsTask.execute();
            }
        });

        final View cancelView = findViewById(R.id.cancelView);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final View searchBar = findViewById(R.id.searchBar);
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent findOrCreateIntent = new Intent(SelectLocationActivity.this, FindOrCreatePlaceActivity.class);
                // The feed flag is passed on so the search screen can apply the same city-feed
                // rules.
                findOrCreateIntent.putExtra("isCityFeed", isCityFeed);
                startActivityForResult(findOrCreateIntent, FIND_OR_CREATE_LOCATION_REQUEST);
            }
        });

        listView = (ListView) findViewById(R.id.searchResultListView);

        // The adapter starts empty and is attached to the list only after the first successful
        // load in onPostExecute.
        adapter = new ArrayAdapter<FoursquareVenue>(this, R.layout.foursquare_search_result_list_item, new ArrayList<FoursquareVenue>()) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FoursquareVenue foursquareVenue = getItem(position);
                // Recycled rows are reused; only a fresh row is inflated.
                if (convertView == null) {
                    convertView = View.inflate(SelectLocationActivity.this, R.layout.foursquare_search_result_list_item, null);
                }

                TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                nameTextView.setText(foursquareVenue.getName());

                TextView addressTextView = (TextView) convertView.findViewById(R.id.addressTextView);
                if (foursquareVenue.getFoursquareLocation() != null && !TextUtils.isEmpty(foursquareVenue.getFoursquareLocation().getAddress())) {
                    addressTextView.setVisibility(View.VISIBLE);
                    addressTextView.setText(foursquareVenue.getFoursquareLocation().getAddress());
                } else {
                    // INVISIBLE keeps the address line's height, so rows with and without an
                    // address are the same size.
                    addressTextView.setVisibility(View.INVISIBLE);
                }

                // The tag carries the venue to clickOnPlace, which reads it back with getTag.
                convertView.setTag(foursquareVenue);
                convertView.setOnClickListener(clickOnPlace);
                return convertView;
            }
        };

        loadFoursquareLocationsTask = new LoadFoursquareLocationsTask();
        loadFoursquareLocationsTask.execute();
    }

    /**
     * Builds the "don't specify location" row from the same item layout as venues, with an italic
     * name and a hidden address.
     */
    private void addFooterView() {
        footerView = getLayoutInflater().inflate(R.layout.foursquare_search_result_list_item, null);
        TextView nameTextView = (TextView) footerView.findViewById(R.id.nameTextView);
        nameTextView.setText(R.string.dontSpecifyLocation);
        nameTextView.setTypeface(null, Typeface.ITALIC);
        TextView addressTextView = (TextView) footerView.findViewById(R.id.addressTextView);
        addressTextView.setVisibility(View.INVISIBLE);
        footerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This row ends the screen with RESULT_OK and RESULT_DONT_SPECIFY_LOCATION,
                // without a venue extra.
                SelectLocationActivity.this.setResult(RESULT_OK, new Intent().putExtra(SELECT_LOCATION_RESULT_KEY, SelectLocationResults.RESULT_DONT_SPECIFY_LOCATION));
                SelectLocationActivity.this.finish();
            }
        });
        // Called from onPostExecute before setAdapter, and only while footerView is null, so the
        // footer is added once and ahead of the adapter.
        listView.addFooterView(footerView);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled search returns here and leaves this screen open for another choice.
        if ((requestCode == FIND_OR_CREATE_LOCATION_REQUEST) && (resultCode == RESULT_OK)) {
            SelectLocationResults findOrCreateResult = (SelectLocationResults) data.getSerializableExtra(SELECT_LOCATION_RESULT_KEY);
            switch (findOrCreateResult) {
                // RESULT_FINISH closes this screen without changing its result, so the caller
                // still gets RESULT_CANCELED.
                case RESULT_FINISH:
                    finish();
                    break;
                case RESULT_DONT_SPECIFY_LOCATION:
                case RESULT_SELECT_CUSTOM_PLACE:
                case RESULT_CREATE_CUSTOM_PLACE:
                case RESULT_PLACE_SELECTED:
                    // The child's intent is passed on unchanged, so the caller reads the same
                    // extras it would get from this screen.
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                // Any other value keeps this screen open.
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Slides the screen up when it appears; onPause uses the matching downward slide.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);

    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    void showProgressDialog() {
        // An earlier progress dialog with the same tag is removed first so only one is shown at a
        // time.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
        if (prev != null) {
            ft.remove(prev);
        }

        // Adding to the back stack lets the back key pop the dialog transaction.
        ft.addToBackStack(null);

        ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(R.string.loading, true, false);
        progressDialogFragment.show(ft, ProgressDialogFragment.TAG);
    }

    void dismissProgressDialog() {
        // Looked up by tag, so this does nothing when no progress dialog is showing.
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
        if (dialog != null) {
            DialogFragment df = (DialogFragment) dialog;
            df.dismiss();
        }

    }

    /**
     * Fetches venues off the main thread and fills the list on the main thread; the progress
     * dialog spans the whole run.
     */
    private class LoadFoursquareLocationsTask extends AsyncTask<Void, Void, WebUtil.RequestResult<ArrayList<FoursquareVenue>>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected WebUtil.RequestResult<ArrayList<FoursquareVenue>> doInBackground(Void... params) {
            Log.error("TAGTAG", "TASK");
            // Uses the position stored in shared preferences; the null second argument is passed
            // to WebUtil as is.
            return WebUtil.getFoursquarePlacesRequest(SharedPrefsUtils.getUserLatitudeLongitude(), null);
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<ArrayList<FoursquareVenue>> foursquareVenuesResult) {
            // The dialog is dismissed in any case. Only a successful result clears the task field
            // and goes on, so reload can try again after a failure.
            dismissProgressDialog();
            if (foursquareVenuesResult.resultOk()) {
                loadFoursquareLocationsTask = null;
            } else {
                return;
            }
            if (footerView == null) {
                addFooterView();
            }

            // The adapter is attached and cleared before filling, so a reload replaces earlier
            // venues rather than adding to them.
            listView.setAdapter(adapter);
            adapter.clear();
            // Venues are added only when the request has no exception, the task was not cancelled
            // and the list is non-empty; otherwise the list keeps just the footer.
            if (foursquareVenuesResult != null && !foursquareVenuesResult.haveException() && !isCancelled() && foursquareVenuesResult.getResult() != null && !foursquareVenuesResult.getResult().isEmpty()) {
                adapter.addAll(foursquareVenuesResult.getResult());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Row click handler: turns the tagged venue into a RESULT_PLACE_SELECTED result, with
     * CHANGE_TO_CITY_FEED_KEY telling the caller whether to switch feeds.
     */
    private View.OnClickListener clickOnPlace = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Log.error("TAGTAG","OK");
            final FoursquareVenue foursquareVenue = (FoursquareVenue) view.getTag();
            final Intent result = new Intent();
            // Like getView, this allows a venue without a location; it gets no distance check.
            LatLng selectedLocationPosition = foursquareVenue.getFoursquareLocation() == null ? null : new LatLng(foursquareVenue.getFoursquareLocation().getLatitude(), foursquareVenue.getFoursquareLocation().getLongitude());
            // Stays false unless a range check below asks for confirmation.
            boolean showDialog = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(SelectLocationActivity.this);
            builder.setTitle(SelectLocationActivity.this.getString(R.string.lorvanix));
            // The distance check runs only outside the city feed. Both out-of-range results ask for
            // confirmation with their own message; any other result selects at once.
            if (!isCityFeed && selectedLocationPosition != null){
                Log.error("TAGTAG","OK");
                // POST_OK and any value not listed here select the venue at once.
                switch (Validator.validatePositionForPost(selectedLocationPosition)) {
                    case Validator.PostValidationFlag.POST_OK:
                        showDialog = false;
                        break;
                    case Validator.PostValidationFlag.USER_LOCATION_NOT_IN_SCHOOL_RANGE:
                        builder.setMessage(SelectLocationActivity.this.getString(R.string.dialog_more_30_miles_from_school));
                        showDialog = true;
                        break;
                    case Validator.PostValidationFlag.PLACE_LOCATION_NOT_IN_SCHOOL_RANGE:
                        builder.setMessage(SelectLocationActivity.this.getString(R.string.dialog_is_in_30_miles_from_school));
                        showDialog = true;
                        break;
                    default:
                        break;
                }
            }
            // Confirming an out-of-range place returns it with CHANGE_TO_CITY_FEED_KEY set to
            // true.
            if (showDialog){
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        result.putExtra(CHANGE_TO_CITY_FEED_KEY, true);
                        result.putExtra(FoursquareVenue.class.getCanonicalName(), foursquareVenue);
                        result.putExtra(SELECT_LOCATION_RESULT_KEY, SelectLocationResults.RESULT_PLACE_SELECTED);
                        SelectLocationActivity.this.setResult(RESULT_OK, result);
                        finish();
                    }
                });
                // Cancel only closes the dialog; the screen stays open for another choice.
                builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }

                });

                //display dialog
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else {
                // A direct selection returns the venue with CHANGE_TO_CITY_FEED_KEY false.
                result.putExtra(CHANGE_TO_CITY_FEED_KEY, false);
                result.putExtra(FoursquareVenue.class.getCanonicalName(), foursquareVenue);
                result.putExtra(SELECT_LOCATION_RESULT_KEY, SelectLocationResults.RESULT_PLACE_SELECTED);
                SelectLocationActivity.this.setResult(RESULT_OK, result);
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a load still running when the screen is destroyed; cancel(true) also interrupts
        // the background thread, and onPostExecute is not called for a cancelled task.
        if (loadFoursquareLocationsTask != null) {
            loadFoursquareLocationsTask.cancel(true);
            loadFoursquareLocationsTask = null;
        }
    }
}

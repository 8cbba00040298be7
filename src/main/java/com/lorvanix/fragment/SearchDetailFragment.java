/*
 * Runs the search screen inside a tab container. A text field's search action queries the selected
 * tab, places or topics, and a list shows that tab's results. performSearch resets the current
 * tab's paging state and starts an AsyncTask, whose onPostExecute fills that tab's adapter and
 * shows or hides the no-results layout. Topics arrive page by page: the adapter's getView requests
 * the next page as rows near the end are drawn. Places come from one request that joins backend
 * places and Foursquare venues. Tapping a row pushes a detail fragment through the container's
 * child fragment manager, and onStop cancels any running task.
 */
package com.lorvanix.fragment;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lorvanix.R;
import com.lorvanix.dialog.ProgressDialogFragment;
import com.lorvanix.enums.PlacesTypes;
import com.lorvanix.model.Keyword;
import com.lorvanix.model.Place;
import com.lorvanix.model.School;
import com.lorvanix.model.foursquare.FoursquareVenue;
import com.lorvanix.util.Helper;
import com.lorvanix.util.NetworkUtil;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.WebUtil;

import java.util.ArrayList;

public class SearchDetailFragment extends Fragment {

    public static final String TAG = SearchDetailFragment.class.getSimpleName();

    /**
     * Distance from the end that triggers a topics page load. With 50 rows loaded, drawing
     * position 20 or later (50 - 30) starts the next page. With fewer than 30 rows, every position
     * qualifies, so the next page is requested as soon as the first rows appear.
     */
    public static final int ITEMS_BEFORE_LAST_TO_CONTINUE_LOAD_DATA = 30;

    /**
     * Values held in currentTab. performSearch treats any value other than TAB_PLACES as the
     * topics tab.
     */
    public static final int TAB_PLACES = 1;
    public static final int TAB_TOPICS = 2;
    /**
     * Static, so the last chosen tab outlives this fragment instance and is reopened by
     * setupTabListeners when the view is rebuilt.
     */
    public static int currentTab = TAB_PLACES;

    private EditText searchEditText;
    private ListView searchResultListView;
    private ImageView removeImageView;

    /**
     * Page number sent with the backend places request; performSearch sets it back to 0 for each
     * new query.
     */
    private int placesPageIndex = 0;
    /**
     * Zero-based page for the next topics request. Page 0 also decides whether the task shows the
     * progress dialog.
     */
    private int topicsPageIndex = 0;

    /**
     * Set when a response brings no rows. The topics flag stops paging, and either flag with an
     * empty adapter shows the no-results layout when its tab is selected.
     */
    private boolean isLastPagePlaces = false;
    private boolean isLastPageTopics = false;

    /**
     * Non-null while a task is pending or running. getView tests the topics field so that only one
     * page load runs at a time.
     */
    private SearchPlacesTask searchPlacesTask = null;
    private SearchTopicsTask searchTopicsTask = null;

    /**
     * Built only while null, so a rebuilt view reuses the adapters and the rows this instance has
     * already loaded.
     */
    private ArrayAdapter<Object> placesAdapter = null;
    private ArrayAdapter<Keyword> topicsAdapter = null;

    /**
     * Optional typefaces; each is applied only when non-null, otherwise the layout's own font
     * stays.
     */
    private Typeface fontSearchLine = null;
    private Typeface fontSearchResult = null;

    /**
     * Shown in place of the list when a search has ended with no rows.
     */
    private View noResultsLayout = null;

    public static SearchDetailFragment newInstance() {
        return new SearchDetailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_detail_fragment, container, false);

        View cancelTextView = view.findViewById(R.id.cancelTextView);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden with the field's window token before the container
                // restores the previous screen.
                Helper.hideKeyboard(SearchDetailFragment.this.getActivity(), searchEditText.getWindowToken());
                TabSearchContainerFragment.self.restoreFromBackStack();
            }
        });

        searchResultListView = (ListView) view.findViewById(R.id.searchResultListView);
        noResultsLayout = view.findViewById(R.id.noResultsLayout);

        searchEditText = (EditText) view.findViewById(R.id.searchEditText);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; other IME actions return false and keep
                // their default handling. Blank or whitespace-only text starts no request, but the
                // action is still consumed and the field keeps focus.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
                        performSearch();
                    } else {
                        searchEditText.requestFocus();
                    }
                    handled = true;
                }
                return handled;
            }
        });
        // Focus and keyboard are forced only on first creation, not when the view is restored from
        // saved state.
        if (savedInstanceState == null) {
            searchEditText.requestFocus();
            Helper.showKeyboard(getActivity());
        }

        removeImageView = (ImageView) view.findViewById(R.id.removeImageView);
        removeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // INVISIBLE rather than GONE keeps the clear icon's space in the layout while the
                // field is empty.
                if (editable.length() > 0) {
                    removeImageView.setVisibility(View.VISIBLE);
                } else {
                    removeImageView.setVisibility(View.INVISIBLE);
                }
            }
        });

        if (fontSearchLine != null) {
            searchEditText.setTypeface(fontSearchLine);
        }

        if (placesAdapter == null) {
            // Holds both backend places and Foursquare venues
            placesAdapter = new ArrayAdapter<Object>(getActivity(), R.layout.search_places_item_layout, new ArrayList<Object>(0)) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    Place place = null;
                    FoursquareVenue foursquareVenue = null;

                    Object objectItem = getItem(position);
                    if (objectItem instanceof Place)
                        place = (Place) objectItem;
                    else if (objectItem instanceof FoursquareVenue) {
                        foursquareVenue = (FoursquareVenue) objectItem;
                    }

                    PlacesViewHolder holder;
                    // A row without a tag is inflated fresh. The holder is stored as the tag so
                    // that later recycling and placeClickListener can find it.
                    if(convertView == null || convertView.getTag() == null){
                        holder = new PlacesViewHolder();
                        convertView = getLayoutInflater(null).inflate(R.layout.search_places_item_layout, null);
                        convertView.setTag(holder);

                        holder.placeTextView = (TextView) convertView.findViewById(R.id.placeTextView);
                        holder.placeAddressTextView = (TextView) convertView.findViewById(R.id.placeAddressTextView);
                        holder.iconImageView = (ImageView) convertView.findViewById(R.id.icon);

                        if (fontSearchResult != null) {
                            holder.placeAddressTextView.setTypeface(fontSearchResult);
                            holder.placeAddressTextView.setTypeface(fontSearchResult);
                        }
                    } else {
                        holder = (PlacesViewHolder) convertView.getTag();
                    }

                    // At most one of the two is non-null. The click listener reads both from the
                    // tag and passes them to PlaceFragment.
                    holder.place = place;
                    holder.foursquareVenue = foursquareVenue;
                    // A recycled row keeps the icon and address of the item it showed before.
                    holder.iconImageView.setImageResource(R.drawable.icon_pink_pin);
                    holder.placeAddressTextView.setText("");
                    if (place != null) {
                        boolean showPlaceVicinity = true;
                        holder.placeTextView.setText(place.getPlaceName());
                        // Rows for school places get the school icon. When the place's school ids
                        // equal the stored school zone id, the address line shows the school-zone
                        // text instead of the vicinity.
                        if (place.getPlaceType() == PlacesTypes.SCHOOL_PLACE) {
                            holder.iconImageView.setImageResource(R.drawable.school_icon_sel);

                            holder.placeAddressTextView.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(place.getSchoolIds()) &&
                                    SharedPrefsUtils.hasSchool() && place.getSchoolIds().equals(SharedPrefsUtils.getSchoolZoneId())) {
                                holder.placeAddressTextView.setText(R.string.fromYourSchoolZone);
                                showPlaceVicinity = false;
                            }
                        }
                        // Custom places skip the vicinity, so their address line keeps the empty
                        // text set above.
                        if (showPlaceVicinity && place.getPlaceType() != PlacesTypes.CUSTOM_PLACE) {
                            if (TextUtils.isEmpty(place.getPlaceVicinity())) {
                                holder.placeAddressTextView.setVisibility(View.INVISIBLE);
                            } else {
                                holder.placeAddressTextView.setVisibility(View.VISIBLE);
                                holder.placeAddressTextView.setText(place.getPlaceVicinity());
                            }
                        }

                    } else if (foursquareVenue != null) {
                        holder.placeTextView.setText(foursquareVenue.getName());
                        // A venue without a location object leaves the address line empty.
                        if (foursquareVenue.getFoursquareLocation() != null) {
                            if (TextUtils.isEmpty(foursquareVenue.getFoursquareLocation().getAddress())) {
                                holder.placeAddressTextView.setVisibility(View.INVISIBLE);
                            } else {
                                holder.placeAddressTextView.setVisibility(View.VISIBLE);
                                holder.placeAddressTextView.setText(foursquareVenue.getFoursquareLocation().getAddress());
                            }
                        }

                    }

                    // All rows share one listener, which tells them apart by the holder in the
                    // row's tag.
                    convertView.setOnClickListener(placeClickListener);

                    return convertView;
                }
            };
        }

        if (topicsAdapter == null) {
            topicsAdapter = new ArrayAdapter<Keyword>(getActivity(), R.layout.search_topics_item_layout, new ArrayList<Keyword>(0)) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    Keyword keyword = getItem(position);

                    TopicsViewHolder holder;
                    // The same recycling scheme as the places rows: an untagged view is inflated
                    // and given a new holder.
                    if(convertView == null || convertView.getTag() == null){
                        holder = new TopicsViewHolder();
                        convertView = getLayoutInflater(null).inflate(R.layout.search_topics_item_layout, null);
                        convertView.setTag(holder);

                        holder.keywordTextView = (TextView) convertView.findViewById(R.id.keywordTextView);
                        if (fontSearchResult != null) {
                            holder.keywordTextView.setTypeface(fontSearchResult);
                        }
                    } else {
                        holder = (TopicsViewHolder) convertView.getTag();
                    }

                    // Kept so topicClickListener can open the posts for this keyword.
                    holder.keyword = keyword;
                    holder.keywordTextView.setText(keyword.getKeyword());

                    // Load the next page when scrolling near the end of the list
                    if (searchTopicsTask == null && !isLastPageTopics
                            && position >= getCount() - ITEMS_BEFORE_LAST_TO_CONTINUE_LOAD_DATA) {
                        // The page request uses the field's current text. When that text is blank,
                        // no task starts and the paging state stays unchanged.
                        String searchString = searchEditText.getText().toString().trim();
                        if (!TextUtils.isEmpty(searchString)) {
                            searchTopicsTask = new SearchTopicsTask(searchString);
                            searchTopicsTask.execute();
                        }
                    }

                    convertView.setOnClickListener(topicClickListener);

                    return convertView;
                }
            };
        }
        setupTabListeners(view);

        return view;
    }

    private void performSearch() {
        // When the connectivity check fails, nothing is reset or requested.
        if (NetworkUtil.checkInternetConnectivity(getActivity())) {
            String searchString = searchEditText.getText().toString().trim();
            if (!TextUtils.isEmpty(searchString)) {
                if (currentTab == TAB_PLACES) {
                    // A new places query starts from page 0 with cleared rows and the last-page
                    // flag reset.
                    placesPageIndex = 0;
                    isLastPagePlaces = false;
                    if (placesAdapter != null) {
                        placesAdapter.clear();
                    }
                    searchPlacesTask = new SearchPlacesTask(searchString);
                    searchPlacesTask.execute();
                } else {
                    // Topics paging restarts in the same way. The new task sees index 0, so it
                    // shows the progress dialog.
                    topicsPageIndex = 0;
                    isLastPageTopics = false;
                    if (topicsAdapter != null) {
                        topicsAdapter.clear();
                    }
                    // A page request of the earlier search would add its rows and move the index.
                    if (searchTopicsTask != null) {
                        searchTopicsTask.cancel(true);
                    }
                    searchTopicsTask = new SearchTopicsTask(searchString);
                    searchTopicsTask.execute();
                }
            }
        }
    }

    void dismissProgressDialog() {
        // Finds the dialog by its tag; when none is showing, nothing happens.
        Fragment prev = getFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
        }
    }

    void showProgressDialog() {
        // Any dialog already under the same tag is removed in the same transaction, so only one is
        // shown. The transaction is added to the back stack.
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ProgressDialogFragment progressDialogFragment =
                ProgressDialogFragment.newInstance(R.string.searching, true, false);
        progressDialogFragment.show(ft, ProgressDialogFragment.TAG);
    }

    /**
     * Opens the posts for the tapped keyword in tabContent. The fragment is added to the back
     * stack under its class name and also pushed on the container's own stack.
     */
    private View.OnClickListener topicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TopicsViewHolder holder = (TopicsViewHolder) v.getTag();

            SearchTopicPostsFragment searchTopicPostsFragment = SearchTopicPostsFragment.newInstance(holder.keyword);
            FragmentTransaction ft = TabSearchContainerFragment.childManager.beginTransaction();
            ft.replace(R.id.tabContent, searchTopicPostsFragment);
            ft.addToBackStack(searchTopicPostsFragment.getClass().getSimpleName());
            TabSearchContainerFragment.self.stack.push(searchTopicPostsFragment);
            ft.commit();
        }
    };

    /**
     * Opens the tapped row's backend place or Foursquare venue. The entry is recorded on both the
     * back stack and the container's stack, in the same way as topics.
     */
    private View.OnClickListener placeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PlacesViewHolder holder = (PlacesViewHolder) v.getTag();

            PlaceFragment placeFragment = PlaceFragment.newInstance(holder.place, holder.foursquareVenue);
            FragmentTransaction ft = TabSearchContainerFragment.childManager.beginTransaction();
            ft.replace(R.id.tabContent, placeFragment);
            ft.addToBackStack(placeFragment.getClass().getSimpleName());
            TabSearchContainerFragment.self.stack.push(placeFragment);
            ft.commit();
        }
    };

    private void setupTabListeners(View parent) {
        final View tabPlaces = parent.findViewById(R.id.tab_places);
        final View tabTopics = parent.findViewById(R.id.tab_topics);

        // Any view other than the places tab selects topics.
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.tab_places) {
                    selectPlacesTab(tabPlaces, tabTopics);
                } else {
                    selectTopicsTab(tabPlaces, tabTopics);
                }
            }
        };
        tabPlaces.setOnClickListener(listener);
        tabTopics.setOnClickListener(listener);

        // Reopens the tab stored in the static currentTab, so a rebuilt view shows the last tab
        // the user chose.
        if(currentTab == TAB_PLACES) {
            selectPlacesTab(tabPlaces, tabTopics);
        } else {
            selectTopicsTab(tabPlaces, tabTopics);
        }
    }

    /**
     * Marks places as current, swaps the tab backgrounds and gives the list the places adapter,
     * which brings back its rows. The no-results layout shows only if the last search ended with
     * nothing. Before any search it stays hidden.
     */
    private void selectPlacesTab(View tabPlaces, View tabTopics) {
        currentTab = TAB_PLACES;

        tabPlaces.setSelected(true);
        tabPlaces.setBackgroundResource(R.drawable.tab_places_selected);

        tabTopics.setSelected(false);
        tabTopics.setBackgroundResource(R.drawable.tab_topics_unselected);

        if(placesAdapter != null) {
            if (isLastPagePlaces  && placesAdapter.isEmpty()) {
                noResultsLayout.setVisibility(View.VISIBLE);
            } else {
                noResultsLayout.setVisibility(View.GONE);
            }
            searchResultListView.setAdapter(placesAdapter);
        }
    }

    /**
     * The mirror of selectPlacesTab for topics, using the topics flag and adapter.
     */
    private void selectTopicsTab(View tabPlaces, View tabTopics) {
        currentTab = TAB_TOPICS;

        tabPlaces.setSelected(false);
        tabPlaces.setBackgroundResource(R.drawable.tab_places_unselected);

        tabTopics.setSelected(true);
        tabTopics.setBackgroundResource(R.drawable.tab_topics_selected);

        if(topicsAdapter != null) {
            if (isLastPageTopics  && topicsAdapter.isEmpty()) {
                noResultsLayout.setVisibility(View.VISIBLE);
            } else {
                noResultsLayout.setVisibility(View.GONE);
            }
            searchResultListView.setAdapter(topicsAdapter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A search that onStop cancelled never reaches onPostExecute, which dismisses its dialog.
        dismissProgressDialog();
    }

    @Override
    public void onStop() {
        // The keyboard is hidden while the field is still attached.
        Helper.hideKeyboard(getActivity(), searchEditText.getWindowToken());

        super.onStop();
        // A cancelled AsyncTask skips onPostExecute, so its rows are dropped. Clearing the fields
        // lets getView or performSearch start a new task later.
        if (searchTopicsTask != null) {
            searchTopicsTask.cancel(true);
            searchTopicsTask = null;
        }
        if (searchPlacesTask != null) {
            searchPlacesTask.cancel(true);
            searchPlacesTask = null;
        }
    }

    /**
     * Fetches one page of keywords for a search string and appends it to topicsAdapter. It is
     * started both by performSearch and by paging in getView.
     */
    private class SearchTopicsTask extends AsyncTask<Void, Void, WebUtil.RequestResult<ArrayList<Keyword>>> {
        private String searchString = "";

        public SearchTopicsTask(String searchString) {
            this.searchString = searchString;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the first page shows the dialog; later pages load quietly while the user
            // scrolls.
            if (topicsPageIndex == 0) {
                showProgressDialog();
            }
        }

        @Override
        protected WebUtil.RequestResult<ArrayList<Keyword>> doInBackground(Void... params) {
            // Reads topicsPageIndex when the background work runs, not when the task is created.
            return WebUtil.getInstance(getActivity()).getKeywordsRequest(searchString, topicsPageIndex);
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<ArrayList<Keyword>> result) {
            // Cleared first so getView may start the next page. The dialog is dismissed even when
            // the request failed.
            searchTopicsTask = null;
            dismissProgressDialog();

            // On an exception nothing changes: the index and flag stay the same, so the next row
            // drawn near the end retries the same page.
            if (!result.haveException() && !isCancelled()) {

                // A null or empty list ends paging. No-results shows only for page 0, so an empty
                // third page keeps the rows already loaded.
                if (result.getResult() == null || (result.getResult() != null && result.getResult().isEmpty())) {
                    isLastPageTopics = true;
                    if (topicsPageIndex == 0) {
                        noResultsLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    noResultsLayout.setVisibility(View.GONE);
                    // Notification is off while the page is added, so the list redraws once for
                    // the whole page rather than once per keyword.
                    topicsAdapter.setNotifyOnChange(false);
                    for (Keyword keyword : result.getResult()) {
                        topicsAdapter.add(keyword);
                    }
                    topicsAdapter.setNotifyOnChange(true);
                    topicsAdapter.notifyDataSetChanged();
                }
                // The index moves only after a non-empty page. Page 0 with 20 keywords sets it to
                // 1; if page 1 then comes back empty, the flag is set and the index stays 1.
                if (!isLastPageTopics) {
                    topicsPageIndex++;
                }
            }
        }
    }

    /**
     * Collects backend places and Foursquare venues off the main thread in doInBackground and adds
     * them to placesAdapter in onPostExecute.
     */
    private class SearchPlacesTask extends AsyncTask<Void, Void, Void> {
        private String searchString = "";
        /**
         * Filled on the background thread and read only in onPostExecute on the main thread.
         */
        private ArrayList<Object> found = new ArrayList<Object>();

        public SearchPlacesTask(String searchString) {
            this.searchString = searchString;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
            // Notification stays off until onPostExecute adds the rows found in doInBackground.
            placesAdapter.setNotifyOnChange(false);
            placesAdapter.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Backend places are requested only in school-zone mode. A null response or null list
            // adds nothing.
            if (SharedPrefsUtils.isSchoolZone()) {
                WebUtil.RequestResult<ArrayList<Place>> resultSchoolPlaces = WebUtil.getInstance(getActivity()).getPlacesRequest(searchString, placesPageIndex);
                if (resultSchoolPlaces != null && resultSchoolPlaces.getResult() != null) {
                    for (Place place : resultSchoolPlaces.getResult()) {
                        found.add(place);
                    }
                }
            }

            // Fall back to the school's location when the user's location is unknown
            LatLng location = SharedPrefsUtils.getUserLatitudeLongitude();
            School school = SharedPrefsUtils.getSchool();
            // The school's coordinates are used only when no user location is stored and both
            // coordinates are present.
            if (location == null && SharedPrefsUtils.hasSchool() && school.getLat() != null && school.getLng() != null) {
                location = new LatLng(school.getLat(), school.getLng());
            }
            // Without any location no Foursquare request is made, so the found list may hold
            // backend places only.
            if (location != null) {
                WebUtil.getInstance(getActivity());
                WebUtil.RequestResult<ArrayList<FoursquareVenue>> resultFoursquare =
                        WebUtil.getFoursquarePlacesRequest(location, searchString);
                if (resultFoursquare != null && resultFoursquare.getResult() != null) {
                    for (FoursquareVenue place : resultFoursquare.getResult()) {
                        found.add(place);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            searchPlacesTask = null;
            dismissProgressDialog();
            // When the task was cancelled, the collected rows are discarded.
            if (!isCancelled()) {
                // Notification is turned back on first, so addAll redraws the list. With 3 backend
                // places and 5 venues, the list shows 8 rows, places first, and the no-results
                // layout is hidden.
                placesAdapter.setNotifyOnChange(true);
                placesAdapter.addAll(found);
                if (placesAdapter.isEmpty()) {
                    // Places come in one page, so an empty result is the end.
                    isLastPagePlaces = true;
                    noResultsLayout.setVisibility(View.VISIBLE);
                } else {
                    noResultsLayout.setVisibility(View.GONE);
                    placesAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    //================================================================================
    // View Holders
    //================================================================================
    private static class TopicsViewHolder {
        /**
         * Tagged on each topics row; holds the bound keyword for the click listener and the view
         * reference so it isn't looked up again.
         */
        Keyword keyword;
        TextView keywordTextView;
    }

    /**
     * Tagged on each places row; holds the bound item, at most one of the two kinds, plus the
     * row's view references.
     */
    private static class PlacesViewHolder {
        Place place;
        FoursquareVenue foursquareVenue;
        TextView placeTextView;
        TextView placeAddressTextView;
        ImageView iconImageView;
    }

}

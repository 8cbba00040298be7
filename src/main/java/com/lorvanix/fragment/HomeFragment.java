/*
 * Shows the home feed of posts in a pull-to-refresh list, filtered by two pairs of tabs: location
 * (school or city) and order (hot or new). onCreateView builds the views and listeners.
 * onActivityCreated and onResume both run updateFragmentState, which matches the tabs to the
 * stored settings and starts NewFeedsTask for page 0. Pull-to-refresh, tab clicks and the distance
 * dialog restart that same task, and reaching the end of the list runs LoadMoreTask for the next
 * page. Both tasks share pageIndex, the tab fields and the coordinate strings with the fragment,
 * and refill nearbyPosts and globalPosts, from which the adapter is rebuilt with fakePost placed
 * between the two lists. A local broadcast receiver drops deleted posts and refreshes the score.
 */
package com.lorvanix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType;
import com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.LoadMoreListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvanix.App;
import com.lorvanix.R;
import com.lorvanix.activity.FirstLaunchActivity;
import com.lorvanix.adapter.PostAdapter;
import com.lorvanix.dialog.ActionSheet;
import com.lorvanix.model.Post;
import com.lorvanix.model.School;
import com.lorvanix.model.UserSettings;
import com.lorvanix.util.FontUtils;
import com.lorvanix.util.LocationUtil;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.Util;
import com.lorvanix.util.WebUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class HomeFragment extends BaseMapFragment implements OnScrollListener {
    public static final String TAG = HomeFragment.class.getCanonicalName();

    // Для того чтобы не пропадала позиция скролла при смене ориентации.
    private static final String SAVE_SCROLL_KEY = "scroll_value";
    /**
     * Bundle key for whichDistanceHome, so the selected radio item of the distance dialog survives
     * recreation.
     */
    private static final String WHICH_HOME_DISTANCE_KEY = "which_home_distance_key";

    /**
     * Request code for FirstLaunchActivity; onActivityResult finishes the host activity when that
     * screen comes back cancelled.
     */
    private static final int REQUEST_FIRST_LAUNCH = 2;

    /**
     * Only changed by the extra scroll listener, and only while the end of the list is visible; it
     * is saved and restored through the bundle under SAVE_SCROLL_KEY.
     */
    public int lastVisibleItem = 0;

    private PullToRefreshListView listView;
    private View progress;
    private View emptyListView;
    private TextView milesFromSchoolZoneTextView;
    private View schoolFarAwayLayout;
    private TextView tvScore;

    /**
     * cancelTask cancels both task fields before a new task is stored here, so at most the latest
     * one reaches onPostExecute.
     */
    public NewFeedsTask newFeedTask;
    public LoadMoreTask loadMoreTask;

    // selected item of the distance dialog
    private int whichDistanceHome;
    /**
     * Set to "mi" in onCreateView and not changed elsewhere in this class.
     */
    private TextView distanceText;
    private View distanceSelector;

    private PostAdapter adapter = null;
    /**
     * Page of the feed last requested: NewFeedsTask resets it to 0, and LoadMoreTask raises it by
     * one per call up to 4, so pages 0 to 4 can be shown.
     */
    private int pageIndex = 0;

    // 1 of first pager
    private int currentLocationTab = 1;    // 1 - school; 0 - city
    // 2 of second pager
    private int currentHotTab = 2; // 0 - hot; 2 - new

    /**
     * Sent as-is until SharedPrefsUtils holds a LatLng; NewFeedsTask.onPreExecute refreshes both
     * strings, and LoadMoreTask reuses whatever the last refresh left.
     */
    private String latitudeStr = "0.000000";
    private String longitudeStr = "0.000000";

    /**
     * Rows of the last load, split into nearby and global; LoadMoreTask appends to them and
     * rebuilds the whole adapter from them.
     */
    private List<Post> nearbyPosts = new ArrayList<>();
    private List<Post> globalPosts = new ArrayList<>();

    /**
     * One shared instance, made with the constructor flag true; each load resets its city and hot
     * flags and inserts it between the nearby and global rows.
     */
    private Post fakePost = new Post(true);

    /**
     * Set on every POST_DELETED broadcast, even while the UI is inactive; updateFragmentState
     * clears it and reloads page 0 when it finds it set.
     */
    private boolean listChangedWhenPaused = false;

    private boolean isUserNotInSchoolZoneAndSchoolZoneOn = false;

    public boolean load = true;

    Parcelable state;

    /**
     * Shared by the empty-list view and the PostAdapter, so both open the same invite action
     * sheet.
     */
    private View.OnClickListener inviteFriendsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showInviteFriendDialog();
        }
    };

    /**
     * Clicks the city tab instead of loading directly, so the city tab's own listener does the
     * switching and loading.
     */
    private View.OnClickListener viewCityFeedsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getView().findViewById(R.id.locationTabCity).performClick();
        }
    };

    /**
     * One receiver serves both actions; each action is checked separately, so an intent is acted
     * on only for the action it carries.
     */
    private BroadcastReceiver myLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("POST_DELETED")) {
                listChangedWhenPaused = true;
                // The post is removed from the adapter and lists only while the fragment is
                // attached; otherwise the flag set above makes the next updateFragmentState reload
                // the feed instead.
                if (isFragmentUIActive()) {
                    Post removedPost = (Post) intent.getSerializableExtra("POST_DELETED");
                    // Removal from the adapter and from both lists matches by Post.equals, so the
                    // deserialized extra must compare equal to the shown row to be removed.
                    adapter.remove(removedPost);
                    // Load more rebuilds the adapter from these lists.
                    nearbyPosts.remove(removedPost);
                    globalPosts.remove(removedPost);
                }
            }

            if (action.equals("NEW_SCORE")) {
                // Re-reads the score from shared preferences; the intent carries no value.
                tvScore.setText(SharedPrefsUtils.getScore());
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The instance is kept across activity recreation, so the lists, tab fields and tasks
        // outlive each view while onCreateView runs again for every new view.
        setRetainInstance(true);

        final View v = inflater.inflate(R.layout.fragment_home, container, false);
        goToAnotherFragment();


        // restore state
        if (savedInstanceState != null) {
            Log.i("TESTING WHCH : ", "OK");
            // Without a bundle the distance index falls back to 0, the first item of the dialog,
            // which maps to "50" in showSelectDistanceDialog.
            whichDistanceHome = savedInstanceState.getInt(WHICH_HOME_DISTANCE_KEY, 0);
            lastVisibleItem = savedInstanceState.getInt(SAVE_SCROLL_KEY, 0);
            Log.i("TESTING WHCH : ", "" + whichDistanceHome);

        } else {
            Log.i("TESTING WHCH : ", "NO SAVE INSTANCE");
            whichDistanceHome = 0;

            lastVisibleItem = 0;
        }


        tvScore = (TextView) v.findViewById(R.id.tv_coins_value);
        // Kept current afterwards by the NEW_SCORE broadcast.
        tvScore.setText(SharedPrefsUtils.getScore());


        progress = v.findViewById(R.id.progress);

        setupEmptyListView(v);
        // May start FirstLaunchActivity for a result before the view is even returned.
        setupSelectSchoolDialog(v);

        Typeface font = FontUtils.getTypeface(v.getContext(), FontUtils.FontType.OpenSans_Semibold);
        distanceText = (TextView) v.findViewById(R.id.distanceText);
        distanceText.setTypeface(font);
        distanceText.setText("mi");

        distanceSelector = v.findViewById(R.id.distanceSelector);
        distanceSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectDistanceDialog();
            }
        });

        // setupListView must run before the two tab setups, because their click listeners use the
        // adapter and list it creates.
        setupListView(v);
        setupLocationTabListeners(v);
        // Also marks New or Hot from currentHotTab, which the retained instance keeps, without
        // starting a request.
        setupHotTabListeners(v);


        schoolFarAwayLayout = v.findViewById(R.id.schoolFarAwayLayout);
        milesFromSchoolZoneTextView = (TextView) schoolFarAwayLayout.findViewById(R.id.milesFromSchoolZoneTextView);


        // Init field that reflects school zone state. True if user has "school" setting enabled and coordinates are not in
        // school zone.
        isUserNotInSchoolZoneAndSchoolZoneOn = LocationUtil.isCoordinatesNotInSchoolZone(SharedPrefsUtils.getUserLatitudeLongitude(), new LocationUtil.CoordinatesInSchoolZoneInterface() {
            @Override
            public void coordinatesNotInSchoolZone(double distance) {
                milesFromSchoolZoneTextView.setText(getString(R.string.milesFromSchoolZone, Util.getDecimalFormat().format(distance)));
            }

            @Override
            public void coordinatesInSchoolZone(double distance) {

            }

            @Override
            public void distanceCannotBeDetermined() {

            }
        });


        // Does the same thing as viewCityFeedsListener, but finds the city tab through the view
        // being built instead of getView().
        Button viewCityFeedButton = (Button) schoolFarAwayLayout.findViewById(R.id.viewCityFeedButton);
        viewCityFeedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                v.findViewById(R.id.locationTabCity).performClick();
            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(WHICH_HOME_DISTANCE_KEY, whichDistanceHome);
        outState.putInt(SAVE_SCROLL_KEY, lastVisibleItem);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter("POST_DELETED");
        // The same receiver is registered for two actions and is removed once in onDestroy, which
        // clears both registrations. The retained instance comes here again with each new view,
        // so the registrations of the last view are removed first.
        manager.unregisterReceiver(myLocalBroadcastReceiver);
        manager.registerReceiver(myLocalBroadcastReceiver, filter);

        IntentFilter newScoreFilter = new IntentFilter("NEW_SCORE");
        manager.registerReceiver(myLocalBroadcastReceiver, newScoreFilter);
        updateFragmentState();
    }

    @Override
    public void onResume() {
        super.onResume();

        updateFragmentState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_FIRST_LAUNCH) {
            updateFragmentState();
            if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled first-launch screen closes the host activity.
                getActivity().finish();
            }
        }

        if (requestCode == 3) {
            updateFragmentState();
            if (resultCode == Activity.RESULT_OK) {
                Log.i("mata", "OK");
                selectNewTab(null, null);
            } else {
                Log.i("mata", "NOT OK");
            }
        }

    }

    /**
     * Copies currentLocationTab onto the tab views. The school tab is hidden unless a school is
     * stored and the school-zone setting is on, and in that case the distance selector is always
     * shown.
     */
    private void setupTabsUi() {
        View locationTabSchool = getView().findViewById(R.id.locationTabSchool);
        View locationTabCity = getView().findViewById(R.id.locationTabCity);
        if (currentLocationTab == 1) {

            locationTabSchool.setSelected(true);
            locationTabCity.setSelected(false);
            distanceSelector.setVisibility(View.INVISIBLE);
        } else {
            locationTabSchool.setSelected(false);
            locationTabCity.setSelected(true);
            distanceSelector.setVisibility(View.VISIBLE);
        }

        School school = SharedPrefsUtils.getSchool();
        if (school != null) {
            // set tab text
            ((TextView) getView().findViewById(R.id.abb)).setText(school.schoolAbb);
        }

        UserSettings userSettings = SharedPrefsUtils.getUserPreferences();
        if ((school != null) && userSettings.isSchoolZone()) {
            getView().findViewById(R.id.locationTabSchool).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.locationTabSchool).setVisibility(View.GONE);
            distanceSelector.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sets the big "no school posts" text and wires the invite and view-city actions; NewFeedsTask
     * shows this view only for an empty school feed.
     */
    private void setupEmptyListView(View v) {
        emptyListView = v.findViewById(R.id.emptyListView);

        TextView noSchoolPostsTextView = (TextView) emptyListView.findViewById(R.id.textViewNoPosts);
        noSchoolPostsTextView.setText(R.string.no_school_posts_big);

        View inviteFriends = emptyListView.findViewById(R.id.inviteFriends);
        inviteFriends.setOnClickListener(inviteFriendsListener);

        View viewCityFeedsTextView = emptyListView.findViewById(R.id.viewCityFeed);
        viewCityFeedsTextView.setOnClickListener(viewCityFeedsListener);

    }

    /**
     * A stored school marks the dialog as done, so FirstLaunchActivity starts only when no school
     * is stored and the done flag was never set.
     */
    private void setupSelectSchoolDialog(View v) {
        // just in case school param comes
        if (SharedPrefsUtils.getSchool() != null) {
            SharedPrefsUtils.setSchoolDialogDone();
        }

        if (!SharedPrefsUtils.getSchoolDialogDone()) {
            Intent intent = new Intent(getActivity(), FirstLaunchActivity.class);
            startActivityForResult(intent, REQUEST_FIRST_LAUNCH);
        }
    }


    /**
     * Picking an item stores its index, sends the matching value in the background, and reloads
     * page 0 once that request returns. The dialog closes at once, without waiting for the
     * request.
     */
    private void showSelectDistanceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setSingleChoiceItems(R.array.distance, whichDistanceHome, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                whichDistanceHome = which;

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {

                        // Indexed by the dialog's selection, so it must line up item by item with
                        // R.array.distance; for example, which = 3 sends "5". An index past 4
                        // would throw.
                        final String[] prefs = {"50", "25", "15", "5", "1"};

                        WebUtil.updatePrefsDistanceRequest(prefs[which]);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // The reload starts only after the distance update has returned, so the
                        // new feed is built with the new radius.
                        cancelTask();

                        newFeedTask = new NewFeedsTask();
                        newFeedTask.execute();

                    }
                }.execute();

                dialog.cancel();
            }
        });

        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }


    /**
     * cancel(true) also interrupts the background call. A cancelled AsyncTask gets onCancelled
     * instead of onPostExecute, so a stale response never touches the adapter or lists.
     */
    public void cancelTask() {
        if (newFeedTask != null) newFeedTask.cancel(true);
        if (loadMoreTask != null) loadMoreTask.cancel(true);
    }

    /**
     * Wraps a LoadMoreListView inside a pull-to-refresh view. Pulling reloads page 0 and the
     * load-more callback fetches the next page; both cancel any running task first.
     */
    private void setupListView(View v) {
        listView = (PullToRefreshListView) v.findViewById(R.id.list);
        listView.getRefreshableView().setFadingEdgeLength(0);
        listView.setFadingEdgeLength(0);

        View fakeHeader = LayoutInflater.from(getActivity()).inflate(R.layout.home_list_fake_header, listView.getRefreshableView(), false);
        // Added as a header view, so it takes position 0 of the inner list, ahead of every adapter
        // row.
        listView.getRefreshableView().addHeaderView(fakeHeader);


        // Starts empty; only the tasks' onPostExecute methods fill it.
        adapter = new PostAdapter(getActivity(), new ArrayList<Post>(), inviteFriendsListener, viewCityFeedsListener);
        listView.setAdapter(adapter);


        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                cancelTask();
                newFeedTask = new NewFeedsTask();
                newFeedTask.execute();
            }
        });

        ((LoadMoreListView) listView.getRefreshableView()).setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                cancelTask();
                loadMoreTask = new LoadMoreTask();
                loadMoreTask.execute();
            }
        });


        int headerHeight = getResources().getDimensionPixelSize(R.dimen.home_header_height);
        final View headerMainView = v.findViewById(R.id.header_main);
        final View headerSecondView = v.findViewById(R.id.header_second);


        // header_second is passed as header and header_main as headerSecond. The translation is
        // bounded below by the negative of home_header_height, so the headers move up at most that
        // many pixels.
        QuickReturnListViewOnScrollListener scrollListener =
                new QuickReturnListViewOnScrollListener.Builder(QuickReturnViewType.HEADER)
                        .header(headerSecondView)
                        .headerSecond(headerMainView)
                        .minHeaderTranslation(-headerHeight)
                        .isSnappable(false)
                        .build();


        scrollListener.registerExtraOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView views, int scrollState) {
                // When a touch scroll begins, every visible row's gifParent is hidden. The loop
                // reaches the index equal to the child count, for which getChildAt returns null,
                // and the null check skips it.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    ListView listView = HomeFragment.this.listView.getRefreshableView();
                    for (int i = 0; i <= listView.getChildCount(); i++) {
                        View view = listView.getChildAt(i);
                        if (view != null) {
                            View gifParent = view.findViewById(R.id.gifParent);
                            if (gifParent != null) {
                                gifParent.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Records the item count only when the last item is visible. For example, first 15
                // plus 5 visible equals total 20, so lastVisibleItem becomes 20.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (lastVisibleItem != firstVisibleItem + visibleItemCount) {
                        Log.d("Last", "Last");
                        lastVisibleItem = firstVisibleItem + visibleItemCount;
                    }
                }
                Log.e("---------", "" + lastVisibleItem);

            }
        });

        // The QuickReturn listener is the list's only scroll listener, and it forwards to the
        // extra listener above.
        listView.setOnScrollListener(scrollListener);
        listView.changeHeaderColor(getResources().getColor(R.color.header_footer_bg));
    }


    /**
     * Offers two actions, and each dismisses the sheet after launching. Email opens a chooser for
     * the message/rfc822 type with a subject and text; Message sends an ACTION_VIEW intent with
     * the SMS MIME type and an sms_body extra.
     */
    private void showInviteFriendDialog() {
        final ActionSheet actionSheet = new ActionSheet(getActivity());
        actionSheet.addButton(R.string.email, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
                builder.setType("message/rfc822");
                builder.setSubject(getString(R.string.invite_subj));
                builder.setText(getString(R.string.invite_text));
                builder.startChooser();
                actionSheet.dismiss();
            }
        });

        actionSheet.addButton(R.string.message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setType("vnd.android-dir/mms-sms");
                smsIntent.putExtra("sms_body", getString(R.string.invite_text));
                startActivity(smsIntent);

                actionSheet.dismiss();
            }
        });
        actionSheet.show();
    }


    private void setupHotTabListeners(View v) {
        final View locationTabNew = v.findViewById(R.id.home_tab_new);
        final View locationTabHot = v.findViewById(R.id.home_tab_hot);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whichever tab is clicked, the adapter is cleared and the progress view shown
                // before page 0 is fetched for the new order.
                if (v.getId() == R.id.home_tab_new) {
                    selectNewTab(locationTabNew, locationTabHot);
                } else {
                    selectHotTab(locationTabNew, locationTabHot);
                }

                adapter.clear();
                progress.setVisibility(View.VISIBLE);

                cancelTask();
                newFeedTask = new NewFeedsTask();
                newFeedTask.execute();

            }
        };
        locationTabNew.setOnClickListener(listener);
        locationTabHot.setOnClickListener(listener);

        if (currentHotTab == 2)
            selectNewTab(locationTabNew, locationTabHot);
        else selectHotTab(locationTabNew, locationTabHot);
    }

    /**
     * Null views are looked up again through getView(), so callers without the views at hand can
     * pass null, but only after the view exists. Sets currentHotTab to 2, which doInBackground
     * sends as the tab value "2".
     */
    private void selectNewTab(@Nullable View locationTabNew, @Nullable View locationTabHot) {
        if (locationTabNew == null || locationTabHot == null) {
            locationTabNew = getView().findViewById(R.id.home_tab_new);
            locationTabHot = getView().findViewById(R.id.home_tab_hot);
        }

        currentHotTab = 2;
        locationTabNew.setSelected(true);
        locationTabNew.setBackgroundResource(R.drawable.tab_home_shape_left_selected);
        locationTabHot.setSelected(false);
        locationTabHot.setBackgroundResource(R.drawable.tab_home_shape_right_unselected);
    }

    private void selectHotTab(@Nullable View locationTabNew, @Nullable View locationTabHot) {
        if (locationTabNew == null || locationTabHot == null) {
            locationTabNew = getView().findViewById(R.id.home_tab_new);
            locationTabHot = getView().findViewById(R.id.home_tab_hot);
        }

        // currentHotTab 0 is sent as "0", and NewFeedsTask turns on the hot flag of fakePost for
        // it.
        currentHotTab = 0;
        locationTabNew.setSelected(false);
        locationTabNew.setBackgroundResource(R.drawable.tab_home_shape_left_unselected);
        locationTabHot.setSelected(true);
        locationTabHot.setBackgroundResource(R.drawable.tab_home_shape_right_selected);
    }

    /**
     * A click on either location tab first resets the order to New, then updates the location
     * state and the distance selector.
     */
    private void setupLocationTabListeners(View v) {
        final View locationTabSchool = v.findViewById(R.id.locationTabSchool);
        final View locationTabCity = v.findViewById(R.id.locationTabCity);


        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectNewTab(null, null);
                if (v.getId() == R.id.locationTabSchool) {
                    currentLocationTab = 1;
                    locationTabSchool.setSelected(true);
                    locationTabCity.setSelected(false);
                    distanceSelector.setVisibility(View.INVISIBLE);
                } else {
                    currentLocationTab = 0;
                    locationTabSchool.setSelected(false);
                    locationTabCity.setSelected(true);
                    distanceSelector.setVisibility(View.VISIBLE);
                }


                // If zone is on, we are not in zone and user selected "school" tab:
                if ((v.getId() == R.id.locationTabSchool) && isUserNotInSchoolZoneAndSchoolZoneOn) {
                    listView.setVisibility(View.GONE);

                    schoolFarAwayLayout.setVisibility(View.VISIBLE);

                } else {
                    adapter.clear();
                    progress.setVisibility(View.VISIBLE);

                    listView.setVisibility(View.VISIBLE);
                    schoolFarAwayLayout.setVisibility(View.GONE);

                    cancelTask();
                    newFeedTask = new NewFeedsTask();
                    newFeedTask.execute();
                }
            }
        };
        locationTabSchool.setOnClickListener(listener);
        locationTabCity.setOnClickListener(listener);
    }


    /**
     * Safe to call before the view exists: it does nothing while listView is null.
     */
    public void scrollContentToTop() {
        if (listView != null) {
            listView.getRefreshableView().smoothScrollToPosition(0);
        }
    }

    /**
     * Copies the like fields onto every post with the same id. Because the lists hold the same
     * objects as the adapter's rows, notifyDataSetChanged then shows the new counts without a
     * reload.
     */
    private void findAndReplacePostInList(Post lastViewedPost, List<Post> list) {
        for (Post post : list) {
            if (lastViewedPost.getPostId().equals(post.getPostId())) {
                post.setLikes(lastViewedPost.getLikes());
                post.setLiked(lastViewedPost.getLiked());
                post.setLikedUp(lastViewedPost.getLikedUp());
                post.setLikedDown(lastViewedPost.getLikedDown());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the last viewed post on pause, so updateFragmentState only applies a post stored
        // after this point.
        App.getInstance().setLastViewedPost(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(myLocalBroadcastReceiver);
    }

    /**
     * The list's scroll listener is the QuickReturn listener set in setupListView, so these two
     * methods are not called from that list.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * True only while the fragment is added, not detached and not being removed; the broadcast
     * receiver uses it to decide whether to touch the adapter.
     */
    public boolean isFragmentUIActive() {
        return isAdded() && (!isDetached()) && !isRemoving();
    }

    /**
     * Runs on every activity creation and resume, and after activity results. Unless the far-away
     * panel is due, it applies any pending tab switch from App, resets the order to New and
     * reloads page 0.
     */
    public void updateFragmentState() {
        if (isUserNotInSchoolZoneAndSchoolZoneOn && currentLocationTab == 1) {
            listView.setVisibility(View.GONE);
            schoolFarAwayLayout.setVisibility(View.VISIBLE);

        } else {
            // The spinner is shown only when there are no rows, so existing rows stay visible
            // during the reload.
            if (adapter == null || adapter.isEmpty()) {
                progress.setVisibility(View.VISIBLE);
            }


            // A pending value is consumed once: true selects the city tab (0) and false the school
            // tab (1), and it is then cleared in App.
            Boolean lastPostTypeCity = App.getInstance().getLastPostTypeCity();
            if (lastPostTypeCity != null) {
                App.getInstance().setLastPostTypeCity(null);
                if (lastPostTypeCity) {
                    currentLocationTab = 0;
                } else {
                    currentLocationTab = 1;
                }
                selectNewTab(null, null);
            }

            cancelTask();
            newFeedTask = new NewFeedsTask();
            newFeedTask.execute();
        }

        // Hidden here; NewFeedsTask shows it again if the school feed comes back empty.
        emptyListView.setVisibility(View.GONE);
        Post lastViewedPost = App.getInstance().getLastViewedPost();
        if (lastViewedPost != null) {
            findAndReplacePostInList(lastViewedPost, nearbyPosts);
            findAndReplacePostInList(lastViewedPost, globalPosts);
            adapter.notifyDataSetChanged();
        }


        {
            UserSettings userSettings = SharedPrefsUtils.getUserPreferences();
            TextView tabSchoolCaption = (TextView) getView().findViewById(R.id.tabSchoolCaption);
            Log.e("------", userSettings.isSchoolZone() + "");
            if (userSettings.isSchoolZone()) {

                tabSchoolCaption.setText(getString(R.string.city));

                View cityTab = getView().findViewById(R.id.locationTabCity);
                LinearLayout cityTabContent = (LinearLayout) cityTab.findViewById(R.id.locationTabCityContent);

                // Centers the content with no left margin, which undoes the left alignment the
                // other branch applies. Any exception, such as a failed cast of the layout params,
                // is ignored and layout is left as it was.
                try {
                    ((FrameLayout.LayoutParams) cityTabContent.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
                    float cityTabLeftMargin = 0;
                    ((FrameLayout.LayoutParams) cityTabContent.getLayoutParams()).leftMargin = Math.round(cityTabLeftMargin);
                } catch (Exception e) {

                }

                adapter.notifyDataSetChanged();

                // This reload replaces the one started above, if any. It is skipped when the
                // far-away panel is showing.
                if (listChangedWhenPaused) {
                    listChangedWhenPaused = false;
                    if (!isUserNotInSchoolZoneAndSchoolZoneOn || currentLocationTab != 1) {
                        cancelTask();
                        newFeedTask = new NewFeedsTask();
                        newFeedTask.execute();
                    }
                }

            } else {
                // The caption shows the stored city location, or the "city" string when the
                // location is empty.
                String userLocation = SharedPrefsUtils.getUserCityLocation().getLocationAsString();

                if (TextUtils.isEmpty(userLocation)) {
                    tabSchoolCaption.setText(getString(R.string.city));
                } else {
                    tabSchoolCaption.setText(userLocation);
                }

                final View cityTab = getView().findViewById(R.id.locationTabCity);
                LinearLayout cityTabContent = (LinearLayout) cityTab.findViewById(R.id.locationTabCityContent);

                float cityTabLeftMargin = getResources().getDimension(R.dimen.home_fragment_city_tab_left_margin);

                // Left alignment with the margin is applied only when a location name is shown;
                // otherwise the params keep their last values.
                if (!TextUtils.isEmpty(userLocation)) {
                    ((FrameLayout.LayoutParams) cityTabContent.getLayoutParams()).gravity = Gravity.LEFT;
                    ((FrameLayout.LayoutParams) cityTabContent.getLayoutParams()).leftMargin = Math.round(cityTabLeftMargin);
                }

                // repair layout
                cityTab.requestLayout();

                // With the school zone off, the school tab cannot stay selected, so the city tab
                // is clicked. post() defers the click until after this method and setupTabsUi have
                // run, and the click then runs the city tab's full reload path.
                if (currentLocationTab == 1) {
                    cityTab.post(new Runnable() {
                        @Override
                        public void run() {
                            cityTab.performClick();
                        }
                    });

                } else {
                    // still on the city tab, so refresh manually
                    if (listChangedWhenPaused) {
                        listChangedWhenPaused = false;

                        cancelTask();
                        newFeedTask = new NewFeedsTask();
                        newFeedTask.execute();
                    }
                }

            }
        }
        // Runs last so the tab views reflect currentLocationTab as changed above. A click posted
        // above changes it again later.
        setupTabsUi();


    }


    /**
     * Loads page 0 and replaces all rows. onPreExecute runs on the calling thread when execute is
     * called; doInBackground reads the tab fields as they are when it runs.
     */
    private class NewFeedsTask extends AsyncTask<Void, Void, WebUtil.RequestResult<ArrayList<Post>>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pageIndex = 0;
            App.getInstance().setLastViewedPost(null);

            UserSettings userSettings = SharedPrefsUtils.getUserPreferences();
            // With the school zone off, the request always asks for the city feed (0), whatever
            // tab was selected.
            if (!userSettings.isSchoolZone()) {
                currentLocationTab = 0;
            }

            LatLng latLng = SharedPrefsUtils.getUserLatitudeLongitude();

            // Without a stored position, the previous strings, or the initial zeros, are sent.
            if (latLng != null) {
                latitudeStr = String.valueOf(latLng.latitude);
                longitudeStr = String.valueOf(latLng.longitude);
            }

        }

        @Override
        protected WebUtil.RequestResult<ArrayList<Post>> doInBackground(Void... voids) {
            String tab = String.valueOf(currentHotTab);
            String pageIndexStr = String.valueOf(pageIndex);
            String location = String.valueOf(currentLocationTab);
            return WebUtil.getInstance(getActivity()).homeFeedsRequest(
                    latitudeStr,
                    longitudeStr,
                    tab,
                    pageIndexStr, location);
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<ArrayList<Post>> result) {

            progress.setVisibility(View.GONE);
            // On failure the current rows and lists are left untouched; only the refresh indicator
            // is stopped.
            if (result.haveException()) {
                listView.onRefreshComplete();
                return;
            }
            adapter.clear();
            // Emptied only now, so after a failed refresh they still hold the rows shown, which a
            // load-more rebuilds the adapter from.
            nearbyPosts.clear();
            globalPosts.clear();
            if (result.getResult() != null) {
                // The school tab puts every post in nearbyPosts. The city tab splits posts on
                // getNearby equal to "1", so nearby posts come first and global ones after
                // fakePost.
                if (currentLocationTab == 1) {
                    nearbyPosts.addAll(result.getResult());
                } else {
                    for (Post post : result.getResult()) {
                        if (post.getNearby().equals("1"))
                            nearbyPosts.add(post);
                        else globalPosts.add(post);
                    }
                }

                // check generated
                int backupColorNumber = 0;

                // Where two neighbours share a non-empty color (compared ignoring case), the
                // earlier post is recolored unless it belongs to the current user; otherwise the
                // later one is, unless it is also the user's. Backup colors are taken in turn:
                // with 3 backups, the fourth change takes index 0 again.
                for (int i = 1; i < nearbyPosts.size(); i++) {
                    Log.e("tagtag", nearbyPosts.get(i).getBackgroundColor() + "");

                    if (nearbyPosts.get(i).getBackgroundColor().equalsIgnoreCase(nearbyPosts.get(i - 1).getBackgroundColor())
                            && !nearbyPosts.get(i).getBackgroundColor().equals("")) {
                        if (!nearbyPosts.get(i - 1).getUserId().equals(SharedPrefsUtils.getUserId())) {
                            nearbyPosts.get(i - 1).setBackgroundColor(SharedPrefsUtils.getBackupColors().get(backupColorNumber++ % SharedPrefsUtils.getBackupColors().size()));
                        } else if (!nearbyPosts.get(i).getUserId().equals(SharedPrefsUtils.getUserId()))
                            nearbyPosts.get(i).setBackgroundColor(SharedPrefsUtils.getBackupColors().get(backupColorNumber++ % SharedPrefsUtils.getBackupColors().size()));
                    }
                }
                // Same pass for the global list. backupColorNumber carries on from the nearby
                // pass, so the global list continues the rotation where nearby stopped.
                for (int i = 1; i < globalPosts.size(); i++) {
                    if (globalPosts.get(i).getBackgroundColor().equalsIgnoreCase(globalPosts.get(i - 1).getBackgroundColor())
                            && !globalPosts.get(i).getBackgroundColor().equals("")) {

                        if (!globalPosts.get(i - 1).getUserId().equals(SharedPrefsUtils.getUserId())) {
                            globalPosts.get(i - 1).setBackgroundColor(SharedPrefsUtils.getBackupColors().get(backupColorNumber++ % SharedPrefsUtils.getBackupColors().size()));
                        } else if (!globalPosts.get(i).getUserId().equals(SharedPrefsUtils.getUserId()))
                            globalPosts.get(i).setBackgroundColor(SharedPrefsUtils.getBackupColors().get(backupColorNumber++ % SharedPrefsUtils.getBackupColors().size()));
                    }
                }


                // The flags on the one shared fakePost always follow the tabs of the latest load.
                if (currentLocationTab == 1) {
                    fakePost.setCityPost(false);
                } else {
                    fakePost.setCityPost(true);
                }

                if (currentHotTab == 0) {
                    fakePost.setHotTab(true);
                } else {
                    fakePost.setHotTab(false);
                }

                // An empty school feed shows the empty view and adds no rows. An empty city feed
                // still gets fakePost alone, because 0 nearby posts is fewer than 20.
                if (nearbyPosts.isEmpty() && globalPosts.isEmpty() && currentLocationTab == 1) {
                    emptyListView.setVisibility(View.VISIBLE);
                } else {
                    emptyListView.setVisibility(View.GONE);
                    adapter.addAll(nearbyPosts);
                    // Global rows and fakePost are added only when fewer than 20 nearby posts came
                    // back. With 12 nearby the list is 12 posts, fakePost, then all globals; with
                    // 20 it is the 20 nearby posts only.
                    if (nearbyPosts.size() < 20) {
                        adapter.add(fakePost);
                        adapter.addAll(globalPosts);
                    }
                }
            }
            listView.onRefreshComplete();
        }
    }

    boolean addedFakePost = false;

    /**
     * Appends the next page to the stored lists and rebuilds the adapter from them. It uses the
     * coordinates and tabs left by the last NewFeedsTask.
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, WebUtil.RequestResult<ArrayList<Post>>> {

        @Override
        protected void onPreExecute() {
            App.getInstance().setLastViewedPost(null);
        }

        @Override
        protected WebUtil.RequestResult<ArrayList<Post>> doInBackground(Void... voids) {
            WebUtil.RequestResult<ArrayList<Post>> result = null;
            // Raises pageIndex on the background thread before requesting. Starting from 0, it
            // asks for pages 1 to 4 and then returns null without a request.
            if (pageIndex < 4) {
                pageIndex++;
                String tab = String.valueOf(currentHotTab);
                String pageIndexStr = String.valueOf(pageIndex);
                String location = String.valueOf(currentLocationTab);
                result = WebUtil.getInstance(getActivity()).homeFeedsRequest(
                        latitudeStr,
                        longitudeStr,
                        tab,
                        pageIndexStr, location);
            }

            return result;
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<ArrayList<Post>> result) {
            // A null result means the page limit was reached and no request was made. A failed
            // page is given back, so the next load-more asks for it again.
            if (result != null) {
                if (result.haveException()) {
                    pageIndex--;
                    ((LoadMoreListView) listView.getRefreshableView()).onLoadMoreComplete();
                    return;
                }
                if (result.getResult() != null) {
                    // Every row is rebuilt from the lists, so posts removed by the broadcast
                    // receiver stay removed. size is captured before appending, to tell whether
                    // this page added any nearby posts.
                    adapter.clear();
                    int size = nearbyPosts.size();
                    if (currentLocationTab == 1) {
                        nearbyPosts.addAll(result.getResult());
                    } else {
                        for (Post post : result.getResult()) {
                            if (post.getNearby().equals("1"))
                                nearbyPosts.add(post);
                            else globalPosts.add(post);
                        }
                    }

                    // The color pass reruns over the whole lists with the counter back at 0, so
                    // earlier rows are compared using any colors a previous pass gave them.
                    int backupColorNumber = 0;

                    for (int i = 1; i < nearbyPosts.size(); i++) {
                        if (nearbyPosts.get(i).getBackgroundColor().equalsIgnoreCase(nearbyPosts.get(i - 1).getBackgroundColor())
                                && !nearbyPosts.get(i).getBackgroundColor().equals("")) {
                            if (!nearbyPosts.get(i - 1).getUserId().equals(SharedPrefsUtils.getUserId())) {
                                nearbyPosts.get(i - 1).setBackgroundColor(SharedPrefsUtils.getBackupColors().get(backupColorNumber++ % SharedPrefsUtils.getBackupColors().size()));
                            } else if (!nearbyPosts.get(i).getUserId().equals(SharedPrefsUtils.getUserId()))
                                nearbyPosts.get(i).setBackgroundColor(SharedPrefsUtils.getBackupColors().get(backupColorNumber++ % SharedPrefsUtils.getBackupColors().size()));
                        }
                    }
                    for (int i = 1; i < globalPosts.size(); i++) {
                        if (globalPosts.get(i).getBackgroundColor().equalsIgnoreCase(globalPosts.get(i - 1).getBackgroundColor())
                                && !globalPosts.get(i).getBackgroundColor().equals("")) {

                            if (!globalPosts.get(i - 1).getUserId().equals(SharedPrefsUtils.getUserId())) {
                                globalPosts.get(i - 1).setBackgroundColor(SharedPrefsUtils.getBackupColors().get(backupColorNumber++ % SharedPrefsUtils.getBackupColors().size()));
                            } else if (!globalPosts.get(i).getUserId().equals(SharedPrefsUtils.getUserId()))
                                globalPosts.get(i).setBackgroundColor(SharedPrefsUtils.getBackupColors().get(backupColorNumber++ % SharedPrefsUtils.getBackupColors().size()));
                        }
                    }

                    adapter.addAll(nearbyPosts);
                    // The globals are shown when no nearby post was added, as with an all-global
                    // or empty page, or when the page has fewer than 20 posts. For example, 20
                    // nearby plus a page of 20 holding 8 nearby shows nearby posts only, while a
                    // page of 15 also shows fakePost and the globals.
                    if ((size == nearbyPosts.size()) || result.getResult().size() < 20) {
                        adapter.add(fakePost);
                        adapter.addAll(globalPosts);
                    }

                    adapter.notifyDataSetChanged();
                }
            }
            ((LoadMoreListView) listView.getRefreshableView()).onLoadMoreComplete();
        }
    }

}

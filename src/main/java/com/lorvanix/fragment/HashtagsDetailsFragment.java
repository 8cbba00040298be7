/*
 * Shows the posts for one hashtag, given through newInstance, in a pull-to-refresh list with a
 * "new" tab and a "hot" tab. NewFeedsTask loads page 0 when the activity is created, on
 * pull-to-refresh and on a tab switch, and replaces the adapter's contents. LoadMoreTask appends
 * the next page when the list asks for more. Both send the same request built from currentHotTab,
 * the saved position, a page string and the hashtag, and share pageIndex. Before adding posts,
 * both give a backup background color to neighbouring posts that share one. A local "POST_DELETED"
 * broadcast, received only while resumed, removes that post from the adapter.
 */
package com.lorvanix.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType;
import com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.LoadMoreListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvanix.R;
import com.lorvanix.adapter.PostAdapter;
import com.lorvanix.model.Post;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.WebUtil;

import java.util.ArrayList;

public class HashtagsDetailsFragment extends Fragment {

    public static final String TAG = "HashtagsDetailsFragment";
    public static final String HASHTAG_PARAM = "HASHTAG_PARAM";

    public ProgressDialog progressDialog;
    private PullToRefreshListView listView;
    private PostAdapter adapter;
    private View noPostsView;
    public String hashtag;
    /**
     * Index of the last page shown: set to 0 by each NewFeedsTask and raised by one for each
     * successful load-more.
     */
    private int pageIndex = 0;
    /**
     * Sent as they stand until NewFeedsTask finds a saved position; only that task updates them.
     */
    private String latitudeStr = "0.000000";
    private String longitudeStr = "0.000000";
    public View progress;
    private NewFeedsTask newFeedsTask;
    /**
     * 2 while the new tab is selected and 0 for the hot tab, sent as the string "2" or "0". It is
     * a field, so a recreated view restores the same tab.
     */
    private int currentHotTab = 2;
    private LoadMoreTask loadMoreTask;


    /**
     * Registered in onResume and unregistered in onPause, so deletions broadcast while the
     * fragment is paused are not applied to the list.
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
     * With a null hashtag the key is left out, the field stays null, both tasks return null
     * without a request, and the header shows "null", since "" + null gives that string.
     */
    public static HashtagsDetailsFragment newInstance(String hashtag) {
        HashtagsDetailsFragment fragment = new HashtagsDetailsFragment();
        Bundle bundle = new Bundle();
        if (hashtag != null) {
            bundle.putSerializable(HASHTAG_PARAM, hashtag);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Started here, after onCreateView, so listView and adapter exist when onPreExecute touches
     * them.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        newFeedsTask = new NewFeedsTask();
        newFeedsTask.execute();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViewsInLayout();
        // Runs on each view creation, so the hashtag is read again from the arguments after the
        // view is recreated.
        if (getArguments().containsKey(HASHTAG_PARAM)) {
            hashtag = getArguments().getString(HASHTAG_PARAM);
        }

        View view = inflater.inflate(R.layout.fragment_hashtag_details, null);

        TextView headerText = (TextView) view.findViewById(R.id.headerText);
        headerText.setText("" + hashtag);

        view.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getFragmentManager().popBackStackImmediate())
                    getActivity().finish();
            }
        });

        noPostsView = view.findViewById(R.id.noPostsLayout);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);

        listView.getRefreshableView().setFadingEdgeLength(0);
        listView.setFadingEdgeLength(0);
        View fakeHeader = LayoutInflater.from(getActivity()).inflate(R.layout.home_list_fake_header, listView.getRefreshableView(), false);
        listView.getRefreshableView().addHeaderView(fakeHeader);

        progress = view.findViewById(R.id.progress);

        View headerMain = view.findViewById(R.id.header_main);
        View headerSecond = view.findViewById(R.id.header_second);

        int headerHeight = getResources().getDimensionPixelSize(R.dimen.home_header_height);

        // The header moves up by at most headerHeight as the list scrolls and is not snapped back
        // into place.
        QuickReturnListViewOnScrollListener scrollListener = new QuickReturnListViewOnScrollListener.Builder(QuickReturnViewType.HEADER)
                .header(headerMain)
                .headerSecond(headerSecond)
                .minHeaderTranslation(-headerHeight)
                .isSnappable(false)
                .build();

        scrollListener.registerExtraOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When a touch scroll starts, the gifParent view is hidden in each visible row;
                // null children and rows without a gifParent are skipped.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    ListView parent = listView.getRefreshableView();
                    for (int i = 0; i <= parent.getChildCount(); i++) {

                        View item = parent.getChildAt(i);
                        if (item != null) {
                            View gifParent = item.findViewById(R.id.gifParent);
                            if (gifParent != null) {
                                gifParent.setVisibility(View.GONE);
                            }
                        }
                    }

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        listView.setOnScrollListener(scrollListener);
        adapter = new PostAdapter(getActivity(), new ArrayList<Post>());
        adapter.setHashtag(hashtag);
        listView.setAdapter(adapter);
        // A pull reloads page 0 through a new NewFeedsTask, which replaces the reference to any
        // earlier one.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                newFeedsTask = new NewFeedsTask();
                newFeedsTask.execute();
            }
        });

        ((LoadMoreListView) listView.getRefreshableView()).setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Each end-of-list event starts a new task and replaces the reference, so
                // onDestroy and NewFeedsTask can cancel only the latest one.
                loadMoreTask = new LoadMoreTask();
                loadMoreTask.execute();
            }
        });
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Loading...");

        setupHotTabListeners(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.registerReceiver(myLocalBroadcastReceiver,
                new IntentFilter("POST_DELETED"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(myLocalBroadcastReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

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
    }


    /**
     * One listener serves both tabs: any view other than the new tab counts as hot. The initial
     * selection comes from currentHotTab and starts no load, because onActivityCreated starts the
     * first one.
     */
    private void setupHotTabListeners(View parent) {
        final View locationTabNew = parent.findViewById(R.id.home_tab_new);
        final View locationTabHot = parent.findViewById(R.id.home_tab_hot);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.home_tab_new) {
                    selectNewTab(locationTabNew, locationTabHot);
                } else {
                    selectHotTab(locationTabNew, locationTabHot);
                }
                // Switching tabs clears the list and reloads page 0 for the new tab.
                adapter.clear();
                newFeedsTask = new NewFeedsTask();
                newFeedsTask.execute();
            }
        };
        locationTabNew.setOnClickListener(listener);
        locationTabHot.setOnClickListener(listener);
        if(currentHotTab == 2) {
            selectNewTab(locationTabNew, locationTabHot);
        }
        else{
            selectHotTab(locationTabNew, locationTabHot);
        }
    }


    /**
     * Null views are looked up from getView(), which needs the fragment's view to exist.
     * currentHotTab is set here, before the task that reads it starts.
     */
    private void selectNewTab(@Nullable View locationTabNew, @Nullable View locationTabHot) {
        if (locationTabNew == null || locationTabHot == null) {
            locationTabNew = getView().findViewById(R.id.home_tab_new);
            locationTabHot = getView().findViewById(R.id.home_tab_hot);
        }
        currentHotTab = 2;
        locationTabNew.setSelected(true);
        locationTabNew.setBackgroundResource(R.drawable.tab_home_shape_left_unselected);
        locationTabHot.setSelected(false);
        locationTabHot.setBackgroundResource(R.drawable.tab_shape_right_light_grey);
    }

    /**
     * Mirrors selectNewTab with the selection reversed and currentHotTab set to 0.
     */
    private void selectHotTab(@Nullable View locationTabNew, @Nullable View locationTabHot) {
        if (locationTabNew == null || locationTabHot == null) {
            locationTabNew = getView().findViewById(R.id.home_tab_new);
            locationTabHot = getView().findViewById(R.id.home_tab_hot);
        }
        currentHotTab = 0;
        locationTabNew.setSelected(false);
        locationTabNew.setBackgroundResource(R.drawable.tab_shape_left_selected_light_grey);
        locationTabHot.setSelected(true);
        locationTabHot.setBackgroundResource(R.drawable.tab_home_shape_right_unselected);
    }

    private class LoadMoreTask extends AsyncTask<Void, Void, WebUtil.RequestResult<ArrayList<Post>>> {
        @Override
        protected WebUtil.RequestResult<ArrayList<Post>> doInBackground(Void... params) {
            // This runs on the background thread, and reads the counter only: it moves on the UI
            // thread, where NewFeedsTask resets it to 0 and onPostExecute advances it once the page
            // has arrived. After a refresh the first load-more asks for page "1", then "2".
            String page = String.valueOf(pageIndex + 1);
            // With no hashtag no request is sent, and onPostExecute only ends the load-more state.
            return hashtag == null ? null : WebUtil.getInstance(getActivity()).getPostByHashTags(
                    latitudeStr,
                    longitudeStr,
                    "" + currentHotTab,
                    page,
                    "0",
                    hashtag
                    );
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<ArrayList<Post>> result) {
            ((LoadMoreListView) listView.getRefreshableView()).onLoadMoreComplete();
            if (result != null) {
                // On failure or cancellation pageIndex stays, so the next load-more asks for the
                // same page again.
                if (!result.haveException() && !isCancelled()) {

                    // Restarts at 0 for each page and wraps through the backup colors by modulo:
                    // with three backup colors, the fourth recolor uses index 3 % 3 = 0.
                    int backupColorIndex = 0;

                    // Neighbouring posts with the same background get a backup color; the current user's own post keeps its color
                    for (int i = 1; i < result.getResult().size(); i++) {
                        // Colors match ignoring case, and an empty color on the earlier post never
                        // matches. For a pair A, B with equal colors: A gets the backup color
                        // unless it is the current user's post; otherwise B gets it unless it is
                        // also theirs. If both belong to the current user, neither changes.
                        if (result.getResult().get(i).getBackgroundColor()
                                .equalsIgnoreCase(result.getResult().get(i - 1).getBackgroundColor()) && !result.getResult().get(i - 1).getBackgroundColor().equals("")) {

                            if (!result.getResult().get(i - 1).getUserId().equals(SharedPrefsUtils.getUserId())) {
                                result.getResult().get(i - 1).setBackgroundColor(SharedPrefsUtils.getBackupColors().get(backupColorIndex % SharedPrefsUtils.getBackupColors().size()));
                                backupColorIndex++;
                            } else if (!result.getResult().get(i).getUserId().equals(SharedPrefsUtils.getUserId())) {
                                result.getResult().get(i).setBackgroundColor(SharedPrefsUtils.getBackupColors().get(backupColorIndex % SharedPrefsUtils.getBackupColors().size()));
                                backupColorIndex++;
                            }
                        }

                    }
                    // The page goes after the posts already shown; pageIndex moves only here,
                    // after a successful page.
                    adapter.addAll(result.getResult());
                    pageIndex++;
                    loadMoreTask = null;
                }
            }
        }
    }

    private class NewFeedsTask extends AsyncTask<Void, Void, WebUtil.RequestResult<ArrayList<Post>>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress view stays visible until onPostExecute, whatever the result.
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }
            listView.setRefreshing(true);
            // Reset before doInBackground runs, so a refresh or tab switch always requests page
            // "0"; a load-more still running is dropped, so that its page does not count after it.
            if (loadMoreTask != null) {
                loadMoreTask.cancel(true);
            }
            pageIndex = 0;
            // The position is read again on each reload; with no saved position the previous
            // strings are kept.
            LatLng userLatLng = SharedPrefsUtils.getUserLatitudeLongitude();
            if (userLatLng != null) {
                latitudeStr = String.valueOf(userLatLng.latitude);
                longitudeStr = String.valueOf(userLatLng.longitude);
            }
        }

        @Override
        protected WebUtil.RequestResult<ArrayList<Post>> doInBackground(Void... params) {
            // Always "0" here, since onPreExecute set pageIndex to 0 on the UI thread before this
            // runs.
            String page = String.valueOf(pageIndex);
            return hashtag == null ? null : WebUtil.getInstance(getActivity()).getPostByHashTags(
                    latitudeStr,
                    longitudeStr,
                    "" + currentHotTab,
                    page,
                    "0",
                    hashtag
            );
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<ArrayList<Post>> result) {
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }

            // On failure or cancellation the old list stays; the refresh ends either way.
            if (result != null && !result.haveException() && !isCancelled()) {

                // The old posts are removed only once a new page has arrived successfully, so a
                // failed refresh keeps the list.
                adapter.clear();
                int backupColorIndex = 0;

                // Neighbouring posts with the same background get a backup color; the current user's own post keeps its color
                for (int i = 1; i < result.getResult().size(); i++) {
                    if (result.getResult().get(i).getBackgroundColor()
                            .equalsIgnoreCase(result.getResult().get(i - 1).getBackgroundColor()) && !result.getResult().get(i - 1).getBackgroundColor().equals("")) {

                        if (!result.getResult().get(i - 1).getUserId().equals(SharedPrefsUtils.getUserId())) {
                            result.getResult().get(i - 1).setBackgroundColor(SharedPrefsUtils.getBackupColors().get(backupColorIndex % SharedPrefsUtils.getBackupColors().size()));
                            backupColorIndex++;
                        } else if (!result.getResult().get(i).getUserId().equals(SharedPrefsUtils.getUserId())) {
                            result.getResult().get(i).setBackgroundColor(SharedPrefsUtils.getBackupColors().get(backupColorIndex % SharedPrefsUtils.getBackupColors().size()));
                            backupColorIndex++;
                        }
                    }
                }
                adapter.addAll(result.getResult());
                // An empty page shows the no-posts layout in place of the list, and a page with
                // posts hides it again.
                if (result.getResult() == null || (result.getResult() != null && result.getResult().isEmpty())) {
                    noPostsView.setVisibility(View.VISIBLE);
                } else {
                    noPostsView.setVisibility(View.GONE);
                }
                newFeedsTask = null;
            }
            // Outside the result check, so the pull indicator stops on success, failure and a null
            // result alike.
            listView.onRefreshComplete();
        }
    }
}

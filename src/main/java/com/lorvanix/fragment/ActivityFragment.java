/*
 * Shows a two-tab list in a pull-to-refresh view that also loads more rows at its end: tab 0 fills
 * it with notifications, and tab 1 fills it with posts from getMyPostsRequest. requestListViewData
 * sets pageIndex and starts the background task for currentTab. That task reads pageIndex again
 * when it finishes, which decides whether its rows replace the list or are appended to it. While
 * resumed, the fragment listens for a local "POST_DELETED" broadcast and drops that post from the
 * posts adapter. Tapping a notification row fetches the related post through GetPostTask.
 */
package com.lorvanix.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.LoadMoreListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvanix.R;
import com.lorvanix.activity.MainActivity;
import com.lorvanix.activity.SettingsActivity;
import com.lorvanix.adapter.NotificationsAdapter;
import com.lorvanix.adapter.PostAdapter;
import com.lorvanix.async.GetPostTask;
import com.lorvanix.model.Notification;
import com.lorvanix.model.Post;
import com.lorvanix.util.WebUtil;

import java.util.ArrayList;

public class ActivityFragment extends BaseFragment {

    /**
     * Selects the tab that is shown: 0 for notifications, 1 for posts. requestListViewData starts
     * no task for any other value.
     */
    private int currentTab = 0;
    /**
     * Is 0 for a fresh load and goes up by one per load-more, and back down when that load-more
     * fails. The tasks read this field both in doInBackground and in onPostExecute.
     */
    private int pageIndex = 0;

    /**
     * Made visible when any request starts and hidden when either task finishes, whether it
     * succeeded or failed.
     */
    private View progress;

    /**
     * Created on the first successful notifications load and bound to myNotificationsDataSet.
     * Changes to that list reach the view only after notifyDataSetChanged.
     */
    private NotificationsAdapter myNotificationsAdapter;
    private ArrayList<Notification> myNotificationsDataSet = new ArrayList<>();
    /**
     * Created once in setupListView and kept across tab switches. It is cleared rather than
     * replaced, so the broadcast receiver can always reach it.
     */
    private PostAdapter myPostsAdapter;

    private PullToRefreshListView listView;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_activity, container,
                false);
        // Adds a place or hashtag fragment over the tab content when the base class fields were
        // set before the view was built.
        goToAnotherFragment();
        root.findViewById(R.id.settingsButton).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openSettingsActivity();
                    }
                });
        progress = root.findViewById(R.id.activityProgress);
        // Must run before any load, because the tasks, the tab listener and the broadcast receiver
        // all use the listView and myPostsAdapter created here.
        setupListView(root);
        setupTabs(root);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The receiver is registered only while the fragment is resumed, so deletions broadcast
        // while it is paused are not applied. The reload just below fetches page 0 again in any
        // case.
        broadcastManager.registerReceiver(myLocalBroadcastReceiver, new IntentFilter("POST_DELETED"));
        // Every resume reloads the first page of the current tab, which drops any further pages
        // that were loaded.
        requestListViewData(false);
        ((MainActivity) getActivity()).updateActivityTabIndicator(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(myLocalBroadcastReceiver);
    }

    public void scrollContentToTop() {
        // listView is null until onCreateView has run, so an earlier call does nothing.
        if(listView != null) {
            listView.getRefreshableView().smoothScrollToPosition(0);
        }
    }

    private void setupListView(View root) {
        listView = (PullToRefreshListView) root
                .findViewById(R.id.activityList);
        listView.getRefreshableView().setFadingEdgeLength(0);
        listView.setFadingEdgeLength(0);
        // Pulling down reloads page 0. Reaching the end of the list, set up below, asks for the
        // next page.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                requestListViewData(false);
            }
        });
        ((LoadMoreListView) listView.getRefreshableView()).setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override public void onLoadMore() { requestListViewData(true); }
        });

        // The posts adapter starts empty and is not attached to the list; MyPostsTask sets it only
        // after a successful first-page load.
        myPostsAdapter = new PostAdapter(getActivity(),
                new ArrayList<Post>());
    }

    public void openSettingsActivity(){
        Intent settings = new Intent(getActivity(),
                SettingsActivity.class);
        startActivity(settings);
    }

    /**
     * pageIndex has to be set before the task starts, because doInBackground reads it. For
     * example, a refresh followed by two load-mores asks for pages 0, 1 and 2. If page 2 fails,
     * the index returns to 1, and the next load-more asks for page 2 again.
     */
    private void requestListViewData(final boolean loadmore) {
        progress.setVisibility(View.VISIBLE);

        if(loadmore) {
            pageIndex++;
        } else {
            pageIndex = 0;
        }

        // For a currentTab value other than 0 or 1 no task starts, and the progress view stays
        // visible.
        switch (currentTab) {
            case 0:
                new MyNotificationsTask().execute();
                break;
            case 1:
                new MyPostsTask().execute();
                break;
        }

    }

    private void setupTabs(View parent) {
        final View tabNews = parent.findViewById(R.id.activityTabNews);
        final View tabPosts = parent.findViewById(R.id.activityTabPosts);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.activityTabNews) {
                    selectNewsTab(tabNews, tabPosts);
                } else {
                    selectPostsTab(tabNews, tabPosts);
                }
                // Any tab click, including one on the tab already selected, empties both data sets
                // and then reloads page 0 of the chosen tab.
                myNotificationsDataSet.clear();
                // The notifications adapter stays null until the first successful notifications
                // load.
                if (myNotificationsAdapter != null) {
                    myNotificationsAdapter.notifyDataSetChanged();
                }
                myPostsAdapter.clear();
                requestListViewData(false);
            }
        };
        tabNews.setOnClickListener(listener);
        tabPosts.setOnClickListener(listener);

        // Restores the selection from currentTab. The field keeps its value when the view of this
        // same instance is built again.
        if (currentTab == 0) {
            selectNewsTab(tabNews, tabPosts);

        } else {
            selectPostsTab(tabNews, tabPosts);
        }

    }



    /**
     * Only changes currentTab and the look of the tabs; the caller starts any load.
     */
    private void selectNewsTab(View tabNews, View tabPosts) {
        currentTab = 0;
        tabPosts.setSelected(false);
        tabPosts.setBackgroundResource(R.drawable.tab_activity_shape_right_unselected);
        tabNews.setSelected(true);
        tabNews.setBackgroundResource(R.drawable.tab_activity_shape_left_selected);
    }

    private void selectPostsTab(View tabNews, View tabPosts) {
        currentTab = 1;
        tabPosts.setSelected(true);
        tabPosts.setBackgroundResource(R.drawable.tab_activity_shape_right_selected);
        tabNews.setSelected(false);
        tabNews.setBackgroundResource(R.drawable.tab_activity_shape_left_unselected);
    }

    /**
     * Fetches one notifications page for pageIndex on a worker thread, then merges it into
     * myNotificationsDataSet on the main thread.
     */
    private class MyNotificationsTask extends AsyncTask<Void, Void, WebUtil.RequestResult<ArrayList<Notification>>> {

        @Override
        protected WebUtil.RequestResult<ArrayList<Notification>> doInBackground(
                Void... arg0) {

            return WebUtil.getInstance(getActivity()).getNotificationsRequest(pageIndex);
        }

        @Override
        protected void onPostExecute(
                final WebUtil.RequestResult<ArrayList<Notification>> result) {
            progress.setVisibility(View.GONE);
            // Set again on every completion, because MyPostsTask removes the item click listener
            // when it finishes.
            listView.setOnItemClickListener(myNewsItemClickListener);

            // On failure the existing rows stay; the refresh or load-more ends and a failed page is
            // asked for again by the next load-more.
            if (!result.haveException()) {

                // Page 0 replaces the rows, and later pages are appended to them.
                if (pageIndex == 0) {
                    myNotificationsDataSet.clear();
                }
                myNotificationsDataSet.addAll(result.getResult());

                if (myNotificationsAdapter == null) {
                    myNotificationsAdapter = new NotificationsAdapter(getActivity(),
                            myNotificationsDataSet);
                }

                // A first page sets the adapter on the list again to end a refresh. Later pages
                // only notify the adapter and end the load-more indicator.
                if (pageIndex == 0) {
                    listView.setAdapter(myNotificationsAdapter);
                    listView.onRefreshComplete();
                } else {
                    myNotificationsAdapter.notifyDataSetChanged();
                    ((LoadMoreListView)listView.getRefreshableView()).onLoadMoreComplete();
                }

                // getView() returns null once the view is gone, and then the empty-state icon is
                // left alone.
                View fragmentRootView = getView();
                // The empty-state icon shows only when the adapter holds no rows.
                if (fragmentRootView != null && myNotificationsAdapter.getCount() > 0) {
                    fragmentRootView.findViewById(R.id.layoutSadIcon).setVisibility(View.GONE);
                } else if (fragmentRootView != null) {
                    fragmentRootView.findViewById(R.id.layoutSadIcon).setVisibility(View.VISIBLE);
                }

            } else if (pageIndex == 0) {
                listView.onRefreshComplete();
            } else {
                // Goes back one page so that the next load-more asks for the failed page number
                // again.
                pageIndex--;
                ((LoadMoreListView)listView.getRefreshableView()).onLoadMoreComplete();
            }

        }
    }

    /**
     * Fetches one page of posts on a worker thread and adds it to myPostsAdapter on the main
     * thread.
     */
    private class MyPostsTask extends AsyncTask<Void, Void, WebUtil.RequestResult<ArrayList<Post>>> {

        @Override
        protected WebUtil.RequestResult<ArrayList<Post>> doInBackground(
                Void... arg0) {

            WebUtil.RequestResult<ArrayList<Post>> result = WebUtil
                    .getInstance(getActivity()).getMyPostsRequest(pageIndex);
            // Marks each fetched post with nearby "1" before the main thread sees it. A null or
            // empty result passes through unchanged.
            if (result.getResult() != null && !result.getResult().isEmpty()) {
                for (Post post : result.getResult()) {
                    post.setNearby("1");
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(
                final WebUtil.RequestResult<ArrayList<Post>> result) {
            progress.setVisibility(View.GONE);
            // Post rows open their post themselves; the notifications' item clicks must not reach
            // them.
            listView.setOnItemClickListener(null);
            if (!result.haveException()) {
                // A first page attaches myPostsAdapter, which replaces the notifications adapter
                // if that tab was showing, and empties it before adding rows.
                if (pageIndex == 0) {
                    listView.setAdapter(myPostsAdapter);
                    myPostsAdapter.clear();
                }
                // A null or empty page adds nothing, but it still updates the empty-state icon and
                // ends the indicator.
                if (result.getResult() != null && !result.getResult().isEmpty()) {

                    myPostsAdapter.addAll(result.getResult());

                }
                View fragmentRootView = getView();
                if (fragmentRootView != null && myPostsAdapter.getCount() > 0) {
                    fragmentRootView.findViewById(R.id.layoutSadIcon).setVisibility(View.GONE);
                } else if (fragmentRootView != null) {
                    fragmentRootView.findViewById(R.id.layoutSadIcon).setVisibility(View.VISIBLE);
                }

                if (pageIndex == 0) {
                    listView.onRefreshComplete();
                } else {
                    ((LoadMoreListView)listView.getRefreshableView()).onLoadMoreComplete();
                }
            } else if (pageIndex == 0) {
                listView.onRefreshComplete();
            } else {
                pageIndex--;
                ((LoadMoreListView)listView.getRefreshableView()).onLoadMoreComplete();
            }

        }
    }

    /**
     * Reads the row's index into myNotificationsDataSet from the view tag stored under
     * pulltorefresh_item_position_key, not from the position argument. It then fetches the post
     * using that notification's extra value.
     */
    private AdapterView.OnItemClickListener myNewsItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Notification notification = myNotificationsDataSet.get((Integer) view.getTag(R.id.pulltorefresh_item_position_key));
            new GetPostTask(getActivity()).execute(notification.getExtra());

        }
    };

    /**
     * Updates only the posts adapter. Notification rows that refer to the deleted post stay as
     * they are.
     */
    private BroadcastReceiver myLocalBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("POST_DELETED")) {
                Post deletedPost = (Post) intent.getSerializableExtra("POST_DELETED");
                myPostsAdapter.remove(deletedPost);
            }
        }

    };

}

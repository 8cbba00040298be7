/*
 * Lists posts for one keyword, with pull-to-refresh and load-more paging. NewFeedsTask resets
 * pageIndex to 0, refreshes the coordinate strings and replaces the adapter's contents with page
 * 0. LoadMoreTask appends the next page and advances pageIndex only on success. Both tasks read
 * the shared keyword, pageIndex and coordinate strings. While the fragment is resumed, a local
 * broadcast removes deleted posts from the list.
 */
package com.lorvanix.fragment;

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
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.LoadMoreListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvanix.R;
import com.lorvanix.adapter.PostAdapter;
import com.lorvanix.model.Keyword;
import com.lorvanix.model.Post;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.WebUtil;

import java.util.ArrayList;

public class SearchTopicPostsFragment extends Fragment  {

    public static final String TAG = SearchTopicPostsFragment.class.getSimpleName();
    public static final String KEYWORD_PARAM="KEYWORD_PARAM";
    /**
     * Read from the arguments in onCreateView, which runs before onActivityCreated starts the
     * first load.
     */
    private Keyword keyword;
    private PullToRefreshListView listView;
    private PostAdapter adapter;
    /**
     * Index of the last page loaded. After a refresh and two successful load-mores it is 2, and
     * the next load-more asks for page 3.
     */
    private int pageIndex = 0;
    private LoadMoreTask loadMoreTask;
    /**
     * Sent as they are until NewFeedsTask finds a stored user position.
     */
    private String latitudeStr = "0.000000";
    private String longitudeStr = "0.000000";




    /**
     * The keyword is kept as a serializable argument, so it is available again when the framework
     * recreates the fragment.
     */
    public static SearchTopicPostsFragment newInstance(Keyword keyword) {
        SearchTopicPostsFragment fragment = new SearchTopicPostsFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEYWORD_PARAM,keyword);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load starts here, once the view and keyword exist.
        new NewFeedsTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        keyword = (Keyword) getArguments().getSerializable(KEYWORD_PARAM);
        View view = inflater.inflate(R.layout.fragment_topic_posts, null);
        TextView headerText =(TextView) view.findViewById(R.id.headerText);
        headerText.setText(keyword.getKeyword());
        setupListView(view);

        return view;
    }

    private void setupListView(View view) {
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        listView.getRefreshableView().setFadingEdgeLength(0);
        listView.setFadingEdgeLength(0);
        adapter =new PostAdapter(getActivity(),new ArrayList<Post>());
        listView.setAdapter(adapter);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                new NewFeedsTask().execute();
            }
        });

        ((LoadMoreListView) listView.getRefreshableView()).setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Each load-more replaces the reference, so a refresh can cancel only the latest
                // one.
                loadMoreTask = new LoadMoreTask();
                loadMoreTask.execute();

            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The receiver is registered only between onResume and onPause, so deletions broadcast
        // while the fragment is paused don't reach this list.
        broadcastManager.registerReceiver(myLocalBroadcastReceiver, new IntentFilter("POST_DELETED"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(myLocalBroadcastReceiver);
    }
    private BroadcastReceiver myLocalBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("POST_DELETED")){
                // The deleted post arrives as a serializable extra under the same key as the
                // action name.
                Post deletedPost = (Post)intent.getSerializableExtra("POST_DELETED");
                adapter.remove(deletedPost);
            }
        }
    };






    private class LoadMoreTask extends AsyncTask<Void, Void, WebUtil.RequestResult<ArrayList<Post>>> {

        @Override
        protected WebUtil.RequestResult<ArrayList<Post>> doInBackground(Void... params) {
            // The page counter advances on the UI thread once the page has arrived, so a failed
            // page is asked for again. The first load-more after a refresh asks for page 1.
            String page = String.valueOf(pageIndex + 1);

            return WebUtil.getInstance(getActivity()).getPostsByKeywordRequest(keyword.getKeywordId(),latitudeStr,longitudeStr,page);
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<ArrayList<Post>> result) {
            // A failed page leaves both the list and pageIndex unchanged, and the footer is told
            // that loading ended either way.
            if (!result.haveException()){

                if (result.getResult() != null && !result.getResult().isEmpty()) {
                    adapter.addAll(result.getResult());
                }
                // An empty but successful page still advances the counter.
                pageIndex++;
            }
            ((LoadMoreListView) listView.getRefreshableView()).onLoadMoreComplete();
        }
    }

    private class NewFeedsTask extends AsyncTask<Void, Void, WebUtil.RequestResult<ArrayList<Post>>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request. It drops a load-more still running, resets
            // paging and refreshes coordinates, keeping the previous ones if none are stored.
            if (loadMoreTask != null) {
                loadMoreTask.cancel(true);
            }
            pageIndex = 0;
            LatLng userCoordinates = SharedPrefsUtils.getUserLatitudeLongitude();
            if (userCoordinates != null) {
                latitudeStr = String.valueOf(userCoordinates.latitude);
                longitudeStr = String.valueOf(userCoordinates.longitude);
            }
        }

        @Override
        protected WebUtil.RequestResult<ArrayList<Post>> doInBackground(Void... params) {
            String page =String.valueOf(pageIndex);
            return WebUtil.getInstance(getActivity()).getPostsByKeywordRequest(keyword.getKeywordId(),latitudeStr,longitudeStr,page);
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<ArrayList<Post>> result) {
            if (!result.haveException()){
                // The list is cleared only on success, so a failed refresh keeps what is shown;
                // the pull indicator is reset in every case.
                adapter.clear();
                if (result.getResult() != null && !result.getResult().isEmpty()) {
                    adapter.addAll(result.getResult());
                }
            }
            listView.onRefreshComplete();
        }
    }
}

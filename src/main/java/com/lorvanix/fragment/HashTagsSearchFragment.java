/*
 * Shows a list of hashtags: trending ones while the search box is empty and search results for the
 * typed text otherwise, each fetched off the UI thread through WebUtil and handed to one adapter
 * with a header title. Every text change goes through afterTextChanged, which cancels any running
 * request with cancelOtherTasks and starts a new one. The header title is stored in
 * currentHeaderViewTitle before each request and read when its results arrive. Focus on the search
 * box swaps the nearby-map row for a cancel button. Tapping the nearby row replaces the tab
 * content with TabSearchContainerFragment.
 */
package com.lorvanix.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvanix.R;
import com.lorvanix.adapter.HashTagsListViewAdapter;
import com.lorvanix.util.Helper;
import com.lorvanix.util.WebUtil;

import java.util.ArrayList;

public class HashTagsSearchFragment extends BaseFragment {

    /**
     * Holds the last list either task delivered; each result replaces it rather than adding to it.
     */
    protected ArrayList<String> listOfHashTags = new ArrayList<>();

    protected ListView hashTagsListView;
    protected EditText edSearchHashtags;
    protected TextView btnCancelSearch;
    protected ProgressBar progressBar;

    /**
     * The progress bar replaces the list only for the first trending load after each onCreateView,
     * which resets this flag to true, or until a search typed during that load shows its results.
     */
    protected boolean firstFragmentEnter = true;

    /**
     * Read in onPostExecute, so a list is shown under the title of the latest text change; earlier
     * requests were cancelled and never reach onPostExecute.
     */
    protected String currentHeaderViewTitle;

    protected HashTagsListViewAdapter listViewAdapter;
    protected RelativeLayout nearbyMapLayout;

    /**
     * The latest task of each kind is kept here only so cancelOtherTasks can stop it before a new
     * one starts.
     */
    protected SearchHashtagsTask searchTask;
    protected TrendingHashtagsTask trendingTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViewsInLayout();
        View root = inflater.inflate(R.layout.fragment_hashtags_search, container, false);
        goToAnotherFragment();
        progressBar = (ProgressBar) root.findViewById(R.id.progress);
        // A recreated view needs the progress bar again for its own first load, so the flag is set
        // back here.
        firstFragmentEnter = true;
        root.findViewById(R.id.tv_view_map_nearby).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new TabSearchContainerFragment(), true);
            }
        });

        // The nearby row whose click was set above is kept so the focus and cancel handlers can
        // hide and show it.
        nearbyMapLayout = (RelativeLayout) root.findViewById(R.id.tv_view_map_nearby);
        hashTagsListView = (ListView) root.findViewById(R.id.lv_hashtags);

        listViewAdapter = new HashTagsListViewAdapter(getActivity().getLayoutInflater(), getActivity());
        hashTagsListView.setAdapter(listViewAdapter);
        hashTagsListView.setClickable(true);

        btnCancelSearch = (TextView) root.findViewById(R.id.cancelTextView);

        btnCancelSearch.setVisibility(View.GONE);

        currentHeaderViewTitle = getString(R.string.trending);

        // This first load is kept in trendingTask, so a search typed before it ends cancels it.
        trendingTask = new TrendingHashtagsTask();
        trendingTask.execute();


        // This listener reads edSearchHashtags only when clicked, after the field is assigned
        // further down. Clearing the text fires afterTextChanged with an empty string, which
        // reloads the trending list.
        btnCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.hideKeyboard(getActivity(), edSearchHashtags.getWindowToken());
                btnCancelSearch.setVisibility(View.GONE);
                edSearchHashtags.setText("");
                edSearchHashtags.clearFocus();
                nearbyMapLayout.setVisibility(View.VISIBLE);
            }
        });

        edSearchHashtags = (EditText) root.findViewById(R.id.searchEditText);
        edSearchHashtags.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnCancelSearch.setVisibility(View.VISIBLE);
                    nearbyMapLayout.setVisibility(View.GONE);
                } else {
                    // The cancel button stays while text remains, so the search can still be
                    // cleared after focus moves away.
                    if(TextUtils.isEmpty(edSearchHashtags.getText()))
                    {
                        btnCancelSearch.setVisibility(View.GONE);
                    }

                    nearbyMapLayout.setVisibility(View.VISIBLE);

                }
            }
        });
        edSearchHashtags.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke starts a new request: typing "ab" cancels the search for "a" and
                // then searches for "ab".
                if(!s.toString().isEmpty())
                {
                    // The typed text is appended directly to the results_for string to form the
                    // header.
                    currentHeaderViewTitle = getString(R.string.results_for)+s.toString();
                    cancelOtherTasks();
                    searchTask = new SearchHashtagsTask();
                    searchTask.execute(s.toString());
                }else {
                    currentHeaderViewTitle = getString(R.string.trending);

                    cancelOtherTasks();
                    trendingTask = new TrendingHashtagsTask();
                    trendingTask.execute();
                }
            }
        });
        return root;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.e("hashtagsearchfragment","----------------------------------------");
    }

    /**
     * cancel(true) may interrupt the worker thread, and a cancelled AsyncTask gets onCancelled
     * instead of onPostExecute, so a stale list never reaches the adapter.
     */
    protected void cancelOtherTasks() {
        if(searchTask != null) {
            searchTask.cancel(true);
        }

        if(trendingTask != null) {
            trendingTask.cancel(true);
        }
    }

    private class SearchHashtagsTask extends AsyncTask<String, Void, WebUtil.RequestResult<ArrayList<String>>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected WebUtil.RequestResult<ArrayList<String>> doInBackground(String... params) {
            // params[0] is the whole text at the moment of the change.
            return WebUtil.getInstance(getActivity()).searchHashTagsRequest(params[0]);
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<ArrayList<String>> result) {
            listOfHashTags = result.getResult();
            // The last argument is true for search results and false in the trending task.
            listViewAdapter.setListOfHashtags(result.getResult(), currentHeaderViewTitle, true);
            // The first trending load was cancelled, so the search shows the list in its place.
            if(firstFragmentEnter) {
                progressBar.setVisibility(View.GONE);
                hashTagsListView.setVisibility(View.VISIBLE);
                firstFragmentEnter = false;
            }
        }
    }

    private class TrendingHashtagsTask extends AsyncTask<Void, Void, WebUtil.RequestResult<ArrayList<String>>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the first trending load swaps the list for the progress bar; later ones update
            // the list in place.
            if(firstFragmentEnter)
            {
                progressBar.setVisibility(View.VISIBLE);
                hashTagsListView.setVisibility(View.GONE);
            }

        }

        @Override
        protected WebUtil.RequestResult<ArrayList<String>> doInBackground(Void... params) {
            return WebUtil.getInstance(getActivity()).hashtagTrendingRequest();
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<ArrayList<String>> result) {
            // When the request fails nothing changes, so the previous list and view visibility
            // stay as they were.
            if(result.resultOk()){
                listOfHashTags = result.getResult();
                listViewAdapter.setListOfHashtags(result.getResult(), currentHeaderViewTitle, false);
                if(firstFragmentEnter) {
                    progressBar.setVisibility(View.GONE);
                    hashTagsListView.setVisibility(View.VISIBLE);
                    firstFragmentEnter = false;
                }
            }
        }
    }


    /**
     * Replaces the tab's content view with the given fragment, optionally adding the change to the
     * back stack. executePendingTransactions runs the commit at once instead of on a later pass of
     * the main thread.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.replace(android.R.id.tabcontent, fragment);
        ft.commit();
        manager.executePendingTransactions();
    }
}

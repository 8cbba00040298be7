// Stand-in for the modified pull-to-refresh library the app was built with, which no registry
// serves. Written from the app's calls only: a pull-to-refresh list whose refreshable view is a
// LoadMoreListView, forwarding the ListView calls the app makes on it, plus changeHeaderColor.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return new LoadMoreListView(context, attrs);
    }

    @Override
    protected boolean isReadyForPull() {
        return !getRefreshableView().canScrollList(-1);
    }

    // A refresh reloads the list from its first page, so a load-more still pending is over too
    // (the app cancels it, or it failed without completing).
    @Override
    public void onRefreshComplete() {
        super.onRefreshComplete();
        ((LoadMoreListView) getRefreshableView()).onLoadMoreComplete();
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }
}

// Stand-in for the LoadMoreListView of the modified pull-to-refresh library the app was built
// with, which no registry serves. Written from the app's calls only: a ListView that calls its
// OnLoadMoreListener once when the user scrolls to the last row, and again only after
// onLoadMoreComplete; a scroll listener set by the app still gets every scroll event.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

public class LoadMoreListView extends ListView {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private final ProgressBar footerSpinner;

    private OnLoadMoreListener onLoadMoreListener;
    private OnScrollListener appScrollListener;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private boolean loadingMore;

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A footer showing a spinner while more rows load; the wrapper has no height while its
        // spinner is gone, and the footer is not selectable, so it never reaches click listeners.
        FrameLayout footer = new FrameLayout(context);
        footerSpinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        footerSpinner.setIndeterminate(true);
        footerSpinner.setVisibility(View.GONE);
        footer.addView(footerSpinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addFooterView(footer, null, false);

        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                scrollState = state;
                if (appScrollListener != null) {
                    appScrollListener.onScrollStateChanged(view, state);
                }
                // A drag on a list that already shows its last row (one too short to scroll).
                if (state != SCROLL_STATE_IDLE) {
                    loadMoreIfAtEnd(getFirstVisiblePosition(), getChildCount(), getCount());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (appScrollListener != null) {
                    appScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                // Only scrolling by the user counts; the list reports onScroll after every layout
                // as well, and a short list would otherwise load page after page by itself.
                if (scrollState != SCROLL_STATE_IDLE) {
                    loadMoreIfAtEnd(firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    // Chained: the app's listener gets the events before the load-more check.
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        appScrollListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    public void onLoadMoreComplete() {
        loadingMore = false;
        footerSpinner.setVisibility(View.GONE);
    }

    private void loadMoreIfAtEnd(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (onLoadMoreListener == null || loadingMore) {
            return;
        }
        int lastRowEnd = totalItemCount - getFooterViewsCount();
        if (lastRowEnd - getHeaderViewsCount() <= 0) {
            return;
        }
        if (firstVisibleItem + visibleItemCount >= lastRowEnd) {
            loadingMore = true;
            footerSpinner.setVisibility(View.VISIBLE);
            onLoadMoreListener.onLoadMore();
        }
    }
}

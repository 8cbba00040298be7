// Stand-in for the modified QuickReturn library the app was built with, which no registry serves.
// Written from the app's calls only: a list scroll listener that slides a header (and a second
// header with it) up as the list scrolls down, by at most minHeaderTranslation, and back down as
// it scrolls up; scroll events are passed on to listeners registered as extras.
package com.etiennelawlor.quickreturn.library.listeners;

import android.view.View;
import android.widget.AbsListView;

import com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType;

import java.util.ArrayList;
import java.util.List;

public class QuickReturnListViewOnScrollListener implements AbsListView.OnScrollListener {

    private final View header;
    private final View headerSecond;
    private final int minHeaderTranslation;
    private final boolean snappable;
    private final List<AbsListView.OnScrollListener> extraOnScrollListeners = new ArrayList<>();

    private int headerTranslation;
    // The row that was first on screen at the last event, its top, and the row count then.
    private int previousFirstVisibleItem = -1;
    private int previousTop;
    private int previousTotalItemCount;

    private QuickReturnListViewOnScrollListener(Builder builder) {
        header = builder.header;
        headerSecond = builder.headerSecond;
        minHeaderTranslation = builder.minHeaderTranslation;
        snappable = builder.isSnappable;
    }

    public void registerExtraOnScrollListener(AbsListView.OnScrollListener listener) {
        extraOnScrollListeners.add(listener);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Snapping leaves the headers fully shown or fully hidden, whichever is nearer.
        if (snappable && scrollState == SCROLL_STATE_IDLE) {
            int target = headerTranslation < minHeaderTranslation / 2 ? minHeaderTranslation : 0;
            headerTranslation = target;
            if (header != null) {
                header.animate().translationY(target);
            }
            if (headerSecond != null) {
                headerSecond.animate().translationY(target);
            }
        }
        for (AbsListView.OnScrollListener listener : extraOnScrollListeners) {
            listener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View firstChild = view.getChildAt(0);
        if (firstChild != null) {
            // When the rows changed (a new page, a refresh) the last position means nothing now.
            if (previousFirstVisibleItem >= 0 && totalItemCount == previousTotalItemCount) {
                int dy;
                int index = previousFirstVisibleItem - firstVisibleItem;
                if (index >= 0 && index < view.getChildCount()) {
                    dy = view.getChildAt(index).getTop() - previousTop;
                } else if (firstVisibleItem > previousFirstVisibleItem) {
                    // The tracked row left the screen in one step: a fast scroll down hides the
                    // headers, a fast scroll up shows them.
                    dy = minHeaderTranslation;
                } else {
                    dy = -minHeaderTranslation;
                }
                moveHeaders(dy);
            }
            previousFirstVisibleItem = firstVisibleItem;
            previousTop = firstChild.getTop();
            previousTotalItemCount = totalItemCount;
        }
        for (AbsListView.OnScrollListener listener : extraOnScrollListeners) {
            listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    // The content moving up by dy pixels (dy < 0) moves the headers up as far, and down likewise,
    // between minHeaderTranslation and 0.
    private void moveHeaders(int dy) {
        int translation = Math.max(minHeaderTranslation, Math.min(0, headerTranslation + dy));
        if (translation == headerTranslation) {
            return;
        }
        headerTranslation = translation;
        if (header != null) {
            header.setTranslationY(translation);
        }
        if (headerSecond != null) {
            headerSecond.setTranslationY(translation);
        }
    }

    public static class Builder {
        private View header;
        private View headerSecond;
        private int minHeaderTranslation;
        private boolean isSnappable;

        // HEADER is the only kind there is, so the type needs no keeping.
        public Builder(QuickReturnViewType quickReturnViewType) {
        }

        public Builder header(View header) {
            this.header = header;
            return this;
        }

        public Builder headerSecond(View headerSecond) {
            this.headerSecond = headerSecond;
            return this;
        }

        public Builder minHeaderTranslation(int minHeaderTranslation) {
            this.minHeaderTranslation = minHeaderTranslation;
            return this;
        }

        public Builder isSnappable(boolean isSnappable) {
            this.isSnappable = isSnappable;
            return this;
        }

        public QuickReturnListViewOnScrollListener build() {
            return new QuickReturnListViewOnScrollListener(this);
        }
    }
}

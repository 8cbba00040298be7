// Stand-in for the modified pull-to-refresh library the app was built with, which no registry
// serves. Written from the app's calls only: a vertical layout holding a refresh header above the
// refreshable view, a downward drag at the top that calls the OnRefreshListener, setRefreshing,
// onRefreshComplete and getRefreshableView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    // Height of the header while refreshing; a pull must open the header this far to refresh.
    private static final int REFRESH_HEIGHT_DP = 56;

    private final FrameLayout header;
    private final ProgressBar spinner;
    private final T refreshableView;
    private final int refreshHeight;
    private final int touchSlop;

    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    private boolean dragging;
    private float initialY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        refreshHeight = (int) (REFRESH_HEIGHT_DP * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        header = new FrameLayout(context);
        spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        header.addView(spinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // The XML attributes go to the refreshable view, so list or scroll attributes (divider,
        // scrollbars, padding...) written on the tag apply to it. Its own id, visibility and the
        // padding taken twice are undone here: the id stays on this layout alone.
        refreshableView = createRefreshableView(context, attrs);
        refreshableView.setId(View.generateViewId());
        refreshableView.setVisibility(View.VISIBLE);
        setPadding(0, 0, 0, 0);

        super.addView(header, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        super.addView(refreshableView, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    // True when the refreshable view shows its top, so a downward drag may pull.
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    // Shows the refreshing state for a load the caller has started itself; the listener is not
    // called (the app calls this from the very loads its listeners start). showHeader opens the
    // header at once.
    public void setRefreshing(boolean showHeader) {
        refreshing = true;
        if (showHeader) {
            setHeaderHeight(refreshHeight);
        }
    }

    public void onRefreshComplete() {
        refreshing = false;
        dragging = false;
        setHeaderHeight(0);
    }

    public void changeHeaderColor(int color) {
        header.setBackgroundColor(color);
    }

    // Children written inside the tag in XML belong to the refreshable view (a ScrollView's
    // content); the header and the refreshable view itself are added in the constructor.
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (refreshableView instanceof ViewGroup) {
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                return isReadyForPull();
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(event);
                if (dragging) {
                    setHeaderHeight(pullHeight(event));
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP
                            && pullHeight(event) >= refreshHeight) {
                        // A pull while already refreshing calls the listener again, so a load
                        // that never completed can be retried.
                        refreshing = true;
                        setHeaderHeight(refreshHeight);
                        if (onRefreshListener != null) {
                            onRefreshListener.onRefresh(this);
                        }
                    } else {
                        setHeaderHeight(refreshing ? refreshHeight : 0);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    private void startDragIfPulled(MotionEvent event) {
        if (!dragging && event.getY() - initialY > touchSlop && isReadyForPull()) {
            dragging = true;
            initialY = event.getY();
        }
    }

    // The header opens by half the finger's travel, on top of what refreshing already shows.
    private int pullHeight(MotionEvent event) {
        int pulled = (int) Math.max(0, (event.getY() - initialY) / 2);
        return (refreshing ? refreshHeight : 0) + pulled;
    }

    private void setHeaderHeight(int height) {
        spinner.setAlpha(Math.min(1f, (float) height / refreshHeight));
        ViewGroup.LayoutParams params = header.getLayoutParams();
        params.height = height;
        header.setLayoutParams(params);
    }
}

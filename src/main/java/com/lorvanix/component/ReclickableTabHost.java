package com.lorvanix.component;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * FragmentTabHost that also reports a tap on the tab that is already selected. TabHost changes
 * nothing in that case, so the tap reaches only the OnReClickListener.
 */
public class ReclickableTabHost extends FragmentTabHost {

    private OnReClickListener onReClickListener;

    public ReclickableTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null listener turns the reporting off.
     */
    public void setOnReClickListener(OnReClickListener onReClickListener) {
        this.onReClickListener = onReClickListener;
    }

    /**
     * A tap on a tab arrives here from the TabWidget. Selecting the current tab again is reported
     * before TabHost ignores it.
     */
    @Override
    public void setCurrentTab(int index) {
        if (index == getCurrentTab() && onReClickListener != null) {
            onReClickListener.onReClick(index);
        }
        super.setCurrentTab(index);
    }

    public interface OnReClickListener {
        void onReClick(int currentTab);
    }
}

package com.lorvanix.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvanix.R;

import java.util.Stack;

/**
 * Hosts the nearby map (SearchFragment) and the screens opened from it in its tabContent. The
 * children replace each other through childManager, and each one pushed there is also pushed on
 * stack, so that restoreFromBackStack can step back through both.
 */
public class TabSearchContainerFragment extends BaseHostFragment {

    /**
     * The child fragment manager and the instance of the container shown last.
     */
    public static FragmentManager childManager;
    public static TabSearchContainerFragment self;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_search_container, container, false);

        self = this;
        childManager = getChildFragmentManager();
        if (stack == null) {
            stack = new Stack<>();
        }

        // The map is the bottom page; a rebuilt view keeps the children the manager still holds.
        if (childManager.findFragmentById(R.id.tabContent) == null) {
            childManager.beginTransaction().add(R.id.tabContent, SearchFragment.newInstance()).commit();
        }
        return view;
    }

    /**
     * Goes back to the previous child page.
     *
     * @return false when the map is already the page shown.
     */
    @Override
    public boolean restoreFromBackStack() {
        if (stack.isEmpty()) {
            return false;
        }
        stack.pop();
        childManager.popBackStack();
        return true;
    }
}

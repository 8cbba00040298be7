/*
 * A base for fragments that hold a stack of child fragments and define how to go back through it.
 */
package com.lorvanix.fragment;

import android.support.v4.app.Fragment;

import java.util.Stack;

public abstract class BaseHostFragment extends Fragment {

    protected Stack<Fragment> stack;

    public abstract boolean restoreFromBackStack();

}

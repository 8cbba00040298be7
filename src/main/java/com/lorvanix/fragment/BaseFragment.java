/*
 * A base fragment that keeps its host activity while attached. When a place or hashtag has been
 * set on it, it can add a PlaceFragment or HashtagsDetailsFragment into the tab content container.
 */
package com.lorvanix.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.lorvanix.model.Place;

public class BaseFragment extends Fragment {

    /**
     * Null before onAttach and again after onDetach.
     */
    protected Activity activity;
    public String hashtag;
    public Place place;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    public Activity getAttachedActivity() {
        return activity;
    }

    /**
     * place takes precedence over hashtag, and nothing happens when both are null. Each call adds
     * a new fragment, so calling it twice stacks two of them.
     */
    public void goToAnotherFragment() {
        if (place != null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.tabcontent,
                            PlaceFragment.newInstance(place, null),
                            PlaceFragment.TAG).commit();
        } else if (hashtag != null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.tabcontent,
                            HashtagsDetailsFragment.newInstance(hashtag),
                            HashtagsDetailsFragment.TAG).commit();
        }
    }
}

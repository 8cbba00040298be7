package com.lorvanix.fragment;

import android.support.v4.app.Fragment;

/**
 * The write tab's page. It stays empty: selecting the tab opens WriteActivity and MainActivity
 * switches back to the previous tab at once.
 */
public class WriteFragment extends Fragment {
}

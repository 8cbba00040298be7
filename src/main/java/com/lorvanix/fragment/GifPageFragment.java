package com.lorvanix.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvanix.R;
import com.lorvanix.activity.WriteActivity;
import com.lorvanix.util.ImageUtils;

/**
 * One page of the composer's GIF pager. It shows the GIF that WriteActivity holds for its page
 * number.
 */
public class GifPageFragment extends Fragment {

    private static final String PAGE_NUMBER_KEY = "page_number";

    private ImageView imageView;

    public static GifPageFragment newInstance(int pageNumber) {
        GifPageFragment fragment = new GifPageFragment();
        Bundle args = new Bundle();
        args.putInt(PAGE_NUMBER_KEY, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gif_page, container, false);
        imageView = (ImageView) view.findViewById(R.id.gifPageImageView);
        // The URL is read when the page is built, so a page always shows the GIF of the latest
        // search.
        String url = ((WriteActivity) getActivity()).getGifUrl(getPageNumber());
        ImageUtils.loadGif(url, imageView);
        return view;
    }

    public int getPageNumber() {
        return getArguments().getInt(PAGE_NUMBER_KEY);
    }

    /**
     * Null until the page's view is built.
     */
    public ImageView getImageView() {
        return imageView;
    }
}

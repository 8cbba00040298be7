/*
 * Shows a list of hashtags under one header row, and opens the main screen for the hashtag the
 * user taps. The header always sits at position 0, so every other position maps to list index
 * position - 1. getView picks the header or item layout from the view type and builds a view
 * holder only when no recycled view is passed in. setListOfHashtags and setHeaderView change the
 * shared state (list, header text, search flag) and call notifyDataSetChanged, which makes the
 * list run getView again.
 */
package com.lorvanix.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvanix.R;
import com.lorvanix.activity.MainActivity;

import java.util.ArrayList;

public class HashTagsListViewAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    protected String headerName;
    protected LayoutInflater inflater;
    protected ArrayList<String> listOfHashtags;
    protected boolean searchResult;
    protected Context context;

    public HashTagsListViewAdapter(LayoutInflater inflater, Context context) {
        listOfHashtags = new ArrayList<>();
        searchResult = false;
        this.inflater = inflater;
        this.context = context;
    }

    @Override
    public int getCount() {
        // Adds one row for the header; with three hashtags the count is 4 and the hashtags fill
        // positions 1 to 3.
        return listOfHashtags.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Item rows map position p to list index p - 1, so position 1 gives the first hashtag.
        return getItemViewType(position) == TYPE_HEADER ? listOfHashtags.get(position) : listOfHashtags.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types make the list hand back only a recycled row of the same kind, which the
        // getTag casts in getView depend on.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        switch (type) {
            case TYPE_HEADER:
                // The layout is inflated and its holder built only when no recycled view arrives;
                // the title is then set on every call so a reused header shows the current name.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_hashtags_header, parent, false);
                    HeaderViewHolder holder = new HeaderViewHolder();
                    holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_listview_header);
                    convertView.setTag(holder);
                }

                HeaderViewHolder holder = (HeaderViewHolder) convertView.getTag();
                holder.tvTitle.setText(headerName);

                break;
            case TYPE_ITEM:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_hashtags, parent, false);
                    ItemViewHolder viewHolder = new ItemViewHolder();
                    viewHolder.ivHashTagImage = (ImageView) convertView.findViewById(R.id.iv_flame);
                    viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_hashtag_title);
                    viewHolder.shortBottomDivider = convertView.findViewById(R.id.view_short_length_divider);
                    viewHolder.longBottomDivider = convertView.findViewById(R.id.view_full_length_divider);
                    convertView.setTag(viewHolder);
                }

                ItemViewHolder viewHolder = (ItemViewHolder) convertView.getTag();
                viewHolder.tvTitle.setText((String) getItem(position));

                // Search results hide the flame icon; the else branch is needed because a recycled
                // row may still be in the other state.
                if (searchResult) {
                    viewHolder.ivHashTagImage.setVisibility(View.GONE);
                } else {
                    viewHolder.ivHashTagImage.setVisibility(View.VISIBLE);
                }


                // The last hashtag sits at position size, for example position 3 of 3, and gets
                // the full-width divider in place of the short one.
                if (position == listOfHashtags.size()) {
                    viewHolder.shortBottomDivider.setVisibility(View.GONE);
                    viewHolder.longBottomDivider.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.shortBottomDivider.setVisibility(View.VISIBLE);
                    viewHolder.longBottomDivider.setVisibility(View.GONE);
                }

                // A new listener is set on each bind so the captured position matches the row's
                // current content; it opens MainActivity with the tapped hashtag as HASHTAG_PARAM.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("HASHTAG_PARAM", (String) getItem(position));
                        context.startActivity(intent);
                    }
                });

                break;
            default:
                break;
        }

        return convertView;
    }

    /**
     * Stores the given list itself and redraws; a null list would make getCount throw
     * NullPointerException.
     */
    public void setListOfHashtags(ArrayList<String> listOfHashtags, String headerName, boolean searchResult) {
        this.headerName = headerName;
        this.listOfHashtags = listOfHashtags;
        this.searchResult = searchResult;
        notifyDataSetChanged();
    }

    /**
     * Changes only the header text and the search flag and keeps the current hashtags.
     */
    public void setHeaderView(String headerName, boolean searchResult) {
        this.headerName = headerName;
        this.searchResult = searchResult;
        notifyDataSetChanged();
    }

    static class HeaderViewHolder {
        public TextView tvTitle;
    }

    static class ItemViewHolder {
        public TextView tvTitle;
        public ImageView ivHashTagImage;
        public View shortBottomDivider;
        public View longBottomDivider;
    }
}

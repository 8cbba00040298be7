package com.lorvanix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvanix.R;
import com.lorvanix.model.realm.CustomPlace;

import io.realm.RealmResults;

/**
 * Lists the user's saved custom places by name. A tap on a row hands its CustomPlace to the
 * OnItemClick.
 */
public class CustomPlacesAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final OnItemClick onItemClick;
    private RealmResults<CustomPlace> realmResults;

    /**
     * @param automaticUpdate kept from Realm's adapter shape; callers pass false and call
     *                        updateRealmResults for every new query, so the list never refreshes
     *                        on its own.
     */
    public CustomPlacesAdapter(Context context, RealmResults<CustomPlace> realmResults, boolean automaticUpdate, OnItemClick onItemClick) {
        this.inflater = LayoutInflater.from(context);
        this.realmResults = realmResults;
        this.onItemClick = onItemClick;
    }

    /**
     * Shows the rows of another query.
     */
    public void updateRealmResults(RealmResults<CustomPlace> realmResults) {
        this.realmResults = realmResults;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return realmResults.size();
    }

    @Override
    public CustomPlace getItem(int position) {
        return realmResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_custom_place, parent, false);
        }
        final CustomPlace customPlace = getItem(position);
        ((TextView) convertView.findViewById(R.id.placeNameTextView)).setText(customPlace.getPlaceName());
        // Set on every bind, so a recycled row reports the place it shows now.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick.onItemClick(customPlace);
            }
        });
        return convertView;
    }

    public interface OnItemClick {
        void onItemClick(CustomPlace customPlace);
    }
}

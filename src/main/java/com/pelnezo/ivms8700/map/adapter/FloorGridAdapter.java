/*
 * Lists a building's floors as one text row each. When built with openMaps, tapping a row opens
 * MapDetailActivity with a new MapListItem that copies the floor's id and map URL and is named
 * after the building and the floor. The building name is read at tap time, so setBuildingName must
 * be called before rows are tapped.
 */
package com.pelnezo.ivms8700.map.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelnezo.ivms8700.map.MapDetailActivity;
import com.pelnezo.ivms8700.map.bean.MapListItem;

import java.util.List;

/**
 * A building's floors, each a map of its own. When openMaps is set, tapping a floor opens its map,
 * labelled with the building's and the floor's names.
 */
public class FloorGridAdapter extends ArrayAdapter<MapListItem> {
    private boolean openMaps;
    private String buildingName;

    public FloorGridAdapter(Context context, boolean openMaps) {
        super(context, android.R.layout.simple_list_item_1);
        this.openMaps = openMaps;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public void clearData() {
        clear();
    }

    public void addData(List<MapListItem> data) {
        addAll(data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter may hand back a recycled row, so the text and the listener are set
        // again for each position.
        TextView view = (TextView) super.getView(position, convertView, parent);
        final MapListItem floor = getItem(position);
        view.setText(floor.getName());
        if (openMaps) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new item is built so the listed floor keeps its own name. With building
                    // "A" and floor "F2", the map is titled "A F2".
                    MapListItem item = new MapListItem();
                    item.setId(floor.getId());
                    item.setName(buildingName + " " + floor.getName());
                    item.setMapUrl(floor.getMapUrl());
                    // Started from the adapter's context with no extra flags, so that context is
                    // expected to be an Activity.
                    Intent intent = new Intent(getContext(), MapDetailActivity.class);
                    intent.putExtra("MapListItem", item);
                    getContext().startActivity(intent);
                }
            });
        }
        return view;
    }
}

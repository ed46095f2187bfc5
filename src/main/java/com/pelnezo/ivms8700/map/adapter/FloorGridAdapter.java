package com.pelnezo.ivms8700.map.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnezo.ivms8700.map.MapDetailActivity;
import com.pelnezo.ivms8700.map.bean.MapListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A building's floors, each a map of its own. When openMaps is set, tapping a floor opens its map,
 * labelled with the building's and the floor's names.
 */
public class FloorGridAdapter extends BaseAdapter {
    private Context context;
    private boolean openMaps;
    private String buildingName;
    private List<MapListItem> floors = new ArrayList<MapListItem>();

    public FloorGridAdapter(Context context, boolean openMaps) {
        this.context = context;
        this.openMaps = openMaps;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public void clearData() {
        floors.clear();
    }

    public void addData(List<MapListItem> data) {
        floors.addAll(data);
    }

    @Override
    public int getCount() {
        return floors.size();
    }

    @Override
    public Object getItem(int position) {
        return floors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        final MapListItem floor = floors.get(position);
        ((TextView) convertView).setText(floor.getName());
        if (openMaps) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapListItem item = new MapListItem();
                    item.setId(floor.getId());
                    item.setName(buildingName + " " + floor.getName());
                    item.setMapUrl(floor.getMapUrl());
                    Intent intent = new Intent(context, MapDetailActivity.class);
                    intent.putExtra("MapListItem", item);
                    context.startActivity(intent);
                }
            });
        }
        return convertView;
    }
}

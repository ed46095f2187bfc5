package com.pelnezo.ivms8700.map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A mark's messages, one row each.
 */
public class MarkMsgAdapter extends BaseAdapter {
    private Context context;
    private List<String> messages = new ArrayList<String>();

    public MarkMsgAdapter(Context context) {
        this.context = context;
    }

    public void clearData() {
        messages.clear();
    }

    public void addData(List<String> data) {
        messages.addAll(data);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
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
        ((TextView) convertView).setText(messages.get(position));
        return convertView;
    }
}

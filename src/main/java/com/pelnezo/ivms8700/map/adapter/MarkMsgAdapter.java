/*
 * Shows a mark's messages as plain text rows. clearData and addData replace the list, and each
 * change makes the attached list redraw.
 */
package com.pelnezo.ivms8700.map.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * A mark's messages, one row each.
 */
public class MarkMsgAdapter extends ArrayAdapter<String> {
    public MarkMsgAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    public void clearData() {
        clear();
    }

    public void addData(List<String> data) {
        addAll(data);
    }
}

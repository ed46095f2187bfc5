/*
 * A dialog whose whole content is a bare ListView. setItems keeps the record list and builds one
 * row string per record, so a clicked position indexes straight back into the list. The clicked
 * record is stored and passed to the listener. Call setMasterMode before setItems, because the
 * mode is read only while the rows are built.
 */
package com.pelnezo.ivms8700.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnezo.ivms8700.guest.bean.GuestIdentifyDepartmentInfo;

import java.util.ArrayList;

/**
 * A list to pick one item from. In master mode a row shows the person and the department,
 * otherwise the name.
 */
public class DepartmentSelectDialog extends Dialog {
    public interface OnItemSelectedListener {
        void onItemSelected(Object item);
    }

    private ListView listView;
    private boolean masterMode;
    /**
     * Row i of the adapter comes from element i of this list; that is what lets the click handler
     * use the position directly.
     */
    private ArrayList<GuestIdentifyDepartmentInfo> items;
    private GuestIdentifyDepartmentInfo selectedItem;
    private OnItemSelectedListener listener;

    public DepartmentSelectDialog(Context context) {
        super(context);
        listView = new ListView(context);
        setContentView(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows exist only after setItems, so items is set whenever a row can be clicked.
                selectedItem = items.get(position);
                if (listener != null) {
                    listener.onItemSelected(selectedItem);
                }
            }
        });
    }

    public void setMasterMode(boolean masterMode) {
        this.masterMode = masterMode;
    }

    public void setItems(ArrayList<GuestIdentifyDepartmentInfo> items) {
        this.items = items;
        ArrayList<String> rows = new ArrayList<String>();
        for (GuestIdentifyDepartmentInfo item : items) {
            // In master mode the person and the department name are joined by two spaces, e.g. "张伟
            // 研发部".
            rows.add(masterMode ? item.getmPersonName() + "  " + item.getmName() : item.getmName());
        }
        // Each call installs a new adapter that replaces the old rows; selectedItem keeps the last
        // pick until another row is clicked.
        listView.setAdapter(new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_list_item_1, rows));
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public GuestIdentifyDepartmentInfo getSelectedItem() {
        return selectedItem;
    }
}

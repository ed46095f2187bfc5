/*
 * Shows a door's screen: it reads the door passed in the intent, puts its name in the title bar
 * and closes when back is tapped.
 */
package com.pelnezo.ivms8700.door;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.door.bean.Door;

/**
 * Plain stand-in: door detail needs door devices, which are not rebuilt here. It shows the title
 * bar with the name of the "Door" it was given; back closes it.
 */
public class DoorDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pelnezo_title_bar);
        // The intent must carry a Door under the key "Door"; only its name is used.
        Door door = (Door) getIntent().getSerializableExtra("Door");
        // Looked up after setContentView, since findViewById searches only the layout that has
        // been set.
        mTitle = (TextView) findViewById(R.id.title_title);
        mTitle.setText(door.getName());
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

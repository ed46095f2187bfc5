/*
 * Shows a camera screen: the title bar carries the name of the camera passed in the intent, and
 * back closes it. The playback and live screens extend it unchanged, so they behave the same way.
 */
package com.pelnezo.ivms8700.resource;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.resource.bean.Camera;

/**
 * Plain stand-in: the camera screens need camera devices, which are not rebuilt here. It shows the
 * title bar with the name of the "Camera" it was given; back closes it.
 */
public class CameraDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pelnezo_title_bar);
        // The intent must carry a Camera under the key "Camera"; only its name is used.
        Camera camera = (Camera) getIntent().getSerializableExtra("Camera");
        mTitle = (TextView) findViewById(R.id.title_title);
        mTitle.setText(camera.getName());
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

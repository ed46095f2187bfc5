package com.pelnezo.ivms8700.live;

import com.pelnezo.ivms8700.resource.CameraDetailActivity;

/**
 * Plain stand-in for live view, which needs camera devices that are not rebuilt here: the camera
 * screen with the given camera's name in the title bar.
 */
public class LiveActivity extends CameraDetailActivity {
}

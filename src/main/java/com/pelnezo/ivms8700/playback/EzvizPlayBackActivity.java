package com.pelnezo.ivms8700.playback;

import com.pelnezo.ivms8700.resource.CameraDetailActivity;

/**
 * Plain stand-in for Ezviz playback, which needs Ezviz devices that are not rebuilt here: the
 * camera screen with the given camera's name in the title bar.
 */
public class EzvizPlayBackActivity extends CameraDetailActivity {
}

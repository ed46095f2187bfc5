/*
 * Keeps the running Application in a static field and sets up the image loader once at start. Any
 * class can then reach the context and the shared map image options without being handed them.
 */
package com.pelnezo.ivms8700.application;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class MyApplication extends Application {
    private static MyApplication instance;

    /**
     * Options for map images: no scaling, so the bitmap keeps the size the map's marks are
     * placed against.
     */
    private static DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.NONE).build();

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getInstance returns null, so nothing may read it before the application
        // is created.
        instance = this;
        // The image loader needs this configuration in place before any image is shown through it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static DisplayImageOptions getImageOptions() {
        return imageOptions;
    }
}

/*
 * Gives the server address read from string resources and the image service URL pattern built on
 * it.
 */
package com.pelnezo.ivms8700.base.config;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;

public class ImageUrlConfig {
    /**
     * The platform server's image service, filled with the server address; callers append
     * "?url=" and the image's URL.
     */
    public static final String IMAGE_URL_FORMAT = "http://%s/image";

    /**
     * The platform server's host and port, from the server_address setting.
     */
    public static String getServerAddress() {
        // Read on every call through the application instance, so MyApplication.onCreate must have
        // run first.
        return MyApplication.getInstance().getString(R.string.server_address);
    }
}

/*
 * Sends alarm zone commands through one shared asynchronous client on a single instance. The URL
 * is built from the configured server address at each call, so a changed address applies to the
 * next command.
 */
package com.pelnezo.ivms8700.alarm.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelnezo.ivms8700.base.config.ImageUrlConfig;
import com.pelnezo.ivms8700.net.ApiResponseHandler;

/**
 * Alarm zone commands. Called on the UI thread; the handler runs there when the answer comes.
 */
public class AlarmControlApi {
    private static final AlarmControlApi instance = new AlarmControlApi();
    private AsyncHttpClient client = new AsyncHttpClient();

    public static AlarmControlApi getInstance() {
        return instance;
    }

    /**
     * Sends command action (1 or 2, as the alarm menu offers them) to the zone syscode.
     */
    public void controlZone(String syscode, int action, ApiResponseHandler handler) {
        // The zone and action go as query parameters of a GET, and the answer, whether success or
        // failure, reaches only the given handler.
        client.get("http://" + ImageUrlConfig.getServerAddress() + "/alarm/control",
                new RequestParams("syscode", syscode, "action", action), handler);
    }
}

/*
 * Fetches one map's details with a blocking client and reports the outcome to an Android Handler.
 * The calling thread waits while the Handler's thread receives the result. Each load sends mapId
 * and type as query parameters and parses the answer into MapDetailInfo through the shared
 * JsonParser.
 */
package com.pelnezo.ivms8700.map.loader;

import android.content.Context;
import android.os.Handler;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.pelnezo.ivms8700.base.config.ImageUrlConfig;
import com.pelnezo.ivms8700.map.bean.MapDetailInfo;
import com.pelnezo.ivms8700.net.ApiResponseHandler;
import com.pelnezo.ivms8700.net.JsonParser;

import org.apache.http.Header;

/**
 * Loads a map's details from the platform server, blocking, so it is called from worker threads.
 * The answer goes to the handler: message 1 with the MapDetailInfo, or 2 when the request fails
 * or the answer does not parse.
 */
public class MapDataLoader {
    private Context context;
    private Handler handler;
    private SyncHttpClient client = new SyncHttpClient();

    public MapDataLoader(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void loadMapDetail(String mapId, int type) {
        client.get("http://" + ImageUrlConfig.getServerAddress() + "/map/detail",
                new RequestParams("mapId", mapId, "type", type), new ApiResponseHandler(context, false) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        // The base call only logs, and parsing follows it.
                        super.onSuccess(statusCode, headers, response);
                        Object info = JsonParser.getInstance().fromJson(response, MapDetailInfo.class);
                        // fromJson gives null both for text Gson rejects and for an empty answer,
                        // so either case becomes message 2.
                        if (info != null) {
                            // The details travel in the message's obj for the Handler to cast.
                            handler.obtainMessage(1, info).sendToTarget();
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response,
                                          Throwable exception) {
                        super.onFailure(statusCode, headers, response, exception);
                        handler.sendEmptyMessage(2);
                    }
                });
    }
}

/*
 * Makes the visitor requests to the platform server through one shared blocking client: listing
 * visitor identities, searching hosts by name and registering a visitor. Each call builds its URL
 * from the server address at that moment and hands the answer to the caller's handler, which runs
 * before the call returns.
 */
package com.pelnezo.ivms8700.guest;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.pelnezo.ivms8700.base.config.ImageUrlConfig;
import com.pelnezo.ivms8700.guest.bean.VisitorInfoParam;
import com.pelnezo.ivms8700.net.ApiResponseHandler;

import org.apache.http.entity.StringEntity;

/**
 * The platform server's visitor calls. They block until the handler has run, so they are made
 * from worker threads.
 */
public class GuestApi {
    private static final GuestApi instance = new GuestApi();
    private SyncHttpClient client = new SyncHttpClient();

    public static GuestApi getInstance() {
        return instance;
    }

    private String url(String path) {
        // Joins host and path, so path must begin with a slash, as every caller's does.
        return "http://" + ImageUrlConfig.getServerAddress() + path;
    }

    public void getVisitorIdentity(ApiResponseHandler handler) {
        client.get(url("/visitor/identities"), handler);
    }

    /**
     * The people whose name contains masterName, with their departments.
     */
    public void getMasterDepartment(String masterName, ApiResponseHandler handler) {
        client.get(url("/visitor/masters"), new RequestParams("name", masterName), handler);
    }

    public void registerVisitor(VisitorInfoParam visitor, ApiResponseHandler handler) {
        // Gson writes the visitor's fields as UTF-8 JSON, with the field names as keys, so
        // renaming a field changes what the server receives.
        StringEntity body = new StringEntity(new Gson().toJson(visitor), "UTF-8");
        client.post(null, url("/visitor/register"), body, "application/json", handler);
    }
}
